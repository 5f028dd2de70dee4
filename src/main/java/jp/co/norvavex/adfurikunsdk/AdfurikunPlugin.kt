/*
 * Connects the Flutter channel "flutter_plugin_adfurikun" to the Android ad SDK and routes each
 * named call to the object that handles it. onAttachedToEngine must run first: it starts the SDK,
 * creates the channel and registers three platform view factories, each of which gets the same
 * channel. onMethodCall then splits calls three ways. Reward, interstitial and app-open calls go
 * to wrapper objects kept in maps keyed by app_id. Native, rectangle and banner calls go to the
 * factories, and shared settings go to AdfurikunCommons. For a given app_id, an "init#" call must
 * come before any other call of that ad type, because the argument checks silently drop calls
 * whose app_id is not in the map yet.
 */
package jp.co.norvavex.adfurikunsdk

import android.app.Activity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk

/**
 * FlutterからAndroidの実装を扱うクラス
 */
class AdfurikunPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {

    /**
     * Set only in onAttachedToEngine, so any earlier access throws
     * UninitializedPropertyAccessException. The same instance is handed to every ad wrapper and
     * factory, so they can call back into Flutter on it.
     */
    private lateinit var channel: MethodChannel

    /**
     * Each map holds at most one wrapper per app_id. An entry is added by the matching init call,
     * which is ignored if the key already exists. The destroy call removes the entry, after which
     * init may create a fresh one for the same app_id.
     */
    private val rewardMap = hashMapOf<String, AdfurikunReward>()
    private val interstitialMap = hashMapOf<String, AdfurikunInterstitial>()
    private val appOpenAdMap = hashMapOf<String, AdfurikunAppOpenAd>()

    /**
     * Null until onAttachedToEngine runs. The dispatch uses ?. on these fields, so view calls that
     * arrive before then reach no handler.
     */
    private var nativeAdFactory: AdfurikunNativeAdFactory? = null
    private var rectangleFactory: AdfurikunRectangleFactory? = null
    private var bannerFactory: AdfurikunBannerFactory? = null

