/*
 * Shows a live camera preview through GPUImage with an image blended over it, takes a photo, and
 * passes the saved result to CameraImageViewActivity. onCreate builds the overlay filter. The
 * inner CameraLoader opens, configures, switches and releases the camera, and its mCameraInstance
 * is shared with the click handlers and takePicture. The camera is opened in the first onResume,
 * released in onStop and onDestroy, and reopened in later onStart calls. A capture picks a picture
 * size that matches the screen shape, decodes and rotates the JPEG, stores it in snapBitmap, and
 * lets a delayed Handler message save it and open the preview screen.
 */
package jp.co.zenvovex.android.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageAlphaBlendFilter;
import jp.co.zenvovex.android.R;
import jp.co.zenvovex.android.camera.utils.CameraHelper;
import jp.co.zenvovex.android.util.MyLog;

public class ActivityCamera extends Activity {

    private ImageButton flashBtn;
    private CameraLoader mCamera;
    private GPUImage mGPUImage;
    private CameraHelper mCameraHelper;
    /**
     * Cleared when a capture starts. It is set again only after a failed capture or in onStop, so
     * one photo is taken per visit to this screen.
     */
    private boolean canClickSnapButton = true;
    /**
     * The user's flash choice. checkFlashVisible reapplies it whenever the camera is reopened or
     * switched.
     */
    private boolean isFlashBtnOn;
    /**
     * Set by the first onResume. After that, later onResume calls do nothing and onStart does the
     * reopening.
     */
    private boolean hasInitialParameter;               //  防止从相机界面跳出来 onResume()
    private static final int MSG_SAVE_BITMAP_JUMP_TO_PREVIEW = 1001;
    /**
     * Runs on the main thread. The message is posted 1000 ms after a good capture, and it saves
     * snapBitmap only when that bitmap is set.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            if(msg.what == MSG_SAVE_BITMAP_JUMP_TO_PREVIEW) {
                if(snapBitmap != null){
                    saveBitmapAndToPreview(snapBitmap);
                }
            }
        }
    };

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * Latest decoded capture, written by the picture callback and read by mHandler.
     */
    private Bitmap snapBitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera);

        flashBtn = findViewById(R.id.flashBtn);
        flashBtn.setOnClickListener(onClickListener);
        flashBtn.setVisibility(View.INVISIBLE);

        // 拍照按钮
        findViewById(R.id.button_capture).setOnClickListener(onClickListener);
        findViewById(R.id.cameraview_backBtn).setOnClickListener(onClickListener);

        // GPUImage renders the preview into the surface view; the camera itself is attached later
        // in CameraLoader.setUpCamera.
        mGPUImage = new GPUImage(this);
        mGPUImage.setGLSurfaceView(findViewById(R.id.surfaceView));

        mCameraHelper = new CameraHelper(this);
        mCamera = new CameraLoader();

        View switchCameraView = findViewById(R.id.img_switch_camera);
        switchCameraView.setOnClickListener(onClickListener);
        // Switching needs both a front and a back camera, so the button is removed unless both
        // exist.
        if (!mCameraHelper.hasFrontCamera() || !mCameraHelper.hasBackCamera())
            switchCameraView.setVisibility(View.GONE);


        GPUImageAlphaBlendFilter alphaFilter;
        alphaFilter = new GPUImageAlphaBlendFilter();
        // Mix 1.0 lets the overlay's own alpha decide how much of it covers the camera frame.
        alphaFilter.setMix(1.0f);

        Bitmap mbit = null;
        // The overlay comes from the file path extra when one is given, otherwise from a bundled
        // drawable.
        String imagePath = getIntent().getStringExtra("imagePath");
        if(imagePath != null) {
            try {
                mbit = BitmapFactory.decodeFile(imagePath);
            }catch(OutOfMemoryError e) {
                MyLog.i("nanoha", "AR camera firset decode file fail");
                // Retry at inSampleSize 2, which halves each side and quarters the memory. If this
                // also fails, mbit stays null.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                try {
                    mbit = BitmapFactory.decodeFile(imagePath, options);
                }catch(OutOfMemoryError e2) {
                    MyLog.e("nanoha", "AR image is too big, can not read!");
                }
            }
        }else{
            mbit = BitmapFactory.decodeResource(this.getResources(), R.drawable.testoverlay4);
        }

        // A null overlay, from an unreadable file or two failed decodes, leaves the filter unset.
        if (mbit != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The overlay is scaled to fit inside the screen size in pixels.
            Bitmap resized = resizeImage(mbit, dm.widthPixels, dm.heightPixels);
            alphaFilter.setBitmap(resized);
            mGPUImage.setFilter(alphaFilter);
        }
    }

    public static Bitmap resizeImage2(String filePath, int maxWidth, int maxHeight) {
        Bitmap img;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int w = options.outWidth;
        int h = options.outHeight;
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = 1;
        if (w != 0 && h != 0 && maxWidth != 0 && maxHeight != 0) {
            int widthScale = w / maxWidth;
            int heightScale = h / maxHeight;
            options.inSampleSize = (widthScale + heightScale) / 2;
            Log.d("nanoha", "sampleSize = " + options.inSampleSize);
        }
        options.inJustDecodeBounds = false;
        img = BitmapFactory.decodeFile(filePath, options);
        return img;
    }

    /**
     * Scales by the smaller of the two fit ratios, so the result keeps its aspect ratio and fits
     * inside maxWidth x maxHeight; smaller images are scaled up. Example: 2000x1000 into 1080x1920
     * gives min(0.54, 1.92) = 0.54, so 1080x540.
     */
    public static Bitmap resizeImage(Bitmap image, int maxWidth, int maxHeight){
        float shrinkValue = Math.min((float)maxWidth/image.getWidth(), (float)maxHeight/image.getHeight());
        int scaledWidth = Math.round(image.getWidth() * shrinkValue);
        int scaledHeight = Math.round(image.getHeight() * shrinkValue);
        MyLog.i("nanoha","resizeImage ori:"+image.getWidth()+","+image.getHeight()+"  new:"+scaledWidth+","+scaledHeight);
        return Bitmap.createScaledBitmap(image, scaledWidth, scaledHeight, true);
    }


    /**
     * One listener instance serves every button, so its 1500 ms guard also blocks a click on a
     * different button made right after another click.
     */
    NoDoubleClickListener onClickListener = new NoDoubleClickListener() {
        @Override
        public void onNoDoubleClick(View v) {
            switch (v.getId()) {
                case R.id.flashBtn:
                    // Toggles the flash between off and on. A mode of null or off turns flash on
                    // only when the camera lists FLASH_MODE_ON, and the button is highlighted. Any
                    // other mode is turned off and the highlight removed.
                    Camera.Parameters parameters = mCamera.mCameraInstance.getParameters();
                    if(parameters != null)
                    {
                        String flashMode = parameters.getFlashMode();
                        MyLog.i("nanoha", "flashMode:"+flashMode);
                        if (flashMode == null || "off".equals(flashMode)) {
                            List<String> supportedFlashModes = parameters.getSupportedFlashModes();
                            MyLog.i("nanoha", "supportflashModes:"+supportedFlashModes);
                            if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                                v.setBackgroundColor(Color.parseColor("#eeee00"));
                                parameters.setFlashMode("on");
                                mCamera.mCameraInstance.setParameters(parameters);
                                // Remembered so that a reopened or switched camera gets the same
                                // setting.
                                isFlashBtnOn = true;
                            }
                        }else{
                            v.setBackgroundColor(Color.TRANSPARENT);
                            parameters.setFlashMode("off");
                            mCamera.mCameraInstance.setParameters(parameters);
                            isFlashBtnOn = false;
                        }
                    }
                    break;
                case R.id.img_switch_camera:
                    mCamera.switchCamera();
                    break;
                case R.id.button_capture: {
                    // Blocks a second capture while one is in progress. The flag is reset on
                    // failure or in onStop.
                    if(!canClickSnapButton)
                        return;
                    canClickSnapButton = false;

                    // With continuous-picture focus already running, the picture is taken at once.
                    // Otherwise an autofocus pass runs first, and the picture is taken whether or
                    // not focusing succeeded.
                    if (mCamera.mCameraInstance.getParameters().getFocusMode().equals(
                            Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        takePicture();
                    } else {
                        mCamera.mCameraInstance.autoFocus(new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean success, Camera camera) {
                                takePicture();
                            }
                        });
                    }
                    break;
                }
                case R.id.cameraview_backBtn:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /** Ignores clicks that follow the previous accepted click within MIN_CLICK_DELAY_TIME ms. */
    public abstract class NoDoubleClickListener implements View.OnClickListener {
        public static final int MIN_CLICK_DELAY_TIME = 1500;
        /**
         * Starts at 0, so the first click always passes.
         */
        private long lastClickTime = 0;

        public abstract void onNoDoubleClick(View v);

        @Override
        public void onClick(View v) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
                lastClickTime = currentTime;
                onNoDoubleClick(v);
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The camera is first opened on the first onResume. It is released when the screen stops,
        // so later starts open it again, with the user's flash choice.
        if(hasInitialParameter) {
            MyLog.i("nanoha", "camera onStart");
            mCamera.onResume();
            mCamera.checkFlashVisible();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the first onResume opens the camera. Because onStart handles later reopenings, a
        // resume after a pause without a stop keeps the camera that is already open.
        if(!hasInitialParameter){
            hasInitialParameter = true;
            mCamera.onResume();

            // mCameraInstance is null when opening failed; in that case setUpCamera has already
            // called finish.
            Camera.Parameters parameters = mCamera.mCameraInstance == null ? null : mCamera.mCameraInstance.getParameters();
            if(parameters != null){
                String flashMode = parameters.getFlashMode();
                Log.i("nanoha","onResume flashMode:"+flashMode);
                // A freshly opened camera starts with flash off, which matches isFlashBtnOn still
                // being false.
                if(!"off".equals(flashMode)){
                    parameters.setFlashMode("off");
                    mCamera.mCameraInstance.setParameters(parameters);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // releaseCamera has no effect when onStop has already released the camera.
        mCamera.onPause();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        MyLog.i("nanoha", "camera onStop");
        // Releases the camera whenever the screen is hidden, including when the preview activity
        // opens, and re-enables the capture button for the next visit.
        mCamera.onPause();
        canClickSnapButton = true;
    }

    private void testViewImage() {
        Log.i("nanoha","call testViewImage");

        Bitmap mbit = BitmapFactory.decodeResource(this.getResources(), R.drawable.overlay1);

        final GLSurfaceView view = findViewById(R.id.surfaceView);
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mGPUImage.saveToPictures(mbit, "zenvovex", "tmp.jpg",
                new GPUImage.OnPictureSavedListener() {
                    @Override
                    public void onPictureSaved(final Uri uri) {
                        view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                        Intent intent = new Intent(ActivityCamera.this, CameraImageViewActivity.class);
                        intent.putExtra("bitmapUri", uri.toString());
                        startActivity(intent);
                    }
                });
    }

    private void takePicture() {
        MyLog.i("nanoha", "call take picture");

        WindowManager wm = ActivityCamera.this.getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        // Screen shape as height over width. For a 1080x1920 portrait screen, rate = 1920.1 / 1080
        // ≈ 1.7779.
        float rate = (screenHeight+0.1f)/screenWidth;

        Camera.Parameters myParam = mCamera.mCameraInstance.getParameters();

        int selWidth = 0;
        int selHeight = 0;
        int width = 0;
        int height = 0;
        SupportSizeComparator com = new SupportSizeComparator();
        List<Camera.Size> cameraSizes;
        cameraSizes = myParam.getSupportedPictureSizes();
        // The list is sorted smallest area first, so each later match overwrites selWidth and
        // selHeight with a larger size.
        Collections.sort(cameraSizes, com);
        for(Camera.Size size : cameraSizes){
            width = size.width;
            height = size.height;
            // Sizes are compared in landscape form, with the longer side as width.
            if(size.width < size.height){
                width = size.height;
                height = size.width;
            }

            // Keeps sizes at least as elongated as the screen. With rate ≈ 1.7779, 1280x720 gives
            // 1280.1 / 720 ≈ 1.7779 and is kept, while 640x480 gives about 1.333 and is not.
            if((width+0.1f)/height >= rate){
                selWidth = width;
                selHeight = height;
            }
            MyLog.i("nanoha", "Supported: "+size.width+"x"+size.height);

            // Stops at the first size with a side of 1900 or more, so larger sizes are never
            // considered. Continuing the example, 1920x1080 matches and ends the loop, so
            // 1920x1080 is selected.
            if(width>=1900 || height>=1900){
                break;
            }
        }

        // A match 1000 pixels wide or less is dropped. width and height then keep the last size
        // the loop visited: either the one that ended it, or the largest listed.
        if(selWidth > 1000){
            width = selWidth;
            height = selHeight;
        }

        // The size is always landscape here unless it is square, so the JPEG is tagged with the
        // rotation of the camera in use (90 for a typical back camera, 270 for a front one).
        if(width > height){
            CameraHelper.CameraInfo2 cameraInfo = new CameraHelper.CameraInfo2();
            mCameraHelper.getCameraInfo(mCamera.mCurrentCameraId, cameraInfo);
            myParam.setRotation(cameraInfo.orientation);
        }
        MyLog.i("nanoha","2.final select "+width+","+height);
        myParam.setPictureSize(width, height);
        mCamera.mCameraInstance.setParameters(myParam);

        final GLSurfaceView view = findViewById(R.id.surfaceView);
        // Rendering on demand pauses continuous redraws during the capture; the save callback
        // switches back to continuous rendering.
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        mCamera.mCameraInstance.takePicture(shutterCallback, null, new Camera.PictureCallback() {

            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                MyLog.i("nanoha", "onPictureTaken");
                // Keep the captured image and save it after a short delay
                boolean takePictureSuccess = false;
                // An empty buffer or a failed decode counts as failure. The capture button is
                // re-enabled and a short toast is shown.
                if (data.length != 0) {
                    Bitmap mbit = adjustRotateBitmap(data);
                    if (mbit != null) {
                        takePictureSuccess = true;
                        snapBitmap =mbit;
                        // The save runs 1000 ms later through mHandler, which reads snapBitmap.
                        mHandler.sendEmptyMessageDelayed(MSG_SAVE_BITMAP_JUMP_TO_PREVIEW, 1000);
                    }
                }
                if (!takePictureSuccess){
                    canClickSnapButton = true;
                    Toast.makeText(ActivityCamera.this, "撮影失敗しました、もう一度試してください。", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {}
    };

    /**
     * Decodes the JPEG twice: first bounds only, to read its size, then in full. A landscape
     * result, for example 1920x1080, is rotated by 90 degrees to 1080x1920. Portrait or square
     * images are returned as decoded, and bytes that do not decode give null.
     */
    private Bitmap adjustRotateBitmap(byte[] data) {
        BitmapFactory.Options options1 = new BitmapFactory.Options();
        options1.inJustDecodeBounds = true;
        options1.inPurgeable = true;
        options1.inInputShareable = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options1);
        MyLog.i("nanoha", "captured bitmap size:"+options1.outWidth+","+options1.outHeight);
        Bitmap finalBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (options1.outWidth > options1.outHeight) {
            finalBitmap = rotateBitmap(finalBitmap, 90f);
        }
        return finalBitmap;
    }

    /**
     * Builds a rotated copy with filtering. A 90 degree turn swaps width and height.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Pauses redraws while GPUImage saves the bitmap under the given folder and file name. It then
     * restores continuous rendering and opens CameraImageViewActivity, passing the saved image's
     * Uri as the string extra bitmapUri.
     */
    private void saveBitmapAndToPreview(Bitmap outputBitmap) {
        final GLSurfaceView view = findViewById(R.id.surfaceView);
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mGPUImage.saveToPictures(outputBitmap, "zenvovex", "nogikoiar.jpg",
                new GPUImage.OnPictureSavedListener() {
                    @Override
                    public void onPictureSaved(final Uri uri) {
                        view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                        Intent intent = new Intent(ActivityCamera.this, CameraImageViewActivity.class);
                        intent.putExtra("bitmapUri", uri.toString());
                        startActivity(intent);
                    }
                });
    }

    /**
     * Owns the open Camera. mCameraInstance is null whenever no camera is open; setUpCamera opens
     * it and releaseCamera closes it.
     */
    private class CameraLoader {

        private Camera mCameraInstance;
        /**
         * Starts at CAMERA_FACING_FRONT, whose value is 1, and is used directly as a camera id.
         */
        private int mCurrentCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        /**
         * Default preview size of the front camera, recorded when that camera is set up and used
         * to cap the preview size of other cameras.
         */
        private Camera.Size frontCameraSize;

        public void onResume() {
            setUpCamera(mCurrentCameraId);
        }

        public void onPause() {
            releaseCamera();
        }

        public void switchCamera() {
            releaseCamera();
            // Cycles through camera ids; with two cameras the id alternates 1, 0, 1.
            mCurrentCameraId = (mCurrentCameraId + 1) % mCameraHelper.getNumberOfCameras();
            setUpCamera(mCurrentCameraId);
            checkFlashVisible();
        }

        /**
         * Shows the flash button only when the open camera lists FLASH_MODE_ON, and then sets the
         * flash to match isFlashBtnOn. Otherwise the button is hidden.
         */
        private void checkFlashVisible() {
            boolean existFlash = false;
            if (mCamera != null && mCamera.mCameraInstance != null) {
                List<String> supportedFlashModes = mCamera.mCameraInstance.getParameters().getSupportedFlashModes();
                if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                    existFlash = true;
                }
            }
            if(existFlash) {
                flashBtn.setVisibility(View.VISIBLE);
                Camera.Parameters parameters = mCamera.mCameraInstance.getParameters();
                if (isFlashBtnOn) {
                    parameters.setFlashMode("on");
                    mCamera.mCameraInstance.setParameters(parameters);
                } else {
                    parameters.setFlashMode("off");
                    mCamera.mCameraInstance.setParameters(parameters);
                }
            } else {
                flashBtn.setVisibility(View.INVISIBLE);
            }
            MyLog.i("nanoha", "checkFlashVisible:" + existFlash);
        }

        /**
         * Opens camera id and configures it for GPUImage. If opening fails, mCameraInstance stays
         * null, nothing else is set and the screen closes.
         */
        private void setUpCamera(final int id) {
            mCameraInstance = getCameraInstance(id);
            if (mCameraInstance == null) {
                finish();
                return;
            }
            Camera.Parameters parameters = mCameraInstance.getParameters();

            // Continuous-picture focus is used when supported, and the capture handler checks for
            // it to skip autofocus.
            if (parameters.getSupportedFocusModes()
                    .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

            List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
            for (Camera.Size s : previewSizes) {
                MyLog.i("nanoha", "support previewSize:" + s.width + ":" + s.height);
            }
            Camera.Size defaultSize = parameters.getPreviewSize();
            MyLog.i("nanoha", "default previewSize:" + defaultSize.width + ":" + defaultSize.height);
            // Another camera whose default preview exceeds the front camera's size on either side
            // gets a supported size that fits within it on both sides. Example: front 1280x720,
            // back default 1920x1080, list 1920x1080, 1280x720, 640x480 gives 1280x720. If no size
            // fits, the front size itself is set.
            if (id == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                frontCameraSize = defaultSize;
            } else if (frontCameraSize != null) {
                if (defaultSize.width > frontCameraSize.width || defaultSize.height > frontCameraSize.height) {
                    // 后置的预览尺寸必须<=前置的预览尺寸
                    Camera.Size curSelSize = null;
                    for (Camera.Size s : previewSizes) {
                        if (s.width <= frontCameraSize.width && s.height <= frontCameraSize.height) {
                            // Replaces the choice whenever the candidate is wider or taller, so
                            // the final pick depends on list order.
                            if (curSelSize == null || s.width > curSelSize.width || s.height > curSelSize.height)
                                curSelSize = s;
                        }
                    }
                    if (curSelSize == null)
                        curSelSize = frontCameraSize;
                    parameters.setPreviewSize(curSelSize.width, curSelSize.height);
                }
            }
            mCameraInstance.setParameters(parameters);

            // Preview rotation comes from the display and camera orientation, and front camera
            // frames are mirrored horizontally.
            int orientation = mCameraHelper.getCameraDisplayOrientation(ActivityCamera.this, mCurrentCameraId);
            CameraHelper.CameraInfo2 cameraInfo = new CameraHelper.CameraInfo2();
            mCameraHelper.getCameraInfo(mCurrentCameraId, cameraInfo);
            boolean flipHorizontal = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            // CENTER_CROP fills the view and crops whatever does not fit.
            mGPUImage.setScaleType(GPUImage.ScaleType.CENTER_CROP);
            mGPUImage.setUpCamera(mCameraInstance, orientation, flipHorizontal, false);
        }

        private Camera getCameraInstance(final int id) {
            Camera c = null;
            try {
                // Any exception while opening leaves null, which setUpCamera treats as failure.
                c = mCameraHelper.openCamera(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return c;
        }

        private void releaseCamera() {
            if (mCameraInstance != null) {
                // The preview callback is cleared before release, and the field is nulled so that
                // a second call does nothing.
                mCameraInstance.setPreviewCallback(null);
                mCameraInstance.release();
                mCameraInstance = null;
            }
        }
    }

    /**
     * Orders sizes from smallest to largest for the size scan in takePicture.
     */
    public class SupportSizeComparator implements Comparator<Camera.Size> {

        @Override
        public int compare(Camera.Size s1, Camera.Size s2) {
            // Smaller area first, then narrower first, so a size no larger on both sides comes first
            // and every pair of sizes has one order.
            if(s1.width * s1.height != s2.width * s2.height)
                return Integer.compare(s1.width * s1.height, s2.width * s2.height);
            else
                return Integer.compare(s1.width, s2.width);
        }
    }

    /** Create a File for saving an image or video */
    private static File getOutputMediaFile(int type){
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "MyCameraApp");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                MyLog.i("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "IMG_"+ timeStamp + ".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "VID_"+ timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

}
