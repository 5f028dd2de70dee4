/*
 * Tests sharing a screenshot to Twitter from the game page: sign-in through TwitterLoginActivity,
 * a tweet dialog with the text, a cropped screenshot saved as screenshot.jpg, and a post that a
 * TwitterServer records. start makes a logged-in page and points ZenvovexConfig.TWITTER_API_URL at
 * a TwitterServer on a system-chosen port, before any share runs. share joins four crop fractions
 * and the URL-encoded text with commas. Native graphics mode is on so that screenshots are real
 * bitmaps that can be measured.
 */
package jp.co.zenvovex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.zenvovex.AppTestSupport;
import jp.co.zenvovex.android.util.ZenvovexConfig;
import jp.co.zenvovex.android.util.twitter.TwitterLoginActivity;
import jp.co.zenvovex.server.TwitterServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Sharing a screenshot to Twitter, checked on the Twitter stand-in's side. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppTestSupport.RecordingWebView.class)
public class TwitterShareTest {

    private GamePage page;
    private TwitterServer twitter;

    @Before
    public void start() throws Exception {
        page = GamePage.loggedIn(MainActivityWebView.class);
        // Port 0 lets the system pick a free port; baseUrl reports where the server listens.
        twitter = new TwitterServer(0);
        ZenvovexConfig.TWITTER_API_URL = twitter.baseUrl();
    }

    @After
    public void stop() {
        twitter.stop();
        page.server.stop();
    }

    private void share(String fractions, String text) throws Exception {
        // Cleared so that checks for Native.shareTwitterResponse see only this share.
        page.scripts().clear();
        // E.g. fractions 0.25,0.1,0.25,0.1 and text t give shareToTwitter?0.25,0.1,0.25,0.1,t,
        // with t encoded.
        page.open("nogikoijs://shareToTwitter?" + fractions + "," + URLEncoder.encode(text, "UTF-8"));
    }

    /** Signs in on the login screen the share opened, as the user does on the service's page. */
    private void signIn() throws Exception {
        // The share starts the login screen for a result when the user is not signed in.
        Intent login = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals(TwitterLoginActivity.class.getName(), login.getComponent().getClassName());
        TwitterLoginActivity screen = Robolectric.buildActivity(TwitterLoginActivity.class, login).setup().get();
        // The login web view is expected as the first child of the content view.
        android.webkit.WebView web = (android.webkit.WebView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        AppTestSupport.idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null, 20000);
        String page;
        // Fetches the page the login web view loaded and takes its first link as the allow link.
        try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher allow = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        assertTrue(allow.find());
        // Returning true means the login screen handles that callback URL itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, allow.group(1)));
        AppTestSupport.idleUntil(screen::isFinishing, 20000);
        assertEquals(TwitterLoginActivity.RESULT_LOGIN_SUCCESS, shadowOf(screen).getResultCode());
        // Passes the login result back to the game activity; this.page is needed because the local
        // string page hides the field.
        shadowOf(this.page.activity).receiveResult(login, TwitterLoginActivity.RESULT_LOGIN_SUCCESS, null);
    }

    private AlertDialog tweetDialog() {
        AlertDialog dialog = AppTestSupport.latestAlert();
        assertNotNull(dialog);
        assertEquals("Twitter", shadowOf(dialog).getTitle());
        return dialog;
    }

