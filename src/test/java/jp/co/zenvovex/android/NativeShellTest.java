/*
 * Robolectric tests drive the server picker and both main-screen variants against a local
 * GameServer, then check the requests the server recorded, the cookies, dialogs, toasts, page
 * scripts and sounds that follow from taps, keys, intents and server answers. Tests that need a
 * server store it in the field so the @After method stops it, start the screen through GamePage,
 * and idle the main looper until a URL, request, script or dialog appears. Work the app schedules
 * with a delay only runs when the looper's clock is moved forward, which is why idle and idleUntil
 * calls sit between actions and assertions.
 */
package jp.co.zenvovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.zenvovex.AppTestSupport;
import jp.co.zenvovex.android.util.Util;
import jp.co.zenvovex.android.util.ZenvovexConfig;
import jp.co.zenvovex.server.GameServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * GamePage.scripts and cacheClears cast the WebView's shadow to AppTestSupport.RecordingWebView,
 * so those casts depend on this shadow being registered here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.RecordingWebView.class)
public class NativeShellTest {

    /**
     * Null in the picker tests, which never start a server; each other test sets it right after
     * starting one.
     */
    private GameServer server;

    @After
    public void stopServer() {
        // Guards the picker tests, where no server exists to stop.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Moves the main looper's clock forward by the given seconds, running every delayed message
     * that falls due within that span.
     */
    private static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }


