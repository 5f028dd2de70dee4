/*
 * Drives MainActivity under Robolectric as if it were the Dart side. It calls the Device channel's
 * methods with no stored id, with a stored id and after a reset. It then runs one rewarded-ad
 * sequence on the ad plug-in's channel: version, init, prepared check, load, prepared check and
 * play. Each result and every platform-side invokeMethod heard by the Dart listener are printed,
 * and the run ends with a screenshot and a log file.
 */
package jp.co.zenvovex.start;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.engine.DartExecutor;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import jp.co.zenvovex.AppTestSupport;
import jp.co.zenvovex.and.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Flutter host's start (README): MainActivity launched, and the Dart side played: each Device
 * method with a stored id and without, and one rewarded-ad round trip on the ad channel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlutterHostStart {

    /**
     * Hands one Dart-side call to the handler registered for the channel and prints whichever
     * result comes back. Idling the main looper afterwards runs work the handler posted, such as
     * the ad SDK's load and play callbacks, before the next call is made.
     */
    private static void call(DartExecutor dart, String channel, String method, Object arguments) {
        dart.callFromDart(channel, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println("dart: " + method + " -> " + result);
            }

            @Override
            public void error(String code, String message, Object details) {
                System.out.println("dart: " + method + " -> error " + code + " " + message);
            }

            @Override
            public void notImplemented() {
                System.out.println("dart: " + method + " -> not implemented");
            }
        });
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void start() throws Exception {
        AppTestSupport.prepareDevice();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FlutterEngine engine = activity.getFlutterEngine();
        DartExecutor dart = engine.getDartExecutor();
        dart.setDartListener((channel, event) -> System.out.println("dart hears on " + channel + ": " + event));

        String device = "jp.co.zenvovex/device";
        call(dart, device, "getAndroidDeviceID", null);
        // Writes an id straight into nokikoi_pref so the next getAndroidDeviceID runs with a
        // stored id; commit writes synchronously, so the id is in place before that call.
        activity.getSharedPreferences("nokikoi_pref", Context.MODE_PRIVATE).edit().putString("device_id", "0123456789abcdef").commit();
        call(dart, device, "getAndroidDeviceID", null);
        call(dart, device, "isPC", null);
        call(dart, device, "resetAndroidDeviceID", null);
        call(dart, device, "getAndroidDeviceID", null);

        String ads = "flutter_plugin_adfurikun";
        // Map.of is immutable, so it is copied into a HashMap that the handler may change; the
        // same map is passed to every reward call.
        Map<String, Object> reward = new HashMap<>(Map.of("app_id", "reward-app", "number", 0));
        call(dart, ads, "version", null);
        call(dart, ads, "init#reward", reward);
        // Asked both before the load and after it, so the log shows the answer on each side of the
        // load's posted callback.
        call(dart, ads, "isPrepared#reward", reward);
        call(dart, ads, "load#reward", reward);
        call(dart, ads, "isPrepared#reward", reward);
        // Played only after the load. In this SDK an ad that was not loaded takes the not-prepared
        // failure path instead of start, finish and close.
        call(dart, ads, "play#reward", reward);

        AppTestSupport.shot(activity, "flutter-host.png");
        AppTestSupport.writeLog("flutter-host.log");
    }
}