    /**
     * FlutterエンジンがAndroidに紐づいた場合に呼び出される
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // SDKの初期化
        AdfurikunSdk.init(flutterPluginBinding.applicationContext)

        // MethodChannelの設定
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_plugin_adfurikun")
        // From here on, every message on the channel reaches onMethodCall on this instance.
        channel.setMethodCallHandler(this)

        // Flutter側の"jp.co.norvavex.adfurikunflutter/nativead"というViewIdを登録する
        val nativeAd = AdfurikunNativeAdFactory(flutterPluginBinding.binaryMessenger, channel)
        // Kept in a field so that onMethodCall can forward "#nativead" calls to the same factory
        // that builds the views.
        nativeAdFactory = nativeAd
        // Flutter must ask for exactly this view type string to get views from this factory; the
        // same rule holds for the rectangle and banner registrations below.
        flutterPluginBinding.platformViewRegistry.registerViewFactory("jp.co.norvavex.adfurikunflutter/nativead", nativeAd)

        // Flutter側の"jp.co.norvavex.adfurikunflutter/rectangle"というViewIdを登録する
        val rectangle = AdfurikunRectangleFactory(flutterPluginBinding.binaryMessenger, channel)
        rectangleFactory = rectangle
        flutterPluginBinding.platformViewRegistry.registerViewFactory("jp.co.norvavex.adfurikunflutter/rectangle", rectangle)

        // Flutter側の"jp.co.norvavex.adfurikunflutter/banner"というViewIdを登録する
        val banner = AdfurikunBannerFactory(flutterPluginBinding.binaryMessenger, channel)
        bannerFactory = banner
        flutterPluginBinding.platformViewRegistry.registerViewFactory("jp.co.norvavex.adfurikunflutter/banner", banner)
    }

    /**
     * Flutterから呼び出された.MethodChannelで呼び出すメソッドを分岐する
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        // Only the HashMap type is checked at runtime, since generic types are erased. A null or
        // non-map argument gives null, and the handlers below then treat it as invalid. Single
        // values are later read with as?, so a key of the wrong type falls back to its default.
        val arguments = (call.arguments as? HashMap<String, Any?>)
        // The call name has the form "action#adtype"; names without a suffix are settings that
        // apply to the whole SDK.
        when (call.method) {
            "init#reward" -> {
                initReward(arguments)
                result.success(null)
            }
            "load#reward" -> {
                loadReward(arguments)
                result.success(null)
            }
            "setTrackingId#reward" -> {
                setTrackingIdReward(arguments)
                result.success(null)
            }
            "isPrepared#reward" -> {
                isPreparedReward(arguments, result)
            }
            "play#reward" -> {
                playReward(arguments)
                result.success(null)
            }
            "destroy#reward" -> {
                destroyReward(arguments)
                result.success(null)
            }
            "rewardCompleted#reward" -> {
                rewardCompletedReward(arguments)
                result.success(null)
            }
            "notReadyAlert#reward" -> {
                notReadyAlertReward(arguments)
                result.success(null)
            }
            "showAdPlayButton#reward" -> {
                showAdPlayButtonReward(arguments)
                result.success(null)
            }
            "clickAdPlayButton#reward" -> {
                clickAdPlayButtonReward(arguments)
                result.success(null)
            }
            "init#interstitial" -> {
                initInterstitial(arguments)
                result.success(null)
            }
            "setTrackingId#interstitial" -> {
                setTrackingIdInterstitial(arguments)
                result.success(null)
            }
            "load#interstitial" -> {
                loadInterstitial(arguments)
                result.success(null)
            }
            "isPrepared#interstitial" -> {
                isPreparedInterstitial(arguments, result)
            }
            "play#interstitial" -> {
                playInterstitial(arguments)
                result.success(null)
            }
            "destroy#interstitial" -> {
                destroyInterstitial(arguments)
                result.success(null)
            }
            "init#nativead", "setTrackingId#nativead", "load#nativead", "play#nativead", "destroy#nativead" -> {
                // The original call and result are passed through unchanged, so the factory reads
                // the arguments and replies by itself.
                nativeAdFactory?.onMethodCall(call, result)
            }
            "init#rectangle", "setTrackingId#rectangle", "load#rectangle", "play#rectangle", "destroy#rectangle" -> {
                rectangleFactory?.onMethodCall(call, result)
            }
            "init#banner", "setTrackingId#banner", "load#banner", "play#banner", "destroy#banner" -> {
                bannerFactory?.onMethodCall(call, result)
            }
            "setChildDirected" -> {
                AdfurikunCommons.setChildDirected(arguments)
                result.success(null)
            }
            "setUserConsent" -> {
                AdfurikunCommons.setUserConsent(arguments)
                result.success(null)
            }
            "setGoogleFamiliesPolicy" -> {
                AdfurikunCommons.setGoogleFamiliesPolicy(arguments)
                result.success(null)
            }
            "applicationIsForChild" -> {
                // This call reads no arguments.
                AdfurikunCommons.applicationIsForChild()
                result.success(null)
            }
            "setSoundState" -> {
                AdfurikunCommons.setSoundState(arguments)
                result.success(null)
            }
            "init#appopenad" -> {
                initAppOpenAd(arguments)
                result.success(null)
            }
            "load#appopenad" -> {
                loadAppOpenAd(arguments)
                result.success(null)
            }
            "isPrepared#appopenad" -> {
                isPreparedAppOpenAd(arguments, result)
            }
            "play#appopenad" -> {
                playAppOpenAd(arguments)
                result.success(null)
            }
            "destroy#appopenad" -> {
                destroyAppOpenAd(arguments)
                result.success(null)
            }
            "sendApplicationLog" -> {
                AdfurikunCommons.sendApplicationLog(arguments)
                result.success(null)
            }
            "logApplicationLaunched" -> {
                AdfurikunCommons.logApplicationLaunched(arguments)
                result.success(null)
            }
            "forceSendEvent" -> {
                AdfurikunCommons.forceSendEvent()
                result.success(null)
            }
            "setDebugMode" -> {
                AdfurikunCommons.setDebugMode(arguments)
                result.success(null)
            }
            "setAdNetworkInformation" -> {
                AdfurikunCommons.setAdNetworkInformation(arguments)
                result.success(null)
            }
            "clearAdNetworkInformation" -> {
                AdfurikunCommons.clearAdNetworkInformation(arguments)
                result.success(null)
            }
            "setTestMode" -> {
                AdfurikunCommons.setTestMode(arguments)
                result.success(null)
            }
            "removeAllCaches" -> {
                AdfurikunCommons.removeAllCaches()
                result.success(null)
            }
            "resetFrequency" -> {
                AdfurikunCommons.resetFrequency()
                result.success(null)
            }
            "version" -> {
                // Receives result so that the version can be sent back to Flutter.
                AdfurikunCommons.version(result)
            }
            "setRegion" -> {
                AdfurikunCommons.setRegion(arguments)
                result.success(null)
            }
            else -> {
                // Any name not listed above is reported to Flutter as not implemented.
                result.notImplemented()
            }
        }
    }

    /**
     * リワード広告の初期化
     *
     * @param arguments 引数のMap
     */
    private fun initReward(arguments: HashMap<String, Any?>?) {
        // Missing or non-Int values fall back to -1 for number and "" for app_id, which the check
        // below rejects. Flutter's standard codec sends integers too large for 32 bits as Long, so
        // such a number also becomes -1.
        val number = arguments?.get("number") as? Int ?: -1
        val appId = arguments?.get("app_id") as? String ?: ""
        // Example: app_id "abc" with number 0 creates a wrapper. The same call sent again is
        // ignored because "abc" is already a key. A blank app_id or a number of -1 creates
        // nothing.
        if (appId.isNotBlank() && number >= 0 && !rewardMap.containsKey(appId)) {
            // Runs before the wrapper is built, and only when a new wrapper is actually created.
            AdfurikunCommons.setPluginVersion(arguments)
            val reward = AdfurikunReward(number, appId, channel)
            // The wrapper is stored only after init returns. If init throws, the map is left
            // unchanged.
            reward.init()

            rewardMap[appId] = reward
        }
    }

