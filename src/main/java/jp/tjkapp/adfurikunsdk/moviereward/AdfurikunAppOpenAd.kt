/*
 * Loads and shows an app-open ad by trying ad network entries one by one until a worker prepares
 * an ad or a deadline passes. load() gets the ad configuration through mGetInfo, either from its
 * cache or by a forced request. handleAdInfo then orders the entries, and preload() creates one
 * AppOpenAdWorker per entry; workerListener sends each failure back to try the next entry. A timer
 * on a private HandlerThread posts the timeout check to the main thread. A worker that succeeds
 * becomes prepareWorker, which play() uses once, while initialize() separately warms up the first
 * network from a second GetInfo.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import java.util.UUID

class AdfurikunAppOpenAd(val appId: String?, context: Context) {

    /**
     * Built lazily by their getters and dropped in destroy(), so each GetInfo keeps one listener
     * object.
     */
    private var loadListener: GetInfo.GetInfoListener? = null
    private var initListener: GetInfo.GetInfoListener? = null
    private var mListener: AdfurikunAppOpenAdListener? = null
    /**
     * Ordered entries of the current load; null until a configuration is handled, and reset by
     * load() and by a timeout.
     */
    private var adInfoDetails: ArrayList<AdInfoDetail>? = null
    /**
     * Errors of the current load, new for each load; after a timeout or destroy() it is null, and
     * errors?.add then drops further errors.
     */
    private var errors: MutableList<AdNetworkError>? = null
    /**
     * The worker of the entry being tried; after a success it is the same object as prepareWorker.
     */
    private var loadWorker: AppOpenAdWorker? = null
    private var prepareWorker: AppOpenAdWorker? = null
    private var userAgent: String? = null

    /**
     * Absolute deadline in milliseconds; it stays 0 until the first load(), so isTimeout() is
     * false before then.
     */
    private var timeoutAt: Long = 0
    /**
     * Starts at -1 so that the first getNextAdInfoDetail call reads index 0.
     */
    private var currentDetailIndex = -1
    private var initialized = false
    private var initSended = false
    private var isLoading = false
    /**
     * True from initialize() until the warm-up has run or failed, or until a load starts.
     */
    private var isLoadPending = false
    private var isPlaying = false

    private var mGetInfo: GetInfo? = null
    private var mGetInfoInitialize: GetInfo? = null

    private var mHandler: Handler? = null

    /**
     * Posted on mHandler with the load's delay; a success or a reported failure removes it.
     */
    private val checkTimeoutTask = object : Runnable {
        override fun run() {
            // The check runs on the main thread, where preload and the worker callbacks change
            // the same load state and the worker.
            AdfurikunSdk.mainThreadHandler?.post {
                if (isLoading) {
                    checkTimeout()
                }
            }
        }
    }

    private val workerListener = object : AppOpenAdWorker.WorkerListener {

        override fun onLoadSuccess(adNetworkKey: String) {
            mHandler?.removeCallbacks(checkTimeoutTask)
            FileUtil.removeAdfCrashFlg(appId)
            // A success that arrives after the deadline is thrown away, and a failure is reported
            // instead unless the load has already ended.
            if (checkTimeout()) return
            isLoading = false
            prepareWorker = loadWorker

            AdfurikunSdk.mainThreadHandler?.post(object : Runnable {
                override fun run() {
                    mListener?.onPrepareSuccess(appId)
                }
            })
        }

        // Trace with two entries: entry 0 fails, 2 > 0, so entry 1 is tried; it fails, 2 > 1, so
        // preload() finds no entry at index 2 and calls back here with the index at 2; 2 > 2 is
        // false, so NO_AD is reported.
        override fun onLoadFail(adNetworkError: AdNetworkError?) {
            val detailSize = adInfoDetails?.size ?: 0
            if (adNetworkError != null) {
                errors?.add(adNetworkError)
            }
            if (detailSize > currentDetailIndex) {
                preload()
            } else {
                FileUtil.removeAdfCrashFlg(appId)
                if (checkTimeout()) return
                notifyPrepareFailure(AdfurikunMovieError.MovieErrorType.NO_AD)
            }
        }

        override fun onStartPlaying(data: AppOpenAdData) {
            mListener?.onStartPlaying(data)
        }

        override fun onAdClose(data: AppOpenAdData) {
            FileUtil.removeAdfCrashFlg(appId)
            isPlaying = false
            mListener?.onAdClose(data)
            // Refreshes the warm-up configuration after each shown ad.
            mGetInfoInitialize?.forceUpdate()
        }

        override fun onFailedPlaying(data: AppOpenAdData, error: AdfurikunMovieError) {
            isPlaying = false
            mListener?.onFailedPlaying(data, error)
        }
    }

    init {
        AdfurikunEventTracker.setInitTime(appId)
        AdfurikunSdk.init(context)
        val sessionId = UUID.randomUUID().toString()

        // On the main thread the agent is read at once, so the GetInfo objects below get it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            userAgent = GlossomAdsDevice.getUserAgent(AdfurikunSdk.appContext)
        } else AdfurikunSdk.mainThreadHandler?.post {
            userAgent = GlossomAdsDevice.getUserAgent(AdfurikunSdk.appContext)
        }

        if (appId != null) {
            FileUtil.saveSessionId(appId, sessionId)
        }
        // Both share the session id saved for appId: mGetInfo serves loads, and mGetInfoInitialize
        // serves initialize() and the refresh after an ad closes.
        mGetInfo = GetInfo(appId ?: "", userAgent, 27, sessionId)
        mGetInfo?.setGetInfoListener(getLoadListener())
        mGetInfoInitialize = GetInfo(appId ?: "", userAgent, 27, sessionId)
        mGetInfoInitialize?.setGetInfoListener(getInitListener())

        // This thread only times the timeout check, so the timer does not wait behind main-thread
        // work; the check itself is handed to the main thread.
        val thread = HandlerThread("adfurikun_app_open_ads")
        thread.start()
        mHandler = Handler(thread.looper)
    }

    // In random mode the details are reordered by their weight for the current country
    private fun convertDetailArray(adInfo: AdInfo): ArrayList<AdInfoDetail> {
        if(DeliveryWeightMode.RANDOM == adInfo.deliveryWeightMode) {
            try {
                val size = adInfo.adInfoDetailArray.size
                if(size > 0) {
                    val array = adInfo.adInfoDetailArray
                    val selector = RandomWeightSelector()

                    val key = Util.countryCodeFromRegion
                    for(detail in array) {
                        // An entry with no weight for the current country code gets weight 0.
                        var weight = 0
                        if(null != detail.weight && detail.weight.containsKey(key)) {
                            val wk = detail.weight[key]
                            if(null != wk) {
                                weight = wk
                            }
                        }
                        selector.add(detail.adNetworkKey, weight, detail)
                    }

                    // This is adInfo's own list, rebuilt in place from size draws; any draw that
                    // yields no AdInfoDetail is left out.
                    array.clear()
                    for(i in 0 until size) {
                        val entity = selector.nextEntity()
                        val obj = entity?.userdata
                        val detail = obj as? AdInfoDetail
                        if(null != detail) {
                            array.add(detail)
                        }
                    }
                    return array
                }
            } catch (e: Exception) {
            }
        }
        // Other modes, and an empty list, keep the order as received.
        return adInfo.adInfoDetailArray
    }

    private fun getLoadListener(): GetInfo.GetInfoListener {
        if (loadListener == null) {
            loadListener = object : GetInfo.GetInfoListener {
                override fun updateFail(type: Int, msg: String?, throwable: Exception?) {
                    // Results that arrive while no load is running, such as after a timeout, are
                    // ignored.
                    if (isLoading) {
                        notifyPrepareFailure(AdfurikunMovieError.MovieErrorType.API_REQUEST_FAILURE)
                    }
                }

                override fun updateSuccess(adInfo: AdInfo?) {
                    if (isLoading) {
                        if (adInfo != null) {
                            handleAdInfo(adInfo)
                        } else {
                            notifyPrepareFailure(AdfurikunMovieError.MovieErrorType.API_REQUEST_FAILURE)
                        }
                    }
                }
            }
        }
        return loadListener!!
    }

    private fun getInitListener(): GetInfo.GetInfoListener {
        if (initListener == null) {
            initListener = object : GetInfo.GetInfoListener {
                override fun updateFail(type: Int, msg: String?, throwable: Exception?) {
                    // A failed fetch ends the pending warm-up; a success, even with null, ends it
                    // in initializeWorker.
                    isLoadPending = false
                }

                override fun updateSuccess(adInfo: AdInfo?) {
                    initializeWorker(adInfo)
                }
            }
        }
        return initListener!!
    }

    /**
     * A forced update answers later through loadListener, while a cached configuration is handled
     * at once on this call.
     */
    private fun requestAd() {
        val info = mGetInfo ?: return
        AdfurikunEventTracker.setRequestGetinfoTime(appId)
        // A crash flag left from the last session forces a fresh request instead of the cache
        if (FileUtil.isAdfCrashFlg(appId)) {
            info.forceUpdate()
        } else {
            val cache = info.adInfoCache
            if (cache != null) {
                // The flag is set before the cache is used and removed on success, on final
                // failure or on ad close, so a crash in between makes the next request skip the
                // cache.
                FileUtil.saveAdfCrashFlg(appId)
                info.adInfo = cache
                AdfurikunEventTracker.setResponseGetinfoTime(appId)
                handleAdInfo(cache)
            } else {
                info.forceUpdate()
            }
        }
    }

    @Synchronized
    private fun handleAdInfo(adInfo: AdInfo?) {
        if (adInfo == null) return
        AdfurikunEventTracker.setResponseGetinfoTime(appId)
        if (!initSended) {
            initSended = true
            AdfurikunEventTracker.sendAppInit(null, mGetInfo)
        }
        // Each handled configuration gets a new load id before the load event is sent.
        mGetInfo?.let { info ->
            info.createLoadId()
            AdfurikunEventTracker.sendAdLoad(null, info)
        }
        try {
            // Reorders the entries in place; an exception keeps the order as received.
            if (DeliveryWeightMode.WATERFALL == adInfo.deliveryWeightMode) {
                val convertedList = Util.convertSameAdNetworkWeight(adInfo.adInfoDetailArray)
                if (convertedList.size > 0) {
                    adInfo.adInfoDetailArray.clear()
                    adInfo.adInfoDetailArray.addAll(convertedList)
                }
            } else if (DeliveryWeightMode.HYBRID == adInfo.deliveryWeightMode) {
                adInfo.sortOnHybrid()
            }
        } catch (e: Exception) {
        }
        // Set only once per load, because load() resets it to null.
        if (adInfoDetails == null) {
            adInfoDetails = convertDetailArray(adInfo)
        }
        preload()
    }

    @Synchronized
    private fun preload() {
        if (checkTimeout()) return
        val detail = getNextAdInfoDetail(adInfoDetails)
        if (detail != null) {
            val adNetworkKey = detail.adNetworkKey
            LogUtil.debug_w("adfurikun", "作成対象: $adNetworkKey")
            val worker = AppOpenAdWorker.createWorker(adNetworkKey)
            if (worker != null && worker.isCheckParams(detail.convertParamToBundle())) {
                // The worker that failed before this one is released; once the load has ended the
                // held worker may be the prepared or playing one, so it is kept.
                if (isLoading) loadWorker?.destroy()
                loadWorker = worker
                AdfurikunSdk.mainThreadHandler?.post {
                    try {
                        worker.init(detail, mGetInfo, appId, userAgent, 27)
                        worker.setWorkerListener(workerListener)
                        worker.preload()
                        LogUtil.detail_i("adfurikun", "作成した: $adNetworkKey")
                    } catch (e: Exception) {
                        // A worker that cannot start counts as a failed load, so the next network
                        // is tried.
                        workerListener.onLoadFail(null)
                    }
                }
            } else {
                LogUtil.detail_i("adfurikun", "作成できない: $adNetworkKey")
                // The next entry is tried at once by recursion, one call deep for each skipped
                // entry.
                preload()
            }
        } else {
            // All entries are used up, so the index equals the entry count and onLoadFail takes
            // its failure branch.
            isLoading = false
            workerListener.onLoadFail(null)
        }
    }

    private fun getNextAdInfoDetail(adInfoDetailArray: ArrayList<AdInfoDetail>?): AdInfoDetail? {
        return try {
            // The index is raised before the read, so it moves on even when the read fails; past
            // the end, get throws and the result is null.
            currentDetailIndex++
            adInfoDetailArray?.get(currentDetailIndex)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * On timeout, all load state is reset and NO_AD is reported. Returning true tells callers to
     * stop their step. Once the load has ended, a passed deadline only stops the step, so a late
     * worker callback does not report the failure again.
     */
    private fun checkTimeout(): Boolean {
        if (isTimeout()) {
            if (!isLoading) return true
            isLoading = false
            currentDetailIndex = -1
            adInfoDetails = null
            loadWorker?.destroy()
            loadWorker = null
            // The list is cleared before notifying, and the posted callback reads errors when it
            // runs, so a timeout failure carries no network errors.
            errors = null
            notifyPrepareFailure(AdfurikunMovieError.MovieErrorType.NO_AD)
            return true
        }
        return false
    }

    private fun notifyPrepareFailure(type: AdfurikunMovieError.MovieErrorType) {
        // Clearing the flag and the timer here ends the load for every failure path.
        isLoading = false
        mHandler?.removeCallbacks(checkTimeoutTask)
        AdfurikunSdk.mainThreadHandler?.post {
            mListener?.onPrepareFailure(appId, AdfurikunMovieError(type, errors))
        }
    }

    @Synchronized
    fun destroy() {
        mGetInfo?.destroy()
        mGetInfo = null
        loadListener = null
        mGetInfoInitialize?.destroy()
        mGetInfoInitialize = null
        initListener = null
        adInfoDetails?.clear()
        adInfoDetails = null
        errors = null
        loadWorker?.destroy()
        loadWorker = null
        prepareWorker?.destroy()
        prepareWorker = null
        // Quitting the timer thread's looper drops any timeout check still queued.
        mHandler?.looper?.quit()
    }

    fun initialize() {
        // Runs only once per instance; later calls return at once.
        if (initialized) return
        initialized = true
        isLoadPending = true
        val info = mGetInfoInitialize ?: return
        val cache = info.adInfoCache
        if (cache != null) {
            initializeWorker(cache)
        } else {
            info.forceUpdate()
        }
    }

    private fun initializeWorker(adInfo: AdInfo?) {
        // load() clears isLoadPending, so a load that starts first cancels the warm-up.
        if (isLoading || !isLoadPending) return
        if (adInfo != null) {
            val list = adInfo.adInfoDetailArray
            if (list != null && !list.isEmpty()) {
                // Only the first entry is warmed up; its worker is not stored and gets no listener
                // or preload call, only init.
                val detail = list[0]
                val worker = AppOpenAdWorker.createWorker(detail.adNetworkKey)
                if (worker != null && worker.isCheckParams(detail.convertParamToBundle())) {
                    AdfurikunSdk.mainThreadHandler?.post {
                        try {
                            worker.init(detail, mGetInfo, appId, userAgent, 27)
                        } catch (ignored: Exception) {
                        }
                    }
                }
            }
        }
        isLoadPending = false
    }

    /**
     * True from a load success until play() takes the worker.
     */
    fun isPrepared(): Boolean = prepareWorker != null

    @Synchronized
    fun load(timeout: Long) {
        AdfurikunSdk.mainThreadHandler?.post {
            if (!isLoading) {
                isLoading = true
                isLoadPending = false
                // Example: load(0) uses 3000 ms, so the deadline is now + 3000 and the timer fires
                // 3000 ms later.
                val delay = if (timeout > 0) timeout else 3000L
                timeoutAt = System.currentTimeMillis() + delay
                currentDetailIndex = -1
                adInfoDetails = null
                loadWorker = null
                errors = mutableListOf()
                mHandler?.postDelayed(checkTimeoutTask, delay)
                requestAd()
            } else {
                // A load call during a running load reports LOADING and leaves the running load
                // unchanged.
                mListener?.onPrepareFailure(appId, AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.LOADING))
            }
        }
    }

    /**
     * A deadline of 0 means no load has started, so it never counts as passed.
     */
    private fun isTimeout(): Boolean = timeoutAt > 0 && timeoutAt <= System.currentTimeMillis()

    @Synchronized
    fun play(activity: Activity) {
        AdfurikunSdk.mainThreadHandler?.post {
            if (!isPlaying) {
                val worker = prepareWorker
                if (worker != null) {
                    // The flag is set before showing and removed in onAdClose, so a crash while
                    // the ad shows makes the next load skip the cached configuration.
                    FileUtil.saveAdfCrashFlg(appId)
                    AdfurikunSdk.setActivity(activity)
                    isPlaying = true
                    worker.play()
                    // A prepared ad is shown once; showing again needs a new load().
                    prepareWorker = null
                }
            }
        }
    }

    fun setAdfurikunAppOpenAdListener(listener: AdfurikunAppOpenAdListener?) {
        this.mListener = listener
    }

    companion object
}
