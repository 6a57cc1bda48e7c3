/*
 * Connects the Facebook Audience Network native ad SDK to the mediation worker contract under
 * network key "6016". initWorker reads the placement id and banner type from the worker options.
 * It also picks the lower or higher SDK wrapper family through Util.isFBLowerVersion and builds
 * one wrapper with its listeners. preload, setup and changeAdSize then forward to whichever
 * wrapper exists, so initWorker must run first and a load must finish before isPrepared or
 * getNativeAdView can report anything. The wrapper callbacks become the base class notifications
 * for load success, load failure, impression (movie start), click and completion. destroy releases
 * every wrapper and drops the cached listeners.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.view.View
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdSettings
import com.facebook.ads.MediaView

/**
 * One worker instance holds at most one wrapper per initWorker call. The three listener properties
 * are built lazily, so each wrapper sees a single listener object until destroy clears it.
 */
open class NativeAdWorker_6016 : NativeAdWorker() {
    companion object

    /**
     * Read from the "placement_id" option. When it is null or blank, initWorker stops before
     * creating any wrapper, and preload returns at its first line.
     */
    private var placementId: String? = null
    /**
     * Parsed with String.toBoolean, so "true" in any letter case gives true and any other text
     * gives false.
     */
    private var from_root = false
    /**
     * Set only after a valid placement id is found. Until then it stays false, so getMediaView
     * reads the higher wrapper. It decides which wrapper family isPrepared, getNativeAdView and
     * getMediaView query.
     */
    private var isFbLowerVersion = false
    /**
     * Non-null only when adType is 1 and the lower SDK family was detected.
     */
    private var mFBLowerNativeAd: FBLowerNativeAd? = null
    /**
     * The custom getter creates the anonymous listener on the first read and caches it in the
     * backing field. Every later read returns the same object until destroy sets the field back to
     * null, after which the next read builds a new one.
     */
    private var fbLowerNativeAdListener: FBLowerNativeAdListener? = null
        get() {
            if (null == field) {
                field = object : FBLowerNativeAdListener {
                    override fun onAdLoaded(ad: Ad?) {
                        // Takes the ad from the wrapper, not from the callback parameter. If the
                        // wrapper holds none, only an error is logged, and neither load success
                        // nor load failure is notified.
                        val nativeAd = mFBLowerNativeAd?.nativeAd
                        if (nativeAd != null) {
                            // 17 is the rectangle banner kind
                            if (this@NativeAdWorker_6016.getBannerKind() == 17) {
                                // Both branches wrap the loaded ad in FanParts and pass the ad's
                                // own placementId. Only the info type differs, chosen by the
                                // banner kind.
                                notifyLoadSuccess(AdfurikunRectangleAdInfo(this@NativeAdWorker_6016, "6016", nativeAd.placementId,
                                        FanParts(this@NativeAdWorker_6016, nativeAd)))
                            } else {
                                notifyLoadSuccess(AdfurikunMovieNativeAdInfo(this@NativeAdWorker_6016, "6016", nativeAd.placementId,
                                        FanParts(this@NativeAdWorker_6016, nativeAd)))
                            }
                            LogUtil.debug("adfurikun",  "${getLogTag()}: NativeAdListener.onAdLoaded　placementId=${nativeAd.placementId}")
                        } else {
                            LogUtil.debug_e("adfurikun", "${getLogTag()}: NativeAdListener.onAdLoaded received empty ad (null)")
                        }
                    }

                    override fun onLoggingImpression(ad: Ad?) {
                        LogUtil.debug("adfurikun",  "${getLogTag()}: NativeAdListener.onLoggingImpression")
                        // The SDK's impression callback is treated as the start of the movie.
                        notifyMovieStart()
                    }

                    override fun onError(ad: Ad?, error: AdError?) {
                        LogUtil.debug("adfurikun", "${getLogTag()}: NativeAdListener.onError:${error?.errorMessage}")
                        // The failure is reported twice, first through sendLoadFail with the SDK
                        // message and then through notifyLoadFail with a fixed error type. If
                        // error is null, the message passed is null.
                        sendLoadFail(getAdNetworkKey(), errorMessage = error?.errorMessage)
                        notifyLoadFail(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE), getAdNetworkKey())
                    }

                    override fun onAdClicked(ad: Ad?) {
                        LogUtil.debug("adfurikun",  "${getLogTag()}: NativeAdListener.onAdClicked")
                        // Forwards the SDK click to the base click notification.
                        notifyClick()
                    }
                }
            }
            return field
        }
    private var fbLowerMediaViewListener: FBLowerMediaViewListener? = null
        get() {
            if (null == field) {
                field = object : FBLowerMediaViewListener {
                    override fun onComplete(mediaView: MediaView?) {
                        LogUtil.debug("adfurikun",  "${getLogTag()}: MediaViewListener.onComplete")
                        // The finished flag turns repeated completion callbacks into a single
                        // notifyMovieFinish(false). Once the flag is set by the base class, later
                        // callbacks do nothing here.
                        if (!isMovieFinished()) {
                            notifyMovieFinish(false)
                            setMovieFinished(true)
                        }
                    }

                    // This and the remaining media view callbacks only log and do not change
                    // worker state.
                    override fun onEnterFullscreen(mediaView: MediaView?) {
                        LogUtil.debug("adfurikun",  "${getLogTag()}: MediaViewListener.onEnterFullscreen")
                    }

                    override fun onVolumeChange(mediaView: MediaView?, volume: Float) {
                        LogUtil.debug("adfurikun",  "${getLogTag()}: MediaViewListener.onVolumeChange")
                    }

                    override fun onFullscreenForeground(mediaView: MediaView?) {
                        LogUtil.debug("adfurikun",  "${getLogTag()}: MediaViewListener.onFullscreenForeground")
                    }

                    override fun onFullscreenBackground(mediaView: MediaView?) {
                        LogUtil.debug("adfurikun",  "${getLogTag()}: MediaViewListener.onFullscreenBackground")
                    }

                    override fun onPause(mediaView: MediaView?) {
                        LogUtil.debug("adfurikun",  "${getLogTag()}: MediaViewListener.onPause")
                    }

                    override fun onExitFullscreen(mediaView: MediaView?) {
                        LogUtil.debug("adfurikun",  "${getLogTag()}: MediaViewListener.onExitFullscreen")
                    }

                    override fun onPlay(mediaView: MediaView?) {
                        LogUtil.debug("adfurikun",  "${getLogTag()}: MediaViewListener.onPlay")
                    }
                }
            }
            return field
        }

    /**
     * Non-null only when adType is 1 and the higher SDK family was detected.
     */
    private var mFBHighNativeAd: FBHighNativeAd? = null
    /**
     * Same flow as the lower listener, plus an onMediaDownloaded callback that only logs.
     */
    private var fbHighNativeAdListener: FBHighNativeAdListener? = null
        get() {
            if (null == field) {
                field = object : FBHighNativeAdListener {
                    override fun onAdLoaded(ad: Ad?) {
                        val nativeAd = mFBHighNativeAd?.nativeAd
                        if (nativeAd != null) {
                            if (this@NativeAdWorker_6016.getBannerKind() == 17) {
                                notifyLoadSuccess(AdfurikunRectangleAdInfo(this@NativeAdWorker_6016, "6016", nativeAd.placementId,
                                        FanParts(this@NativeAdWorker_6016, nativeAd)))
                            } else {
                                notifyLoadSuccess(AdfurikunMovieNativeAdInfo(this@NativeAdWorker_6016, "6016", nativeAd.placementId,
                                        FanParts(this@NativeAdWorker_6016, nativeAd)))
                            }
                            LogUtil.debug("adfurikun",  "${getLogTag()}: NativeAdListener.onAdLoaded　placementId=${nativeAd.placementId}")
                        } else {
                            LogUtil.debug_e("adfurikun", "${getLogTag()}: NativeAdListener.onAdLoaded received empty ad (null)")
                        }
                    }

                    override fun onLoggingImpression(ad: Ad?) {
                        LogUtil.debug("adfurikun",  "${getLogTag()}: NativeAdListener.onLoggingImpression")
                        notifyMovieStart()
                    }

                    override fun onMediaDownloaded(ad: Ad?) {
                        LogUtil.debug("adfurikun",  "${getLogTag()}: NativeAdListener.onMediaDownloaded")
                    }

                    override fun onError(ad: Ad?, error: AdError?) {
                        LogUtil.debug("adfurikun", "${getLogTag()}: NativeAdListener.onError:${error?.errorMessage}")
                        sendLoadFail(getAdNetworkKey(), errorMessage = error?.errorMessage)
                        notifyLoadFail(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE), getAdNetworkKey())
                    }

                    override fun onAdClicked(ad: Ad?) {
                        LogUtil.debug("adfurikun",  "${getLogTag()}: NativeAdListener.onAdClicked")
                        notifyClick()
                    }
                }
            }
            return field
        }
    /**
     * Same completion guard as the lower media view listener, for the higher native ad wrapper.
     */
    private var fbHighMediaViewListener: FBHighMediaViewListener? = null
        get() {
            if (null == field) {
                field = object : FBHighMediaViewListener {
                    override fun onComplete(mediaView: MediaView?) {
                        LogUtil.debug("adfurikun",  "${getLogTag()}: MediaViewListener.onComplete")
                        if (!isMovieFinished()) {
                            notifyMovieFinish(false)
                            setMovieFinished(true)
                        }
                    }

                    override fun onEnterFullscreen(mediaView: MediaView?) {
                        LogUtil.debug("adfurikun",  "${getLogTag()}: MediaViewListener.onEnterFullscreen")
                    }

                    override fun onVolumeChange(mediaView: MediaView?, volume: Float) {
                        LogUtil.debug("adfurikun",  "${getLogTag()}: MediaViewListener.onVolumeChange")
                    }

                    override fun onFullscreenForeground(mediaView: MediaView?) {
                        LogUtil.debug("adfurikun",  "${getLogTag()}: MediaViewListener.onFullscreenForeground")
                    }

                    override fun onFullscreenBackground(mediaView: MediaView?) {
                        LogUtil.debug("adfurikun",  "${getLogTag()}: MediaViewListener.onFullscreenBackground")
                    }

                    override fun onPause(mediaView: MediaView?) {
                        LogUtil.debug("adfurikun",  "${getLogTag()}: MediaViewListener.onPause")
                    }

                    override fun onExitFullscreen(mediaView: MediaView?) {
                        LogUtil.debug("adfurikun",  "${getLogTag()}: MediaViewListener.onExitFullscreen")
                    }

                    override fun onPlay(mediaView: MediaView?) {
                        LogUtil.debug("adfurikun",  "${getLogTag()}: MediaViewListener.onPlay")
                    }
                }
            }
            return field
        }

    /**
     * Non-null only when adType is 2 on the higher SDK family. The lower family has no banner
     * wrapper here.
     */
    private var mFBHighNativeBannerAd: FBHighNativeBannerAd? = null
    /**
     * Uses the higher native ad listener interface but reads the banner ad from
     * mFBHighNativeBannerAd when a load is reported.
     */
    private var fbHighNativeBannerAdListener: FBHighNativeAdListener? = null
        get() {
            if (null == field) {
                field = object : FBHighNativeAdListener {
                    override fun onAdLoaded(ad: Ad?) {
                        // A null banner ad again leads only to an error log, with no success or
                        // failure notification.
                        val nativeBannerAd = mFBHighNativeBannerAd?.nativeBannerAd
                        if (nativeBannerAd != null) {
                            if (this@NativeAdWorker_6016.getBannerKind() == 17) {
                                notifyLoadSuccess(AdfurikunRectangleAdInfo(this@NativeAdWorker_6016, "6016", nativeBannerAd.placementId,
                                        FanParts(this@NativeAdWorker_6016, nativeBannerAd)))
                            } else {
                                notifyLoadSuccess(AdfurikunMovieNativeAdInfo(this@NativeAdWorker_6016, "6016", nativeBannerAd.placementId,
                                        FanParts(this@NativeAdWorker_6016, nativeBannerAd)))
                            }
                            LogUtil.debug("adfurikun",  "${getLogTag()}: NativeAdListener.onAdLoaded　placementId=${nativeBannerAd.placementId}")
                        } else {
                            LogUtil.debug_e("adfurikun", "${getLogTag()}: NativeAdListener.onAdLoaded received empty ad (null)")
                        }
                    }

                    override fun onLoggingImpression(ad: Ad?) {
                        LogUtil.debug("adfurikun",  "${getLogTag()}: NativeAdListener.onLoggingImpression")
                        notifyMovieStart()
                    }

                    override fun onMediaDownloaded(ad: Ad?) {
                        LogUtil.debug("adfurikun",  "${getLogTag()}: NativeAdListener.onMediaDownloaded")
                    }

                    override fun onError(ad: Ad?, error: AdError?) {
                        LogUtil.debug("adfurikun", "${getLogTag()}: NativeAdListener.onError:${error?.errorMessage}")
                        sendLoadFail(getAdNetworkKey(), errorMessage = error?.errorMessage)
                        notifyLoadFail(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE), getAdNetworkKey())
                    }

                    override fun onAdClicked(ad: Ad?) {
                        LogUtil.debug("adfurikun",  "${getLogTag()}: NativeAdListener.onAdClicked")
                        notifyClick()
                    }
                }
            }
            return field
        }

    /**
     * Taken from the "banner_type" option and 1 when that option is absent. Only 1 and 2 create a
     * wrapper. Any other value leaves every wrapper null, so isPrepared returns false and
     * getNativeAdView returns null.
     */
    private var adType = 1

    override fun initWorker() {
        LogUtil.debug("adfurikun",  "${getLogTag()}: init")
        val bundle = getOptions()
        // With no options bundle, placementId stays null and the blank check below ends
        // initialization.
        bundle?.let {
            placementId = it.getString("placement_id")
            it.getString("from_root")?.let { key ->
                from_root = key.toBoolean()
            }
            // Converted with toInt, so a non-numeric value throws NumberFormatException out of
            // initWorker.
            it.getString("banner_type")?.let { key ->
                adType = key.toInt()
            }
        }
        // Ends initialization before the SDK version check, so isFbLowerVersion keeps its previous
        // value.
        if (placementId.isNullOrBlank()) {
            LogUtil.debug_e("adfurikun", "${getLogTag()}: init is failed. placement_id is empty")
            return
        }
        isFbLowerVersion = Util.isFBLowerVersion()

        // Test mode applies when either the SDK-wide flag or this worker's flag is set, but only
        // if a test device key is available.
        if (AdfurikunSdk.isAdNetworkTestMode() || mIsTestMode) {
            TestModeInfo.getTestDeviceKey()?.let { key ->
                LogUtil.debug("adfurikun", "${getLogTag()} Test Mode:[true] DeviceId:[${key}]")
                AdSettings.setTestMode(true)
                AdSettings.addTestDevice(key)
                // Type 1 asks the SDK for a video test ad and type 2 for an image test ad. Other
                // types leave the test ad type unchanged.
                when (adType) {
                    1 -> AdSettings.setTestAdType(AdSettings.TestAdType.VIDEO_HD_16_9_15S_APP_INSTALL)
                    2 -> AdSettings.setTestAdType(AdSettings.TestAdType.IMG_16_9_APP_INSTALL)
                }
            }
        }

        // Reading the listener properties here triggers their lazy creation, so each wrapper gets
        // the cached instance.
        when (adType) {
            1 -> {
                if (isFbLowerVersion) {
                    mFBLowerNativeAd = FBLowerNativeAd().also {
                        it.nativeAdListener = fbLowerNativeAdListener
                        it.mediaViewListener = fbLowerMediaViewListener
                    }
                } else {
                    mFBHighNativeAd = FBHighNativeAd().also {
                        it.nativeAdListener = fbHighNativeAdListener
                        it.mediaViewListener = fbHighMediaViewListener
                    }
                }
            }
            2 -> {
                // On the lower SDK family, banner type 2 creates nothing, so preload loads nothing
                // and isPrepared stays false.
                if (!isFbLowerVersion) {
                    mFBHighNativeBannerAd = FBHighNativeBannerAd().also {
                        it.nativeAdListener = fbHighNativeBannerAdListener
                    }
                }
            }
        }
    }


    /**
     * Returns silently without a placement id or an activity. Loading runs on the UI thread, and
     * each null wrapper is skipped, so only the one built by initWorker is loaded.
     */
    override fun preload() {
        val key = placementId ?: return
        val act = getActivity() ?: return
        act.runOnUiThread {
            mFBLowerNativeAd?.let {
                it.load(act, key)
            }
            mFBHighNativeAd?.let {
                it.load(act, key)
            }
            mFBHighNativeBannerAd?.let {
                it.load(act, key)
            }
        }
    }

    /**
     * The else branch covers banner type 2 and any other value, and it reads only the banner
     * wrapper. For example, adType 3 gives false because that wrapper is null.
     */
    override fun isPrepared(): Boolean {
        var ret = when (adType) {
            1 -> {
                if (isFbLowerVersion) {
                    mFBLowerNativeAd?.isLoaded ?: false
                } else {
                    mFBHighNativeAd?.isLoaded ?: false
                }
            }
            else -> {
                mFBHighNativeBannerAd?.isLoaded ?: false
            }
        }
        LogUtil.debug("adfurikun",  "${getLogTag()}: try isPrepared: ${ret}")
        return ret
    }

    /**
     * Sizes are passed to the native ad wrappers, but the banner wrapper's setup takes only the
     * activity.
     */
    override fun setup(width: Int, height: Int) {
        val act = getActivity() ?: return
        act.runOnUiThread {
            mFBLowerNativeAd?.let {
                it.setup(act, width, height)
            }
            mFBHighNativeAd?.let {
                it.setup(act, width, height)
            }
            mFBHighNativeBannerAd?.let {
                it.setup(act)
            }
        }
    }

    /**
     * Runs on the UI thread like setup. Unlike the native wrappers, the banner wrapper also
     * receives the activity when resized.
     */
    override fun changeAdSize(width: Int, height: Int) {
        val act = getActivity() ?: return
        act.runOnUiThread {
            mFBLowerNativeAd?.let {
                it.changeNativeAdViewSize(width, height)
            }
            mFBHighNativeAd?.let {
                it.changeNativeAdViewSize(width, height)
            }
            mFBHighNativeBannerAd?.let {
                it.changeNativeAdViewSize(act, width, height)
            }
        }
    }

    /**
     * Uses the same adType and version branching as isPrepared, so a view is returned only from
     * the wrapper that isPrepared checks.
     */
    override fun getNativeAdView(): View? =
        when (adType) {
            1 -> {
                if (isFbLowerVersion) {
                    mFBLowerNativeAd?.nativeAdView
                } else {
                    mFBHighNativeAd?.nativeAdView
                }
            }
            else -> {
                mFBHighNativeBannerAd?.nativeBannerAdView
            }
        }

    /**
     * Checks only the version flag, not adType. For a banner worker on the higher family this
     * reads the null native wrapper and returns null.
     */
    fun getMediaView(): MediaView? =
        if (isFbLowerVersion) {
            mFBLowerNativeAd?.mediaView
        } else {
            mFBHighNativeAd?.mediaView
        }

    /**
     * Only the native ad wrappers are resized, and the call is made on the calling thread without
     * runOnUiThread.
     */
    fun changeMediaViewSize(width: Int, height: Int) {
        mFBLowerNativeAd?.let {
            it.changeMediaViewSize(width, height)
        }
        mFBHighNativeAd?.let {
            it.changeMediaViewSize(width, height)
        }
    }

    override fun isEnable(): Boolean {
        // Passes the network key together with the SDK's AdSettings class name to the base check.
        return isEnable("6016", "com.facebook.ads.AdSettings")
    }

    /**
     * The base destroy runs first. Then each wrapper is released and its reference nulled along
     * with its listeners, so a later listener read would build fresh objects rather than reuse the
     * old ones.
     */
    override fun destroy() {
        super.destroy()
        mFBLowerNativeAd?.let {
            it.release()
        }
        mFBLowerNativeAd = null
        fbLowerNativeAdListener = null
        fbLowerMediaViewListener = null
        mFBHighNativeAd?.let {
            it.release()
        }
        mFBHighNativeAd = null
        fbHighNativeAdListener = null
        fbHighMediaViewListener = null
        mFBHighNativeBannerAd?.let {
            it.release()
        }
        mFBHighNativeBannerAd = null
        fbHighNativeBannerAdListener = null
    }

    override fun getAdNetworkKey(): String {
        return "6016"
    }

    override fun getAdNetworkName(): String {
        return "Facebook Audience Networks"
    }

    /**
     * Reports support for test mode, which initWorker applies through AdSettings when a test
     * device key exists.
     */
    override fun isProvideTestMode(): Boolean {
        return true
    }

}
