/*
 * Stand-in for the Adfurikun ad SDK (an ad service, not served by any registry): only the members
 * the ad plug-in calls. There is no ad network here: a load reports success on the main thread, as
 * a test ad does; a play reports start, finish and close (rewarded); the ad views are plain views.
 * Settings and reports are kept in fields, where the host can read them.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

enum class LogLevel { NONE, VERBOSE }

object AdfurikunSdk {
    enum class Region { DEVICE, JAPAN, FOREIGN }

    /**
     * A fixed string that getVersion returns, not the version of the real SDK.
     */
    const val VERSION = "3.0.0-standin"

    var context: Context? = null; private set
    var soundState = true; private set
    var testMode = false; private set
    var logLevel = LogLevel.NONE; private set
    var hasUserConsent: Boolean? = null; private set
    var childDirected: Boolean? = null; private set
    var googleFamiliesPolicy: Boolean? = null; private set
    var applicationForChild = false; private set
    var platformInfo: Pair<String, String>? = null; private set
    var region = Region.DEVICE; private set
    var launchedAppIds: List<String> = emptyList(); private set
    var launchedUserId: String? = null; private set
    /** The latest ad made for each app id. */
    val ads = HashMap<String, StandInAd>()

    fun init(context: Context?) { if (context != null) this.context = context.applicationContext }
    fun setAdfurikunMovieSoundState(state: Boolean) { soundState = state }
    fun setAdNetworkTestMode(mode: Boolean) { testMode = mode }
    fun setLogLevel(level: LogLevel) { logLevel = level }
    fun setHasUserConsent(consent: Boolean) { hasUserConsent = consent }
    fun setChildDirected(directed: Boolean) { childDirected = directed }
    fun setGoogleFamiliesPolicy(policy: Boolean) { googleFamiliesPolicy = policy }
    fun applicationForChild() { applicationForChild = true }
    fun setPlatformInfo(platform: String, version: String) { platformInfo = platform to version }
    fun setRegion(region: Region) { this.region = region }
    fun logApplicationLaunched(appIds: List<String>, userId: String?) { launchedAppIds = appIds; launchedUserId = userId }
    fun getVersion(): String = VERSION
}

object AdfurikunDebugUtility {
    val adNetworkInformation = HashMap<String, Map<*, *>>()
    var sentEvents = 0; private set
    var frequencyResets = 0; private set
    var cacheRemovals = 0; private set

    fun forceSendEvent() { sentEvents++ }
    fun setAdNetworkInformation(appId: String, information: Map<*, *>) { adNetworkInformation[appId] = information }
    fun clearAdNetworkInformation(appId: String) { adNetworkInformation.remove(appId) }
    fun resetFrequency() { frequencyResets++ }
    fun removeAllCaches() { cacheRemovals++ }
}

object AdfurikunApplicationLogSender {
    val sentLogs = mutableListOf<Pair<String, String>>()
    fun sendApplicationLog(applicationLog: String, appId: String) { sentLogs += applicationLog to appId }
}

class AdNetworkError(val adNetworkKey: String?, val errorCode: Int?, val errorMessage: String?)

class AdfurikunMovieError(val errorCode: Int, val adNetworkErrorList: List<AdNetworkError>?) {
    companion object { const val NOT_PREPARED = 1 }
}

open class MovieData(val adnetworkKey: String?)
class MovieRewardData(adnetworkKey: String?) : MovieData(adnetworkKey)
class InterData(adnetworkKey: String?) : MovieData(adnetworkKey)
class AppOpenData(adnetworkKey: String?) : MovieData(adnetworkKey)

/** What a load of the stand-in's test ad reports. */
class AdfurikunAdInfo(val adNetworkKey: String, val title: String, val description: String)
typealias AdfurikunRectangleAdInfo = AdfurikunAdInfo
typealias AdfurikunBannerAdInfo = AdfurikunAdInfo
typealias AdfurikunNativeAdInfo = AdfurikunAdInfo

/** Load, play and their results for one app id, on the main thread, until onDestroy. */
abstract class StandInAd(val appId: String) {
    private val main = Handler(Looper.getMainLooper())
    private var destroyed = false
    var isPrepared = false; private set
    var trackingIds: Map<String, String>? = null; private set
    var playedCustomParams: Map<String, String>? = null; private set

    init { AdfurikunSdk.ads[appId] = this }

    fun setTrackingId(trackingId: HashMap<String, String>?) { trackingIds = trackingId }
    /**
     * Marks the ad prepared and reports success on a later main-looper turn without fetching
     * anything, so no prepare failure is ever reported here, unlike the real SDK, which requests
     * ads from its networks.
     */
    fun load() = post { isPrepared = true; onLoaded() }
    fun loadWithTimeout(timeout: Float) = load()
    /**
     * A prepared ad reports start, finish and close at once with no ad shown, unlike the real SDK,
     * which plays an ad first.
     */
    fun play(customParams: HashMap<String, String>? = null) = post {
        if (isPrepared) {
            isPrepared = false
            playedCustomParams = customParams
            onPlayed()
        } else {
            onPlayFailed(AdfurikunMovieError(AdfurikunMovieError.NOT_PREPARED, listOf(AdNetworkError(KEY, AdfurikunMovieError.NOT_PREPARED, "not prepared"))))
        }
    }
    fun onDestroy() { destroyed = true; main.removeCallbacksAndMessages(null) }
    protected fun post(block: () -> Unit) { main.post { if (!destroyed) block() } }
    protected abstract fun onLoaded()
    protected abstract fun onPlayed()
    protected abstract fun onPlayFailed(error: AdfurikunMovieError)

