/*
 * Binds an AR tracker to a native peer through JNI. The abstract methods are the tracking
 * operations that a subclass supplies. The native methods pass frame size, pose and view matrices,
 * the projection, point-cloud and UV-coordinate buffers and tracking-state changes across to the
 * native side.
 */
package com.evvivo.common.services.arcore.internal;

import com.evvivo.common.jni.internal.NativeBinding;

import java.nio.FloatBuffer;

abstract class ArCoreInterface implements NativeBinding {
    /**
     * No Java code here assigns this field, so getNativePtr returns 0 until the native side stores
     * a value.
     */
    private long nativePtr;

    @Override
    public long getNativePtr() {
        return nativePtr;
    }

    @Override
    public native void createNative();

    @Override
    public native void destroyNative();

    native void setRenderToTextureIdInternal(int textureId);

    abstract void surfaceChanged(int width, int height);

    abstract boolean addTrackingAnchor();

    abstract void setTrackingEnabled(boolean enabled);

    abstract boolean canStartTracking();

    abstract float[] convertScreenCoordinateToPointCloudCoordinate(float screenX, float screenY);

    abstract void resetTracking();

    abstract void update();

    abstract void setTextureId(int textureId);

    native void setFrameSize(int width, int height);

    native void tracked(float[] pose, float[] view);

    native void updateUvCoordinates(FloatBuffer uvCoordinates);

    native void resetTrackingState();

    native void trackingStarted();

    native void trackingStopped();

    native void setProjection(float[] projection);

    native void updatePointCloud(FloatBuffer pointData, int pointCount, float[] poseMatrix);
}
