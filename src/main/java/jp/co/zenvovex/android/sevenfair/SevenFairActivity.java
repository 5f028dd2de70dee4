package jp.co.zenvovex.android.sevenfair;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evvivo.architect.ArchitectView;

import org.json.JSONObject;

import jp.co.zenvovex.android.util.MyLog;

/**
 * The recognition AR screen: the AR engine shows the camera with the bundled recognition world.
 * When the world recognizes a target, the main screen is told by the broadcast
 * sevenfair_recognize_success, with the target's name.
 */
public class SevenFairActivity extends Activity {

    static final String WORLD_URL = "file:///android_asset/sevenfair/index.html";

    private ArchitectView architectView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        architectView = new ArchitectView(this);
        setContentView(architectView);
        architectView.setWorldListener(this::onWorldMessage);
        architectView.load(WORLD_URL);
    }

    private void onWorldMessage(JSONObject message) {
        MyLog.i("nanoha", "sevenfair world message:" + message);
        if ("recognized".equals(message.optString("action"))) {
            Intent intent = new Intent("sevenfair_recognize_success");
            intent.putExtra("name", message.optString("name"));
            sendBroadcast(intent);
        }
    }

    @Override
    protected void onDestroy() {
        architectView.onDestroy();
        super.onDestroy();
    }
}
