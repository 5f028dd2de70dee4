package jp.co.zenvovex.android.arView;

import android.app.Activity;
import android.os.Bundle;

import com.evvivo.architect.ArchitectView;

import org.json.JSONObject;

import jp.co.zenvovex.android.util.MyLog;
import jp.co.zenvovex.android.util.Util;

/**
 * The location AR screen: the AR engine shows the world at arViewUrl. When the world closes with a
 * trigger-back parameter, it is kept for the main screen, which hands it to the page on resume.
 */
public class ARViewActivity extends Activity {

    private ArchitectView architectView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // a parameter of an earlier visit is not handed on again
        Util.saveValue(this, "KEY_ARVIEW_TRIGGERBACK_PARAM", null);
        architectView = new ArchitectView(this);
        setContentView(architectView);
        architectView.setWorldListener(this::onWorldMessage);
        architectView.load(getIntent().getStringExtra("arViewUrl"));
    }

    private void onWorldMessage(JSONObject message) {
        MyLog.i("nanoha", "arview world message:" + message);
        if ("close".equals(message.optString("action"))) {
            String param = message.optString("triggerBackParam");
            if (param.length() > 0) {
                Util.saveValue(this, "KEY_ARVIEW_TRIGGERBACK_PARAM", param);
            }
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        architectView.onDestroy();
        super.onDestroy();
    }
}
