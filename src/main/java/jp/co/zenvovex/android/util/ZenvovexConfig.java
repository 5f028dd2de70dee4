package jp.co.zenvovex.android.util;

/**
 * Build and run settings. MAIN_URL is the game server, chosen at start by SelectServerActivity.
 */
public class ZenvovexConfig {
    public static String MAIN_URL = "";
    /** false for the Google Play build; the Amazon build sets it. */
    public static boolean IS_AMAZON_VERSION = false;
    /** appended to the web view's user agent so the game server knows the app */
    public static final String CUSTOM_USER_AGENT = "ZenvovexApp";
    /** base of the Twitter service: the OAuth and REST paths are resolved against it */
    public static String TWITTER_API_URL = "https://api.twitter.com/";
}
