/*
 * Defines the string constants shared across the Flutter method channel bridge: the channel name,
 * the platform view type IDs, the method names Dart can call, the callback event names sent back,
 * and the keys used in argument maps. Per-format method names follow an action#format pattern,
 * while global methods and all callback names carry no suffix. Both ends of a method channel match
 * calls and events by exact string, so changing any value here breaks that call or event unless
 * the other end changes with it.
 */
package jp.co.norvavex.adfurikunsdk

/**
 * 定数群
 */
object Constants {
    // methodChannel
    internal const val MAIN_METHOD_CHANNEL = "flutter_plugin_adfurikun"

    // platformViewTypeId
    internal const val BANNER_VIEW_TYPE_ID = "jp.co.norvavex.adfurikunflutter/banner"
    /**
     * Each view type ID must be registered only once, so these three share one prefix and differ
     * only in the last path segment.
     */
    internal const val RECTANGLE_VIEW_TYPE_ID = "jp.co.norvavex.adfurikunflutter/rectangle"
    internal const val NATIVE_AD_VIEW_TYPE_ID = "jp.co.norvavex.adfurikunflutter/nativead"

    // initメソッド
    internal const val INIT_REWARD = "init#reward"
    /**
     * In each group the action comes before '#' and the ad format after it, e.g. init#interstitial
     * is the init action for the interstitial format.
     */
    internal const val INIT_INTERSTITIAL = "init#interstitial"
    internal const val INIT_BANNER = "init#banner"
    internal const val INIT_RECTANGLE = "init#rectangle"
    internal const val INIT_NATIVE_AD = "init#nativead"
    internal const val INIT_APP_OPEN_AD = "init#appopenad"

    // destroyメソッド
    internal const val DESTROY_REWARD = "destroy#reward"
    /**
     * The destroy group covers the same six formats as init.
     */
    internal const val DESTROY_INTERSTITIAL = "destroy#interstitial"
    internal const val DESTROY_BANNER = "destroy#banner"
    internal const val DESTROY_RECTANGLE = "destroy#rectangle"
    internal const val DESTROY_NATIVE_AD = "destroy#nativead"
    internal const val DESTROY_APP_OPEN_AD = "destroy#appopenad"

    // loadメソッド
    internal const val LOAD_REWARD = "load#reward"
    internal const val LOAD_INTERSTITIAL = "load#interstitial"
    internal const val LOAD_BANNER = "load#banner"
    internal const val LOAD_RECTANGLE = "load#rectangle"
    internal const val LOAD_NATIVE_AD = "load#nativead"
    internal const val LOAD_APP_OPEN_AD = "load#appopenad"

    // isPreparedメソッド
    internal const val IS_PREPARED_REWARD = "isPrepared#reward"
    /**
     * Only reward, interstitial and app open ad have a readiness check; banner, rectangle and
     * native ad have no isPrepared name.
     */
    internal const val IS_PREPARED_INTERSTITIAL = "isPrepared#interstitial"
    internal const val IS_PREPARED_APP_OPEN_AD = "isPrepared#appopenad"

    // playメソッド
    internal const val PLAY_REWARD = "play#reward"
    /**
     * The play group covers all six formats.
     */
    internal const val PLAY_INTERSTITIAL = "play#interstitial"
    internal const val PLAY_BANNER = "play#banner"
    internal const val PLAY_RECTANGLE = "play#rectangle"
    internal const val PLAY_NATIVE_AD = "play#nativead"
    internal const val PLAY_APP_OPEN_AD = "play#appopenad"

    // setTrackingIdメソッド
    internal const val SET_TRACKING_ID_REWARD = "setTrackingId#reward"
    /**
     * There are five formats here; app open ad has no setTrackingId name.
     */
    internal const val SET_TRACKING_ID_INTERSTITIAL = "setTrackingId#interstitial"
    internal const val SET_TRACKING_ID_BANNER = "setTrackingId#banner"
    internal const val SET_TRACKING_ID_RECTANGLE = "setTrackingId#rectangle"
    internal const val SET_TRACKING_ID_NATIVE_AD = "setTrackingId#nativead"

    // showAdPlayButtonメソッド
    internal const val SHOW_AD_PLAY_BUTTON_REWARD = "showAdPlayButton#reward"

    // clickAdPlayButtonメソッド
    internal const val CLICK_AD_PLAY_BUTTON_REWARD = "clickAdPlayButton#reward"

    // notReadyAlertメソッド
    internal const val NOT_READY_ALERT_REWARD = "notReadyAlert#reward"

    // rewardCompletedメソッド
    internal const val REWARD_COMPLETED_REWARD = "rewardCompleted#reward"

    // その他のメソッド
    internal const val RESET_FREQUENCY = "resetFrequency"
    /**
     * These names have no '#' suffix because none is tied to a single ad format.
     */
    internal const val SET_REGION = "setRegion"
    internal const val SET_TEST_MODE = "setTestMode"
    internal const val SET_DEBUG_MODE = "setDebugMode"
    internal const val SET_SOUND_STATE = "setSoundState"
    internal const val SET_GOOGLE_FAMILIES_POLICY = "setGoogleFamiliesPolicy"
    internal const val SET_CHILD_DIRECTED = "setChildDirected"
    internal const val SET_USER_CONSENT = "setUserConsent"
    internal const val APPLICATION_IS_FOR_CHILD = "applicationIsForChild"
    internal const val SEND_APPLICATION_LOG = "sendApplicationLog"
    internal const val LOG_APPLICATION_LAUNCHED = "logApplicationLaunched"
    internal const val FORCE_SEND_EVENT = "forceSendEvent"
    internal const val REMOVE_ALL_CACHES = "removeAllCaches"
    internal const val VERSION = "version"
    internal const val SET_AD_NETWORK_INFORMATION = "setAdNetworkInformation"
    internal const val CLEAR_AD_NETWORK_INFORMATION = "clearAdNetworkInformation"

