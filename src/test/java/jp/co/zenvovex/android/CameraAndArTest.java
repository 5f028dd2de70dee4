/*
 * Follows the page's camera and AR commands through the screens they start: the camera-permission
 * check, the camera, the photo preview and the AR views, each built from the intent the previous
 * screen started. PictureCamera stands in for the device camera so previews run and photos are
 * real 64x48 blue JPEGs; its static fields pass the camera in preview and a "busy" switch between
 * it and the tests. answer and answerEach play the user's reply to a permission request by
 * granting permissions and then running the activity's own dispatch. Native graphics mode makes
 * bitmaps hold real pixels, which the blend check reads.
 */
package jp.co.zenvovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.evvivo.architect.ArchitectView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;

import jp.co.zenvovex.AppTestSupport;
import jp.co.zenvovex.android.arView.ARViewActivity;
import jp.co.zenvovex.android.camera.ActivityCamera;
import jp.co.zenvovex.android.camera.CameraImageViewActivity;
import jp.co.zenvovex.android.camera.CheckCameraPermissionActivity;
import jp.co.zenvovex.android.sevenfair.SevenFairActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The camera and AR screens, each started from the page's command. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {AppTestSupport.RecordingWebView.class, CameraAndArTest.PictureCamera.class})
public class CameraAndArTest {

    /** The device's camera, which takes a real (small) photo; the last one in preview is kept. */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        /**
         * Set by every startPreview, so after a camera switch or a reopen it holds the newest
         * camera; static so tests reach it without the shadow.
         */
        static Camera previewing;
        /** The camera is in use by another app. */
        static boolean inUse;
        @RealObject
        Camera camera;

        @Implementation
        protected static Camera open(int cameraId) {
            // While inUse, opening throws as a busy camera service would; otherwise the shadow's
            // camera is returned.
            if (inUse) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open(cameraId);
        }

        /** The preview turns on the screen; the camera stays mounted as it is (ShadowCamera would change its info). */
        @Implementation
        @Override
        protected void setDisplayOrientation(int degrees) {
        }

        @Implementation
        @Override
        protected void startPreview() {
            super.startPreview();
            // Recorded after super so the shadow already reports the preview as running.
            previewing = camera;
        }

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Only the jpeg callback is called, with a solid blue 64x48 picture at quality 90; the
            // shutter and raw callbacks are ignored.
            Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.BLUE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    private GamePage page;

    @Before
    public void logIn() throws Exception {
        page = GamePage.loggedIn(MainActivityWebView.class);
    }

