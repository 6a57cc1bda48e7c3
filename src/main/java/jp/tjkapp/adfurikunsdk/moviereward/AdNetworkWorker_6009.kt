/*
 * Adapts the nend video SDK to the mediation worker. initWorker builds a single interstitial or
 * rewarded video object from api_key and adspot_id, depending on isInterstitial(), and attaches an
 * inner listener and user targeting to it. preload, isPrepared and play then all act on that one
 * object. The listener turns SDK callbacks into the worker's load, start, finish, close and
 * failure notifications. destroy releases the object, after which preload does nothing.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import net.nend.android.NendAdInterstitialVideo
import net.nend.android.NendAdRewardItem
import net.nend.android.NendAdRewardedListener
import net.nend.android.NendAdRewardedVideo
import net.nend.android.NendAdUserFeature
import net.nend.android.NendAdVideo
import net.nend.android.NendAdVideoListener

open class AdNetworkWorker_6009: AdNetworkWorker() {
    /**
     * Holds either a NendAdInterstitialVideo or a NendAdRewardedVideo; null until initWorker
     * succeeds, and again after destroy.
     */
    private var video: NendAdVideo? = null

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${workerTag}: init")
        getActivity()?.let { activity ->
            val apiKey = getOptions()?.getString("api_key")
            val adSpotId = getOptions()?.getString("adspot_id")

            // Both values must be non-blank; adspot_id is parsed to an Int for the SDK
            // constructor.
            if (!apiKey.isNullOrBlank() && !adSpotId.isNullOrBlank()) {
                if (isInterstitial()) {
                    video = NendAdInterstitialVideo(activity, adSpotId.toInt(), apiKey)
                    (video as? NendAdInterstitialVideo)?.setAdListener(NendAdListener())
                } else {
                    video = NendAdRewardedVideo(activity, adSpotId.toInt(), apiKey)
                    (video as? NendAdRewardedVideo)?.setAdListener(NendAdListener())
                }
                // The mediation name and user features are set on either kind of video.
                video?.let {
                    it.setMediationName("adfurikun")
                    it.setUserFeature(buildUserFeature())
                }
            } else {
                LogUtil.debug("adfurikun", "${workerTag}: init is failed. api_key or spot_id is empty")
            }
        }
    }

    override fun preload() {
        // A null video means init failed or destroy ran, so there is nothing to load.
        if (null == video) {
            return
        }

        // Skips a new request while an ad is already loaded.
        if (!video!!.isLoaded) {
            video?.loadAd()
        }
    }

    override fun isPrepared(): Boolean {
        // False when there is no video, when nothing is loaded, or while a playback is in
        // progress.
        val ret = video?.isLoaded == true && !isPlaying()
        LogUtil.debug("adfurikun", "${workerTag}: try isPrepared: $ret" )
        return ret
    }

    override fun play() {
        super.play()

        // Without an activity nothing is shown and the playing flag stays unchanged; with an
        // activity but no video, the flag is still set.
        getActivity()?.let {
            video?.let { video ->
                when (AdfurikunMovieOptions.getSoundStatus()) {
                    // Mute control applies only to interstitial video; for a rewarded video the
                    // safe cast yields null and the sound status is ignored.
                    AdfurikunSdk.Sound.ENABLE -> (video as? NendAdInterstitialVideo)?.setMuteStartPlaying(false)
                    AdfurikunSdk.Sound.DISABLE -> (video as? NendAdInterstitialVideo)?.setMuteStartPlaying(true)
                    else -> {/*何もしない*/
                    }
                }
                video.showAd(it)
            }

            setPlaying(true)
        }
    }

    private fun buildUserFeature(): NendAdUserFeature {
        val builder = NendAdUserFeature.Builder()
        val commonUserAge = AdfurikunMovieOptions.getCommonUserAge()
        // An age of 0 or below counts as unset and is not sent.
        if (commonUserAge > 0) {
            builder.setAge(commonUserAge)
        }
        val commonUserGender = AdfurikunMovieOptions.getCommonUserGender()
        // Any gender other than MALE or FEMALE leaves gender unset on the builder.
        if (AdfurikunSdk.Gender.MALE == commonUserGender) {
            builder.setGender(NendAdUserFeature.Gender.MALE)
        } else if (AdfurikunSdk.Gender.FEMALE == commonUserGender) {
            builder.setGender(NendAdUserFeature.Gender.FEMALE)
        }
        return builder.build()
    }

    override fun isEnable(): Boolean {
        return isEnable(adNetworkKey, "net.nend.android.NendAdVideo")
    }

    override fun destroy() {
        super.destroy()

        // Releasing and nulling the video makes later preload calls return early until initWorker
        // runs again.
        video?.releaseAd()
        video = null
    }

    override fun getAdNetworkKey(): String {
        return "6009"
    }

    override fun getAdNetworkName(): String {
        return "Nend"
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    /**
     * Implements both SDK listener interfaces, so the same class serves either video kind.
     */
    private inner class NendAdListener : NendAdRewardedListener, NendAdVideoListener {
        override fun onLoaded(nendAdVideo: NendAdVideo) {
            LogUtil.detail("adfurikun", "$workerTag: NendAdVideoListener onLoaded")
            notifyLoadSuccess()
        }

        override fun onFailedToLoad(nendAdVideo: NendAdVideo, errorCode: Int) {
            LogUtil.detail("adfurikun", "$workerTag: NendAdVideoListener onFailedToLoad")
            sendLoadFail(adNetworkKey, errorCode)
            notifyLoadFail()
        }

        override fun onStarted(nendAdVideo: NendAdVideo) {
            LogUtil.detail("adfurikun", "$workerTag: NendAdVideoListener onStarted")
            // Reports start once, then sets replaying so that later starts are not reported again.
            if (!isReplaying()) {
                notifyStart()
                setReplaying(true)
            }
        }

        override fun onFailedToPlay(nendAdVideo: NendAdVideo) {
            LogUtil.detail("adfurikun", "$workerTag: NendAdVideoListener onFailedToPlay")
            // Notifies the play failure first and then ends playback, the same order onClosed
            // uses.
            notifyFailedPlaying()
            finishPlaying()
        }

        override fun onCompleted(nendAdVideo: NendAdVideo) {
            LogUtil.detail("adfurikun", "$workerTag: NendAdVideoListener onCompleted")
            // Finish is reported on completion; onRewarded below only logs.
            notifyFinish()
        }

        override fun onClosed(nendAdVideo: NendAdVideo) {
            LogUtil.detail("adfurikun", "$workerTag: NendAdVideoListener onClosed")
            notifyClose()
            finishPlaying()
        }

        override fun onShown(nendAdVideo: NendAdVideo) {
            LogUtil.detail("adfurikun", "$workerTag: NendAdVideoListener onShown")
        }

        override fun onRewarded(nendAdVideo: NendAdVideo, reward: NendAdRewardItem) {
            LogUtil.detail("adfurikun", "$workerTag: NendAdRewardedListener onRewarded")
        }

        override fun onStopped(nendAdVideo: NendAdVideo) {
            LogUtil.detail("adfurikun", "$workerTag: NendAdVideoListener onStopped")
        }

        override fun onAdClicked(nendAdVideo: NendAdVideo) {
            LogUtil.detail("adfurikun", "$workerTag: NendAdVideoListener onAdClicked")
        }

        override fun onInformationClicked(nendAdVideo: NendAdVideo) {
            LogUtil.detail("adfurikun", "$workerTag: NendAdVideoListener InformationClicked")
        }
    }

    companion object
}
