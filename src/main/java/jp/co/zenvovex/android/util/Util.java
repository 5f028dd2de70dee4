/*
 * Static helpers around one private preference file, plus small file, network, storage, URL,
 * vibration and notification utilities. Typed getValue and saveValue overloads wrap the
 * preferences. The receipt helpers build on getValueSet and saveValueSet to keep a set of receipts
 * still to send, and on the long overloads to keep a counter. Each of them reads, changes a copy
 * and writes the whole value back. sendNotification looks for a sound in the cache folder, picks a
 * channel for that sound on Android 8 and later, and posts with an id taken from the clock.
 */
package jp.co.zenvovex.android.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.os.Vibrator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Preferences, files, network state and notifications. Values live in the preference file
 * nokikoi_pref, which the Flutter host's Device plugin reads too.
 */
public class Util {

    /**
     * One file holds every key in this class, including the token keys that TwitterLoginActivity
     * stores through getValue and saveValue.
     */
    private static final String PREF_NAME = "nokikoi_pref";
    /**
     * Stored as a string set, so adding the same receipt twice keeps one entry.
     */
    private static final String KEY_NEED_SEND_RECEIPTS = "KEY_NEED_SEND_RECEIPTS";
    /**
     * Written and read only through the long overloads, so the stored type matches getLong.
     */
    private static final String KEY_RECEIPT_CHECKED_COUNT = "KEY_RECEIPT_CHECKED_COUNT";

    /**
     * Android caches the instance per name, so every helper here shares one in-memory map and sees
     * the others' apply() writes at once.
     */
    private static SharedPreferences pref(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The default's type picks the overload, and it must match how the key was stored; reading a
     * key stored as another type throws ClassCastException.
     */
    public static String getValue(Context context, String key, String defValue) {
        return pref(context).getString(key, defValue);
    }

    public static boolean getValue(Context context, String key, boolean defValue) {
        return pref(context).getBoolean(key, defValue);
    }

    public static long getValue(Context context, String key, long defValue) {
        return pref(context).getLong(key, defValue);
    }

    /** A null value removes the key. */
    public static void saveValue(Context context, String key, String value) {
        // apply() updates the in-memory map at once and writes to disk later, so a getValue right
        // after this already sees the new value.
        pref(context).edit().putString(key, value).apply();
    }

    public static void saveValue(Context context, String key, boolean value) {
        pref(context).edit().putBoolean(key, value).apply();
    }

    public static void saveValue(Context context, String key, long value) {
        pref(context).edit().putLong(key, value).apply();
    }

    public static void saveValue(Context context, String key, int value) {
        // No int getter exists here; a key stored this way must not be read back through the long
        // or boolean overloads.
        pref(context).edit().putInt(key, value).apply();
    }

    /** A copy that the caller may change, or null when nothing is stored. */
    public static Set<String> getValueSet(Context context, String key) {
        // The set from getStringSet is copied so the helpers below can edit their copy without
        // touching the stored instance.
        Set<String> set = pref(context).getStringSet(key, null);
        return set == null ? null : new HashSet<>(set);
    }

    public static void saveValueSet(Context context, String key, Set<String> value) {
        // value must not be null, because the HashSet copy constructor throws on null.
        pref(context).edit().putStringSet(key, new HashSet<>(value)).apply();
    }

    public static void addNeedSendReceipt(Context context, String receipt) {
        // Read, change, write back: the new receipt is only persisted by the saveValueSet call
        // below.
        Set<String> receipts = getValueSet(context, KEY_NEED_SEND_RECEIPTS);
        if (receipts == null) {
            receipts = new HashSet<>();
        }
        receipts.add(receipt);
        saveValueSet(context, KEY_NEED_SEND_RECEIPTS, receipts);
    }

    public static void removeNeedSendReceipt(Context context, String receipt) {
        Set<String> receipts = getValueSet(context, KEY_NEED_SEND_RECEIPTS);
        // Writes only when the receipt was present, so removing an unknown receipt, or removing
        // with no set stored, changes nothing.
        if (receipts != null && receipts.remove(receipt)) {
            saveValueSet(context, KEY_NEED_SEND_RECEIPTS, receipts);
        }
    }

    public static long getReceiptCheckedCount(Context context) {
        // 0 when the counter has never been stored.
        return getValue(context, KEY_RECEIPT_CHECKED_COUNT, 0L);
    }

    public static void addReceiptCheckedCount(Context context) {
        // The sum is a long, so the long overload stores it: a missing counter becomes 0 + 1 = 1,
        // and a stored 2 becomes 3.
        saveValue(context, KEY_RECEIPT_CHECKED_COUNT, getReceiptCheckedCount(context) + 1);
    }

    public static void setReceiptCheckedCount(Context context, long count) {
        saveValue(context, KEY_RECEIPT_CHECKED_COUNT, count);
    }

    public static boolean copyFile(File from, File to) {
        // try-with-resources closes both streams even when reading or writing throws; any
        // exception, such as a missing source, logs and returns false.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (Exception e) {
            MyLog.e("nanoha", "copyFile error:" + e);
            return false;
        }
    }

