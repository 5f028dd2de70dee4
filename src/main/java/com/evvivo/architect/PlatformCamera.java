/*
 * Wraps a native camera object: the constructor creates it and attaches it to a native architect
 * view pointer. The native methods then pass preview size, orientation, field of view, rendering
 * state and frame bytes to it, and release destroys it.
 */
package com.evvivo.architect;

public class PlatformCamera {
  /**
   * createNative runs first, so setArchitectView acts on the newly created native object.
   */
  public PlatformCamera( long nativeArchitectViewPointer ) {
    createNative();
    setArchitectView( nativeArchitectViewPointer );
  }

  public void release(){
    destroyNative();
  }

  public long getNativePointer() {
    return nativePtr;
  }

  private native void setArchitectView( long nativePointer );

  public native void SetCameraMirrored(boolean mirrored);
  public native void SetCameraLandscape(boolean landscape);
  public native void UpdatePreviewSize(int width, int height);
  public native void updateMatrixValues(int exportProjection, float v);
  public native void UpdateHorizontalFieldOfView( float horizontalFov );
  public native void SetCoreRendering( boolean enabled );
  public native void Update(byte[] data, int len );

  /** Sets sensor positioning in cam module. */
  public native void setSensorPositioning(boolean sensor, boolean position);

  public native void createNative  ();
  public native void destroyNative ();


  private long nativePtr;


}
