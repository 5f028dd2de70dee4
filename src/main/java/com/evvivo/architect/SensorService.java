package com.evvivo.architect;

import android.app.Activity;

import com.evvivo.common.sensors.DeviceOrientationListener;
import com.evvivo.common.sensors.OrientationTracker;
import com.evvivo.common.services.PlatformService;

/**
 * Exposes device orientation tracking as the platform service named "sensors_proxy". The
 * constructor initialises an OrientationTracker and creates the native side. start and stop switch
 * the tracker and its listener on and off, and serviceState records which ran last so isRunning
 * can report it. onResume and onPause do nothing, so only stop halts tracking. release frees the
 * tracker and the native object, and location fixes go straight to native code.
 */
class SensorService implements PlatformService {

    private static final int DEFAULT_DELAY = 1;
    private long nativePtr;

    private final OrientationTracker orientationTracker;
    private final DeviceOrientationListener    listener;
    private final Activity   activity;

    private State serviceState = State.STOPPED;

    public SensorService(Activity activity, DeviceOrientationListener listener) {

        this.activity = activity;
        this.orientationTracker = new OrientationTracker(activity, DEFAULT_DELAY);

        this.orientationTracker.init(activity);
        this.listener = listener;

        createNative();

    }

    /* Services */

    @Override
    public boolean handleMessage(Object aObject) {

        return true;
    }

    @Override
    public boolean start() {

        // The state is set before the tracker starts, so isRunning already reports true if
        // tracker.start throws.
        serviceState = State.STARTED;

        orientationTracker.start(activity);
        orientationTracker.addListener(listener);

        return true;
    }

    @Override
    public void stop() {

        serviceState = State.STOPPED;

        // The tracker is stopped before the listener is detached, the reverse of the order in
        // start.
        orientationTracker.stop(activity);
        orientationTracker.removeListener(listener);
    }


    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void release() {
        orientationTracker.release(activity);
        destroyNative();
    }

    @Override
    public boolean isRunning() {
        return serviceState.equals(State.STARTED);
    }

    @Override
    public String getName() {return "sensors_proxy"; }

    /* sensor manager */

    /*package*/ native void setLocation(double latitude, double longitude, double altitude, String provider, float accuracy, long sensorTimestamp);

    /*package*/ native void setLocationAltitudeUnknown(double latitude, double longitude, String provider, float accuracy, long sensorTimestamp);

    /**
     * Returns the orientation tracker's current sensor accuracy
     */
    public int getSensorAccuracy() {
        return orientationTracker.getSensorAccuracy();
    }

    /**
     * Links the native side to the architect view; ServiceManager.connectNative calls this with
     * the same pointer.
     */
    public void connectNative( long nativeArchitectViewPointer ) {
        setNativeArchitectView(nativeArchitectViewPointer);
    }

    public long getNativePointer() {
        return nativePtr;
    }

    public native void createNative();
    public native void destroyNative();

    private native void setNativeArchitectView(long nativePointer);
}
