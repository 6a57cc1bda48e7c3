package jp.tjkapp.adfurikunsdk.moviereward

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdSettings
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.facebook.ads.RewardedVideoAd
import com.facebook.ads.S2SRewardedVideoAdListener

open class AdNetworkWorker_6016 : AdNetworkWorker() {

    private var mRewardAd: RewardedVideoAd? = null
    private var mInterAd: InterstitialAd? = null

    private var placementId: String? = null

    private var fbLowerVersion = false

    /**
     * 各種SDK、アダネットワーク単位で初期化を行います。アプリID、placement_idなど
     *
     */
    override fun initWorker() {
        getActivity()?.let { activity ->
            placementId = getOptions()?.getString("placement_id")
            // The return inside this block leaves initWorker itself, so a null or blank
            // placement_id skips the ad settings and leaves fbLowerVersion at false.
            placementId.let {
                if (it.isNullOrBlank()) {
                    LogUtil.debug_e("adfurikun",
                        "${workerTag}: init is failed. placement_id is empty")
                    return
                }
                AdSettings.setVideoAutoplay(true)
                AdSettings.setVideoAutoplayOnMobile(true)
                // Test mode is turned on only when a test device key is available. If either flag
                // is set but there is no key, requests go out in normal mode.
                if (AdfurikunSdk.isAdNetworkTestMode() || mIsTestMode) {
                    TestModeInfo.getTestDeviceKey()?.let { testDeviceId ->
                        AdSettings.setTestMode(true)
                        AdSettings.addTestDevice(testDeviceId)
                        LogUtil.debug("adfurikun", "${workerTag} Test Mode:[true] DeviceId:[$testDeviceId]")
                        AdSettings.setTestAdType(AdSettings.TestAdType.VIDEO_HD_16_9_46S_APP_INSTALL)
                    }
                }
                // This flag is read by isPrepared. It is set only after placement_id has passed
                // the check above.
                fbLowerVersion = Util.isFBLowerVersion()
            }
        }
    }