    /**
     * リワード広告の広告ロード
     *
     * @param arguments 引数のMap
     */
    private fun loadReward(arguments: HashMap<String, Any?>?) {
        // The closure runs only when checkRewardArgument accepts the arguments. The number from
        // this call is written into the wrapper first, so the wrapper always holds the number sent
        // with the latest call.
        checkRewardArgument(arguments) { appId, number ->
            rewardMap[appId]?.let {
                it.setNumber(number)
                // The timeout is read from the same argument map by AdfurikunCommons.
                it.load(AdfurikunCommons.getLoadWithTimeout(arguments))
            }
        }
    }

    /**
     * リワード広告のトラッキングIDの設定
     *
     * @param arguments 引数のMap
     */
    private fun setTrackingIdReward(arguments: HashMap<String, Any?>?) {
        checkRewardArgument(arguments) { appId, number ->
            rewardMap[appId]?.let {
                it.setNumber(number)
                it.setTrackingId(AdfurikunCommons.convertTrackingId(arguments))
            }
        }
    }

    /**
     * リワード広告の広告準備完了確認
     *
     * @param arguments 引数のMap
     * @param result Flutterに戻す値
     */
    private fun isPreparedReward(arguments: HashMap<String, Any?>?, result: Result) {
        // The number is ignored here; the wrapper itself replies to Flutter through result.
        var replied = false
        checkRewardArgument(arguments) { appId, _ ->
            rewardMap[appId]?.isPrepared(result)
            replied = true
        }
        // An app_id never initialised, or a call without a number, is answered as not prepared.
        if (!replied) result.success(false)
    }