    // callback(コールバック引数について)
    internal const val KEY_AD_NETWORK_KEY = "ad_network_key"
    /**
     * The values are snake_case map keys, unlike the camelCase method and event names.
     */
    internal const val KEY_ERROR_CODE = "error_code"
    internal const val KEY_ERROR_MESSAGE = "error_message"
    internal const val KEY_IS_REWARDED = "is_rewarded"
    internal const val KEY_APPLICATION_LOG = "application_log"

    // callback(リウォード・インタースティシャル
    internal const val ON_PREPARE_SUCCESS = "onPrepareSuccess"
    /**
     * These lifecycle event names carry no format suffix, so reward and interstitial use the same
     * set.
     */
    internal const val ON_PREPARE_FAILURE = "onPrepareFailure"
    internal const val ON_AD_CLOSE = "onAdClose"
    internal const val ON_START_PLAYING = "onStartPlaying"
    internal const val ON_FINISHED_PLAYING = "onFinishedPlaying"
    internal const val ON_FAILED_PLAYING = "onFailedPlaying"

    // callback(バナー・レクタングル
    internal const val ON_BANNER_LOAD_FINISH = "onBannerLoadFinish"
    /**
     * Banner, rectangle and native ad each get the same six events (load finish, load error, play
     * start, play finish, play fail, clicked), with the format written into the event name.
     */
    internal const val ON_BANNER_LOAD_ERROR = "onBannerLoadError"
    internal const val ON_BANNER_VIEW_PLAY_START = "onBannerViewPlayStart"
    internal const val ON_BANNER_VIEW_PLAY_FINISH = "onBannerViewPlayFinish"
    internal const val ON_BANNER_VIEW_PLAY_FAIL = "onBannerViewPlayFail"
    internal const val ON_BANNER_VIEW_CLICKED = "onBannerViewClicked"
    internal const val ON_RECTANGLE_LOAD_FINISH = "onRectangleLoadFinish"
    internal const val ON_RECTANGLE_LOAD_ERROR = "onRectangleLoadError"
    internal const val ON_RECTANGLE_VIEW_PLAY_START = "onRectangleViewPlayStart"
    internal const val ON_RECTANGLE_VIEW_PLAY_FINISH = "onRectangleViewPlayFinish"
    internal const val ON_RECTANGLE_VIEW_PLAY_FAIL = "onRectangleViewPlayFail"
    internal const val ON_RECTANGLE_VIEW_CLICKED = "onRectangleViewClicked"
    internal const val ON_NATIVE_AD_LOAD_FINISH = "onNativeAdLoadFinish"
    internal const val ON_NATIVE_AD_LOAD_ERROR = "onNativeAdLoadError"
    internal const val ON_NATIVE_AD_VIEW_PLAY_START = "onNativeAdViewPlayStart"
    internal const val ON_NATIVE_AD_VIEW_PLAY_FINISH = "onNativeAdViewPlayFinish"
    internal const val ON_NATIVE_AD_VIEW_PLAY_FAIL = "onNativeAdViewPlayFail"
    internal const val ON_NATIVE_AD_VIEW_CLICKED = "onNativeAdViewClicked"

    // callback(loadの引数について)
    internal const val KEY_AD_NETWORK_INFORMATION = "ad_network_information"
    /**
     * Keys read from the argument map of a load call.
     */
    internal const val KEY_AD_NETWORK_ERROR_LIST = "ad_network_error_list"
    internal const val KEY_CUSTOM_PARAMS = "custom_params"
    internal const val KEY_APP_IDS = "app_ids"
    internal const val KEY_TIMEOUT = "timeout"

    // callback(setTrackingIdの引数について)
    internal const val KEY_TRACKING_ID = "tracking_id"
    /**
     * Keys read from the argument map of a setTrackingId call.
     */
    internal const val KEY_USER_ID = "user_id"

    // callback(bannerのサイズ)
    internal const val KEY_HEIGHT = "height"
    /**
     * Keys for the banner size values.
     */
    internal const val KEY_WIDTH = "width"

    // その他のキー
    const val KEY_DESCRIPTION = "description"
    /**
     * These keys have no internal modifier, so they are visible outside the module. KEY_ID maps to
     * "app_id", not "id".
     */
    const val KEY_ID = "app_id"
    const val KEY_PLUGIN_VERSION = "plugin_version"
    const val KEY_TITLE = "title"
    const val KEY_BOOL = "bool"
    const val KEY_INT = "int"
    const val KEY_NUMBER = "number"
    const val KEY_STRING = "string"

    // アプリロゴのアイコン名称
    const val KEY_APP_LOGO_ICON_NAME = "app_logo_icon_name"
}
