/*
 * Wraps one interstitial ad for a Flutter-side instance identified by number and appId, and
 * forwards its callbacks to Dart over the shared channel. init must run first while an activity is
 * available. Until then, and after destroy, every other call is a no-op through the nullable
 * field. The listener is built once and cached, and each callback sends an event name plus a map
 * from AdfurikunCommons.getArgs.
 */
package jp.co.norvavex.adfurikunsdk

import io.flutter.plugin.common.MethodChannel
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunInter
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunInterListener
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError
import jp.tjkapp.adfurikunsdk.moviereward.InterData

internal class AdfurikunInterstitial(private var number: Int, val appId: String, val channel: MethodChannel) {
  private var interstitial: AdfurikunInter? = null
  private var listener: AdfurikunInterListener? = null
  fun init() {
    // Without a current activity no ad object is created, and every later call silently does
    // nothing.
    if (AdfurikunPlugin.currentActivity != null) {
      interstitial = AdfurikunInter(appId, AdfurikunPlugin.currentActivity, true).apply {
        setAdfurikunInterListener(getCreateListener())
      }
    }
  }
  fun setNumber(number: Int) {
    this.number = number
  }
  fun setTrackingId(trackingId: HashMap<String, String>? = null) {
    interstitial?.setTrackingId(trackingId)
  }
  fun load(timeout: Float) {
    // A timeout of zero or below selects a plain load; for example, 5.0f calls
    // loadWithTimeout(5.0f).
    if (timeout > 0.0f) {
      interstitial?.loadWithTimeout(timeout)
    }
    else {
      interstitial?.load()
    }
  }
  fun play(customParams: HashMap<String, String>? = null) {
    interstitial?.play(customParams)
  }
  fun isPrepared(result: MethodChannel.Result) {
    // Reports false when init never created the ad or destroy has cleared it.
    result.success(interstitial?.isPrepared ?: false)
  }
  fun destroy() {
    interstitial?.onDestroy()
    // Clearing both fields lets a later init build a fresh ad and a fresh listener.
    interstitial = null
    listener = null
  }
  private fun getCreateListener(): AdfurikunInterListener? {
    // Returns the cached listener on later calls instead of creating another.
    if (listener == null) {
      listener = object : AdfurikunInterListener {
        override fun onPrepareSuccess(isManualMode: Boolean) {
          channel.invokeMethod("onPrepareSuccess", AdfurikunCommons.getArgs(number, appId))
        }
        override fun onPrepareFailure(error: AdfurikunMovieError?) {
          // The error code falls back to 0 when the SDK passes no error object.
          channel.invokeMethod("onPrepareFailure", AdfurikunCommons.getArgs(number, appId, errorCode = (error?.errorCode ?: 0), adNetworkErrorList = error?.adNetworkErrorList))
        }
        override fun onStartPlaying(data: InterData) {
          // The network key is passed positionally as adNetworkKey, sent as "" when null.
          channel.invokeMethod("onStartPlaying", AdfurikunCommons.getArgs(number, appId, data.adnetworkKey ?: ""))
        }
        override fun onFinishedPlaying(data: InterData) {
          channel.invokeMethod("onFinishedPlaying", AdfurikunCommons.getArgs(number, appId, data.adnetworkKey ?: ""))
        }
        override fun onFailedPlaying(data: InterData, error: AdfurikunMovieError?) {
          // This event carries the key and the per-network error list, but no error_code.
          channel.invokeMethod("onFailedPlaying", AdfurikunCommons.getArgs(number, appId, data.adnetworkKey ?: "", adNetworkErrorList = error?.adNetworkErrorList))
        }
        override fun onAdClose(data: InterData) {
          channel.invokeMethod("onAdClose", AdfurikunCommons.getArgs(number, appId, data.adnetworkKey ?: ""))
        }
      }
    }
    return listener
  }
}