    /**
     * 各種SDK、アダネットワーク単位でプリロードを行います。
     *
     */
    override fun preload() {
        // If placement_id is null or blank, preload does nothing, so isPrepared keeps reporting
        // false.
        placementId.let {
            if (!it.isNullOrBlank()) {
                if (isRewardVideo()) {
                    // A new ad object with its own listener is built on every preload. mRewardAd
                    // is assigned only later, in onAdLoaded, so an earlier loaded ad stays in
                    // place until the new one loads, and is destroyed then.
                    createRewardedVideoAd(it)?.let { ad ->
                        if (!ad.isAdLoaded && !isLoading()) {
                            // setLoading(true) is called just before loadAd. Both onAdLoaded and
                            // onError call setLoading(false), so the two calls bracket one load
                            // attempt.
                            setLoading(true)
                            ad.loadAd()
                        }
                    }
                } else {
                    createInterstitialAd(it)?.let { ad ->
                        if (!ad.isAdLoaded && !isLoading()) {
                            setLoading(true)
                            ad.loadAd()
                        }
                    }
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
        // For newer SDKs, an ad that is loaded but invalidated counts as not prepared.
        val prepared = if (isRewardVideo()) {
            if (!fbLowerVersion) {
                mRewardAd?.let {
                    it.isAdLoaded && !it.isAdInvalidated
                }
            } else {
                // The elvis operator binds tighter than &&, so this reads as (loaded ?: false) &&
                // !isPlaying(). A null ad gives false.
                mRewardAd?.isAdLoaded ?: false && !isPlaying()
            }
        } else {
            if (!fbLowerVersion) {
                mInterAd?.let {
                    it.isAdLoaded && !it.isAdInvalidated
                }
            } else {
                mInterAd?.isAdLoaded ?: false && !isPlaying()
            }
        } ?: false
        LogUtil.debug("adfurikun", "${workerTag}: try isPrepared: $prepared")
        return prepared
    }

    /**
     * 広告再生時に各広告ネットワークのSDKの再生メソッドを実行します。
     *
     */
    override fun play() {
        super.play()
        if (isRewardVideo()) {
            mRewardAd?.show()
        } else {
            mInterAd?.show()
        }
        // setPlaying(true) runs right after show() is requested, without waiting for any display
        // callback.
        setPlaying(true)
    }

    private fun createRewardedVideoAd(placementId: String) : RewardedVideoAd? {

        // If getActivity() returns null, no ad is created and preload skips the load.
        return getActivity()?.let { activity ->

            RewardedVideoAd(activity.applicationContext, placementId).apply {

                setAdListener(object : S2SRewardedVideoAdListener() {

                    override fun onAdLoaded(ad: Ad?) {
                        setLoading(false)
                        ad?.let {
                            // The listener compares the loaded ad's placement against the id it
                            // was created with. Only a match is stored and reported through
                            // notifyLoadSuccess(); a mismatch goes to notifyLoadFail() instead.
                            if (it.placementId == placementId) {
                                mRewardAd?.destroy()
                                mRewardAd = it as RewardedVideoAd
                                notifyLoadSuccess()
                            } else {
                                LogUtil.debug_e("adfurikun", "${workerTag}: Listener.onAdLoaded placementId unmatched")
                                notifyLoadFail()
                            }
                        }
                        LogUtil.debug("adfurikun", "${workerTag}: Listener.onAdLoaded placementId=$placementId")
                    }

                    override fun onLoggingImpression(ad: Ad?) {
                        LogUtil.debug("adfurikun", "${workerTag}: Listener.onLoggingImpression")
                        // The isReplaying() guard stops impression handling here, and completion
                        // handling below, from running while isReplaying() is true.
                        if (!isReplaying()) notifyStart()
                    }

                    override fun onRewardedVideoCompleted() {
                        LogUtil.debug("adfurikun", "${workerTag}: Listener.onRewardedVideoCompleted")
                        // For rewarded video, setReplaying(true) is set on completion. The
                        // interstitial listener sets it on impression instead.
                        if (!isReplaying()) {
                            notifyFinish()
                            setReplaying(true)
                        }
                    }

                    override fun onRewardedVideoClosed() {
                        LogUtil.debug("adfurikun", "${workerTag}: Listener.onRewardedVideoClosed")
                        notifyClose()
                        finishPlaying()
                    }

                    override fun onError(ad: Ad?, error: AdError?) {
                        setLoading(false)
                        // A null error is reported as code 0 with an empty message.
                        val errorCode = error?.errorCode ?: 0
                        val errorMessage = error?.errorMessage ?: ""
                        // Load errors are forwarded with finishPlaying() only when isPlaying()
                        // holds. Otherwise the error is still reported, keyed by this network's
                        // key, as the interstitial listener does.
                        if (isPlaying()) {
                            LogUtil.debug("adfurikun", "${workerTag}: Listener.onError errorCode=$errorCode, errorMessage=$errorMessage")
                            notifyPlayError(errorCode, errorMessage)
                            finishPlaying()
                        } else {
                            sendLoadFail(getAdNetworkKey(), errorCode, errorMessage)
                        }
                    }

                    override fun onAdClicked(ad: Ad?) {
                        LogUtil.debug("adfurikun", "${workerTag}: Listener.onAdClicked placementId=$placementId")
                    }

                    override fun onRewardServerSuccess() {
                        LogUtil.debug("adfurikun", "${workerTag}: [Server to Server] Listener.onRewardServerSuccess placementId=$placementId")
                    }

                    override fun onRewardServerFailed() {
                        LogUtil.debug("adfurikun", "${workerTag}: [Server to Server] Listener.onRewardServerFailed placementId=$placementId")
                    }

                })
            }
        }
    }

    private fun createInterstitialAd(placementId: String) : InterstitialAd? {

        return getActivity()?.let { activity ->

            InterstitialAd(activity.applicationContext, placementId).apply {

                setAdListener(object : InterstitialAdListener {

                    override fun onAdLoaded(ad: Ad?) {
                        LogUtil.debug("adfurikun", "${workerTag}: Listener.onAdLoaded")
                        setLoading(false)
                        ad?.let {
                            if (it.placementId == placementId) {
                                mInterAd?.destroy()
                                mInterAd = it as InterstitialAd
                                notifyLoadSuccess()
                            } else {
                                LogUtil.debug_e("adfurikun", "${workerTag}: Listener.onAdLoaded placementId unmatched")
                                notifyLoadFail()
                            }
                        }
                        LogUtil.debug("adfurikun", "${workerTag}: Listener.onAdLoaded placementId=$placementId")
                    }

                    override fun onLoggingImpression(ad: Ad?) {
                        LogUtil.debug("adfurikun", "${workerTag}: Listener.onLoggingImpression")
                        if (!isReplaying()) {
                            notifyStart()
                            setReplaying(true)
                        }
                    }

                    override fun onInterstitialDismissed(ad: Ad?) {
                        LogUtil.debug("adfurikun", "${workerTag}: Listener.onInterstitialDismissed")
                        // An interstitial has no completion event, so notifyFinish() runs on
                        // dismissal, ahead of notifyClose() and finishPlaying(), in the same order
                        // the rewarded path uses.
                        notifyFinish()
                        notifyClose()
                        finishPlaying()
                    }

                    override fun onError(ad: Ad?, error: AdError?) {
                        val errorCode = error?.errorCode ?: 0
                        val errorMessage = error?.errorMessage ?: ""
                        LogUtil.debug("adfurikun", "${workerTag} : Listener.onError $errorCode $errorMessage")
                        setLoading(false)
                        if (isPlaying()) {
                            notifyPlayError(errorCode, errorMessage)
                            finishPlaying()
                        } else {
                            // When isPlaying() is false, the error is still reported, keyed by this
                            // network's key "6016".
                            sendLoadFail(getAdNetworkKey(), errorCode, errorMessage)
                        }
                    }

                    override fun onInterstitialDisplayed(ad: Ad?) {
                        LogUtil.debug("adfurikun", "${workerTag}: Listener.onInterstitialDisplayed")
                    }

                    override fun onAdClicked(ad: Ad?) {
                        LogUtil.debug("adfurikun", "${workerTag}: Listener.onAdClicked placementId=$placementId")
                    }
                })
            }
        }
    }

    /**
     * 各種SDK、アダネットワーク単位で有効な環境にあるかを確定します。
     *
     * @return 有効：true, 無効：false
     */
    override fun isEnable(): Boolean {
        return isEnable(getAdNetworkKey(), "com.facebook.ads.AdSettings")
    }

    /**
     * 各種SDK、アダネットワーク単位で後処理を行います。
     *
     */
    override fun destroy() {
        // destroy() is called on both ad objects before the references are cleared, so a later
        // preload starts from null and creates new ones.
        mRewardAd?.destroy()
        mInterAd?.destroy()
        mRewardAd = null
        mInterAd = null
    }

    /**
     * ネットワーク毎の孫広告NWの数字4桁を返却します。
     *
     * @return 登録番号
     */
    override fun getAdNetworkKey() : String {
        return "6016"
    }

    /**
     * ネットワーク名を返却します。
     *
     * @return ネットワーク名
     */
    override fun getAdNetworkName() : String {
        return "Facebook Audience Networks"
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