    /**
     * リワード広告の再生
     *
     * @param arguments 引数のMap
     */
    private fun playReward(arguments: HashMap<String, Any?>?) {
        checkRewardArgument(arguments) { appId, number ->
            rewardMap[appId]?.let {
                it.setNumber(number)
                it.play(AdfurikunCommons.convertCustomParams(arguments))
            }
        }
    }

    /**
     * リワード広告の破棄
     *
     * @param arguments 引数のMap
     */
    private fun destroyReward(arguments: HashMap<String, Any?>?) {
        // Removing before destroy takes the wrapper out of the map, so later calls for this app_id
        // are dropped until a new init.
        checkRewardArgument(arguments) { appId, _ ->
            rewardMap.remove(appId)?.destroy()
        }
    }

    /**
     * リワード広告の報酬付与
     *
     * @param arguments 引数のMap
     */
    private fun rewardCompletedReward(arguments: HashMap<String, Any?>?) {
        checkRewardArgument(arguments) { appId, number ->
            rewardMap[appId]?.let {
                it.setNumber(number)
                // A missing or non-Boolean "bool" value counts as false.
                it.rewardCompleted(arguments?.get("bool") as? Boolean ?: false)
            }
        }
    }

    /**
     * リワード広告のアラート表示
     *
     * @param arguments 引数のMap
     */
    private fun notReadyAlertReward(arguments: HashMap<String, Any?>?) {
        checkRewardArgument(arguments) { appId, number ->
            rewardMap[appId]?.let {
                it.setNumber(number)
                it.notReadyAlert()
            }
        }
    }

    /**
     * リワード広告の広告再生ボタン表示
     *
     * @param arguments 引数のMap
     */
    private fun showAdPlayButtonReward(arguments: HashMap<String, Any?>?) {
        checkRewardArgument(arguments) { appId, number ->
            rewardMap[appId]?.let {
                it.setNumber(number)
                it.showAdPlayButton()
            }
        }
    }

    /**
     * リワード広告の広告再生ボタンクリック
     *
     * @param arguments 引数のMap
     */
    private fun clickAdPlayButtonReward(arguments: HashMap<String, Any?>?) {
        checkRewardArgument(arguments) { appId, number ->
            rewardMap[appId]?.let {
                it.setNumber(number)
                it.clickAdPlayButton()
            }
        }
    }

    /**
     * リワード広告の引数の確認を行う
     *
     * @param arguments 引数のMap
     * @param result 正常な場合に呼び出される
     */
    private fun checkRewardArgument(arguments: HashMap<String, Any?>?, result: ((appId: String, number: Int) -> Unit)?) {
        // All three conditions must hold. Example: app_id "abc" that was created by init, with
        // number 3, invokes the callback with ("abc", 3). A number of -1, a blank id, or an id
        // never initialised makes it return without doing anything.
        val number = arguments?.get("number") as? Int ?: -1
        val appId = arguments?.get("app_id") as? String ?: ""
        if (appId.isNotBlank() && rewardMap.containsKey(appId) && number >= 0) {
            result?.invoke(appId, number)
        }
    }

    /**
     * インタースティシャル広告の初期化
     *
     * @param arguments 引数のMap
     */
    private fun initInterstitial(arguments: HashMap<String, Any?>?) {
        // Works the same way as initReward, but for the interstitial map: duplicate, blank or
        // negative inputs create nothing.
        val number = arguments?.get("number") as? Int ?: -1
        val appId = arguments?.get("app_id") as? String ?: ""
        if (appId.isNotBlank() && number >= 0 && !interstitialMap.containsKey(appId)) {
            AdfurikunCommons.setPluginVersion(arguments)
            val interstitial = AdfurikunInterstitial(number, appId, channel)
            // init runs before the wrapper is stored, so a throwing init leaves no entry behind.
            interstitial.init()
            interstitialMap[appId] = interstitial
        }
    }

