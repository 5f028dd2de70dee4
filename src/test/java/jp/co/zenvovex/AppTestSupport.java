package jp.co.zenvovex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.firebase.provider.FirebaseInitProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

/** What a device does before the app runs, and waiting for answers on the main looper. */
public final class AppTestSupport {

    /** The platform web view, recording every script the app sends to the page. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        public final List<String> scripts = new ArrayList<>();
        public int cacheClears;

        @Implementation
        @Override
        protected void clearCache(boolean includeDiskFiles) {
            cacheClears++;
            super.clearCache(includeDiskFiles);
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Firebase Analytics (instrumentedPackages com.google.firebase.analytics), recording what it receives. */
    @Implements(com.google.firebase.analytics.FirebaseAnalytics.class)
    public static class RecordingAnalytics {
        public static final List<String> received = new ArrayList<>();

        @Implementation
        public void logEvent(String name, android.os.Bundle params) {
            java.util.TreeMap<String, Object> sorted = new java.util.TreeMap<>();
            for (String key : params.keySet()) {
                sorted.put(key, params.get(key));
            }
            received.add("event " + name + " " + sorted);
        }

        @Implementation
        public void setCurrentScreen(android.app.Activity activity, String screenName, String screenClass) {
            received.add("screen " + screenName + " " + screenClass);
        }

        @Implementation
        public void setUserProperty(String name, String value) {
            received.add("property " + name + "=" + value);
        }
    }

    private AppTestSupport() {
    }

    /** Grants the app's permissions (unless denied), creates Firebase's provider and gives AsyncTask a pool. */
    public static Application prepareDevice(String... denied) {
        Application app = RuntimeEnvironment.getApplication();
        List<String> granted = new ArrayList<>(List.of(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WAKE_LOCK, Manifest.permission.VIBRATE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE));
        granted.removeAll(List.of(denied));
        shadowOf(app).grantPermissions(granted.toArray(new String[0]));
        // a device grants them at install, before the app's start: run the start again now that they are granted,
        // with the Adjust of this test's app
        setStatic("com.adjust.sdk.Adjust", "defaultInstance");
        app.onCreate();
        RecordingAnalytics.received.clear();
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "jp.co.zenvovex.android.firebaseinitprovider");
        // every media file plays for a second
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
        // the app's singletons outlive a test: each test starts as a new process does
        setStatic("jp.co.zenvovex.android.manager.SoundManager", "instance");
        setStatic("jp.co.zenvovex.android.manager.DownloadManager", "instance");
        return app;
    }

    private static void setStatic(String className, String field) {
        try {
            java.lang.reflect.Field instance = Class.forName(className).getDeclaredField(field);
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until Adjust's queue of packages for its server holds each text (event tokens, parameters). */
    public static void waitForAdjustPackages(String... texts) {
        java.io.File queue = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "AdjustIoPackageQueue");
        idleUntil(() -> {
            try {
                String content = new String(java.nio.file.Files.readAllBytes(queue.toPath()), java.nio.charset.StandardCharsets.UTF_8);
                return java.util.Arrays.stream(texts).allMatch(content::contains);
            } catch (java.io.IOException e) {
                return false;
            }
        }, 20000);
    }

    /** The latest dialog shown with a message (progress dialogs left aside), or null. */
    public static android.app.AlertDialog latestAlert() {
        List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof android.app.AlertDialog && !(shown.get(i) instanceof android.app.ProgressDialog)) {
                return (android.app.AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    public static String latestAlertMessage() {
        android.app.AlertDialog dialog = latestAlert();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Writes a PNG of the activity's screen to target/start/NAME (the graphics mode must be NATIVE). */
    public static void shot(android.app.Activity activity, String name) throws java.io.IOException {
        android.view.View root = activity.getWindow().getDecorView();
        root.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        java.io.File file = new java.io.File("target/start/" + name);
        file.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }

    /** Writes the app's log to target/start/NAME. */
    public static void writeLog(String name) throws java.io.IOException {
        java.io.File file = new java.io.File("target/start/" + name);
        file.getParentFile().mkdirs();
        try (java.io.PrintWriter out = new java.io.PrintWriter(file, "UTF-8")) {
            for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogs()) {
                out.println(item.type + " " + item.tag + ": " + item.msg + (item.throwable == null ? "" : " " + item.throwable));
            }
        }
        System.out.println("log: " + file);
    }

    /** Idles the main looper until done, as answers of the network arrive there. */
    public static void idleUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogs()) {
                    System.out.println("log " + item.tag + ": " + item.msg + (item.throwable == null ? "" : " " + item.throwable));
                }
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }
}
