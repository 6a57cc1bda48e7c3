/*
 * Adapts the Five ad SDK to the mediation worker. initWorker reads app_id and slot_id from the
 * options and initializes the SDK only when it is not already initialized. preload creates a new
 * interstitial or video-reward ad object for the slot and starts an async load, and play shows the
 * matching object. Every step chooses between the two fields by isInterstitial(). One lazily built
 * listener serves every ad object and turns SDK callbacks into the worker's load, start, finish,
 * close and failure notifications, while isPlaying() gates both preload and isPrepared.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import com.five_corp.ad.FiveAd
import com.five_corp.ad.FiveAdConfig
import com.five_corp.ad.FiveAdFormat
import com.five_corp.ad.FiveAdInterface
import com.five_corp.ad.FiveAdInterstitial
import com.five_corp.ad.FiveAdListener
import com.five_corp.ad.FiveAdState
import com.five_corp.ad.FiveAdVideoReward
import java.util.EnumSet

class AdNetworkWorker_6008: AdNetworkWorker() {
    private var interstitial: FiveAdInterstitial? = null
    private var videoReward: FiveAdVideoReward? = null
    /**
     * Cached by createListener, so every ad object that preload creates reports to the same
     * listener instance.
     */
    private var listener: FiveAdListener? = null
    /**
     * Set in initWorker; preload starts no load while it is null or blank.
     */
    private var slotId: String? = null

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${workerTag}: five init")
        getActivity()?.let {
            val appId = getOptions()?.getString("app_id")
            if (appId != null) {
                slotId = getOptions()?.getString("slot_id")
                if (!slotId.isNullOrBlank()) {
                    // FiveAd initialization is global, so a later worker or reinitialize skips it
                    // and the first config is not replaced here.
                    if (!FiveAd.isInitialized()) {
                        val config = FiveAdConfig(appId)
                        config.formats = EnumSet.of(FiveAdFormat.VIDEO_REWARD, FiveAdFormat.W320_H180)
                        // SDK-wide test mode overrides the worker's own flag: with it on, test is
                        // always true; otherwise mIsTestMode decides.
                        config.isTest = if (AdfurikunSdk.isAdNetworkTestMode()) true else mIsTestMode
                        FiveAd.initialize(it, config)
                    }
                } else {
                    LogUtil.debug_e("adfurikun", "${workerTag}: init is failed. slot_id is empty")
                }
            } else {
                LogUtil.debug_e("adfurikun", "${workerTag}: init is failed. app_id is empty")
            }

            // Runs whenever an activity exists, even when the app_id or slot_id check above
            // failed.
            val packageName = getOptions()?.getString("package_name")
            setPackageName(packageName)
        }
    }

    override fun preload() {
        // Each guard returns silently, so a call made before a successful initWorker starts no
        // load.
        val activity = getActivity() ?: return
        if (!FiveAd.isInitialized()) {
            return
        }

        if (slotId.isNullOrBlank()) {
            return
        }

        if (isInterstitial()) {
            // 読み込み済み、または再生中なら何もしない
            if (interstitial?.let { it.state == FiveAdState.LOADED || isPlaying() } != true) {
                // Reached when there is no object yet, or the current one is neither LOADED nor
                // playing, for example after a failed load; the old object is replaced and a new
                // async load starts.
                interstitial = FiveAdInterstitial(activity, slotId)
                interstitial?.let {
                    it.setListener(createListener())
                    it.loadAdAsync()
                }
            }
        } else {
            if (videoReward?.let { it.state == FiveAdState.LOADED || isPlaying() } != true) {
                videoReward = FiveAdVideoReward(activity, slotId)
                videoReward?.let {
                    it.setListener(createListener())
                    it.loadAdAsync()
                }
            }
        }
    }

    override fun isPrepared(): Boolean {
        // Ready means the SDK reports LOADED and the worker is not mid-playback; a missing object
        // gives false.
        var ret = if (isInterstitial()) {
            interstitial?.let {
                it.state == FiveAdState.LOADED && !isPlaying()
            } == true
        } else {
            videoReward?.let {
                it.state == FiveAdState.LOADED && !isPlaying()
            } == true
        }

        LogUtil.debug("adfurikun", "${workerTag}: try isPrepared: $ret" )
        return ret
    }

    override fun play() {
        super.play()
        if (isInterstitial()) {
            interstitial?.show()
        } else {
            videoReward?.show()
        }

        // Sound is applied after show() to the object just shown; with no activity applyMuteStatus
        // does nothing, but the playing flag is still set.
        applyMuteStatus()
        setPlaying(true)

    }

    /**
     * Builds the listener on the first call and returns the cached instance afterwards, so
     * callbacks from any ad object feed the same notifications.
     */
    private fun createListener(): FiveAdListener {
        if (null == listener) {
            listener = object: FiveAdListener {
                override fun onFiveAdLoad(ad: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "$workerTag: FiveAdListener.onFiveAdLoad slotId:${ad.slotId}")
                    notifyLoadSuccess()
                }

                override fun onFiveAdStart(ad: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "$workerTag: FiveAdListener.onFiveAdStart: slotId:${ad.slotId}")
                    // Once onFiveAdReplay has set the replaying flag, a replay's start is not
                    // reported again.
                    if (!isReplaying()) {
                        notifyStart()
                    }
                }

                override fun onFiveAdResume(ad: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "$workerTag: FiveAdListener.onFiveAdResume")
                }

                override fun onFiveAdViewThrough(ad: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "$workerTag: FiveAdListener.onFiveAdViewThrough")
                    // Same replay guard: a replay's full view does not report finish a second
                    // time.
                    if (!isReplaying()) {
                        notifyFinish()
                    }
                }

                override fun onFiveAdClose(ad: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "$workerTag: FiveAdListener.onFiveAdClose")
                    // In load mode 1 the next ad is requested on close, before close is notified
                    // and playing is finished. The playing flag is cleared first, or preload would
                    // keep the closed ad and request none.
                    if (getMediatorCommon()?.mLoadMode == 1) {
                        setPlaying(false)
                        preload()
                    }

                    notifyClose()
                    finishPlaying()
                }

                override fun onFiveAdError(ad: FiveAdInterface, code: FiveAdListener.ErrorCode) {
                    LogUtil.debug("adfurikun", "$workerTag:FiveAdListener.onFiveAdError slotId:${ad.slotId}, errorCode:${code.name}")
                    // Any SDK error is reported as a load failure, with 0 as the numeric code and
                    // the error enum's name as the message.
                    sendLoadFail(adNetworkKey, 0, code.name)
                    notifyLoadFail()
                }

                override fun onFiveAdPause(ad: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "$workerTag: FiveAdListener.onFiveAdPause")
                }

                override fun onFiveAdClick(ad: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "$workerTag: FiveAdListener.onFiveAdClick")
                }

                override fun onFiveAdReplay(ad: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "$workerTag: FiveAdListener.onFiveAdReplay")
                    setReplaying(true)
                }

                override fun onFiveAdImpressionImage(ad: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "$workerTag: FiveAdListener.onFiveAdReplay")
                }

                override fun onFiveAdStall(ad: FiveAdInterface?) {
                    LogUtil.debug("adfurikun", "$workerTag: FiveAdListener.onFiveAdStall")
                }

                override fun onFiveAdRecover(ad: FiveAdInterface?) {
                    LogUtil.debug("adfurikun", "$workerTag: FiveAdListener.onFiveAdRecover")
                }
            }
        }
        // Cannot be null here, because the branch above assigns it whenever it was null.
        return listener as FiveAdListener
    }

    /**
     * Returns true when no activity is given or it is the activity already held; for a different
     * activity it rebuilds at once and returns false.
     */
    override fun isNecessaryReload(activity: Activity?): Boolean {
        // 渡されたActivityがなければTrue
        if (null == activity) {
            return true
        }

        if (activity != getActivity()) {
            // Detaching the listeners first keeps late callbacks from the dropped objects out of
            // this worker's notifications.
            interstitial?.setListener(null)
            videoReward?.setListener(null)
            interstitial = null
            videoReward = null

            // 再初期化
            reinitialize(activity)
            return false
        }
        return true
    }

    private fun applyMuteStatus() {
        getActivity() ?: return
        if (isInterstitial()) {
            interstitial?.let { setMuteStatus(it) }
        } else {
            videoReward?.let { setMuteStatus(it) }
        }
    }

    fun setMuteStatus(item: FiveAdInterface) {
        // Only an explicit ENABLE or DISABLE changes the sound; any other status leaves the ad's
        // own setting.
        when(AdfurikunMovieOptions.getSoundStatus()) {
            AdfurikunSdk.Sound.ENABLE -> item.enableSound(true)
            AdfurikunSdk.Sound.DISABLE ->  item.enableSound(false)
            else -> {/*何もしない*/}
        }
    }

    override fun isEnable(): Boolean {
        // Passes the network key and the SDK's entry class name to the base check.
        return isEnable(adNetworkKey, "com.five_corp.ad.FiveAd")
    }

    override fun getAdNetworkKey(): String {
        return "6008"
    }

    override fun getAdNetworkName(): String {
        return "Five"
    }

    override fun isProvideTestMode(): Boolean {
        // Consistent with initWorker, which passes a test flag into the Five config.
        return true
    }

    companion object
}
