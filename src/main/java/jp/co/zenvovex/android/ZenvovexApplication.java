package jp.co.zenvovex.android;

import android.app.Application;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;

/** The app's start: initializes Adjust, which both activities report to. */
public class ZenvovexApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AdjustConfig config = new AdjustConfig(this, getString(R.string.adjust_app_token), AdjustConfig.ENVIRONMENT_SANDBOX);
        Adjust.initSdk(config);
    }
}
