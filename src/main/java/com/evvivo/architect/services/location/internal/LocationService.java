/*
 * Connects a location listener and a native location object to the platform service lifecycle,
 * creating the native object on demand, reporting start to the listener and tracking whether it
 * runs.
 */
package com.evvivo.architect.services.location.internal;

import com.evvivo.common.PlatformService;

/**
 * {@link PlatformService} implementation for the location service.
 */
public class LocationService implements PlatformService {
    public static final String LOCATION_SERVICE_NAME = "location";

    private LocationListener listener;
    /**
     * Null until the first start or stop, so isRunning returns false before either is called.
     */
    private State state;
    private AndroidLocationServiceInterface nativeInterface; // reference used to release native library object upon destruction

    public LocationService(LocationListener listener) {
        this.listener = listener;
    }

    @Override
    public long createNativeService(long nativeCallbackPointer) {
        // Assigned only here, so destroy and getNativeInterface need this call to have run first.
        nativeInterface = new AndroidLocationServiceInterface();
        return nativeInterface.getNativePtr();
    }

    @Override
    public boolean start() {
        // The listener hears of the start before the state changes, and start reports success in
        // every case.
        listener.onLocationServiceStarted();
        state = State.STARTED;
        return true;
    }

    @Override
    public boolean isRunning() {
        return state == State.STARTED;
    }

    @Override
    public void stop() {
        state = State.STOPPED;
    }

    @Override
    public void destroy() {
        nativeInterface.destroyNative();
    }

    /**
     * Returns the JNI interface of the location service.
     */
    public AndroidLocationServiceInterface getNativeInterface() {
        return nativeInterface;
    }
}
