/*
 * Runs the three-step OAuth 1.0a sign-in inside a web view and keeps the resulting access token
 * and secret in Util's preferences. onCreate builds a client with newTwitter and, on a worker
 * thread, fetches a request token and loads the authorization page. shouldOverrideUrlLoading
 * catches the redirect to CALLBACK_URL and passes its verifier to getAccessToken, which exchanges
 * it on another worker thread. The twitter and requestToken fields carry state from the first step
 * to the second. isActive, logOutOfTwitter and newTwitter are static, so TwitterHelperMethods can
 * use the stored account without this activity.
 */
package jp.co.zenvovex.android.util.twitter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import jp.co.zenvovex.android.R;
import jp.co.zenvovex.android.util.MyLog;
import jp.co.zenvovex.android.util.Util;
import jp.co.zenvovex.android.util.ZenvovexConfig;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Signs in to Twitter (OAuth 1.0a): asks for a request token, shows the service's authorization
 * page, and trades the verifier that comes back on the callback URL for the account's access token,
 * which is stored. A successful sign-in ends with RESULT_LOGIN_SUCCESS.
 */
public class TwitterLoginActivity extends Activity {

    /**
     * Result code passed to setResult; every other way out finishes with no result set, which
     * callers receive as RESULT_CANCELED.
     */
    public static final int RESULT_LOGIN_SUCCESS = 1111;
    /**
     * Sent with the request token and matched as a prefix on every page load; the web view never
     * loads it.
     */
    static final String CALLBACK_URL = "zenvovex://twitter_callback";
    private static final String KEY_TOKEN = "KEY_TWITTER_ACCESS_TOKEN";
    private static final String KEY_TOKEN_SECRET = "KEY_TWITTER_ACCESS_TOKEN_SECRET";

    private Twitter twitter;
    private RequestToken requestToken;

    /** Whether an account is signed in. */
    public static boolean isActive(Context context) {
        String token = Util.getValue(context, KEY_TOKEN, null);
        // Only the token is checked, not the secret; both are written together in getAccessToken
        // and cleared together in logOutOfTwitter.
        return token != null && token.length() > 0;
    }

    public static void logOutOfTwitter(Context context) {
        // Saving null removes each key, so isActive turns false.
        Util.saveValue(context, KEY_TOKEN, null);
        Util.saveValue(context, KEY_TOKEN_SECRET, null);
    }

    /** A client of the service that ZenvovexConfig.TWITTER_API_URL names, with the stored account if any. */
    static Twitter newTwitter(Context context) {
        String base = ZenvovexConfig.TWITTER_API_URL;
        ConfigurationBuilder cb = new ConfigurationBuilder()
                .setOAuthConsumerKey(context.getString(R.string.twitter_consumer_key))
                .setOAuthConsumerSecret(context.getString(R.string.twitter_consumer_secret))
                .setRestBaseURL(base + "1.1/")
                .setUploadBaseURL(base + "1.1/")
                .setOAuthRequestTokenURL(base + "oauth/request_token")
                .setOAuthAuthorizationURL(base + "oauth/authorize")
                .setOAuthAccessTokenURL(base + "oauth/access_token")
                .setOAuthAuthenticationURL(base + "oauth/authenticate");
        if (isActive(context)) {
            // The account's token is added only when isActive says one is stored.
            cb.setOAuthAccessToken(Util.getValue(context, KEY_TOKEN, null))
                    .setOAuthAccessTokenSecret(Util.getValue(context, KEY_TOKEN_SECRET, null));
        }
        return new TwitterFactory(cb.build()).getInstance();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the web view from trying to open the custom scheme; all
                // other URLs load normally.
                if (url.startsWith(CALLBACK_URL)) {
                    String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
                    if (verifier == null) {
                        // A callback without oauth_verifier finishes with no result.
                        finish();
                    } else {
                        getAccessToken(verifier);
                    }
                    return true;
                }
                return false;
            }
        });

        twitter = newTwitter(this);
        // Network calls run on a worker thread because Android forbids network access on the main
        // thread; the WebView is touched only back on the UI thread.
        new Thread(() -> {
            try {
                // requestToken is set before the authorization page loads, so it is in place when
                // the callback reaches getAccessToken.
                requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
                // the token's own getAuthorizationURL() names the default service, not the configured one
                String authorize = twitter.getConfiguration().getOAuthAuthorizationURL() + "?oauth_token=" + requestToken.getToken();
                runOnUiThread(() -> webView.loadUrl(authorize));
            } catch (Exception e) {
                fail(e);
            }
        }).start();
    }

    private void getAccessToken(String verifier) {
        new Thread(() -> {
            try {
                AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
                // Both values are saved before finishing, so a caller that builds a client with
                // newTwitter after RESULT_LOGIN_SUCCESS gets the new account.
                Util.saveValue(this, KEY_TOKEN, accessToken.getToken());
                Util.saveValue(this, KEY_TOKEN_SECRET, accessToken.getTokenSecret());
                runOnUiThread(() -> {
                    setResult(RESULT_LOGIN_SUCCESS);
                    finish();
                });
            } catch (Exception e) {
                fail(e);
            }
        }).start();
    }

    /**
     * Shared by both worker threads: logs the exception, shows a short toast and ends the activity
     * with no result.
     */
    private void fail(Exception e) {
        MyLog.e("nanoha", "twitter login error:" + e);
        runOnUiThread(() -> {
            Toast.makeText(this, "Twitterにログインできません", Toast.LENGTH_SHORT).show();
            finish();
        });
    }
}
