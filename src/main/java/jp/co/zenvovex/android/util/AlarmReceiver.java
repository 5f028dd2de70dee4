/*
 * Passes the intent's content and sound extras to Util.sendNotification. Either extra is null when
 * the intent lacks it.
 */
package jp.co.zenvovex.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Posts the notification of an alarm that MainActivity scheduled. */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MyLog.i("nanoha", "AlarmReceiver action:" + intent.getAction());
        Util.sendNotification(context, intent.getStringExtra("content"), intent.getStringExtra("sound"));
    }
}