    @After
    public void stopServer() {
        page.server.stop();
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms, running tasks due by then; idle(0) runs
        // only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The next screen the activity started, permission requests left aside. */
    private static Intent nextStarted(Activity from) {
        Intent intent;
        // Each read removes the intent, so permission-request intents are skipped and consumed;
        // null once nothing else was started.
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()));
        return intent;
    }

    private static <T extends Activity> ActivityController<T> start(Activity from, Class<T> expected) {
        Intent intent = nextStarted(from);
        assertNotNull("nothing started from " + from, intent);
        // The class is checked before building, and setup() runs the new screen through create,
        // start and resume.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup();
    }

    private static <T extends Activity> T next(Activity from, Class<T> expected) {
        return start(from, expected).get();
    }

    /** Answers the screen's last permission request as the user does, through the platform's dispatch. */
    private static void answer(Activity activity, boolean grant) throws ReflectiveOperationException {
        answerEach(activity, grant, grant);
    }

    /** Answers each permission asked for in turn (none: the request was cancelled). */
    private static void answerEach(Activity activity, boolean... grants) throws ReflectiveOperationException {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // No grants give an empty result, which the screen treats as a cancelled request; more
        // grants than permissions are ignored.
        int[] results = new int[Math.min(grants.length, request.requestedPermissions.length)];
        for (int i = 0; i < results.length; i++) {
            if (grants[i]) {
                // Granting in the application before dispatch makes later permission checks agree
                // with the answer.
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions[i]);
            }
            results[i] = grants[i] ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // dispatchRequestPermissionsResult is not public, so it is invoked by reflection with the
        // request's code; it leads to the activity's onRequestPermissionsResult as on a device.
        java.lang.reflect.Method dispatch = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
        dispatch.setAccessible(true);
        dispatch.invoke(activity, request.requestCode, answer);
    }

    /** A phone's two cameras: the back one mounted at 90 degrees, the front one at 270. */
    private static void addCameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        // Camera ids follow the order here: 0 is the back camera, 1 the front.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
    }

    private static void waitNoDoubleClick() throws InterruptedException {
        // Real time passes between taps on the camera screen, which the test does before each tap
        // after the first.
        Thread.sleep(1600);
    }

    @Test
    public void arCameraBlendsTheOverlayCapturesAndSaves() throws Exception {
        addCameras();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounted storage gives the photo a place to be saved; the denied camera makes the check
        // screen ask.
        shadowOf(page.activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);

        page.open("nogikoijs://arcamera?" + URLEncoder.encode(GamePage.mainUrl(page.server) + "assets/img/ar_frame.png", "UTF-8"));
        // The overlay is fetched before the check screen starts, so the test waits for it.
        AppTestSupport.idleUntil(() -> shadowOf(page.activity).peekNextStartedActivity() != null, 20000);
        ActivityController<CheckCameraPermissionActivity> checking = start(page.activity, CheckCameraPermissionActivity.class);
        CheckCameraPermissionActivity check = checking.get();
        // A cancelled request and a denial both show the same alert.
        answerEach(check);
        assertEquals("カメラへのアクセスを許可してください", AppTestSupport.latestAlertMessage());
        answer(check, false);
        assertEquals("カメラへのアクセスを許可してください", AppTestSupport.latestAlertMessage());
        // The neutral button opens the app's details page in the settings.
        AppTestSupport.latestAlert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(0);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted(check).getAction());
        // Coming back from the settings asks again; granting then opens the camera screen.
        checking.pause().resume();
        answer(check, true);
        ActivityCamera camera = next(check, ActivityCamera.class);

        // The screen starts on the front camera with the switch button shown and the flash hidden;
        // switching opens the back camera (id 0).
        assertTrue(shadowOf(PictureCamera.previewing).isPreviewing());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.img_switch_camera).getVisibility());
        assertEquals(View.INVISIBLE, camera.findViewById(R.id.flashBtn).getVisibility());
        camera.findViewById(R.id.img_switch_camera).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // Switching the camera starts no other screen, and the flash button appears.
        assertEquals(null, nextStarted(camera));
        View flash = camera.findViewById(R.id.flashBtn);
        assertEquals(View.VISIBLE, flash.getVisibility());
        waitNoDoubleClick();
        flash.performClick();
        // A flash tap sets the flash mode on and colours the button yellow.
        assertEquals(Camera.Parameters.FLASH_MODE_ON, PictureCamera.previewing.getParameters().getFlashMode());
        assertEquals(Color.parseColor("#eeee00"), ((ColorDrawable) flash.getBackground()).getColor());

        waitNoDoubleClick();
        camera.findViewById(R.id.button_capture).performClick();
        // The photo is taken only after the autofocus callback succeeds; the extra second runs
        // delayed work before waiting for the preview screen.
        shadowOf(PictureCamera.previewing).invokeAutoFocusCallback(true, PictureCamera.previewing);
        idle(1000);
        AppTestSupport.idleUntil(() -> shadowOf(camera).peekNextStartedActivity() != null, 20000);
        // Peeked, not taken, so next() still consumes it; the same intent builds a second preview
        // later.
        Intent previewIntent = shadowOf(camera).peekNextStartedActivity();
        CameraImageViewActivity preview = next(camera, CameraImageViewActivity.class);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "zenvovex/nogikoiar.jpg");
        Bitmap photo = android.graphics.BitmapFactory.decodeFile(saved.getPath());
        // the blue photo has the overlay's circle blended over its middle, its corner is left blue
        int middle = photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
        assertTrue(Color.green(middle) > 60);
        assertEquals(0, Color.green(photo.getPixel(1, 1)), 10);

        // Saving shows a toast, closes the preview and adds one copy named after the date and time
        // (four digits, then five pairs).
        preview.findViewById(R.id.saveBtn).performClick();
        assertEquals("画像セーブ成功しました", ShadowToast.getTextOfLatestToast());
        assertTrue(preview.isFinishing());
        File[] pictures = saved.getParentFile().listFiles((dir, name) -> name.matches("\\d{4}_\\d{2}_\\d{2}_\\d{2}_\\d{2}_\\d{2}\\.jpg"));
        assertEquals(1, pictures.length);

        // The back button closes the preview without saving.
        CameraImageViewActivity again = Robolectric.buildActivity(CameraImageViewActivity.class, previewIntent).setup().get();
        again.findViewById(R.id.backBtn).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void cameraIsHeldWhileShownAndShootsWithItsOwnRotation() throws Exception {
        addCameras();

        // the front camera, which lists sizes each larger than another on one side only
        ActivityController<ActivityCamera> screen = Robolectric.buildActivity(ActivityCamera.class).setup();
        Camera frontCamera = PictureCamera.previewing;
        Camera.Parameters sizes = frontCamera.getParameters();
        sizes.set("picture-size-values", "4032x3024,1600x720,1280x720,1920x1440,2340x1080");
        frontCamera.setParameters(sizes);
        screen.get().findViewById(R.id.button_capture).performClick();
        shadowOf(frontCamera).invokeAutoFocusCallback(true, frontCamera);
        ShadowCamera.ShadowParameters taken = shadowOf(frontCamera.getParameters());
        assertEquals(270, taken.getRotation());
        // The picture is rotated by the front camera's 270 degrees, and 2340x1080 is the size
        // chosen from this list.
        assertEquals(List.of(2340, 1080), List.of(taken.getPictureWidth(), taken.getPictureHeight()));

        // away from the screen the camera is free for other apps; back on it, the camera is opened again
        screen.pause().stop();
        // Leaving the screen releases the camera; coming back opens and previews a new one.
        assertTrue(shadowOf(frontCamera).isReleased());
        screen.restart().resume();
        assertNotSame(frontCamera, PictureCamera.previewing);
        assertTrue(shadowOf(PictureCamera.previewing).isPreviewing());

        // a camera in use elsewhere closes the screen
        PictureCamera.inUse = true;
        try {
            assertTrue(Robolectric.buildActivity(ActivityCamera.class).setup().get().isFinishing());
        } finally {
            PictureCamera.inUse = false;
        }
    }

    @Test
    public void recognitionArTellsThePageOfTheTarget() throws Exception {
        page.open("nogikoijs://openSevenFairARView");
        // With the permissions granted at start, the check screen goes straight on to the AR
        // screen.
        CheckCameraPermissionActivity check = next(page.activity, CheckCameraPermissionActivity.class);
        SevenFairActivity ar = next(check, SevenFairActivity.class);
        // The AR view is the first child of the screen's content view.
        ArchitectView view = (ArchitectView) ((android.view.ViewGroup) ar.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/sevenfair/index.html", view.getLoadedUrl());
        // A "recognized" message from the world makes the page receive the success script.
        view.deliverWorldMessage(new JSONObject().put("action", "recognized").put("name", "poster-1"));
        page.waitForScript("Native.sevenFairRecognizeSuccess();");
    }

    @Test
    public void locationArAsksForPermissionsOpensTheWorldAndHandsBackItsParameter() throws Exception {
        shadowOf(page.activity.getApplication()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        page.open("nogikoijs://openARView?https://ar.example/world");
        // With both missing, one request asks for both permissions.
        assertEquals(2, shadowOf(page.activity).getLastRequestedPermission().requestedPermissions.length);
        // Refusing answers the page with 0 and shows an alert.
        answer(page.activity, false);
        assertTrue(page.scripts().contains("native.openARViewCallback(0)"));
        assertEquals("GPSとカメラへのアクセスを許可してください", AppTestSupport.latestAlertMessage());
        page.open("nogikoijs://openARView?https://ar.example/world");
        // Granting only the first of the two still answers 0 and starts no screen.
        answerEach(page.activity, true, false);
        assertEquals(2, page.scripts().stream().filter("native.openARViewCallback(0)"::equals).count());
        assertEquals(null, nextStarted(page.activity));

        page.open("nogikoijs://openARView?https://ar.example/world");
        // Granting both answers 1 and opens the AR screen on the given URL.
        answer(page.activity, true);
        assertTrue(page.scripts().contains("native.openARViewCallback(1)"));
        ARViewActivity ar = next(page.activity, ARViewActivity.class);
        ArchitectView view = (ArchitectView) ((android.view.ViewGroup) ar.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://ar.example/world", view.getLoadedUrl());

        // A close message finishes the AR screen; its triggerBackParam reaches the page as
        // arCloseCallback, once across two resumes.
        view.deliverWorldMessage(new JSONObject().put("action", "close").put("triggerBackParam", "'stage3'"));
        assertTrue(ar.isFinishing());
        page.controller.pause().resume();
        page.controller.pause().resume();
        assertEquals(1, page.scripts().stream().filter("Native.arCloseCallback('stage3');"::equals).count());
    }

    @Test
    public void gpsPermissionRequestFollowsLocationSettingAndTheUsersAnswer() throws Exception {
        LocationManager location = page.activity.getSystemService(LocationManager.class);
        // With GPS off, the command shows an alert whose neutral button opens the location
        // settings.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        page.open("nogikoijs://requestPermissionGPS");
        assertTrue(AppTestSupport.latestAlertMessage().startsWith("続行するには、端末の位置情報をONにしてください"));
        AppTestSupport.latestAlert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(0);
        Intent settings = nextStarted(page.activity);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(page.activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Back from the settings with GPS on, the app asks for the location permission; refusing
        // answers 0 and shows an alert.
        shadowOf(page.activity).receiveResult(settings, Activity.RESULT_OK, null);
        answer(page.activity, false);
        assertTrue(page.scripts().contains("native.requestPermissionGPSCallback(0)"));
        assertEquals("GPSへのアクセスを許可してください", AppTestSupport.latestAlertMessage());

        page.open("nogikoijs://requestPermissionGPS");
        answer(page.activity, true);
        assertTrue(page.scripts().contains("native.requestPermissionGPSCallback(1)"));
        page.scripts().clear();
        // Once the permission is held, the command answers 1 at once with no request: it is the
        // first script sent after clearing.
        page.open("nogikoijs://requestPermissionGPS");
        assertEquals("native.requestPermissionGPSCallback(1)", page.scripts().get(0));
    }
}