    companion object { const val KEY = "STANDIN" }
}

interface AdfurikunMovieRewardListener {
    fun onPrepareSuccess(isTestMode: Boolean)
    fun onPrepareFailure(error: AdfurikunMovieError?)
    fun onStartPlaying(data: MovieRewardData)
    fun onFinishedPlaying(data: MovieRewardData)
    fun onFailedPlaying(data: MovieRewardData, error: AdfurikunMovieError?)
    fun onAdClose(data: MovieRewardData, isRewarded: Boolean)
}

class AdfurikunMovieReward(appId: String, private val activity: Activity?, val useManualMode: Boolean) : StandInAd(appId) {
    private var listener: AdfurikunMovieRewardListener? = null
    /** What the app reported: reward results, play-button impressions and clicks. */
    val reports = mutableListOf<String>()
    fun setAdfurikunMovieRewardListener(listener: AdfurikunMovieRewardListener?) { this.listener = listener }
    fun rewardCompleted(result: Boolean) { reports += "rewardCompleted:$result" }
    fun showAdPlayButton() { reports += "showAdPlayButton" }
    fun clickAdPlayButton() { reports += "clickAdPlayButton" }
    fun notReadyAlert() {
        reports += "notReadyAlert"
        activity?.let { Toast.makeText(it, "広告の準備ができていません", Toast.LENGTH_SHORT).show() }
    }
    override fun onLoaded() { listener?.onPrepareSuccess(true) }
    override fun onPlayed() {
        val data = MovieRewardData(KEY)
        listener?.onStartPlaying(data)
        listener?.onFinishedPlaying(data)
        listener?.onAdClose(data, true)
    }
    override fun onPlayFailed(error: AdfurikunMovieError) { listener?.onFailedPlaying(MovieRewardData(KEY), error) }
}

interface AdfurikunInterListener {
    fun onPrepareSuccess(isManualMode: Boolean)
    fun onPrepareFailure(error: AdfurikunMovieError?)
    fun onStartPlaying(data: InterData)
    fun onFinishedPlaying(data: InterData)
    fun onFailedPlaying(data: InterData, error: AdfurikunMovieError?)
    fun onAdClose(data: InterData)
}

class AdfurikunInter(appId: String, activity: Activity?, val useManualMode: Boolean) : StandInAd(appId) {
    private var listener: AdfurikunInterListener? = null
    fun setAdfurikunInterListener(listener: AdfurikunInterListener?) { this.listener = listener }
    override fun onLoaded() { listener?.onPrepareSuccess(useManualMode) }
    override fun onPlayed() {
        val data = InterData(KEY)
        listener?.onStartPlaying(data)
        listener?.onFinishedPlaying(data)
        listener?.onAdClose(data)
    }
    override fun onPlayFailed(error: AdfurikunMovieError) { listener?.onFailedPlaying(InterData(KEY), error) }
}

interface AdfurikunAppOpenListener {
    fun onPrepareSuccess(isManualMode: Boolean)
    fun onPrepareFailure(error: AdfurikunMovieError?)
    fun onStartPlaying(data: AppOpenData)
    fun onFinishedPlaying(data: AppOpenData)
    fun onFailedPlaying(data: AppOpenData, error: AdfurikunMovieError?)
    fun onAdClose(data: AppOpenData)
}

/** An app-open ad, shown with the app's logo (a drawable or mipmap id, 0 for none). */
class AdfurikunAppOpen(appId: String, activity: Activity?, val appLogoIconId: Int) : StandInAd(appId) {
    private var listener: AdfurikunAppOpenListener? = null
    fun setAdfurikunAppOpenListener(listener: AdfurikunAppOpenListener?) { this.listener = listener }
    override fun onLoaded() { listener?.onPrepareSuccess(true) }
    override fun onPlayed() {
        val data = AppOpenData(KEY)
        listener?.onStartPlaying(data)
        listener?.onFinishedPlaying(data)
        listener?.onAdClose(data)
    }
    override fun onPlayFailed(error: AdfurikunMovieError) { listener?.onFailedPlaying(AppOpenData(KEY), error) }
}

/** An ad shown in a view of the given size in pixels: a plain view with the word AD, which reports clicks. */
abstract class StandInViewAd(activity: Activity?, appId: String, width: Int, height: Int, word: String) : StandInAd(appId) {
    protected val adView: View? = activity?.let {
        TextView(it).apply {
            text = word
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.rgb(0x1E, 0x88, 0xE5))
            layoutParams = FrameLayout.LayoutParams(width, height)
            setOnClickListener { onClicked() }
        }
    }
    protected val info get() = AdfurikunAdInfo(KEY, "Stand-in ad", "Test ad of the stand-in SDK")
    protected abstract fun onClicked()
}

