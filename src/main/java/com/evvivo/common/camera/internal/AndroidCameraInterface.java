package com.evvivo.common.camera.internal;

import com.evvivo.common.jni.internal.NativeBinding;

import java.nio.ByteBuffer;

/**
 * JNI bridge to the native camera service.
 */
class AndroidCameraInterface implements NativeBinding {

    /**
     * Pointer to JNI native object. This pointer should not be changed manually.
     */
    private long nativePtr;

    /**
     * Creates instance of native camera service implementation.
     *
     * @param cameraServicePointer pointer to the native camera service.
     */
    AndroidCameraInterface(long cameraServicePointer) {
        // The native object must exist before the service pointer can be stored on it, so this
        // order is required.
        createNative();
        setCameraServicePointer(cameraServicePointer);
    }

    @Override
    public long getNativePtr() {
        return nativePtr;
    }

    @Override
    public native void createNative();

    @Override
    public native void destroyNative();

    /**
     * Native methods below act on the object created by createNative and must not be called after
     * destroyNative.
     */
    public native void setCoreRendering(boolean status);

    public native void setCameraPosition(boolean backCamera);

    public native void updateCameraFieldOfView(float angleOfViewRadian);

    public native void setSensorPositioning(boolean hasRelativeAltitude, boolean hasGetOrientation);

    public native void update(byte[] data, int dataLength);

    /**
     * Separate Y, U and V planes; ySize and uvSize give the byte counts of the luma and chroma
     * planes.
     */
    public native void updateYUV(ByteBuffer y, ByteBuffer u, ByteBuffer v, int ySize, int uvSize, int strides);

    public native void setCameraLandscape(boolean cameraLandscape);

    public native void setCameraMirrored(boolean cameraMirrored);

    public native void updatePreviewSize(int width, int height);

    public native void setTargetTextureId(int targetTextureId);

    public native void stopCamera();

    private native void setCameraServicePointer(long cameraServicePointer);
}
