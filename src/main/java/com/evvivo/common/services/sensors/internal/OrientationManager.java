/*
 * Shares one orientation sensor among listeners and fans its orientation, rotation-matrix and
 * accuracy callbacks out to every registered listener. The sensor runs only while the manager is
 * STARTED and at least one listener is registered. start, stop, addListener and removeListener
 * each switch the sensor when one of those two conditions changes.
 */
package com.evvivo.common.services.sensors.internal;

import android.content.Context;
import android.content.pm.PackageManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

final class OrientationManager {

    final int sensorType;
    private final OrientationSensor sensor;
    private final List<OrientationListener> listeners = new ArrayList<>();

    private State state = State.INITIALIZED;

    OrientationManager(final Context context, @Marker int sensorType) {
        this.sensorType = sensorType;

        // Picks the gyroscope-based sensor when the device reports a gyroscope, otherwise the
        // fallback sensor.
        if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)) {
            sensor = new GyroscopeOrientationSensor(context, this);
        } else {
           sensor = new FallbackOrientationSensor(context, this);
        }
    }

    void start() {
        state = State.STARTED;
        // With no listeners the sensor stays idle; for example, start() then addListener(l) starts
        // it at the add instead.
        if (!listeners.isEmpty()) {
            sensor.start();
        }
    }

    void stop() {
        state = State.STOPPED;
        if (!listeners.isEmpty()) {
            sensor.stop();
        }
    }

    void destroy() {
        state = State.DESTROYED;
        listeners.clear();
    }

    void addListener(OrientationListener listener) {
        // Checked before the add, so the sensor starts only on the change from zero listeners to
        // one.
        if (listeners.isEmpty() && state == State.STARTED) {
            sensor.start();
        }

        listeners.add(listener);
    }

    void removeListener(OrientationListener listener) {
        listeners.remove(listener);

        // Checked after the remove, so the sensor stops only when the last listener leaves.
        if (listeners.isEmpty() && state == State.STARTED) {
            sensor.stop();
        }
    }

    void notifyOrientationChanged(float[] orientation) {
        for (OrientationListener listener : listeners) {
            listener.onDeviceOrientationChanged(orientation);
        }
    }

    void notifyAccuracyChanged(int accuracy) {
        for (OrientationListener listener : listeners) {
            listener.onAccuracyChanged(accuracy);
        }
    }

    void notifyRotationChanged(float[] rotationMatrix) {
        for (OrientationListener listener : listeners) {
            listener.onDeviceRotationChanged(rotationMatrix);
        }
    }

    /**
     * Retention is SOURCE only, so the annotation does no runtime check on sensorType.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface Marker {
    }

    enum State {
        INITIALIZED,
        STARTED,
        STOPPED,
        DESTROYED,
    }
}
