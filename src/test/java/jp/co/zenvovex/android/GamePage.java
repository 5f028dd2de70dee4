package jp.co.zenvovex.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.util.List;

import jp.co.zenvovex.AppTestSupport;
import jp.co.zenvovex.android.util.ZenvovexConfig;
import jp.co.zenvovex.server.GameServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** The main screen logged in to the game-server stand-in, and the game page's side of it. */
public class GamePage {
    public final GameServer server;
    public final ActivityController<? extends MainActivity> controller;
    public final MainActivity activity;
    public final WebView webView;

    private GamePage(GameServer server, ActivityController<? extends MainActivity> controller) {
        this.server = server;
        this.controller = controller;
        this.activity = controller.get();
        this.webView = activity instanceof MainActivityCross
                ? ((MainActivityCross) activity).webView.getWebView() : ((MainActivityWebView) activity).webView;
    }

    /** A new game server at MAIN_URL, as the server picker sets it. */
    public static GameServer startServer() throws Exception {
        AppTestSupport.prepareDevice();
        GameServer server = new GameServer(0);
        ZenvovexConfig.MAIN_URL = "http://" + server.address() + "/";
        return server;
    }

    public static String mainUrl(GameServer server) {
        return "https://" + server.address() + "/";
    }

    /** Starts the screen (after startServer) without waiting for the login. */
    public static GamePage start(GameServer server, Class<? extends MainActivity> screen, Intent intent) {
        return new GamePage(server, Robolectric.buildActivity(screen, intent).setup());
    }

    /** A game server, and the screen started and logged in: the top page is loading. */
    public static GamePage loggedIn(Class<? extends MainActivity> screen) throws Exception {
        GamePage page = start(startServer(), screen, null);
        page.waitForLoad(mainUrl(page.server) + "#top");
        return page;
    }

    public ShadowWebView shadow() {
        return shadowOf(webView);
    }

    public void waitForLoad(String url) {
        AppTestSupport.idleUntil(() -> url.equals(shadow().getLastLoadedUrl()), 20000);
    }

    /** The page opens a link, as its script does for every command. */
    public void open(String url) {
        assertEquals(true, shadow().getWebViewClient().shouldOverrideUrlLoading(webView, url));
    }

    /** The page has finished loading. */
    public void finishLoad() {
        shadow().getWebViewClient().onPageFinished(webView, shadow().getLastLoadedUrl());
    }

    /** Every script the app has sent to the page. */
    public List<String> scripts() {
        return ((AppTestSupport.RecordingWebView) Shadow.extract(webView)).scripts;
    }

    public void waitForScript(String script) {
        AppTestSupport.idleUntil(() -> scripts().contains(script), 20000);
    }

    /** The sound effects' pool of the app's SoundManager. */
    public org.robolectric.shadows.ShadowSoundPool soundPool() throws ReflectiveOperationException {
        java.lang.reflect.Field sp = jp.co.zenvovex.android.manager.SoundManager.class.getDeclaredField("sp");
        sp.setAccessible(true);
        return shadowOf((android.media.SoundPool) sp.get(activity.soundManager));
    }

    /** A field of the app's SoundManager. */
    public Object sound(String field) throws ReflectiveOperationException {
        java.lang.reflect.Field f = jp.co.zenvovex.android.manager.SoundManager.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(activity.soundManager);
    }

    /** The music or voice player of the SoundManager, or null. */
    public org.robolectric.shadows.ShadowMediaPlayer player() throws ReflectiveOperationException {
        android.media.MediaPlayer mp = (android.media.MediaPlayer) sound("mp");
        return mp == null ? null : shadowOf(mp);
    }

    public int cacheClears() {
        return ((AppTestSupport.RecordingWebView) Shadow.extract(webView)).cacheClears;
    }

    public void waitForRequest(String path) {
        AppTestSupport.idleUntil(() -> !server.requests(path).isEmpty(), 20000);
    }
}
