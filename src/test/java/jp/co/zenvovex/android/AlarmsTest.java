package jp.co.zenvovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.net.Uri;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.zenvovex.AppTestSupport;
import jp.co.zenvovex.android.manager.SoundManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** Reminders the page schedules, and the notifications they post. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.RecordingWebView.class)
public class AlarmsTest {

    private GamePage page;
    private ShadowAlarmManager alarms;

    @Before
    public void logIn() throws Exception {
        page = GamePage.loggedIn(MainActivityWebView.class);
        // Alarms accumulate here across commands within a test, so counts include everything
        // scheduled earlier in the same test.
        alarms = shadowOf(page.activity.getSystemService(AlarmManager.class));
    }

    @After
    public void stopServer() {
        page.server.stop();
    }

    private static String encode(String text) throws Exception {
        // Parameters travel URL-encoded in the query, so their commas, colons and non-ASCII text
        // arrive intact.
        return URLEncoder.encode(text, "UTF-8");
    }

    /** The keys (intent actions) of the scheduled alarms, sorted. */
    private List<String> keys() {
        List<String> keys = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            keys.add(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        // Sorting lets tests compare with a fixed list whatever order the alarms were scheduled
        // in.
        keys.sort(null);
        return keys;
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(String key) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (key.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        // The message lists the keys that do exist, to show what was scheduled instead.
        throw new AssertionError("no alarm " + key + " in " + keys());
    }

    /** Today's (or, once it is no more than a minute ahead, tomorrow's) HH:MM, minutes from now. */
    private static Calendar at(int minutesFromNow) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutesFromNow);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // A time less than a minute ahead (including one already past) moves to tomorrow. Example:
        // now 10:30:40, at(0) gives 10:30:00 today, which is behind now, so it becomes 10:30:00
        // tomorrow; at(90) gives 12:00:00 today.
        if (c.getTimeInMillis() - System.currentTimeMillis() < 60000) {
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        return c;
    }

    private static String hhmm(Calendar c) {
        return String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    @Test
    public void dailyAlarmsAreScheduledAndPostTheirNotification() throws Exception {
        Calendar later = at(90);
        // The parameters are "HH:MM,text,sound file,key".
        page.open("nogikoijs://setAlertTimeWithKey?" + encode(hhmm(later) + ",おはよう！朝だよ,morning_10.m4a,12"));
        assertEquals(later.getTimeInMillis(), alarm("12").getTriggerAtMs());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm("12").getType());
        // The alarm's request code equals its numeric key.
        assertEquals(12, shadowOf(alarm("12").operation).getRequestCode());
        // the sound is fetched for the notification
        File sound = new File(SoundManager.soundFolderPath, "morning_10.m4a");
        // The sound file named in the command is downloaded into SoundManager's folder, which can
        // take a while, hence the 20-second wait.
        AppTestSupport.idleUntil(sound::exists, 20000);

        Calendar soon = at(0);
        page.open("nogikoijs://setAlertTime?" + encode(hhmm(soon) + ",また明日,se_notification.m4a"));
        // setAlertTime without a key schedules under "10086"; a time this close falls on tomorrow,
        // more than 23 hours ahead.
        assertEquals(soon.getTimeInMillis(), alarm("10086").getTriggerAtMs());
        assertTrue(alarm("10086").getTriggerAtMs() > System.currentTimeMillis() + 23 * 3600 * 1000L);

        // An hour of 25 and a non-numeric time each schedule nothing, so the count stays at the
        // two earlier alarms.
        page.open("nogikoijs://setAlertTimeWithKey?" + encode("25:10,bad,,13"));
        page.open("nogikoijs://setAlertTimeWithKey?" + encode("ab:cd,bad,,14"));
        assertEquals(2, alarms.getScheduledAlarms().size());

        // Firing sends the saved intent; the notification is posted asynchronously, so the test
        // waits for it.
        alarms.fireAlarm(alarm("12"));
        AppTestSupport.idleUntil(() -> !notifications().isEmpty(), 5000);
        Notification posted = notifications().get(0);
        assertEquals("おはよう！朝だよ", posted.extras.getString(Notification.EXTRA_TEXT));
        NotificationChannel channel = page.activity.getSystemService(NotificationManager.class).getNotificationChannel(posted.getChannelId());
        // The notification channel plays the sound file downloaded earlier.
        assertEquals(Uri.fromFile(sound), channel.getSound());
    }

    private List<Notification> notifications() {
        return shadowOf(page.activity.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void alarmsAreCancelledByKeyDefaultKeyOrAll() throws Exception {
        Calendar later = at(120);
        for (String key : new String[] {"0", "7", "129"}) {
            page.open("nogikoijs://setAlertTimeWithKey?" + encode(hhmm(later) + ",text,," + key));
        }
        page.open("nogikoijs://setAlertTime?" + encode(hhmm(later) + ",text,se_notification.m4a"));
        // Three keyed alarms plus the default "10086" give four.
        assertEquals(4, keys().size());

        // Cancelling by key removes only that alarm; cancelLocalAlert removes only the default
        // key; cancelAllLocalAlert removes every alarm, keyed or not.
        page.open("nogikoijs://cancelLocalAlertWithKey?7");
        assertEquals(List.of("0", "10086", "129"), keys());
        page.open("nogikoijs://cancelLocalAlert");
        assertEquals(List.of("0", "129"), keys());
        page.open("nogikoijs://setAlertTime?" + encode(hhmm(later) + ",text,se_notification.m4a"));
        page.open("nogikoijs://cancelAllLocalAlert");
        assertEquals(List.of(), keys());
    }

    @Test
    public void staminaRestoreNotificationsAreSetAndCancelled() throws Exception {
        // Taken before the command, so the trigger must lie between one hour after this and one
        // hour after the command returned.
        long before = System.currentTimeMillis();
        page.open("nogikoijs://bpRestore?" + encode("3600,BPが回復しました,se_notification.m4a"));
        page.open("nogikoijs://lpRestore?" + encode("120,LPが回復しました,se_notification.m4a"));
        ShadowAlarmManager.ScheduledAlarm bp = alarm("bpRestore");
        assertTrue(bp.getTriggerAtMs() >= before + 3600 * 1000L && bp.getTriggerAtMs() <= System.currentTimeMillis() + 3600 * 1000L);
        // The alarm's intent carries the notification text as the "content" extra.
        assertEquals("LPが回復しました", shadowOf(alarm("lpRestore").operation).getSavedIntent().getStringExtra("content"));

        page.open("nogikoijs://bpRestoreCancel");
        assertEquals(List.of("lpRestore"), keys());
        page.open("nogikoijs://lpRestoreCancel");
        assertEquals(List.of(), keys());

        // A 59-second delay schedules nothing.
        page.open("nogikoijs://bpRestore?" + encode("59,soon,se_notification.m4a"));
        assertEquals(List.of(), keys());
    }

    @Test
    public void serverPickerTestButtonPostsANotificationNow() {
        // The server picker's test3Btn posts a notification at once, with no alarm involved.
        SelectServerActivity picker = Robolectric.buildActivity(SelectServerActivity.class).setup().get();
        picker.findViewById(R.id.test3Btn).performClick();
        List<Notification> posted = shadowOf(picker.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertTrue(posted.get(0).extras.getString(Notification.EXTRA_TEXT).startsWith("Hello world! This is very long"));
    }
}
