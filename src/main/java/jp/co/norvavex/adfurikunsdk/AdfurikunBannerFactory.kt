/*
 * Hosts banner ads as Flutter platform views and routes channel calls to them, like
 * AdfurikunRectangleFactory. The factory builds one AdfurikunBannerView per create call and
 * registers it under the integer "number" from the creation arguments. Each view wraps a single
 * AdfurikunBanner bound to the app id it was built with, accepts load, play and destroy only for
 * that app id, and sends the onBanner… events back over the shared channel tagged with its number.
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
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunBanner
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunBannerAdInfo
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunBannerLoadListener
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunBannerVideoListener
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError

/**
 * create fills bannerViewMap and onMethodCall looks views up in it. A channel call therefore
 * reaches a view only after a platform view with the same number has been created.
 */
class AdfurikunBannerFactory(private val messenger: BinaryMessenger, val channel: MethodChannel) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    /**
     * Keyed by the creation argument "number", not by the platform viewId. A second view created
     * with the same number replaces the first, and a view created without an integer number is
     * never entered.
     */
    private val bannerViewMap = HashMap<Int, AdfurikunBannerView>()

    override fun create(context: Context?, viewId: Int, args: Any?): PlatformView {
        // The view's constructor already runs init with these args, so the banner exists as soon
        // as the view does when app_id is not blank.
        val bannerView = AdfurikunBannerView(context, args)
        convertViewNumber(args)?.let {
            bannerViewMap[it] = bannerView
        }
        return bannerView
    }

    fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // A call whose number is missing or unknown is answered with success(null) rather than an
        // error, so the Dart side sees no failure for a disposed view.
        convertViewNumber(call.arguments)?.let { bannerViewMap[it] }?.onMethodCall(call, result) ?: result.success(null)
    }

    private fun convertViewNumber(args: Any?): Int? {
        // Only an Int value matches; a value decoded as any other type gives null.
        return (args as? HashMap<*, *>)?.get("number") as? Int
    }

    /**
     * An inner class, so its listeners can use the factory's channel and dispose can remove the
     * view from the factory's map.
     */
    inner class AdfurikunBannerView(context: Context?, args: Any?) : PlatformView, MethodChannel.MethodCallHandler {
        /**
         * -1 marks a view created without an integer number; such a view is never put into the
         * map.
         */
        var number: Int = -1
        private var appId: String = ""
        /**
         * 320 by 50 dp stays the size when the creation arguments give no integer width or height.
         */
        private var width = 320
        private var height = 50
        private var banner: AdfurikunBanner? = null
        private var loadListener: AdfurikunBannerLoadListener? = null
        private var playListener: AdfurikunBannerVideoListener? = null
        /**
         * Set by load#banner and used by the next play#banner, which then clears it, so a play
         * without a fresh load passes null.
         */
        private var customParams: HashMap<String, String>? = null
        /**
         * Null when no context is given; getView then returns null.
         */
        private var parentView: FrameLayout? = context?.let { FrameLayout(it) }

        init {
            // The fields are read before init(args) because init compares the call's app_id with
            // this.appId. Calling init first would find appId empty and return without building a
            // banner.
            val typedArgs = args as? HashMap<String, Any?>
            number = typedArgs?.get("number") as? Int ?: -1
            appId = typedArgs?.get("app_id") as? String ?: ""
            width = typedArgs?.get("width") as? Int ?: width
            height = typedArgs?.get("height") as? Int ?: height
            init(args)
        }

        override fun getView(): View? {
            return parentView
        }

        override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
            val arguments = call.arguments as? HashMap<String, Any?>
            when (call.method) {
                "init#banner" -> {
                    // Besides recording the plugin version, this builds a banner only when the
                    // app_id matches the view's and no banner exists yet.
                    init(call.arguments)
                    result.success(null)
                }

                "load#banner" -> {
                    // load, play and destroy are ignored when the call's app_id is blank or
                    // differs from the one the view was created with, but they are still answered
                    // with success.
                    if (isTargetAppId(call)) {
                        customParams = AdfurikunCommons.convertCustomParams(arguments)
                        val timeout = AdfurikunCommons.getLoadWithTimeout(arguments)
                        // A timeout of zero or less means a plain load with no timeout.
                        if (timeout > 0) {
                            banner?.loadWithTimeout(timeout)
                        } else {
                            banner?.load()
                        }
                    }
                    result.success(null)
                }

                "play#banner" -> {
                    if (isTargetAppId(call)) {
                        // The banner view is attached only on the first play. Later plays find it
                        // already parented and skip addView, which throws for a child that already
                        // has a parent.
                        banner?.bannerView?.let {
                            if (it.parent == null) {
                                parentView?.addView(it)
                            }
                        }
                        banner?.play(customParams)
                        // Cleared so that parameters from one load are not reused by a later play.
                        customParams = null
                    }
                    result.success(null)
                }

                "destroy#banner" -> {
                    // dispose also removes this view from the map, so later calls with this number
                    // get the default success(null).
                    if (isTargetAppId(call)) dispose()
                    result.success(null)
                }

                "setTrackingId#banner" -> {
                    // Unlike load and play, this is not checked against app_id. It does nothing
                    // when no banner exists.
                    banner?.setTrackingId(AdfurikunCommons.convertTrackingId(arguments))
                    result.success(null)
                }

                else -> result.notImplemented()
            }
        }

        private fun init(args: Any?) {
            val typedArgs = args as? HashMap<String, Any?>
            val appId_ = typedArgs?.get("app_id") as? String ?: ""
            AdfurikunCommons.setPluginVersion(typedArgs)
            // Returns early on a blank or different app_id or an existing banner, so repeated init
            // calls never create a second banner.
            if (appId_.isBlank() || appId != appId_ || banner != null) return

            // the size is given in dp; without an activity it is passed unconverted
            val activity = AdfurikunPlugin.currentActivity
            val adWidth = activity?.let { AdfurikunCommons.convertDpToPixel(it, width).toInt() } ?: width
            val adHeight = activity?.let { AdfurikunCommons.convertDpToPixel(it, height).toInt() } ?: height
            banner = AdfurikunBanner(activity, appId, adWidth, adHeight)
            // The listeners are attached right after construction, so events from the first load
            // are already forwarded.
            banner?.setAdfurikunBannerLoadListener(getCreateLoadListener())
            banner?.setAdfurikunBannerVideoListener(getCreatePlayListener())
        }

        private fun isTargetAppId(call: MethodCall): Boolean {
            val appId_ = (call.arguments as? HashMap<*, *>)?.get("app_id") as? String ?: ""
            return appId_.isNotBlank() && appId_ == appId
        }

        override fun dispose() {
            banner?.onDestroy()
            banner = null
            loadListener = null
            playListener = null
            // The two-argument remove deletes the entry only while it still maps to this view.
            // Disposing a view that was replaced under the same number leaves the newer view
            // registered.
            bannerViewMap.remove(number, this)
        }

        private fun getCreateLoadListener(): AdfurikunBannerLoadListener? {
            if (loadListener == null) {
                loadListener = object : AdfurikunBannerLoadListener {
                    override fun onBannerLoadFinish(adInfo: AdfurikunBannerAdInfo?, appID: String?) {
                        // A finished load without ad info sends nothing to Dart.
                        if (adInfo != null) {
                            // Events carry the app id the SDK reports, or an empty string if it is
                            // null, together with the view's own number so Dart can route them.
                            channel.invokeMethod("onBannerLoadFinish", AdfurikunCommons.getArgs(number, appID ?: "",
                                    adInfo.adNetworkKey, adInfo.title, adInfo.description))
                        }
                    }

                    override fun onBannerLoadError(error: AdfurikunMovieError?, appID: String?) {
                        // A missing error is reported with code 0 and no network error list.
                        channel.invokeMethod("onBannerLoadError", AdfurikunCommons.getArgs(number, appID ?: "",
                                errorCode = error?.errorCode ?: 0, adNetworkErrorList = error?.adNetworkErrorList))
                    }
                }
            }
            return loadListener
        }

        private fun getCreatePlayListener(): AdfurikunBannerVideoListener? {
            if (playListener == null) {
                playListener = object : AdfurikunBannerVideoListener {
                    override fun onBannerViewPlayStart(appID: String?) {
                        channel.invokeMethod("onBannerViewPlayStart", AdfurikunCommons.getArgs(number, appID ?: ""))
                    }

                    override fun onBannerViewPlayFinish(appID: String?, isVideoAd: Boolean) {
                        // isVideoAd is not forwarded, so Dart receives the same arguments as for a
                        // play start.
                        channel.invokeMethod("onBannerViewPlayFinish", AdfurikunCommons.getArgs(number, appID ?: ""))
                    }

                    override fun onBannerViewPlayFail(appID: String?, error: AdfurikunMovieError?) {
                        channel.invokeMethod("onBannerViewPlayFail", AdfurikunCommons.getArgs(number, appID ?: "",
                                errorCode = error?.errorCode ?: 0, adNetworkErrorList = error?.adNetworkErrorList))
                    }

                    override fun onBannerViewClicked(appID: String?) {
                        channel.invokeMethod("onBannerViewClicked", AdfurikunCommons.getArgs(number, appID ?: ""))
                    }
                }
            }
            return playListener
        }
    }
}
