/*
 * Connects the Google Mobile Ads rewarded and interstitial ads to the AdNetworkWorker lifecycle.
 * initWorker reads "ad_unit_id" and, for interstitials, builds a single InterstitialAd with a
 * cached listener, so it must run before preload or play can act on that ad. preload starts loads,
 * isPrepared reports a cached adLoaded flag, and play shows the ad. SDK callbacks then report
 * start, finish, click, close and play failures through the notify methods, and end each play with
 * finishPlaying().
 */
package jp.tjkapp.adfurikunsdk.moviereward

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class AdNetworkWorker_6019 : AdNetworkWorker() {

    private var mReward: RewardedAd? = null
    private var mInterstitial: InterstitialAd? = null

    private var rewardLoadListener: RewardedAdLoadCallback? = null
    private var rewardCallback: RewardedAdCallback? = null
    private var interstitialListener: AdListener? = null

    /**
     * Set to false when a rewarded ad opens and to true when the reward is earned. It is read on
     * close to decide whether the play counts as failed.
     */
    private var rewardEarned = false
    /**
     * Cached readiness flag. preload writes it directly, and isPrepared writes it from a runnable
     * posted to the main thread, so it can lag behind the real state of the ad.
     */
    private var adLoaded = false

    private var adUnitId: String? = null

    /**
     * 各種SDK、アダネットワーク単位で初期化を行います。アプリID、placement_idなど
     *
     */
    override fun initWorker() {
        LogUtil.debug("adfurikun", "${workerTag}: init")
        getActivity()?.let { activity->
            adUnitId = getOptions()?.getString("ad_unit_id")
            // A null or blank id returns early and leaves mInterstitial null. The interstitial
            // branches of preload and play then do nothing.
            if (adUnitId.isNullOrBlank()) {
                LogUtil.debug("adfurikun", "${workerTag}: init is failed. ad_unit_id is empty")
                return
            }
            if (isInterstitial()) {
                mInterstitial = InterstitialAd(activity).apply {
                    // Inside apply, a bare adUnitId would resolve to the InterstitialAd's own
                    // property. The label makes the right side read the worker's field instead.
                    adUnitId = this@AdNetworkWorker_6019.adUnitId
                    adListener = getInterstitialListener()
                }
            }
        }
    }

    /**
     * 各種SDK、アダネットワーク単位で準備が完了しているかをチェックします。
     *
     * @return 準備完了：true, 未準備：false
     */
    override fun isPrepared(): Boolean {
        // The check runs later on the main thread, but the method returns adLoaded right away. A
        // call made just after a load can therefore still return false until the posted runnable
        // has run. If there is no handler, the last cached value is returned unchanged.
        AdfurikunSdk.getMainThreadHandler()?.post(object : Runnable {
            override fun run() {
                adLoaded = if (isInterstitial()) {
                    mInterstitial?.isLoaded ?: false
                } else {
                    mReward?.isLoaded ?: false
                }
                LogUtil.debug("adfurikun", "${workerTag}: try isPrepared: ${adLoaded}")
            }
        })
        return adLoaded
    }

    /**
     * 各種SDK、アダネットワーク単位でプリロードを行います。
     *
     */
    override fun preload() {
        if (isInterstitial()) {
            mInterstitial?.let {
                adLoaded = it.isLoaded
                // A load is requested only when the ad is neither loaded nor already loading, so
                // repeated preload calls do not stack requests.
                if (!adLoaded && !it.isLoading) {
                    mInterstitial?.loadAd(buildAdRequest())
                }
            }
        } else {
            adUnitId?.let {
                getActivity()?.let { activity ->
                    adLoaded = mReward?.isLoaded ?: false
                    // Whenever no rewarded ad is loaded, mReward is replaced with a new
                    // RewardedAd. Its load is started with the shared load listener.
                    if (!adLoaded) {
                        mReward = RewardedAd(activity, it).apply {
                            loadAd(buildAdRequest(), getRewardLoadListener())
                        }
                    }
                }
            }
        }
    }

    /**
     * 広告再生時に各広告ネットワークのSDKの再生メソッドを実行します。
     *
     */
    override fun play() {
        super.play()
        if (isInterstitial()) {
            mInterstitial?.show()
        } else {
            // Showing a rewarded ad needs an Activity. With none available, play requests nothing,
            // and no callback will follow.
            getActivity()?.let { activity ->
                mReward?.show(activity, createRewardCallback())
            }
        }
    }

    private fun buildAdRequest() : AdRequest {
        return AdRequest.Builder().build()
    }

    /**
     * Created on first use and stored by also, so every RewardedAd load shares one callback. A
     * failed load is only logged here.
     */
    private fun getRewardLoadListener() = rewardLoadListener ?: object : RewardedAdLoadCallback() {
        override fun onRewardedAdLoaded() {
            LogUtil.debug("adfurikun", "${workerTag}: RewardedAdLoadCallback.onRewardedAdLoaded")
            notifyLoadSuccess()
        }

        override fun onRewardedAdFailedToLoad(errorCode: Int) {
            LogUtil.debug("adfurikun", "${workerTag}: RewardedAdLoadCallback.onRewardedAdFailedToLoad")
        }
    }.also { rewardLoadListener = it }

    /**
     * A new callback object is built for every play and stored in rewardCallback. Its rewardEarned
     * flag covers the span from open to close.
     */
    private fun createRewardCallback() = object : RewardedAdCallback() {
        override fun onRewardedAdOpened() {
            LogUtil.debug("adfurikun", "${workerTag}: RewardedAdCallback.onRewardedAdOpened")
            rewardEarned = false
            notifyStart()
        }

        override fun onUserEarnedReward(rewardItem: RewardItem) {
            LogUtil.debug("adfurikun", "${workerTag}: RewardedAdCallback.onUserEarnedReward")
            rewardEarned = true
            notifyFinish()
        }

        override fun onRewardedAdClosed() {
            LogUtil.debug("adfurikun", "${workerTag}: RewardedAdCallback.onRewardedAdClosed")
            // Closing without a reward having been earned is reported as a failed play, before
            // notifyClose() and finishPlaying() run.
            if (!rewardEarned) {
                notifyFailedPlaying()
            }
            notifyClose()
            finishPlaying()
        }

        override fun onRewardedAdFailedToShow(errorCode: Int) {
            LogUtil.debug("adfurikun", "${workerTag}: RewardedAdCallback.onRewardedAdFailedToShow errorCode=${errorCode}")
            // On a show failure, notifyClose() is skipped and only finishPlaying() runs.
            notifyFailedPlaying()
            finishPlaying()
        }
    }.also { rewardCallback = it }

    /**
     * Cached the same way as the reward load listener. initWorker attaches it once to the
     * InterstitialAd, and every later load of that ad uses it.
     */
    private fun getInterstitialListener() = interstitialListener ?: object : AdListener() {
        override fun onAdLoaded() {
            LogUtil.debug("adfurikun", "${workerTag}: AdListener.onAdLoaded")
            notifyLoadSuccess()
        }

        override fun onAdOpened() {
            LogUtil.debug("adfurikun", "${workerTag}: AdListener.onAdOpened")
            notifyStart()
        }

        override fun onAdFailedToLoad(errorCode: Int) {
            LogUtil.debug("adfurikun", "${workerTag}: AdListener.onAdFailedToLoad errorCode=${errorCode}")
        }

        override fun onAdImpression() {
            LogUtil.debug("adfurikun", "${workerTag}: AdListener.onAdImpression")
        }

        override fun onAdClicked() {
            LogUtil.debug("adfurikun", "${workerTag}: AdListener.onAdClicked")
            notifyClick()
        }

        // AdMob interstitials have no reward event, so notifyFinish() is called on close, followed
        // by notifyClose() and finishPlaying().
        override fun onAdClosed() {
            LogUtil.debug("adfurikun", "${workerTag}: AdListener.onAdClosed")
            notifyFinish()
            notifyClose()
            finishPlaying()
        }
    }.also { interstitialListener = it }

    /**
     * 各種SDK、アダネットワーク単位で有効な環境にあるかを確定します。
     *
     * @return 有効：true, 無効：false
     */
    override fun isEnable(): Boolean {
        // Availability is checked with this worker's key together with the rewarded ad class name,
        // for both interstitial and rewarded modes.
        return isEnable(getAdNetworkKey(), "com.google.android.gms.ads.rewarded.RewardedAd")
    }

    /**
     * ネットワーク毎の孫広告NWの数字4桁を返却します。
     *
     * @return 登録番号
     */
    override fun getAdNetworkKey() : String {
        return "6019"
    }

    /**
     * ネットワーク名を返却します。
     *
     * @return ネットワーク名
     */
    override fun getAdNetworkName() : String {
        return "AdMob"
    }

    /**
     * テストモードの有無をします。 テストモードは各種SDK単位で実装されているかが変わります。
     *
     * @return 実装：true, 未実装：false
     */
    override fun isProvideTestMode(): Boolean {
        return true
    }

    companion object
}
