/*
 * Wraps one app-open ad for a Flutter-side instance identified by number and appId, and forwards
 * its callbacks to Dart over the shared channel, like AdfurikunInterstitial. init must run first
 * while an activity is available; until then, and after destroy, every other call does nothing.
 */
package jp.co.norvavex.adfurikunsdk

import io.flutter.plugin.common.MethodChannel
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunAppOpen
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunAppOpenListener
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError
import jp.tjkapp.adfurikunsdk.moviereward.AppOpenData

internal class AdfurikunAppOpenAd(private var number: Int, val appId: String, val channel: MethodChannel) {
  private var appOpenAd: AdfurikunAppOpen? = null
  private var listener: AdfurikunAppOpenListener? = null
  fun init(appLogoIconName: String) {
    AdfurikunPlugin.currentActivity?.let {
      // the logo is looked up among the app's drawables, then its mipmaps
      val iconId = AdfurikunCommons.getAppLogoIconResourceId(it, appLogoIconName)
      appOpenAd = AdfurikunAppOpen(appId, it, iconId).apply {
        setAdfurikunAppOpenListener(getCreateListener())
      }
    }
  }
  fun setNumber(number: Int) {
    this.number = number
  }
  fun load(timeout: Double) {
    if (timeout > 0.0) {
      appOpenAd?.loadWithTimeout(timeout.toFloat())
    } else {
      appOpenAd?.load()
    }
  }
  fun play() {
    appOpenAd?.play()
  }
  fun isPrepared(result: MethodChannel.Result) {
    result.success(appOpenAd?.isPrepared ?: false)
  }
  fun destroy() {
    appOpenAd?.onDestroy()
    appOpenAd = null
    listener = null
  }
  private fun getCreateListener(): AdfurikunAppOpenListener? {
    if (listener == null) {
      listener = object : AdfurikunAppOpenListener {
        override fun onPrepareSuccess(isManualMode: Boolean) {
          channel.invokeMethod("onPrepareSuccess", AdfurikunCommons.getArgs(number, appId))
        }
        override fun onPrepareFailure(error: AdfurikunMovieError?) {
          channel.invokeMethod("onPrepareFailure", AdfurikunCommons.getArgs(number, appId, errorCode = (error?.errorCode ?: 0), adNetworkErrorList = error?.adNetworkErrorList))
        }
        override fun onStartPlaying(data: AppOpenData) {
          channel.invokeMethod("onStartPlaying", AdfurikunCommons.getArgs(number, appId, data.adnetworkKey ?: ""))
        }
        override fun onFinishedPlaying(data: AppOpenData) {
          channel.invokeMethod("onFinishedPlaying", AdfurikunCommons.getArgs(number, appId, data.adnetworkKey ?: ""))
        }
        override fun onFailedPlaying(data: AppOpenData, error: AdfurikunMovieError?) {
          channel.invokeMethod("onFailedPlaying", AdfurikunCommons.getArgs(number, appId, data.adnetworkKey ?: "", adNetworkErrorList = error?.adNetworkErrorList))
        }
        override fun onAdClose(data: AppOpenData) {
          channel.invokeMethod("onAdClose", AdfurikunCommons.getArgs(number, appId, data.adnetworkKey ?: ""))
        }
      }
    }
    return listener
  }
}
