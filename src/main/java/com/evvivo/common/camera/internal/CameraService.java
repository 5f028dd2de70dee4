package com.evvivo.common.camera.internal;

import android.content.Context;
import android.os.Build;

import com.evvivo.common.PlatformService;
import com.evvivo.common.orientation.internal.OrientationListener;
import com.evvivo.common.startup.StartupConfiguration;

/**
 * {@link PlatformService} implementation for the camera service.
 */
public class CameraService implements PlatformService, CameraListener, OrientationListener {

    public static final String CAMERA_SERVICE_NAME = "camera";

    private ServiceDelegate cameraImpl;
    private State state = State.STOPPED;
    private CameraListener listener;

    public CameraService(Context context, CameraListener listener, StartupConfiguration configuration, int displayRotation) {
        // Camera2 is used only when both the API level is at least LOLLIPOP_MR1 and the
        // configuration enables it; either condition alone falls back to LegacyCamera.
        boolean useCamera2 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && configuration.isCamera2Enabled();
        if (useCamera2) {
            // This service is passed as the camera listener so events can be forwarded to the
            // outer listener, which may be null.
            cameraImpl = new DeviceCamera2(context, configuration, this, displayRotation);
        } else {
            cameraImpl = new LegacyCamera(context, configuration, this, displayRotation);
        }
        this.listener = listener;
    }

    @Override
    public long createNativeService(long nativeCallbackPointer) {
        return cameraImpl.createNativeService(nativeCallbackPointer);
    }

    @Override
    public boolean start() {
        // State is set to STARTED only when the implementation starts, so isRunning matches what
        // start returned.
        final boolean started = cameraImpl.start();
        if (started) {
            state = State.STARTED;
        }
        return started;
    }

    @Override
    public boolean isRunning() {
        return state == State.STARTED;
    }

    @Override
    public void stop() {
        state = State.STOPPED;
        cameraImpl.stop();
    }

    @Override
    public void destroy() {
        state = State.STOPPED;
        cameraImpl.destroy();
    }

    /**
     * Returns the camera implementation in use.
     * <p>
     * It is a {@link DeviceCamera2} instance on devices with
     * {@value android.os.Build.VERSION_CODES#LOLLIPOP_MR1} or higher when Camera2 is enabled in the
     * startup configuration, a {@link LegacyCamera} instance otherwise.
     */
    public final CameraController getCameraImpl(){
        // Both DeviceCamera2 and LegacyCamera must implement CameraController, or this cast throws
        // ClassCastException.
        return (CameraController) cameraImpl;
    }

    /*Camera listener implementation*/

    @Override
    public void onCameraOpen() {
        // A null listener is allowed; camera events are then dropped.
        if (listener != null) {
            listener.onCameraOpen();
        }
    }

    @Override
    public void onCameraReleased() {
        if (listener != null) {
            listener.onCameraReleased();
        }
    }

    @Override
    public void onCameraOpenAbort() {
        if (listener != null) {
            listener.onCameraOpenAbort();
        }
    }

    /*OrientationListener implementation*/

    @Override
    public void onDeviceRotationChanged(int deviceRotation) {
        ((OrientationListener) cameraImpl).onDeviceRotationChanged(deviceRotation);
    }
}
