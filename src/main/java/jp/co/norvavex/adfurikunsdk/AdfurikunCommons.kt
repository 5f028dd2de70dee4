/*
 * A singleton that turns the argument maps arriving from the Flutter method channel into calls on
 * the ad SDK and its debug utilities, and builds the maps sent back to Dart for ad events. Its
 * init block runs on first use of any member. Most setters read a value under a fixed key and skip
 * the call when the key is missing or holds another type. The helpers at the end read timeouts,
 * resources and optional string maps for the ad wrappers.
 */
package jp.co.norvavex.adfurikunsdk

import android.content.Context
import io.flutter.plugin.common.MethodChannel
import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkError
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunApplicationLogSender
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunDebugUtility
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import jp.tjkapp.adfurikunsdk.moviereward.LogLevel

internal object AdfurikunCommons {
  /**
   * Runs once, the first time any member of the object is used, so the SDK is initialized with
   * whatever activity AdfurikunPlugin holds at that moment.
   */
  init {
    AdfurikunSdk.init(AdfurikunPlugin.currentActivity)
  }
  /**
   * All boolean setters read the "bool" key; a missing map, missing key or non-Boolean value means
   * no SDK call at all.
   */
  fun setSoundState(arguments: HashMap<String, *>?) {
    (arguments?.get("bool") as? Boolean)?.let {
      AdfurikunSdk.setAdfurikunMovieSoundState(it)
    }
  }
  fun setTestMode(arguments: HashMap<String, *>?) {
    (arguments?.get("bool") as? Boolean)?.let {
      AdfurikunSdk.setAdNetworkTestMode(it)
    }
  }
  fun setDebugMode(arguments: HashMap<String, *>?) {
    (arguments?.get("bool") as? Boolean)?.let {
      // A true flag maps to VERBOSE logging and false to NONE, with no level in between.
      AdfurikunSdk.setLogLevel(if (it) LogLevel.VERBOSE else LogLevel.NONE)
    }
  }
  fun setUserConsent(arguments: HashMap<String, *>?) {
    (arguments?.get("bool") as? Boolean)?.let {
      AdfurikunSdk.setHasUserConsent(it)
    }
  }
  fun setChildDirected(arguments: HashMap<String, *>?) {
    (arguments?.get("bool") as? Boolean)?.let {
      AdfurikunSdk.setChildDirected(it)
    }
  }
  fun setGoogleFamiliesPolicy(arguments: HashMap<String, *>?) {
    (arguments?.get("bool") as? Boolean)?.let {
      AdfurikunSdk.setGoogleFamiliesPolicy(it)
    }
  }
  /**
   * A blank or missing version is ignored; the platform name is always "flutter".
   */
  fun setPluginVersion(arguments: HashMap<*, *>?) {
    (arguments?.get("plugin_version") as? String)
      ?.let { if (it.isNotBlank()) AdfurikunSdk.setPlatformInfo("flutter", it) }
  }
  fun setRegion(arguments: HashMap<String, *>?) {
    // A missing or non-String value becomes an empty string, which matches no branch, so any
    // unrecognised value leaves the region unchanged.
    when(arguments?.get("string") as? String ?: "") {
      "DEVICE" -> AdfurikunSdk.setRegion(AdfurikunSdk.Region.DEVICE)
      "JAPAN" -> AdfurikunSdk.setRegion(AdfurikunSdk.Region.JAPAN)
      "FOREIGN" -> AdfurikunSdk.setRegion(AdfurikunSdk.Region.FOREIGN)
    }
  }
  fun forceSendEvent() {
    AdfurikunDebugUtility.forceSendEvent()
  }
  /**
   * The call is made only when app_id is a non-blank String and ad_network_information is a map;
   * otherwise nothing happens.
   */
  fun setAdNetworkInformation(arguments: HashMap<String, *>?) {
    (arguments?.get("app_id") as? String)
      ?.let { appId -> if (appId.isNotBlank()) {
        (arguments?.get("ad_network_information") as? HashMap<*, *>)
          ?.let { AdfurikunDebugUtility.setAdNetworkInformation(appId, it) }
      } }
  }
  /**
   * Unlike the setters, this always calls the sender, passing empty strings for missing or
   * non-String values.
   */
  fun sendApplicationLog(arguments: HashMap<String, *>?) {
    AdfurikunApplicationLogSender.sendApplicationLog(
      (arguments?.get("application_log") as? String) ?: "",
      (arguments?.get("app_id") as? String) ?: ""
    )
  }
  @Suppress("UNCHECKED_CAST")
  fun logApplicationLaunched(arguments: HashMap<String, *>?) {
    // Non-String entries in app_ids are dropped, so ["a", 1, "b"] becomes ["a", "b"]; user_id is
    // passed as null when absent.
    AdfurikunSdk.logApplicationLaunched(
      (arguments?.get("app_ids") as? List<*>)?.mapNotNull { it as? String } ?: emptyList(),
      arguments?.get("user_id") as? String
    )
  }
  fun applicationIsForChild() {
    AdfurikunSdk.applicationForChild()
  }
  fun clearAdNetworkInformation(arguments: HashMap<String, *>?) {
    AdfurikunDebugUtility.clearAdNetworkInformation((arguments?.get("app_id") as? String) ?: "")
  }
  fun resetFrequency() {
    AdfurikunDebugUtility.resetFrequency()
  }
  fun removeAllCaches() {
    AdfurikunDebugUtility.removeAllCaches()
  }
  fun version(result: MethodChannel.Result) {
    result.success(AdfurikunSdk.getVersion())
  }
  // Builds the argument map sent to the Dart side; optional entries are only added when set
  fun getArgs(
    number: Int,
    appId: String,
    adNetworkKey: String? = null,
    title: String? = null,
    description: String? = null,
    errorCode: Int? = null,
    adNetworkErrorList: List<AdNetworkError>? = null,
    isRewarded: Boolean? = null
  ) = hashMapOf<String, Any>().also {
    // number and app_id are always present in every event map, whatever optional fields are added.
    it["number"] = number
    it["app_id"] = appId
    adNetworkKey?.let { k -> it["ad_network_key"] = k }
    title?.let { t -> it["title"] = t }
    description?.let { d -> it["description"] = d }
    errorCode?.let { e -> it["error_code"] = e }
    isRewarded?.let { r -> it["is_rewarded"] = r }
    // Each error is flattened into a map of plain values, using "" or 0 when a field is null.
    adNetworkErrorList?.let { l -> it["ad_network_error_list"] = l.map {
      hashMapOf<String, Any>().apply {
        put("ad_network_key", it.adNetworkKey ?: "")
        put("error_code", it.errorCode ?: 0)
        put("error_message", it.errorMessage ?: "")
      }
    } }
  }
  fun convertDpToPixel(context: Context, dp: Int): Float {
    // For example, 50 dp on a screen with density 2.0 gives 100.0f pixels.
    return dp * context.resources.displayMetrics.density
  }
  fun getLoadWithTimeout(arguments: HashMap<*, *>?) =
    (arguments?.get("timeout") as? Double)?.let { it.toFloat() } ?: 0.0f
  fun getLoadWithTimeoutDouble(arguments: HashMap<String, *>?) =
    (arguments?.get("timeout") as? Double) ?: 0.0
  fun getAppLogoIconResourceId(context: Context?, name: String): Int {
    // The drawable lookup is tried first, and mipmap is used when it does not return a positive
    // id. Android returns 0 for an unknown name. With a null context, both lookups return -1.
    return getResourceIdentifier(context, name,"drawable").takeIf { it > 0 }
      ?: getResourceIdentifier(context, name,"mipmap")
  }
  fun getResourceIdentifier(context: Context?, name: String, type: String): Int {
    return if (context != null)
      context.resources.getIdentifier(name, type, context.packageName)
    else -1
  }
  fun convertCustomParams(arguments: HashMap<*, *>?): HashMap<String, String>? {
    // An empty map is returned as null, so callers see either null or at least one entry.
    return (arguments?.get("custom_params") as? HashMap<String, String>)?.takeIf { it.isNotEmpty() }
  }
  fun convertTrackingId(arguments: HashMap<*, *>?): HashMap<String, String>? {
    return (arguments?.get("tracking_id") as? HashMap<String, String>)?.takeIf { it.isNotEmpty() }
  }
}
