package com.evvivo.architect;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Process;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.evvivo.common.sensors.FrameNotifier;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import unnamed.RenderListener;
import unnamed.ScreenUtils;

/**
 * A GLSurfaceView providing rendering of gameplay3d content.
 */

class Gameplay3dView extends GLSurfaceView implements RenderServiceInterface {

    private static final float   DEFAULT_FOV_HORIZONTAL                            = 54.f;
    private static final float   MIN_FOV_HORIZONTAL                                = 30.f;
    private static final float   MAX_FOV_HORIZONTAL                                = 75.f;
    private static final float   DEFAULT_FOV_VERTICAL                              = 42.f;
    private static final float   MIN_FOV_VERTICAL                                  = 20.f;
    private static final float   MAX_FOV_VERTICAL                                  = 60.f;

    private final GameplayInterface gameplay;

    public boolean                renderingEnabled                                  = false;
    private float                horizontalFov;
    private float                verticalFov;

    private boolean              parametersChanged;
    private Method displayModeMethod;
    private Display display;
    private RenderListener renderListener;

    private boolean              captureRequested                                  = false;
    private ArchitectView.CaptureScreenCallback captureCallback                                  = null;
    private int displayRotation = -1;

    public Gameplay3dView(Context context) {
        this(context, null);
    }

    public Gameplay3dView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The Gameplay instance is created before the finishing check, so gameplay is never null
        // even when the GL setup below is skipped.
        gameplay = new Gameplay(context);

        // A view built for a missing or finishing activity returns early with no renderer set (and
        // no display); onPause and onResume then leave GLSurfaceView, which has no GL thread, alone.
        if(getContext() == null ||
                (getContext() instanceof Activity && ((Activity) getContext()).isFinishing()) ) {
            return;
        }

