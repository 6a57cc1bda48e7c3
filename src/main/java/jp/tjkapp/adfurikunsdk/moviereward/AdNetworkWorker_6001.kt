/*
 * Adapts the Unity Ads SDK to the AdNetworkWorker lifecycle. initWorker reads game_id and
 * placement_id from the options, commits the consent flag as mediation metadata, initializes the
 * SDK if it is not yet initialized, and registers a cached listener. preload and isPrepared then
 * query readiness for the stored placement, play shows it on the current activity, and destroy
 * unregisters that same listener. The listener turns SDK callbacks into the base class's notify
 * calls, and each finished showing ends with close and resetState; initWorker must run first,
 * since mPlacementId stays null until then.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import com.unity3d.ads.IUnityAdsListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.metadata.MediationMetaData

/*
 * UnityAds
 */

class AdNetworkWorker_6001 : AdNetworkWorker() {
    /**
     * Stays null until initWorker reads it; ready, start and finish callbacks for any other
     * placement are ignored.
     */
    var mPlacementId: String? = null
    private var unityAdsListener: IUnityAdsListener? = null

    override fun isEnable(): Boolean {
        return isEnable(adNetworkKey, "com.unity3d.ads.UnityAds")
    }

    override fun getAdNetworkName(): String {
        return "UnityAds"
    }

    override fun getAdNetworkKey(): String {
        return "6001"
    }

    override fun isProvideTestMode(): Boolean {
        return true
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${getLogPrefix()}: init")

        // Without an activity, init stops silently and mPlacementId stays null, so preload does
        // nothing and isPrepared returns false.
        val activity = getActivity() ?: return

        val game_id = getOptions()?.getString("game_id")
        if (game_id == null) {
            LogUtil.debug_e("adfurikun", "${getLogPrefix()}: init is failed. game_id is empty")
            return
        }

        this.mPlacementId = getOptions()?.getString("placement_id")
        if (this.mPlacementId.isNullOrBlank()) {
            LogUtil.debug_e("adfurikun", "${getLogPrefix()}: init is failed. placement_id is empty")
            return
        }

        // The consent metadata is committed before initialize is called.
        val mediationMetaData = MediationMetaData(activity)
        mediationMetaData.set("gdpr.consent", AdfurikunMovieOptions.hasUserConsent)
        mediationMetaData.commit()

        // When the SDK is already initialized, this worker's mIsTestMode is not passed to
        // initialize.
        if (!UnityAds.isInitialized()) {
            UnityAds.initialize(activity, game_id, mIsTestMode)
        }
        // getUnityAdsListener returns the cached instance, so destroy removes exactly the listener
        // added here.
        UnityAds.addListener(getUnityAdsListener())
        // The global ad-network test mode overrides the worker flag: if it is true, debug mode is
        // on whatever mIsTestMode is.
        UnityAds.setDebugMode(if (AdfurikunSdk.isAdNetworkTestMode()) true else mIsTestMode)
    }

    override fun preload() {
        super.preload()
        if (this.mPlacementId != null) {
            // A placement that is already ready is not loaded again.
            if (!UnityAds.isReady(mPlacementId)) {
                UnityAds.load(mPlacementId)
            }
        }
    }

    override fun isPrepared(): Boolean {
        val p = mPlacementId
        var result = false
        if (p != null && p.isNotEmpty()) {
            // A ready placement that is currently playing reports false, so it is not offered
            // again mid-playback.
            if (UnityAds.isReady(mPlacementId) && !isPlaying()) {
                result = true
            }
        }
        LogUtil.debug("adfurikun", "${getLogPrefix()}: try isPrepared: $result")
        return result
    }

    override fun play() {
        super.play()

        if (mPlacementId != null && mPlacementId!!.isEmpty()) {
            LogUtil.debug("adfurikun", "${getLogPrefix()} : play error:placement_id is null")
            notifyFailedPlaying()
            return
        }
        // With no activity, play returns without notifying a failure.
        val activity = getActivity()
        if (activity != null) {
            UnityAds.show(activity, mPlacementId)
        } else {
            return
        }
    }

    override fun destroy() {
        super.destroy()
        UnityAds.removeListener(getUnityAdsListener())
    }

    /**
     * Created lazily and cached, so addListener and removeListener receive the identical object.
     */
    private fun getUnityAdsListener(): IUnityAdsListener? {
        if (unityAdsListener == null) {
            unityAdsListener = object : IUnityAdsListener {
                override fun onUnityAdsReady(placementId: String?) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: IUnityAdsListener.onUnityAdsReady placementId:$placementId")
                    if (placementId != null) {
                        if (this@AdNetworkWorker_6001.mPlacementId.isNullOrBlank().not()) {
                            if (this@AdNetworkWorker_6001.mPlacementId == placementId) {
                                notifyPrepareSuccess()
                            }
                        }
                    }
                }

                override fun onUnityAdsStart(placementId: String?) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: IShowAdListener.onUnityAdsStart placementId:$placementId")
                    // Start and finish, like readiness, count only for this worker's placement.
                    if (this@AdNetworkWorker_6001.mPlacementId != placementId) return
                    notifyStart()
                }

                override fun onUnityAdsFinish(placementId: String?, result: UnityAds.FinishState?) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: IShowAdListener.onUnityAdsFinish placementId:$placementId, result:${result?.name}")
                    if (this@AdNetworkWorker_6001.mPlacementId != placementId) return
                    // COMPLETED maps to notifyFinish; any other state is reported with its enum
                    // ordinal as the code, and a null result with code 0.
                    if (result != null) {
                        if (UnityAds.FinishState.COMPLETED == result) {
                            notifyFinish()
                        } else {
                            notifyPlayError(result.ordinal, "")
                        }
                    } else {
                        notifyPlayError(0, "")
                    }
                    // Close and reset run after either outcome, so the worker can prepare again.
                    notifyAdClose()
                    resetState()
                }

                override fun onUnityAdsError(error: UnityAds.UnityAdsError?, message: String?) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: IShowAdListener.onUnityAdsError errorCode:${error?.ordinal}, message=$message")
                    if (error != null) {
                        // Only show and video-player errors become play errors; other errors are
                        // only logged, and none are filtered by placement.
                        if (UnityAds.UnityAdsError.SHOW_ERROR == error || UnityAds.UnityAdsError.VIDEO_PLAYER_ERROR == error) {
                            notifyPlayError(error.ordinal, message ?: "")
                        }
                    }
                }
            }
        }
        return unityAdsListener
    }

    companion object
}
