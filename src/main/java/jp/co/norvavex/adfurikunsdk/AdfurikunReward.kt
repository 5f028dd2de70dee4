/*
 * Wraps one AdfurikunMovieReward for a single app id and forwards its events to Dart over the
 * channel, tagged with number and app id. init must run first and needs a current activity. Until
 * then, and after destroy, every other method does nothing and isPrepared replies false. Calling
 * destroy and then init builds a new reward and a new listener.
 */
package jp.co.norvavex.adfurikunsdk

import io.flutter.plugin.common.MethodChannel
import java.util.HashMap
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieReward
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieRewardListener
import jp.tjkapp.adfurikunsdk.moviereward.MovieRewardData

class AdfurikunReward(private var number: Int, val appId: String, val channel: MethodChannel) {
    private var reward: AdfurikunMovieReward? = null
    /**
     * Created lazily by getCreateListener and kept until destroy, so a repeated init reuses the
     * same listener.
     */
    private var listener: AdfurikunMovieRewardListener? = null

    fun init() {
        if (AdfurikunPlugin.currentActivity != null) {
            // Without a current activity nothing is created and the call has no effect.
            reward = AdfurikunMovieReward(appId, AdfurikunPlugin.currentActivity, true)
            reward?.setAdfurikunMovieRewardListener(getCreateListener())
        }
    }

    fun setNumber(number: Int) {
        this.number = number
    }

    fun setTrackingId(trackingId: HashMap<String, String>? = null) {
        reward?.setTrackingId(trackingId)
    }

    fun load(timeout: Float) {
        // Example: 5.0 loads with that timeout, while 0 or -1 falls back to a plain load.
        if (timeout > 0) {
            reward?.loadWithTimeout(timeout)
        } else {
            reward?.load()
        }
    }

    fun play(customParams: HashMap<String, String>? = null) {
        reward?.play(customParams)
    }

    fun isPrepared(result: MethodChannel.Result) {
        // Replies false both when the ad is not ready and when no reward exists.
        result.success(reward?.isPrepared ?: false)
    }

    fun destroy() {
        reward?.onDestroy()
        reward = null
        listener = null
    }

    fun rewardCompleted(result: Boolean) {
        reward?.rewardCompleted(result)
    }

    fun notReadyAlert() {
        reward?.notReadyAlert()
    }

    fun showAdPlayButton() {
        reward?.showAdPlayButton()
    }

    fun clickAdPlayButton() {
        reward?.clickAdPlayButton()
    }

    private fun getCreateListener(): AdfurikunMovieRewardListener? {
        // Lets the callbacks read this wrapper's number and appId when an event arrives; number is
        // a var, so a change made after the listener is built still shows up in later events.
        val owner = this

        if (listener == null) {
            listener = object : AdfurikunMovieRewardListener {
                override fun onPrepareSuccess(isTestMode: Boolean) {
                    channel.invokeMethod("onPrepareSuccess", AdfurikunCommons.getArgs(owner.number, owner.appId))
                }

                override fun onPrepareFailure(error: AdfurikunMovieError?) {
                    // A null error is sent as code 0.
                    channel.invokeMethod("onPrepareFailure", AdfurikunCommons.getArgs(owner.number, owner.appId,
                            errorCode = error?.errorCode ?: 0, adNetworkErrorList = error?.adNetworkErrorList))
                }

                override fun onStartPlaying(data: MovieRewardData) {
                    channel.invokeMethod("onStartPlaying", AdfurikunCommons.getArgs(owner.number, owner.appId, data.adnetworkKey ?: ""))
                }

                override fun onFinishedPlaying(data: MovieRewardData) {
                    channel.invokeMethod("onFinishedPlaying", AdfurikunCommons.getArgs(owner.number, owner.appId, data.adnetworkKey ?: ""))
                }

                override fun onFailedPlaying(data: MovieRewardData, error: AdfurikunMovieError?) {
                    // Only the network key and error list are sent here, with no error code.
                    channel.invokeMethod("onFailedPlaying", AdfurikunCommons.getArgs(owner.number, owner.appId,
                            adNetworkKey = data.adnetworkKey ?: "", adNetworkErrorList = error?.adNetworkErrorList))
                }

                override fun onAdClose(data: MovieRewardData, isRewarded: Boolean) {
                    // isRewarded is passed through unchanged along with the network key.
                    channel.invokeMethod("onAdClose", AdfurikunCommons.getArgs(owner.number, owner.appId,
                            adNetworkKey =  data.adnetworkKey ?: "", isRewarded = isRewarded))
                }
            }
        }

        return listener
    }
}