        setEGLWindowSurfaceFactory(new EglWindowSurfaceFactory());
        setEGLContextFactory(new EglContextFactory());
        setEGLContextClientVersion(2);
        // Requests RGBA 8888 with a 16-bit depth buffer and no stencil; the alpha channel is
        // needed for the translucent surface format set below.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        setRenderer(new GameplayRenderer());
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        try {
            // getDisplayMode is looked up by reflection and may not exist; a null method makes the
            // per-frame display mode check throw and be ignored.
            displayModeMethod = display.getClass().getMethod("getDisplayMode");
        } catch (Exception e) {
            displayModeMethod = null;
        }
    }

    public void setCameraParameters(Camera.Parameters cameraParameters) {
        this.cameraParameters = cameraParameters;
        parametersChanged = true;
    }

    private Camera.Parameters cameraParameters;

    /**
     * Derives the field of view used for rendering; on any invalid camera value it falls back to
     * DEFAULT_FOV_HORIZONTAL and a vertical value scaled by the preview aspect.
     */
    private void updateFieldOfView() {

        boolean validFov = false;

        float h = 0;
        float v = 0;

        //Check if the previously done call returned null
        try {
            if(cameraParameters != null) {
                cameraParameters.getHorizontalViewAngle();
                cameraParameters.getVerticalViewAngle();
            }
        }catch (NullPointerException e){
            cameraParameters = null;
        }

        if (cameraParameters != null) {
            try {
                h = cameraParameters.getHorizontalViewAngle();
                v = cameraParameters.getVerticalViewAngle();

                // getHorizontalViewAngle/getVerticalViewAngle returns the field of view for 1/zoomLevel
                // so if the fov should be calculated for zoom level 1 we have to switch them on zoom
                if (cameraParameters.isZoomSupported()) {
                    // Zoom ratios are in hundredths, so 100 means 1x; with h = 60 and a ratio of
                    // 200, atan(100*tan(30°)/200)*2 is about 32.2 degrees.
                    int zoom = cameraParameters.getZoomRatios().get(cameraParameters.getZoom());
                    float hHalf = h/2, vHalf=v/2;

                    horizontalFov = (float)Math.toDegrees(Math.atan(100.0 * Math.tan(Math.toRadians(hHalf)) / zoom)*2);
                    verticalFov = (float)Math.toDegrees(Math.atan(100.0 * Math.tan(Math.toRadians(vHalf)) / zoom)*2);
                } else {
                    horizontalFov = h;
                    verticalFov = v;
                }
            } catch (Exception e) {
                horizontalFov = -1;
                verticalFov = -1;
                Log.d( TAG, "Error getting FoV angles" );
            }

            // The range check uses the raw angles h and v, not the zoom-adjusted values, so a
            // zoomed camera is judged by what the driver reported.
            validFov = (horizontalFov != -1)
                    && (verticalFov != -1)
                    && (h >= MIN_FOV_HORIZONTAL && h <= MAX_FOV_HORIZONTAL)
                    && (v >= MIN_FOV_VERTICAL   && v <= MAX_FOV_VERTICAL);
        }

        if (!validFov) {
            // if camera parameters don't contain a valid field of view we calculate a field of view which preserves the
            // field of view of DEFAULT_FOV_HORIZONTAL with respect to the ratio between camera preview height and width
            horizontalFov = DEFAULT_FOV_HORIZONTAL;
            if (cameraParameters == null || cameraParameters.getPreviewSize() == null) {
                verticalFov = DEFAULT_FOV_VERTICAL;
            }
            else {
                // Keeps the horizontal default and scales by preview height/width: a 640x480
                // preview gives 54 * 480 / 640 = 40.5 degrees.
                verticalFov = DEFAULT_FOV_HORIZONTAL* cameraParameters.getPreviewSize().height/ cameraParameters.getPreviewSize().width;
            }
        }
    }

    @Override
    public void setCullingDistance(float cullingDistance) {
        gameplay.setCullingDistance(cullingDistance);
    }

    @Override
    public float getCullingDistance() {
        return gameplay.getCullingDistance();
    }

    public void setFarClippingPlane(float farClippingPlane) {
        gameplay.setFarClippingPlane(farClippingPlane);
    }

    /**
     * Runs gameplay.onDestroy on a separate thread and blocks until it finishes; an interrupt
     * while waiting is turned into a RuntimeException.
     */
    public void destroy(){
        final Thread pauseThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if ( gameplay != null ) {
                    gameplay.onDestroy();
                }
            }
        });

        try {
            pauseThread.start();

            if (pauseThread.isAlive()){
                pauseThread.join();
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Could not join pause/destroy thread in Evvivo SDK gameplay3d view, please check life-cycle calls");
        }
    }

    public void onResume() {
        if (display != null) {
            super.onResume();
        }
        // Rendering is enabled before gameplay resumes so the next drawn frame already renders
        // content.
        start();
        gameplay.onResume();
    }

    /**
     * Stops rendering first, then waits for gameplay.onPause on a helper thread; an interrupt only
     * logs and lets the pause continue.
     */
    public void onPause() {


        if (display != null) {
            super.onPause();
        }
        stop();
        final Thread pauseThread = new Thread(new Runnable() {
            @Override
            public void run() {

                if ( gameplay != null ) {
                    gameplay.onPause();
                }
            }
        });
        pauseThread.start();

        try {
            if (pauseThread.isAlive())
                pauseThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards the display rotation only when it differs from the last value; the initial -1 makes
     * the first call always forward.
     */
    public void updateOrientation() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int orientation = wm.getDefaultDisplay().getRotation();
        if ( orientation != this.displayRotation ) {
            orientationChanged( orientation );
            this.displayRotation = orientation;
        }
    }

    class GameplayRenderer implements Renderer {

        /**
         * Starts at -1 so the first successfully read display mode is always forwarded to the
         * core.
         */
        private int lastDisplayMode = -1;

        @Override
        public void onDrawFrame(GL10 gl) {

            if (renderingEnabled) {

                // retrieve current display mode and compare to last display mode state
                try {
                    Integer dispMode = (Integer) displayModeMethod.invoke(display);
                    if (dispMode != lastDisplayMode) {
                        lastDisplayMode = dispMode;
                        // Assumes this view sits two levels below an ArchitectView; a different
                        // hierarchy throws a ClassCastException swallowed below.
                        ArchitectView av = (ArchitectView) Gameplay3dView.this.getParent().getParent();
                        av.setDisplayMode3dInCore(lastDisplayMode == 1);
                    }
                } catch (Exception e) {
                }

                // Field of view is recomputed on the GL thread only after new camera parameters
                // arrive, and the value passed depends on portrait or landscape.
                if (parametersChanged && cameraParameters != null) {
                    parametersChanged = false;
                    updateFieldOfView();
                    gameplay.setFieldOfView(ScreenUtils.isPortrait(getContext()) ? verticalFov : horizontalFov);
                    // renderListener must be set before rendering is enabled; it is dereferenced
                    // without a null check here and in the surface callbacks.
                    renderListener.onSurfaceChanged();
                }

                gameplay.onDrawFrame();

                renderListener.onFrameDrawn();
                FrameNotifier.INSTANCE.onFrameRendered();
            }

            // Capture runs even when rendering is disabled and is retried every frame until the
            // view has a non-zero size; the callback fires once. The request is taken under the
            // lock that setCaptureScreenCallback holds, so a new request is kept for the next frame.
            synchronized (Gameplay3dView.this) {
                if (captureRequested && captureCallback != null && getWidth() > 0 && getHeight() > 0) {
                    final ArchitectView.CaptureScreenCallback callback = captureCallback;
                    captureRequested = false;
                    captureCallback = null;
                    callback.onScreenCaptured(captureBitmap(getWidth(), getHeight(), gl));
                }
            }
        }

        /** Called when the surface is created or recreated. */
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            gl.glDisable(GL10.GL_DITHER);
            gl.glClearColor(0, 0, 0, 0);
            gl.glEnable(GL10.GL_CULL_FACE);
            gl.glShadeModel(GL10.GL_SMOOTH);
            gl.glEnable(GL10.GL_DEPTH_TEST);
            gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);

            // Lowers the GL thread priority slightly; this runs on the render thread, so only that
            // thread is affected.
            Process.setThreadPriority(Process.THREAD_PRIORITY_LESS_FAVORABLE);
            gameplay.setResourcePath("file:///android_asset");
            gameplay.onSurfaceCreated();
            renderListener.onSurfaceCreated();
            // Orientation is pushed after the surface exists so gameplay receives the current
            // rotation with a fresh surface.
            updateOrientation();
        }

        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // GL state is reapplied here as well as on creation so a resized or recreated surface
            // starts from the same settings.
            gl.glViewport(0, 0, width, height);
            gl.glDisable(GL10.GL_DITHER);
            gl.glClearColor(0, 0, 0, 0);
            gl.glEnable(GL10.GL_CULL_FACE);
            gl.glShadeModel(GL10.GL_SMOOTH);
            gl.glEnable(GL10.GL_DEPTH_TEST);
            gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);

            if ( cameraParameters != null ) {
                updateFieldOfView();
                gameplay.setFieldOfView(ScreenUtils.isPortrait(getContext()) ? verticalFov : horizontalFov);
            }

            gameplay.onSurfaceChanged(width, height);
            renderListener.onSurfaceChanged();
            updateOrientation();
        }
    }

    class EglContextFactory implements EGLContextFactory {
        private static final int EGL_CONTEXT_CLIENT_VERSION                          = 0x3098;
        private static final int EGL_CONTEXT_CLIENT_VERSION_OPENGLES2                = 2;

        public EGLContext createContext(final EGL10 egl, final EGLDisplay display, final EGLConfig config) {

            // 0x3098 is EGL_CONTEXT_CLIENT_VERSION; without this attribute the context would not
            // be OpenGL ES 2, which matches setEGLContextClientVersion(2).
            final int[] attrib_list = { EGL_CONTEXT_CLIENT_VERSION, EGL_CONTEXT_CLIENT_VERSION_OPENGLES2, EGL10.EGL_NONE };

            final EGLContext c = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);
            return c;
        }

        public void destroyContext(final EGL10 egl, final EGLDisplay display, final EGLContext context) {
            egl.eglDestroyContext(display, context);
        }
    }

    private class EglWindowSurfaceFactory implements GLSurfaceView.EGLWindowSurfaceFactory {

        public EGLSurface createWindowSurface(final EGL10 egl, final EGLDisplay display, final EGLConfig config, final Object nativeWindow) {

            final int[] value = new int[1];
            // Both attribute queries overwrite the same array and their results are not read; the
            // surface is created with default attributes.
            egl.eglGetConfigAttrib(display, config, EGL10.EGL_BUFFER_SIZE, value);

            egl.eglGetConfigAttrib(display, config, EGL10.EGL_CONFIG_ID, value);

            final EGLSurface eglSurface = egl.eglCreateWindowSurface(display, config, nativeWindow, null);

            return eglSurface;
        }

        public void destroySurface(final EGL10 egl, final EGLDisplay display, final EGLSurface surface) {
            egl.eglDestroySurface(display, surface);
        }
    }

    @Override
    public boolean handleMessage(Object value) {
        return true;
    }

    @Override
    public boolean start() {
        return renderingEnabled = true;
    }

    @Override
    public void stop() {
        renderingEnabled = false;
    }

    @Override
    public void release() {
        destroy();
    }

    @Override
    public boolean isRunning() {
        return renderingEnabled;
    }

    @Override
    public String getName() {
        return "renderservice";
    }

    @Override
    public void invalidateSurface() {
        postInvalidate();
    }

    @Override
    public void orientationChanged(int orientation) {
        gameplay.orientationChanged(orientation);
    }

    /**
     * Helper method to get the bitmap of the screen shot
     *
     * @param screenShotWidth   width of the screen shot in px
     * @param screenShotHeight  height of the screen shot in px
     * @param gl                valid GL10 object
     * @return the screen content bitmap for given size parameters
     */
    private Bitmap captureBitmap(int screenShotWidth, int screenShotHeight, GL10 gl) {
        // Uses width*height ints plus a direct buffer of 4 bytes per pixel; large views make this
        // several megabytes per capture.
        int bitmapSource[] = new int[screenShotWidth * screenShotHeight];
        // we only have ByteBuffer for one dimensional data which has to be 4 times
        // the number of pixels on screen and one int value is made up of four bytes
        final ByteBuffer byteBuffer = ByteBuffer.allocateDirect(screenShotWidth * screenShotHeight * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        gl.glReadPixels(0, 0, screenShotWidth, screenShotHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, byteBuffer);
        IntBuffer intBufferRGBA = byteBuffer.asIntBuffer();
        intBufferRGBA.get(bitmapSource);
        // we have no direct data access in a bitmap. so we create a bitmap from the read pixel data and then
        // copy it into a short array of data, which is again dumped to a short buffer and re-created as a correctly oriented bitmap
        Bitmap b = Bitmap.createBitmap(screenShotWidth, screenShotHeight, Bitmap.Config.RGB_565);
        // glReadPixels returns rows bottom-up, so a negative stride starting at the last row flips
        // the image vertically.
        b.setPixels(bitmapSource, screenShotWidth * (screenShotHeight - 1), -screenShotWidth, 0, 0, screenShotWidth, screenShotHeight);
        short sBuffer[] = new short[screenShotWidth * screenShotHeight];
        ShortBuffer sb = ShortBuffer.wrap(sBuffer);
        b.copyPixelsToBuffer(sb);
        // swap the R and B colors of the read bitmap to generate an RGB_565 image
        for (int i = 0; i < screenShotWidth * screenShotHeight; ++i) {
            short v = sBuffer[i];
            int r = (v & 0x1F) << (11);     // moves blue color value to red color
            int g = (v & 0x7E0);            // retain green color value
            int blue = (v & 0xF800) >> (11);  // moves red color value to blue
            sBuffer[i] = (short) (r | g | blue);
        }
        // copyPixelsToBuffer advanced the buffer position; it must be rewound before copying back.
        sb.rewind();
        b.copyPixelsFromBuffer(sb);
        return b;
    }

    /**
     * Capture the current screenshot which is displayed in the ArchitectView. Result can
     * be retrieved via the given callback.
     *
     * @param callback , callback implementation to get notified when capture was
     *                       successful
     */
    public synchronized void setCaptureScreenCallback(ArchitectView.CaptureScreenCallback callback) {
        this.captureCallback = callback;
        this.captureRequested = true;
    }

    @Override
    public void setRenderListener(RenderListener listener) {

        this.renderListener = listener;
    }

    public void connectNative(long ptr) {
        gameplay.connectNative(ptr);
    }

    public static final String TAG = "Gameplay3dView";
}