    @Test
    public void serverPickerOpensTheMainScreenOnTheTypedAddress() {
        AppTestSupport.prepareDevice();
        SelectServerActivity picker = Robolectric.buildActivity(SelectServerActivity.class).setup().get();
        // MAIN_URL is static and survives between tests, so it is blanked here to prove the empty
        // click does not set it.
        ZenvovexConfig.MAIN_URL = "";
        picker.findViewById(R.id.okButton).performClick();
        assertEquals("サーバーアドレスを入力してください", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());
        assertEquals("", ZenvovexConfig.MAIN_URL);

        ((EditText) picker.findViewById(R.id.serverInputBox)).setText("127.0.0.1:8443");
        picker.findViewById(R.id.okButton).performClick();
        assertEquals("http://127.0.0.1:8443/", ZenvovexConfig.MAIN_URL);
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(MainActivityWebView.class.getName(), next.getComponent().getClassName());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void serverPickerPresetTouchEffectAndCrashButton() {
        AppTestSupport.prepareDevice();
        SelectServerActivity picker = Robolectric.buildActivity(SelectServerActivity.class).setup().get();
        View effect = picker.findViewById(R.id.touchEffectView);
        long now = SystemClock.uptimeMillis();
        // A down event at x=100 centres the effect on the touch, so its x is 100 minus half its
        // width, allowed to be off by one pixel.
        picker.findViewById(R.id.screenView).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
        assertEquals(View.VISIBLE, effect.getVisibility());
        assertEquals(100 - effect.getWidth() / 2f, effect.getX(), 1f);
        // One second of looper time is enough for the effect to be hidden again.
        idle(1);
        assertEquals(View.GONE, effect.getVisibility());

        ViewGroup buttons = (ViewGroup) picker.findViewById(R.id.stgButton).getParent();
        // The crash button has no id in use here; it is found as the last child of the row holding
        // the stg button.
        Button crash = (Button) buttons.getChildAt(buttons.getChildCount() - 1);
        try {
            crash.performClick();
            throw new AssertionError("no crash");
        } catch (IllegalStateException e) {
            // The message asserted is two causes deep in the thrown exception.
            assertEquals("This is a crash", e.getCause().getCause().getMessage());
        }

        picker.findViewById(R.id.stgButton).performClick();
        // The preset button writes its own fixed address instead of reading the text box.
        assertEquals("http://stg.gameserver.example/", ZenvovexConfig.MAIN_URL);
        assertEquals(MainActivityWebView.class.getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Shared by both screen variants: the saved device_token must reach the login, whose u_id is
     * the 32-character device_id kept on the device, and after login the overlay hides and the
     * token, segment-log and version requests follow.
     */
    private void assertLogsIn(Class<? extends MainActivity> screen) throws Exception {
        server = GamePage.startServer();
        // Saved before the screen starts so the first login already carries it.
        Util.saveValue(RuntimeEnvironment.getApplication(), "device_token", "token-1");
        GamePage page = GamePage.start(server, screen, null);
        String mainUrl = GamePage.mainUrl(server);
        page.waitForLoad(mainUrl + "#top");

        GameServer.Request login = server.requests("/api/n_login").get(0);
        assertEquals(Util.getValue(page.activity, "device_id", null), login.param("u_id"));
        assertEquals(32, login.param("u_id").length());
        assertEquals("token-1", login.param("token"));
        assertNotNull(login.param("uuid"));
        assertTrue(CookieManager.getInstance().getCookie(mainUrl).contains("u_id=100001"));
        assertEquals(View.GONE, page.activity.loginOverlayView.getVisibility());

        page.waitForRequest("/api/n_token");
        assertEquals("token-1", server.requests("/api/n_token").get(0).param("token"));
        page.waitForRequest("/api/segment_log");
        assertEquals("login", server.requests("/api/segment_log").get(0).param("method"));
        assertEquals("100001", server.requests("/api/segment_log").get(0).param("u_id"));
        page.waitForRequest("/api/last_android_version");

        // the hourly remain log is scheduled; leaving and coming back are logged too
        assertNotNull(page.activity.segmentLogTimer);
        // Sends the remain message directly instead of waiting for the timer, so a remain log is
        // produced at once.
        page.activity.handler.sendEmptyMessage(page.activity.MESSAGE_SEND_REMAIN_SEGMENTLOG);
        // Stopping the screen cancels the timer and should log an exit; restarting should log a
        // continue, giving four segment logs in all.
        page.controller.pause().stop();
        assertEquals(null, page.activity.segmentLogTimer);
        page.controller.restart().resume();
        AppTestSupport.idleUntil(() -> server.requests("/api/segment_log").size() == 4, 20000);
        List<String> methods = new ArrayList<>();
        server.requests("/api/segment_log").forEach(r -> methods.add(r.param("method")));
        // Compared as a set, so the order in which the four requests arrive is not checked.
        assertEquals(Set.of("login", "remain", "exit", "continue"), new HashSet<>(methods));
    }

    @Test
    public void webViewScreenLogsIn() throws Exception {
        assertLogsIn(MainActivityWebView.class);
    }

    @Test
    public void crosswalkScreenLogsIn() throws Exception {
        assertLogsIn(MainActivityCross.class);
    }

    @Test
    public void loginAnswersChangeTheFooterAndOfferUpdates() throws Exception {
        server = GamePage.startServer();
        // A menu_type of 3 in the login answer swaps the images of the first and fifth footer
        // buttons, and a version of 2.9.0 brings a dialog whose positive button is not shown.
        server.answer("/api/n_login", 200, "{\"result\":\"ok\",\"menu_type\":3}");
        server.answer("/api/last_android_version", 200, "{\"version\":\"2.9.0\"}");
        GamePage page = GamePage.start(server, MainActivityWebView.class, null);
        page.waitForLoad(GamePage.mainUrl(server) + "#top");
        assertEquals(R.drawable.btn_top, shadowOf(page.activity.button1.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.btn_gacha, shadowOf(page.activity.button5.getDrawable()).getCreatedFromResId());
        AppTestSupport.idleUntil(() -> AppTestSupport.latestAlert() != null, 20000);
        assertEquals("新しいバージョンにアップデートしてください。", AppTestSupport.latestAlertMessage());
        assertFalse(AppTestSupport.latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).isShown());

        server.answer("/api/last_android_version", 200, "{\"version\":\"2.8.5\"}");
        // Clears the recorded dialogs so latestAlert stays null until the relogin produces a new
        // one.
        org.robolectric.shadows.ShadowDialog.reset();
        // The relogin link repeats the login and the version check; with 2.8.5 the dialog offers a
        // cancel button.
        page.open("nogikoijs://relogin");
        AppTestSupport.idleUntil(() -> AppTestSupport.latestAlert() != null, 20000);
        assertEquals("新しいバージョンがありますアップデートしてください。", AppTestSupport.latestAlertMessage());
        assertEquals("キャンセル", AppTestSupport.latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).getText());
    }

    @Test
    public void loginFailuresShowMaintenanceRenewTheDeviceOrOfferRetry() throws Exception {
        server = GamePage.startServer();
        server.answer("/api/n_login", 404, "");
        GamePage page = GamePage.start(server, MainActivityWebView.class, null);
        AppTestSupport.idleUntil(() -> server.requests("/api/n_login").size() == 1, 20000);
        // idle(1) runs inside the condition so each poll also moves the clock, letting the delayed
        // dialog appear.
        AppTestSupport.idleUntil(() -> { idle(1); return AppTestSupport.latestAlert() != null; }, 20000);
        assertEquals("緊急メンテナンス", shadowOf(AppTestSupport.latestAlert()).getTitle());

        server.answer("/api/n_login", 500, "");
        org.robolectric.shadows.ShadowDialog.reset();
        page.open("nogikoijs://relogin");
        AppTestSupport.idleUntil(() -> { idle(1); return AppTestSupport.latestAlert() != null; }, 20000);
        assertEquals("ログイン失敗しました。時間をおいて再度お試しください。", AppTestSupport.latestAlertMessage());
        // The neutral button retries, giving the third login: the first, the relogin and this
        // retry.
        AppTestSupport.latestAlert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppTestSupport.idleUntil(() -> server.requests("/api/n_login").size() == 3, 20000);

        // 401: the device gets a new id and logs in again with it
        String oldId = Util.getValue(page.activity, "device_id", null);
        server.answer("/api/n_login", 401, "");
        page.open("nogikoijs://relogin");
        // The fourth login (index 3) still carries the old id; the 401 answer makes the fifth
        // (index 4) use a new 32-character id.
        AppTestSupport.idleUntil(() -> server.requests("/api/n_login").size() >= 5, 20000);
        String newId = server.requests("/api/n_login").get(4).param("u_id");
        assertEquals(oldId, server.requests("/api/n_login").get(3).param("u_id"));
        assertNotEquals(oldId, newId);
        assertEquals(32, newId.length());
    }

    @Test
    public void jumpStartOpensTheMainSitePageWithoutLogin() throws Exception {
        server = GamePage.startServer();
        String jumpUrl = GamePage.mainUrl(server) + "#mypage";
        // With a userId and a jumpUrl on the main site, the screen loads that URL at once and sets
        // the u_id cookie from the extra, with no login request.
        GamePage page = GamePage.start(server, MainActivityWebView.class,
                new Intent().putExtra("userId", "777").putExtra("jumpUrl", jumpUrl));
        assertEquals(jumpUrl, page.shadow().getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(GamePage.mainUrl(server)).contains("u_id=777"));
        assertTrue(server.requests("/api/n_login").isEmpty());

        // A jumpUrl on another host is not opened; this screen logs in as usual, making the first
        // and only login request of the test.
        GamePage other = GamePage.start(server, MainActivityWebView.class,
                new Intent().putExtra("userId", "777").putExtra("jumpUrl", "https://other.example/#mypage"));
        other.waitForLoad(GamePage.mainUrl(server) + "#top");
        assertEquals(1, server.requests("/api/n_login").size());
    }

    @Test
    public void firstPageLoadSendsTheCodeOnceRetriesReceiptsAndWatchesTheNetwork() throws Exception {
        server = GamePage.startServer();
        Util.saveValue(RuntimeEnvironment.getApplication(), "pre_registration_code", "PRE-1");
        Util.saveValue(RuntimeEnvironment.getApplication(), "pre_registration_type", "2");
        // One receipt is queued for sending; the separator text between the signature and the JSON
        // is kept as written.
        Util.saveValueSet(RuntimeEnvironment.getApplication(), "KEY_NEED_SEND_RECEIPTS", Set.of("sig@@@@@@@@@@{\"orderId\":\"o1\"}"));
        GamePage page = GamePage.start(server, MainActivityWebView.class, null);
        page.waitForLoad(GamePage.mainUrl(server) + "#top");
        // The stored pre-registration code and type go out on the first finished load and the code
        // is removed from storage.
        page.finishLoad();
        page.waitForRequest("/api/code");
        assertEquals("PRE-1", server.requests("/api/code").get(0).param("code"));
        assertEquals("2", server.requests("/api/code").get(0).param("type"));
        assertEquals(null, Util.getValue(page.activity, "pre_registration_code", null));

        assertTrue(server.requests("/api/google_purchase_result").isEmpty());
        // The queued receipt is not sent at once; three seconds of looper time pass before it
        // reaches the server.
        idle(3);
        page.waitForRequest("/api/google_purchase_result");
        assertTrue(server.requests("/api/google_purchase_result").get(0).param("receipt").contains("orderId"));

        // A second finished load; the final assertion of a single /api/code request shows the code
        // is sent only once.
        page.finishLoad();
        ConnectivityManager cm = page.activity.getSystemService(ConnectivityManager.class);
        // With no active network, the connectivity broadcast leads to the unstable-network alert.
        shadowOf(cm).setActiveNetworkInfo(null);
        page.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppTestSupport.idleUntil(() -> AppTestSupport.latestAlert() != null, 20000);
        assertEquals("ネットワークが不安定です。時間をおいて再度お試しください。", AppTestSupport.latestAlertMessage());
        assertEquals(1, server.requests("/api/code").size());
    }

    @Test
    public void footerButtonsAndBackKeyTalkToThePage() throws Exception {
        // After login the third and sixth footer buttons start disabled.
        GamePage page = GamePage.loggedIn(MainActivityWebView.class);
        server = page.server;
        MainActivity screen = page.activity;
        assertFalse(screen.button3.isEnabled());
        assertFalse(screen.button6.isEnabled());

        // The first footer button calls the page's clickFooter(1) and plays the normal sound
        // effect.
        screen.button1.performClick();
        assertTrue(page.scripts().contains("Native.clickFooter(1);"));
        // The shadow pool only records a play once the sound is marked loaded.
        page.soundPool().notifyResourceLoaded(R.raw.se_normal, true);
        assertTrue(page.soundPool().wasResourcePlayed(R.raw.se_normal));
        screen.button2.performClick();
        // The second button reloads the page rather than sending a script.
        assertEquals(1, page.shadow().getReloadInvocations());
        screen.button4.performClick();
        screen.button6.performClick();
        assertTrue(page.scripts().contains("native.openMember()"));
        assertTrue(page.scripts().contains("native.openMenu()"));

        // The back key is consumed and handed to the page's own back handler.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(page.scripts().contains("Native.pressBackKey();"));
        // A full-screen custom view hides the footer menu, and hiding that view brings the menu
        // back.
        page.shadow().getWebChromeClient().onShowCustomView(new View(screen), null);
        assertEquals(View.GONE, screen.menuView.getVisibility());
        page.shadow().getWebChromeClient().onHideCustomView();
        assertEquals(View.VISIBLE, screen.menuView.getVisibility());

        page.webView.loadUrl("https://www.youtube.com/watch?v=1");
        // Scripts are cleared so an earlier pressBackKey entry cannot satisfy the check; with this
        // outside video URL loaded, back is not passed to the page.
        page.scripts().clear();
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(page.scripts().contains("Native.pressBackKey();"));
    }
}
