/*
 * Exposes a Flutter method channel that reads or clears a stored device ID and reports whether the
 * app runs on PC. The channel exists only between attach and detach from the engine. Each call is
 * dispatched by method name, and every branch answers the result exactly once.
 */
package jp.co.zenvovex.and.plugin

import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

private const val CHANNEL_NAME = "jp.co.zenvovex/device"

class Device(
    private val _activity: Activity
) : MethodChannel.MethodCallHandler, FlutterPlugin {

    /**
     * Null before attach and after detach, so the handler is not kept by a released messenger.
     */
    private var _channel: MethodChannel? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        _channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME).apply {
            setMethodCallHandler(this@Device)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        _channel?.setMethodCallHandler(null)
        _channel = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Names that are not listed get notImplemented, which the Dart side sees as a
        // missing-plugin error.
        when (call.method) {
            "getAndroidDeviceID" -> getAndroidDeviceID(result)
            "resetAndroidDeviceID" -> resetAndroidDeviceID(result)
            "isPC" -> isPC(result)
            else -> result.notImplemented()
        }
    }

    private fun getAndroidDeviceID(result: MethodChannel.Result) {
        val pref = _activity.getSharedPreferences("nokikoi_pref", Context.MODE_PRIVATE)
        // Returns an empty string, not null, when no ID has been stored yet.
        result.success(pref.getString("device_id", ""))
    }

    private fun resetAndroidDeviceID(result: MethodChannel.Result) {
        val pref = _activity.getSharedPreferences("nokikoi_pref", Context.MODE_PRIVATE)
        pref.edit().run {
            // Putting null through the editor removes the key, so a later getAndroidDeviceID falls
            // back to the empty string.
            putString("device_id", null)
            putString("device_token", null)
            // apply writes to disk asynchronously, but the in-memory preferences update at once.
            apply()
        }
        result.success(true)
    }

    // The HPE_EXPERIENCE feature is reported when running on Google Play Games for PC
    private fun isPC(result: MethodChannel.Result) {
        val pkgManager = _activity.packageManager
        val isHPEBCPC = pkgManager.hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE")
        result.success(isHPEBCPC)
    }
}
