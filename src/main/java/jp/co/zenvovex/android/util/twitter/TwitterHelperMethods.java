package jp.co.zenvovex.android.util.twitter;

import android.app.Activity;
import android.content.Context;

import java.io.File;

import jp.co.zenvovex.android.util.MyLog;
import twitter4j.StatusUpdate;
import twitter4j.TwitterException;

/** Posts for the signed-in account of TwitterLoginActivity. */
public class TwitterHelperMethods {

    public interface TwitterCallback {
        /** responseCode is the service's HTTP status, or -1 when it was not reached */
        void onFinished(Boolean success, int responseCode);
    }

    /** Posts the text with the image off the main thread; the callback runs on activity's thread. */
    public static void postToTwitterWithImage(Context context, Activity activity, String imagePath, String status,
                                              TwitterCallback callback) {
        new Thread(() -> {
            boolean success = false;
            int responseCode;
            try {
                TwitterLoginActivity.newTwitter(context).updateStatus(new StatusUpdate(status).media(new File(imagePath)));
                success = true;
                responseCode = 200;
            } catch (TwitterException e) {
                MyLog.e("nanoha", "post to twitter error:" + e);
                responseCode = e.getStatusCode();
            }
            boolean result = success;
            int code = responseCode;
            activity.runOnUiThread(() -> callback.onFinished(result, code));
        }).start();
    }
}
