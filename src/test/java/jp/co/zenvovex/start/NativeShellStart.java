/*
 * Runs the native shell's start-up under Robolectric against a local game server. The server is
 * started on the port from the server system property. That address is typed into the server
 * picker and OK is pressed, then the main web-view screen is built from the intent the picker
 * started. The test waits up to 30 seconds for the top page and a segment_log request, prints the
 * requests, saves screenshots and a log, and stops the server in every case.
 */
package jp.co.zenvovex.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import jp.co.zenvovex.AppTestSupport;
import jp.co.zenvovex.android.MainActivityWebView;
import jp.co.zenvovex.android.R;
import jp.co.zenvovex.android.SelectServerActivity;
import jp.co.zenvovex.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

/**
 * The native shell's start (README): the game-server stand-in on -Dserver=127.0.0.1:PORT, the server
 * picker with that address typed and OK pressed, then the main screen logged in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeShellStart {

    @Test
    public void start() throws Exception {
        String address = System.getProperty("server", "127.0.0.1:8443");
        AppTestSupport.prepareDevice();
        GameServer server = new GameServer(Integer.parseInt(address.substring(address.lastIndexOf(':') + 1)));
        try {
            SelectServerActivity picker = Robolectric.buildActivity(SelectServerActivity.class).setup().get();
            ((EditText) picker.findViewById(R.id.serverInputBox)).setText(address);
            AppTestSupport.shot(picker, "server-picker.png");
            picker.findViewById(R.id.okButton).performClick();
            // The intent the OK click started, or null if the click started nothing; it becomes
            // the main screen's launch intent.
            Intent next = shadowOf(picker).getNextStartedActivity();
            System.out.println("OK pressed: " + next);

            MainActivityWebView main = Robolectric.buildActivity(MainActivityWebView.class, next).setup().get();
            ShadowWebView webView = shadowOf((android.webkit.WebView) main.findViewById(R.id.webView));
            String top = "https://" + address + "/#top";
            // Both conditions must hold together: the web view's last loaded URL is exactly the
            // https top page of the typed address, and the server has recorded at least one
            // segment_log request.
            AppTestSupport.idleUntil(() -> top.equals(webView.getLastLoadedUrl()) && server.requests("/api/segment_log").size() > 0, 30000);
            System.out.println("main screen loads " + webView.getLastLoadedUrl());
            server.requests.forEach(r -> System.out.println("game server received: " + r));
            AppTestSupport.shot(main, "main-screen.png");
            AppTestSupport.writeLog("native-shell.log");
        } finally {
            server.stop();
        }
    }
}
