/*
 * Hosts rectangle ads as Flutter platform views and routes channel calls to them. The factory
 * builds one AdfurikunRectangleView per create call and registers it under the integer "number"
 * from the creation arguments, and onMethodCall uses that key to forward a call. Each view wraps a
 * single AdfurikunRectangle bound to the app id it was built with. It accepts load, play and
 * destroy only when the call carries that same app id, and it sends load and playback events back
 * over the shared channel tagged with its number. Calls are expected in the order init, load,
 * play, and dispose unregisters the view.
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
import java.util.HashMap
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunRectangle
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunRectangleAdInfo
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunRectangleLoadListener
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunRectangleVideoListener

class AdfurikunRectangleFactory(private val messenger: BinaryMessenger, val channel: MethodChannel) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    /**
     * Keyed by the "number" argument; a later view created with the same number replaces the
     * earlier entry, and a view created without a number is never stored, so onMethodCall can
     * never reach it.
     */
    private val rectangleViewMap = HashMap<Int, AdfurikunRectangleView>()

    override fun create(context: Context?, viewId: Int, args: Any?): PlatformView {
        val rectangleView = AdfurikunRectangleView(context, messenger, args, viewId)
        convertViewNumber(args)?.let {
            rectangleViewMap[it] = rectangleView
        }
        return rectangleView
    }

    fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // A call whose number is missing or matches no registered view is answered with null.
        convertViewNumber(call.arguments)?.let { rectangleViewMap[it] }?.onMethodCall(call, result) ?: result.success(null)
    }

    /**
     * Returns null when args is not a HashMap or its "number" entry is absent or not an Int.
     */
    private fun convertViewNumber(args: Any?): Int? {
        val typedArgs: HashMap<*, *>? = args as? HashMap<*, *>
        return typedArgs?.get("number") as? Int
    }

    inner class AdfurikunRectangleView(
        context: Context?,
        messenger: BinaryMessenger,
        args: Any?,
        private var id: Int
    )
        : PlatformView, MethodChannel.MethodCallHandler {
        /**
         * Stays -1 when the creation arguments hold no Int "number", and events from this view
         * then carry -1.
         */
        var number: Int = -1
        private var appId: String = ""
        private var rectangle: AdfurikunRectangle? = null
        private var loadListener: AdfurikunRectangleLoadListener? = null
        private var playListener: AdfurikunRectangleVideoListener? = null
        /**
         * Set by load and consumed by the next play, which clears it, so a play without a fresh
         * load passes null.
         */
        private var customParams: HashMap<String, String>? = null
        private var parentView: FrameLayout? = null

        init {
            if (context != null) {
                // With a null context there is no container, so getView returns null and play has
                // nowhere to attach the ad.
                parentView = FrameLayout(context)
            }

            val typedArgs: HashMap<*, *>? = args as? HashMap<*, *>
            number = typedArgs?.get("number") as? Int ?: -1
            appId = typedArgs?.get("app_id") as? String ?: ""

            // appId must be assigned before this call, because init builds the rectangle only when
            // the incoming app id equals it; both come from the same map here, so any non-blank
            // app id creates the rectangle at once.
            init(args)
        }

        override fun getView(): View? {
            return parentView
        }

        override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "init#rectangle" -> {
                    init(call.arguments)
                    result.success(null)
                }

                "load#rectangle" -> {
                    if (isTargetAppId(call)) {
                        customParams = AdfurikunCommons.convertCustomParams(call.arguments as? HashMap<*, *>)
                        val loadWithTimeout: Float = AdfurikunCommons.getLoadWithTimeout(call.arguments as? HashMap<*, *>)
                        // A timeout of zero or less falls back to a plain load.
                        if (loadWithTimeout > 0) {
                            rectangle?.loadWithTimeout(loadWithTimeout)
                        } else {
                            rectangle?.load()
                        }
                    }
                    result.success(null)
                }

                "play#rectangle" -> {
                    if (isTargetAppId(call)) {
                        rectangle?.rectangleView?.let {
                            // Android refuses to add a view that already has a parent, so the ad
                            // view is attached once and reused on later plays.
                            if (it.parent == null) {
                                parentView?.addView(it)
                            }
                        }

                        rectangle?.play(customParams)
                        customParams = null
                    }
                    result.success(null)
                }

                "destroy#rectangle" -> {
                    if (isTargetAppId(call)) {
                        dispose()
                    }
                    result.success(null)
                }

                "setTrackingId#rectangle" -> {
                    // Unlike load, play and destroy, this does not compare the app id; it applies
                    // to whatever rectangle the view holds.
                    rectangle?.setTrackingId(AdfurikunCommons.convertTrackingId(call.arguments as? HashMap<*, *>))
                    result.success(null)
                }

                else -> {
                    result.notImplemented()
                }
            }
        }

        private fun init(args: Any?) {
            val typedArgs: HashMap<*, *>? = args as? HashMap<*, *>
            // Example: a view built with app id "A" ignores an init carrying "B" or a blank id,
            // and ignores a second "A" while the rectangle exists, but rebuilds the rectangle on
            // "A" after destroy has cleared it.
            val appId_: String = typedArgs?.get("app_id") as? String ?: ""

            // Recorded on every call, before the checks below can return early.
            AdfurikunCommons.setPluginVersion(typedArgs)

            // Only create the rectangle once, for the app id this view was built with
            if (appId_.isBlank() || appId != appId_ || rectangle != null) return

            val width: Int
            val height: Int

            // 300 by 250 is passed as dp and converted to pixels through the current activity;
            // without an activity the same numbers are used unconverted.
            if (AdfurikunPlugin.currentActivity != null) {
                width = AdfurikunCommons.convertDpToPixel(AdfurikunPlugin.currentActivity!!, 300).toInt()
                height = AdfurikunCommons.convertDpToPixel(AdfurikunPlugin.currentActivity!!, 250).toInt()
            } else {
                width = 300
                height = 250
            }

            rectangle = AdfurikunRectangle(AdfurikunPlugin.currentActivity, appId, width, height)

            rectangle?.setAdfurikunRectangleLoadListener(getCreateLoadListener())
            rectangle?.setAdfurikunRectangleVideoListener(getCreatePlayListener())
        }

        private fun isTargetAppId(call: MethodCall): Boolean {
            val typedArgs: HashMap<*, *>? = call.arguments as? HashMap<*, *>
            val appId_: String = typedArgs?.get("app_id") as? String ?: ""

            // A blank incoming id never matches, even when appId itself is blank.
            return !appId_.isBlank() && appId_ == appId
        }

        /**
         * Reached both from destroy#rectangle and from Flutter when the platform view goes away;
         * clearing the listeners makes a later init attach fresh ones.
         */
        override fun dispose() {
            rectangle?.onDestroy()
            rectangle = null
            loadListener = null
            playListener = null

            // A newer view registered under the same number keeps its entry.
            rectangleViewMap.remove(number, this)
        }

        private fun getCreateLoadListener(): AdfurikunRectangleLoadListener? {
            // Lets the anonymous listeners read this view's number when an event arrives.
            val view = this

            if (loadListener == null) {
                loadListener = object : AdfurikunRectangleLoadListener {
                    override fun onRectangleLoadFinish(adInfo: AdfurikunRectangleAdInfo?, appID: String?) {
                        // A finish with no ad info sends nothing to Dart.
                        if (adInfo != null) {
                            channel.invokeMethod("onRectangleLoadFinish", AdfurikunCommons.getArgs(view.number, appID ?: "",
                                    adInfo.adNetworkKey, adInfo.title, adInfo.description))
                        }
                    }

                    override fun onRectangleLoadError(error: AdfurikunMovieError?, appID: String?) {
                        // A null error is reported as code 0 with no message.
                        channel.invokeMethod("onRectangleLoadError", AdfurikunCommons.getArgs(view.number, appID ?: "",
                                errorCode = error?.errorCode ?: 0, adNetworkErrorList = error?.adNetworkErrorList))
                    }
                }
            }

            return loadListener
        }

        private fun getCreatePlayListener(): AdfurikunRectangleVideoListener? {
            val view = this

            if (playListener == null) {
                playListener = object : AdfurikunRectangleVideoListener {
                    override fun onRectangleViewPlayStart(appID: String?) {
                        channel.invokeMethod("onRectangleViewPlayStart", AdfurikunCommons.getArgs(view.number, appID ?: ""))
                    }

                    override fun onRectangleViewPlayFinish(appID: String?, isVideoAd: Boolean) {
                        // isVideoAd is not passed on; Dart receives only the number and app id.
                        channel.invokeMethod("onRectangleViewPlayFinish", AdfurikunCommons.getArgs(view.number, appID ?: ""))
                    }

                    override fun onRectangleViewPlayFail(appID: String?, error: AdfurikunMovieError?) {
                        channel.invokeMethod("onRectangleViewPlayFail", AdfurikunCommons.getArgs(view.number, appID ?: "",
                                errorCode = error?.errorCode ?: 0, adNetworkErrorList = error?.adNetworkErrorList))
                    }

                    override fun onRectangleViewClicked(appID: String?) {
                        channel.invokeMethod("onRectangleViewClicked", AdfurikunCommons.getArgs(view.number, appID ?: ""))
                    }
                }
            }

            return playListener
        }
    }
}