interface AdfurikunRectangleLoadListener {
    fun onRectangleLoadFinish(adInfo: AdfurikunRectangleAdInfo?, appID: String?)
    fun onRectangleLoadError(error: AdfurikunMovieError?, appID: String?)
}

interface AdfurikunRectangleVideoListener {
    fun onRectangleViewPlayStart(appID: String?)
    fun onRectangleViewPlayFinish(appID: String?, isVideoAd: Boolean)
    fun onRectangleViewPlayFail(appID: String?, error: AdfurikunMovieError?)
    fun onRectangleViewClicked(appID: String?)
}

class AdfurikunRectangle(activity: Activity?, appId: String, width: Int, height: Int) : StandInViewAd(activity, appId, width, height, "AD 300x250") {
    private var loadListener: AdfurikunRectangleLoadListener? = null
    private var videoListener: AdfurikunRectangleVideoListener? = null
    val rectangleView: View? get() = adView
    fun setAdfurikunRectangleLoadListener(listener: AdfurikunRectangleLoadListener?) { loadListener = listener }
    fun setAdfurikunRectangleVideoListener(listener: AdfurikunRectangleVideoListener?) { videoListener = listener }
    override fun onLoaded() { loadListener?.onRectangleLoadFinish(info, appId) }
    override fun onPlayed() {
        videoListener?.onRectangleViewPlayStart(appId)
        videoListener?.onRectangleViewPlayFinish(appId, false)
    }
    override fun onPlayFailed(error: AdfurikunMovieError) { videoListener?.onRectangleViewPlayFail(appId, error) }
    override fun onClicked() { videoListener?.onRectangleViewClicked(appId) }
}

interface AdfurikunBannerLoadListener {
    fun onBannerLoadFinish(adInfo: AdfurikunBannerAdInfo?, appID: String?)
    fun onBannerLoadError(error: AdfurikunMovieError?, appID: String?)
}

interface AdfurikunBannerVideoListener {
    fun onBannerViewPlayStart(appID: String?)
    fun onBannerViewPlayFinish(appID: String?, isVideoAd: Boolean)
    fun onBannerViewPlayFail(appID: String?, error: AdfurikunMovieError?)
    fun onBannerViewClicked(appID: String?)
}

class AdfurikunBanner(activity: Activity?, appId: String, width: Int, height: Int) : StandInViewAd(activity, appId, width, height, "AD 320x50") {
    private var loadListener: AdfurikunBannerLoadListener? = null
    private var videoListener: AdfurikunBannerVideoListener? = null
    val bannerView: View? get() = adView
    fun setAdfurikunBannerLoadListener(listener: AdfurikunBannerLoadListener?) { loadListener = listener }
    fun setAdfurikunBannerVideoListener(listener: AdfurikunBannerVideoListener?) { videoListener = listener }
    override fun onLoaded() { loadListener?.onBannerLoadFinish(info, appId) }
    override fun onPlayed() {
        videoListener?.onBannerViewPlayStart(appId)
        videoListener?.onBannerViewPlayFinish(appId, false)
    }
    override fun onPlayFailed(error: AdfurikunMovieError) { videoListener?.onBannerViewPlayFail(appId, error) }
    override fun onClicked() { videoListener?.onBannerViewClicked(appId) }
}

interface AdfurikunNativeAdLoadListener {
    fun onNativeAdLoadFinish(nativeAdInfo: AdfurikunNativeAdInfo?, appId: String?)
    fun onNativeAdLoadError(error: AdfurikunMovieError?, appId: String?)
}

interface AdfurikunNativeAdVideoListener {
    fun onNativeAdViewPlayStart(appId: String?)
    fun onNativeAdViewPlayFinish(appId: String?, isShowVideo: Boolean)
    fun onNativeAdViewPlayFail(appId: String?, error: AdfurikunMovieError?)
    fun onNativeAdViewClicked(appId: String?)
}

class AdfurikunNativeAd(activity: Activity?, appId: String, width: Int, height: Int) : StandInViewAd(activity, appId, width, height, "AD native") {
    private var loadListener: AdfurikunNativeAdLoadListener? = null
    private var videoListener: AdfurikunNativeAdVideoListener? = null
    val nativeAdView: View? get() = adView
    fun setAdfurikunNativeAdLoadListener(listener: AdfurikunNativeAdLoadListener?) { loadListener = listener }
    fun setAdfurikunNativeAdVideoListener(listener: AdfurikunNativeAdVideoListener?) { videoListener = listener }
    override fun onLoaded() { loadListener?.onNativeAdLoadFinish(info, appId) }
    override fun onPlayed() {
        videoListener?.onNativeAdViewPlayStart(appId)
        videoListener?.onNativeAdViewPlayFinish(appId, false)
    }
    override fun onPlayFailed(error: AdfurikunMovieError) { videoListener?.onNativeAdViewPlayFail(appId, error) }
    override fun onClicked() { videoListener?.onNativeAdViewClicked(appId) }
}
