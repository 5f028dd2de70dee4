/*
 * Starts MainActivity on a prepared device and checks its Flutter engine: which plugins it
 * registers, and what the "jp.co.zenvovex/device" method channel answers to calls made as if from
 * Dart. callDevice sends each call through the engine's Dart executor with a fresh Reply and
 * expects exactly one answer before the call returns. The device-ID checks write and read the
 * "nokikoi_pref" shared preferences directly, so the steps in deviceChannelReadsResetsAndReports
 * build on one another and their order matters.
 */
package jp.co.zenvovex.and;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import jp.co.norvavex.adfurikunsdk.AdfurikunPlugin;
import jp.co.zenvovex.AppTestSupport;
import jp.co.zenvovex.and.plugin.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlutterHostTest {

    /** The Dart side's view of one call: what the platform answered. */
    public static class Reply implements MethodChannel.Result {
        /**
         * Each of the three callbacks appends exactly one entry, so a call the handler answers
         * once leaves one entry here, whatever kind of answer it was.
         */
        public final List<Object> answers = new ArrayList<>();

        @Override
        public void success(Object result) {
            answers.add(result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            // Only the code is kept, as "error CODE", so a test can compare an error with a single
            // string.
            answers.add("error " + errorCode);
        }

        @Override
        public void notImplemented() {
            answers.add("notImplemented");
        }
    }

    private FlutterEngine engine;

    @Before
    public void start() {
        // Must run before the activity is built: it grants permissions, creates Firebase's
        // provider and clears the app's singletons that the start relies on.
        AppTestSupport.prepareDevice();
        // setup() runs the activity through create, start and resume, so the engine and its
        // plugins exist by the time the tests use it.
        engine = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine();
    }

    private Object callDevice(String method) {
        Reply reply = new Reply();
        // No arguments are passed; the answer must arrive before this call returns, because the
        // size is checked right after it.
        engine.getDartExecutor().callFromDart("jp.co.zenvovex/device", method, null, reply);
        assertEquals(1, reply.answers.size());
        return reply.answers.get(0);
    }

    @Test
    public void startRegistersDeviceAndPackagePlugins() {
        assertTrue(engine.getPlugins().has(Device.class));
        assertTrue(engine.getPlugins().has(AdfurikunPlugin.class));
        // a launch with a deep link hands it to Adjust without failing
        MainActivity linked = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("zenvovex://open?page=top"))).setup().get();
        assertTrue(linked.getFlutterEngine().getPlugins().has(Device.class));
    }

    @Test
    public void deviceChannelReadsResetsAndReports() {
        // With no stored device_id the channel answers the empty string rather than null.
        assertEquals("", callDevice("getAndroidDeviceID"));
        // commit() writes at once, so the next channel call already sees the new ID and token.
        RuntimeEnvironment.getApplication().getSharedPreferences("nokikoi_pref", Context.MODE_PRIVATE).edit()
                .putString("device_id", "abc123").putString("device_token", "tok").commit();
        assertEquals("abc123", callDevice("getAndroidDeviceID"));

        // The reset answers true and removes both the ID and the stored device_token, as the next
        // two checks show.
        assertEquals(true, callDevice("resetAndroidDeviceID"));
        assertEquals("", callDevice("getAndroidDeviceID"));
        assertEquals(null, RuntimeEnvironment.getApplication().getSharedPreferences("nokikoi_pref", Context.MODE_PRIVATE)
                .getString("device_token", null));

        assertEquals(false, callDevice("isPC"));
        // isPC follows this system feature of the package manager: false without it, true once it
        // is set.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE", true);
        assertEquals(true, callDevice("isPC"));

        // A method the handler does not know is answered with notImplemented rather than an error.
        assertEquals("notImplemented", callDevice("getBatteryLevel"));
    }
}