    /**
     * インタースティシャル広告のトラッキングIDの設定
     *
     * @param arguments 引数のMap
     */
    private fun setTrackingIdInterstitial(arguments: HashMap<String, Any?>?) {
        // The number is updated first, then the tracking ID built by AdfurikunCommons from the
        // same arguments is applied.
        checkInterstitialArgument(arguments) { appId, number ->
            interstitialMap[appId]?.let {
                it.setNumber(number)
                it.setTrackingId(AdfurikunCommons.convertTrackingId(arguments))
            }
        }
    }

    /**
     * インタースティシャル広告の広告ロード
     *
     * @param arguments 引数のMap
     */
    private fun loadInterstitial(arguments: HashMap<String, Any?>?) {
        // Follows the same check, setNumber and load order as loadReward.
        checkInterstitialArgument(arguments) { appId, number ->
            interstitialMap[appId]?.let {
                it.setNumber(number)
                it.load(AdfurikunCommons.getLoadWithTimeout(arguments))
            }
        }
    }

    /**
     * インタースティシャル広告の広告準備完了確認
     *
     * @param arguments 引数のMap
     * @param result Flutterに戻す値
     */
    private fun isPreparedInterstitial(arguments: HashMap<String, Any?>?, result: Result) {
        // Only the interstitial wrapper replies through result; the number is not used.
        var replied = false
        checkInterstitialArgument(arguments) { appId, _ ->
            interstitialMap[appId]?.isPrepared(result)
            replied = true
        }
        // An app_id never initialised, or a call without a number, is answered as not prepared.
        if (!replied) result.success(false)
    }

    /**
     * インタースティシャル広告の再生
     *
     * @param arguments 引数のMap
     */
    private fun playInterstitial(arguments: HashMap<String, Any?>?) {
        // Custom parameters for playback are taken from the call arguments by AdfurikunCommons.
        checkInterstitialArgument(arguments) { appId, number ->
            interstitialMap[appId]?.let {
                it.setNumber(number)
                it.play(AdfurikunCommons.convertCustomParams(arguments))
            }
        }
    }

    /**
     * インタースティシャル広告の破棄
     *
     * @param arguments 引数のMap
     */
    private fun destroyInterstitial(arguments: HashMap<String, Any?>?) {
        // After removal, this app_id can be initialised again.
        checkInterstitialArgument(arguments) { appId, _ ->
            interstitialMap.remove(appId)?.destroy()
        }
    }

    /**
     * インタースティシャル広告の引数の確認を行う
     *
     * @param arguments 引数のMap
     * @param result 正常な場合に呼び出される
     */
    private fun checkInterstitialArgument(arguments: HashMap<String, Any?>?, result: ((appId: String, number: Int) -> Unit)?) {
        // Same rules as checkRewardArgument, but the app_id must be present in interstitialMap.
        val number = arguments?.get("number") as? Int ?: -1
        val appId = arguments?.get("app_id") as? String ?: ""
        if (appId.isNotBlank() && interstitialMap.containsKey(appId) && number >= 0) {
            result?.invoke(appId, number)
        }
    }

    /**
     * アプリオープン広告の初期化
     *
     * @param arguments 引数のMap
     */
    private fun initAppOpenAd(arguments: HashMap<String, Any?>?) {
        // Same creation rules as the other init methods, applied to the app-open map.
        val number = arguments?.get("number") as? Int ?: -1
        val appId = arguments?.get("app_id") as? String ?: ""
        if (appId.isNotBlank() && number >= 0 && !appOpenAdMap.containsKey(appId)) {
            AdfurikunCommons.setPluginVersion(arguments)
            val appOpenAd = AdfurikunAppOpenAd(number, appId, channel)
            // App-open init also takes a logo icon name; when it is missing or not a String, "" is
            // passed.
            appOpenAd.init(arguments?.get("app_logo_icon_name") as? String ?: "")
            appOpenAdMap[appId] = appOpenAd
        }
    }