    public static void recursionDeleteFile(File file) {
        // listFiles() returns null for a plain file, which is then deleted directly; children go
        // first because File.delete() cannot remove a non-empty directory.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                recursionDeleteFile(child);
            }
        }
        file.delete();
    }

    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            // An empty string is returned when the package lookup throws.
            return "";
        }
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo() returns null when there is no default network, which the two
        // checks below treat as not connected.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Only a connected Wi-Fi network counts; a connected mobile network returns false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static float megabytesAvailable(File dir) {
        StatFs stat = new StatFs(dir.getPath());
        // Available bytes divided by 1,048,576, so 5,242,880 free bytes give 5.0.
        return stat.getAvailableBytes() / (1024f * 1024f);
    }

    public static String urlHttpToHttps(String url) {
        if (url != null && url.startsWith("http://")) {
            return "https://" + url.substring("http://".length());
        }
        return url;
    }

    /** Assets (sounds, images, movies) are served by the main site itself over HTTPS. */
    public static String getCDNUrlByMainUrl(String mainUrl) {
        return urlHttpToHttps(mainUrl);
    }

    public static void vibrate(Context context, long milliseconds) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(milliseconds);
        }
    }

    /**
     * Posts a notification with the text and, when it has been fetched into the sound folder, the
     * sound. Tapping it opens the app.
     */
    public static void sendNotification(Context context, String content, String sound) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Uri soundUri = null;
        // A null or empty sound, or a named file that is not in cacheDir/nogiSound, leaves
        // soundUri null, and the notification uses the channel's default behaviour.
        if (sound != null && sound.length() > 0) {
            File soundFile = new File(context.getCacheDir().getPath() + "/nogiSound/" + sound);
            if (soundFile.exists()) {
                soundUri = Uri.fromFile(soundFile);
            }
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // a channel's sound is fixed when it is made, so each sound has its own channel
            String channelId = soundUri == null ? "zenvovex" : "zenvovex_" + sound;
            NotificationChannel channel = new NotificationChannel(channelId, "Zenvovex", NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(soundUri, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            // Creating a channel that already exists keeps its original settings, so calling this
            // on every notification is harmless.
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, channelId);
        } else {
            // Before Android 8 the sound is set on the notification itself; a null URI is accepted
            // here.
            builder = new Notification.Builder(context).setSound(soundUri);
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // A package with no launcher activity gets no tap action.
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        builder.setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(context.getString(context.getApplicationInfo().labelRes))
                .setContentText(content)
                .setStyle(new Notification.BigTextStyle().bigText(content))
                .setAutoCancel(true);
        // The remainder is below Integer.MAX_VALUE, so the cast never overflows; for 4,294,967,300
        // ms the id is 6. A new id on each call keeps earlier notifications from being replaced.
        manager.notify((int) (System.currentTimeMillis() % Integer.MAX_VALUE), builder.build());
    }
}