    private void press(AlertDialog dialog, int which) {
        // Idling the main looper lets the click's handlers run before the caller checks the
        // outcome.
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void shareSignsInFirstThenGoesOn() throws Exception {
        assertFalse(TwitterLoginActivity.isActive(page.activity));
        share("0,0,0,0", "ライブ大成功！");
        signIn();
        assertTrue(TwitterLoginActivity.isActive(page.activity));
        TextView text = tweetDialog().findViewById(R.id.textView);
        assertEquals("ライブ大成功！", text.getText().toString());

        // Logging out clears the sign-in that isActive reports.
        TwitterLoginActivity.logOutOfTwitter(page.activity);
        assertFalse(TwitterLoginActivity.isActive(page.activity));
    }

    @Test
    public void signedInSharePostsTheCroppedScreenshot() throws Exception {
        share("0,0,0,0", "first");
        signIn();
        // Cancelling the dialog answers 0.
        press(tweetDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(page.scripts().contains("Native.shareTwitterResponse(0)"));

        // The fractions are cut from the left, top, right and bottom: 0.25 + 0.25 halves the
        // width, and 0.1 + 0.1 leaves 0.8 of the height.
        share("0.25,0.1,0.25,0.1", "ガチャでSSR！");
        AlertDialog dialog = tweetDialog();
        View root = page.activity.getWindow().getDecorView().getRootView();
        // The height is measured without a 54 dp menu bar, so e.g. a 1920 px root with a 150 px
        // menu gives about (1920 - 150) * 0.8 = 1416 px.
        float menu = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 54, page.activity.getResources().getDisplayMetrics());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(page.activity.getFilesDir() + "/screenshot.jpg", bounds);
        assertEquals(root.getWidth() / 2, bounds.outWidth, 1);
        assertEquals((root.getHeight() - menu) * 0.8, bounds.outHeight, 1);

        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // While the post runs, a loading dialog shows its message.
        assertEquals("Twitterにシェア中...", ((TextView) page.activity.mAlertDialog.findViewById(R.id.messageTextViewFromLoading)).getText().toString());
        page.waitForScript("Native.shareTwitterResponse(1)");
        assertEquals(1, twitter.posts.size());
        assertEquals("ガチャでSSR！", twitter.posts.get(0).text);
        // The posted image is exactly the bytes of the saved screenshot.
        assertArrayEquals(Files.readAllBytes(new java.io.File(page.activity.getFilesDir(), "screenshot.jpg").toPath()), twitter.posts.get(0).image);
        assertFalse(page.activity.mAlertDialog.isShowing());
    }

    @Test
    public void crosswalkScreenSharesWhatItsRendererDrew() throws Exception {
        share("0,0,0,0", "first");
        signIn();
        GamePage cross = GamePage.loggedIn(MainActivityCross.class);
        // For this screen, the crop 0.5 left and 0.5 bottom gives half of the web view's width and
        // height, with no menu subtracted.
        cross.open("nogikoijs://shareToTwitter?0.5,0,0,0.5,cross");
        assertEquals("cross", ((TextView) tweetDialog().findViewById(R.id.textView)).getText().toString());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(cross.activity.getFilesDir() + "/screenshot.jpg", bounds);
        View webView = ((MainActivityCross) cross.activity).webView;
        assertEquals(webView.getWidth() / 2, bounds.outWidth, 1);
        assertEquals(webView.getHeight() / 2, bounds.outHeight, 1);
        // Stopped here because stop only stops the first page's server.
        cross.server.stop();
    }

    @Test
    public void postFailuresSignOutOrAnswerZero() throws Exception {
        share("0,0,0,0", "first");
        signIn();
        // With every token revoked, the post fails and signs the user out.
        twitter.revokeAll();
        press(tweetDialog(), AlertDialog.BUTTON_POSITIVE);
        AppTestSupport.idleUntil(() -> !TwitterLoginActivity.isActive(page.activity), 20000);
        // signed out: the share starts again at the sign-in
        signIn();
        AlertDialog again = tweetDialog();
        // Signing in again reopens the dialog with the same text.
        assertEquals("first", ((TextView) again.findViewById(R.id.textView)).getText().toString());
        // With the service stopped, the post fails, the page gets 0 and nothing is recorded.
        twitter.stop();
        press(again, AlertDialog.BUTTON_POSITIVE);
        page.waitForScript("Native.shareTwitterResponse(0)");
        assertTrue(twitter.posts.isEmpty());
    }

    @Test
    public void badArgumentsShowTheToastOrDoNothing() throws Exception {
        // A fraction that is not a number shows the toast.
        share("a,0,0,0", "text");
        assertEquals("シェアできません", ShadowToast.getTextOfLatestToast());
        // Here the URL has only four comma parts, so it stops at callEnd and starts no login.
        share("0,0,0", "text");
        assertEquals(List.of("Native.callEnd()"), page.scripts());
        assertEquals(null, shadowOf(page.activity).getNextStartedActivity());
    }
}