    /**
     * アプリオープン広告の広告ロード
     *
     * @param arguments 引数のMap
     */
    private fun loadAppOpenAd(arguments: HashMap<String, Any?>?) {
        // The number is updated first; the load then runs only if the wrapper exists.
        checkAppOpenAdArgument(arguments) { appId, number ->
            appOpenAdMap[appId]?.let {
                it.setNumber(number)
                // Unlike the reward and interstitial loads, this one reads the timeout through
                // getLoadWithTimeoutDouble.
                it.load(AdfurikunCommons.getLoadWithTimeoutDouble(arguments))
            }
        }
    }

    /**
     * アプリオープン広告の広告準備完了確認
     *
     * @param arguments 引数のMap
     * @param result Flutterに戻す値
     */
    private fun isPreparedAppOpenAd(arguments: HashMap<String, Any?>?, result: Result) {
        // The wrapper answers Flutter directly; the number from this call is not used.
        var replied = false
        checkAppOpenAdArgument(arguments) { appId, _ ->
            appOpenAdMap[appId]?.isPrepared(result)
            replied = true
        }
        // An app_id never initialised, or a call without a number, is answered as not prepared.
        if (!replied) result.success(false)
    }

    /**
     * アプリオープン広告の再生
     *
     * @param arguments 引数のMap
     */
    private fun playAppOpenAd(arguments: HashMap<String, Any?>?) {
        // The number is set first, then play runs on the stored wrapper.
        checkAppOpenAdArgument(arguments) { appId, number ->
            appOpenAdMap[appId]?.let {
                it.setNumber(number)
                // App-open playback takes no custom parameters.
                it.play()
            }
        }
    }

    /**
     * アプリオープン広告の破棄
     *
     * @param arguments 引数のMap
     */
    private fun destroyAppOpenAd(arguments: HashMap<String, Any?>?) {
        // Removing first means any later app-open calls for this app_id are dropped until it is
        // initialised again.
        checkAppOpenAdArgument(arguments) { appId, _ ->
            appOpenAdMap.remove(appId)?.destroy()
        }
    }

    /**
     * アプリオープン広告の引数の確認を行う
     *
     * @param arguments 引数のMap
     * @param result 正常な場合に呼び出される
     */
    private fun checkAppOpenAdArgument(arguments: HashMap<String, Any?>?, result: ((appId: String, number: Int) -> Unit)?) {
        // Same rules as checkRewardArgument, but the app_id must be a key in appOpenAdMap.
        val number = arguments?.get("number") as? Int ?: -1
        val appId = arguments?.get("app_id") as? String ?: ""
        if (appId.isNotBlank() && appOpenAdMap.containsKey(appId) && number >= 0) {
            result?.invoke(appId, number)
        }
    }

    /**
     * Flutterエンジンの紐づきが切れた場合に呼び出される
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is removed. The maps, factories and channel field keep their contents.
        channel.setMethodCallHandler(null)
    }

    /**
     * AndroidにActivityが紐づいた場合に呼び出される
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Stored in the companion object so that other classes in this module can reach the
        // Activity without a plugin instance. The detach callbacks below leave the stored Activity
        // unchanged; a reattach after a configuration change stores the new one.
        AdfurikunPlugin.currentActivity = binding.activity
    }

    /**
     * AndroidのActivityの紐づきが切れた場合に呼び出される
     */
    override fun onDetachedFromActivity() {
    }

    /**
     * AndroidのActivityが再構成された場合に呼び出される
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        AdfurikunPlugin.currentActivity = binding.activity
    }

    /**
     * AndroidのActivityの紐づきが切れた場合に呼び出される（再構成の場合）
     */
    override fun onDetachedFromActivityForConfigChanges() {
    }

    /**
     * Companion state is shared by every AdfurikunPlugin instance in the process.
     */
    companion object {
        /**
         * Null until onAttachedToActivity runs for the first time.
         */
        internal var currentActivity: Activity? = null // 現在のActivity
    }
}
