/*
 * Connects Flutter platform views to the native ad SDK and routes channel calls between the two.
 * The factory creates one view per platform view, files it under the "number" argument from its
 * creation arguments, and sends each incoming call to the view with that number. Each view builds
 * its AdfurikunNativeAd once the init arguments carry the app_id it was created with. It loads the
 * ad on request and places the SDK's ad view into its FrameLayout when play is called. Load and
 * playback events go back over the shared channel, tagged with the view's number, and dispose
 * releases the ad and removes the view from the map.
 */
package jp.co.norvavex.adfurikunsdk

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunNativeAd
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunNativeAdInfo
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunNativeAdLoadListener
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunNativeAdVideoListener

class AdfurikunNativeAdFactory(
        private val messenger: BinaryMessenger,
        val channel: MethodChannel): PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    /**
     * Keyed by the caller's "number", not the platform view id. A view created without an Int
     * number never enters the map, and a repeated number replaces the earlier view.
     */
    private val nativeAdViewMap = HashMap<Int, AdfurikunNativeAdView>()

    override fun create(context: Context?, id: Int, args: Any?): PlatformView {
        val nativeAdView = AdfurikunNativeAdView(context, messenger, args, id)
        // The same arguments were already parsed inside the view's constructor, so this lookup
        // agrees with the view's own number field.
        val number = convertViewNumber(args)
        number?.also {
            nativeAdViewMap[it] = nativeAdView
        }
        return nativeAdView
    }

    fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Calls whose arguments lack an Int "number", or name no live view, are answered with null.
        val number = convertViewNumber(call.arguments)
        val nativeAdView: AdfurikunNativeAdView? = number?.let { nativeAdViewMap[it] }
        nativeAdView?.onMethodCall(call, result) ?: result.success(null)
    }

    private fun convertViewNumber(args: Any?): Int? {
        // Any non-map argument, or a "number" that is not an Int, gives null.
        val param = args as? HashMap<String, Any?>
        return param?.get("number") as? Int
    }

    inner class AdfurikunNativeAdView(context: Context?, messenger: BinaryMessenger?, args: Any?, private val id: Int) : PlatformView,
            MethodChannel.MethodCallHandler {

        /**
         * Stays -1 when the creation arguments carry no Int number; that view is then absent from
         * the factory's map.
         */
        var number = -1
        private var appId = ""
        private var width = 320
        private var height = 180
        private var customParams: HashMap<String, String>? = null
        private var parentView: FrameLayout? = null
        private var nativeAd: AdfurikunNativeAd? = null
        private var loadListener: AdfurikunNativeAdLoadListener? = null
        private var playListener: AdfurikunNativeAdVideoListener? = null

        /**
         * The fields are filled before init(args) runs, because init compares the incoming app_id
         * with appId. This lets an ad be built straight from the creation arguments.
         */
        init {
            if (context != null) {
                parentView = FrameLayout(context)
            }
            val param = args as? HashMap<String, Any?>
            param?.also {
                number = param.get("number") as? Int ?: -1
                appId = param.get("app_id") as? String ?: ""
                width = param.get("width") as? Int ?: 320
                height = param.get("height") as? Int ?: 180
            }
            init(args)
        }

        override fun getView(): View? {
            return parentView
        }

        override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
            when(call.method) {
                "init#nativead" -> {
                    init(call.arguments)
                    result.success(null)
                }

                "load#nativead" -> {
                    if (isTargetAppId(call)) {
                        // The parameters are kept until the next play call, which passes them on
                        // and then clears them.
                        customParams = AdfurikunCommons.convertCustomParams(call.arguments as? HashMap<String, Any?>)
                        val timeout = AdfurikunCommons.getLoadWithTimeout(call.arguments as? HashMap<String, Any?>)

                        // A positive timeout selects loadWithTimeout; zero or a negative value
                        // falls back to a plain load. Nothing happens before init has built
                        // nativeAd.
                        if(timeout > 0f) {
                            nativeAd?.loadWithTimeout(timeout)
                        } else {
                            nativeAd?.load()
                        }
                    }
                    result.success(null)
                }

                "play#nativead" -> {
                    if (isTargetAppId(call)) {
                        nativeAd?.nativeAdView?.also {
                            // The SDK view is attached only while it has no parent, so repeated
                            // plays do not add it twice. Android's addView throws if the child
                            // already belongs to another parent.
                            if (it.parent == null) {
                                parentView?.addView(it)
                            }
                        }
                        nativeAd?.play(customParams)
                        customParams = null
                    }
                    result.success(null)
                }

                "destroy#nativead" -> {
                    if (isTargetAppId(call)) dispose()
                    result.success(null)
                }

                "setTrackingId#nativead" -> {
                    // Unlike the other branches, this one does not check app_id.
                    nativeAd?.setTrackingId(AdfurikunCommons.convertTrackingId(call.arguments as? HashMap<String, Any?>))
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }

        private fun init(args: Any?) {
            val param = args as? HashMap<String, Any?>
            val app_id = param?.get("app_id") as? String ?: ""

            AdfurikunCommons.setPluginVersion(param)

            // An ad is built only for a non-blank app_id equal to the one given at creation, and
            // only while none exists. A later init with a different app_id is ignored, while an
            // init after dispose builds a new ad.
            if(app_id.isNotBlank() && appId == app_id && nativeAd == null) {
                param?.also {
                    // Only positive sizes replace the current ones
                    (param.get("width") as? Int)?.also { if (it > 0) width = it }
                    (param.get("height") as? Int)?.also { if (it > 0) height = it }

                    // Without a current activity, the 320 and 180 defaults are passed unconverted,
                    // whatever width and height hold.
                    var adViewWidth = 320
                    var adViewHeight = 180

                    AdfurikunPlugin.currentActivity?.also {
                        adViewWidth = AdfurikunCommons.convertDpToPixel(it, width).toInt()
                        adViewHeight = AdfurikunCommons.convertDpToPixel(it, height).toInt()
                    }

                    nativeAd = AdfurikunNativeAd(AdfurikunPlugin.currentActivity, app_id, adViewWidth, adViewHeight)
                    nativeAd?.setAdfurikunNativeAdLoadListener(getCreateLoadListener())
                    nativeAd?.setAdfurikunNativeAdVideoListener(getCreatePlayListener())
                }
            }
        }

        private fun isTargetAppId(call: MethodCall): Boolean {
            val param = call.arguments as? HashMap<String, Any?>
            val target = param?.get("app_id") as? String ?: ""
            // A blank app_id never matches, even when appId is itself blank.
            return target.isNotBlank() && target == appId
        }

        override fun dispose() {
            nativeAd?.onDestroy()
            nativeAd = null
            loadListener = null
            playListener = null
            // Removes the map entry under this view's number, unless a newer view has since taken
            // that number.
            nativeAdViewMap.remove(number, this)
        }

        private fun getCreateLoadListener(): AdfurikunNativeAdLoadListener? {
            // The listener is created once and then cached. Because dispose clears it, an ad
            // rebuilt later gets a fresh listener.
            if(loadListener == null) {
                loadListener = object: AdfurikunNativeAdLoadListener {
                    override fun onNativeAdLoadFinish(nativeAdInfo: AdfurikunNativeAdInfo?, appId: String?) {
                        // A finished load is reported only when the SDK supplies ad info; with
                        // null info nothing is sent.
                        nativeAdInfo?.also {
                            channel.invokeMethod("onNativeAdLoadFinish", AdfurikunCommons.getArgs(number, appId ?: "", it.adNetworkKey, it.title, it.description))
                        }
                    }

                    override fun onNativeAdLoadError(error: AdfurikunMovieError?, appId: String?) {
                        // When the SDK gives no error object, code 0 and a null network error list
                        // are sent.
                        channel.invokeMethod("onNativeAdLoadError", AdfurikunCommons.getArgs(number, appId ?: "", errorCode = error?.errorCode ?: 0, adNetworkErrorList = error?.adNetworkErrorList))
                    }
                }
            }
            return loadListener
        }

        private fun getCreatePlayListener(): AdfurikunNativeAdVideoListener? {
            if(playListener == null) {
                playListener = object: AdfurikunNativeAdVideoListener {
                    override fun onNativeAdViewPlayStart(appId: String?) {
                        channel.invokeMethod("onNativeAdViewPlayStart", AdfurikunCommons.getArgs(number, appId ?: ""))
                    }

                    override fun onNativeAdViewPlayFinish(appId: String?, isShowVideo: Boolean) {
                        // Only the number and app_id are sent; the isShowVideo flag is not
                        // included.
                        channel.invokeMethod("onNativeAdViewPlayFinish", AdfurikunCommons.getArgs(number, appId ?: ""))
                    }

                    override fun onNativeAdViewPlayFail(appId: String?, error: AdfurikunMovieError?) {
                        channel.invokeMethod("onNativeAdViewPlayFail", AdfurikunCommons.getArgs(number, appId ?: "", errorCode = error?.errorCode ?: 0, adNetworkErrorList = error?.adNetworkErrorList))
                    }

                    override fun onNativeAdViewClicked(appId: String?) {
                        channel.invokeMethod("onNativeAdViewClicked", AdfurikunCommons.getArgs(number, appId ?: ""))
                    }
                }
            }
            return playListener
        }
    }

}
