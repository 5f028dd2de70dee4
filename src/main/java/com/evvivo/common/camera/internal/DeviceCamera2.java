package com.evvivo.common.camera.internal;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;

import com.evvivo.common.camera.CameraSettings;
import com.evvivo.common.camera.CameraSize;
import com.evvivo.common.debug.internal.Logger;
import com.evvivo.common.orientation.internal.OrientationListener;
import com.evvivo.common.startup.StartupConfiguration;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;

public class DeviceCamera2 implements ServiceDelegate, CameraController, OrientationListener {

	private final String logTag = "DeviceCamera2";

	private final CameraListener listener;

	private final CameraSize previewSize;
	private final boolean cameraLandscape;

	private final CameraManager cameraManager;

	private int textureId;
	private CameraSettings.CameraPosition cameraPosition;
	private CameraSettings.CameraFocusMode focusMode;
	private boolean flashEnabled;
	private float zoomLevel;
	private float manualFocusDistance;

	//Android Camera
	private HandlerThread backgroundThread;
	private Handler backgroundHandler;
	private CameraDevice cameraDevice;
	private CameraCaptureSession captureSession;
	private CaptureRequest.Builder requestBuilder;
	private ImageReader imageReader;
	private AndroidCameraInterface cameraInterface;
	private CameraCharacteristics characteristics;

	private State state = State.STOPPED;

	/**
	 * DeviceCamera interface constructor.
	 *
	 * @param context A context.
	 * @param startupConfiguration A configuration object to provide initialization values.
	 * @param listener A listener which is called when the camera is open or aborted.
	 * @param textureID The open gl texture set on the surface.
	 */
	DeviceCamera2(final Context context, final StartupConfiguration startupConfiguration, final CameraListener listener, int textureID) {
		this.listener = listener;
		this.textureId = textureID;

		this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

		this.cameraLandscape = CameraUtils.isLandscape(context);
		this.previewSize = CameraUtils.getPreviewSize(context, startupConfiguration.getCameraResolution(), startupConfiguration.getCameraPosition(), true);

		this.cameraPosition = startupConfiguration.getCameraPosition();
		this.focusMode = startupConfiguration.getCameraFocusMode();
		this.manualFocusDistance = startupConfiguration.getCameraManualFocusDistance();
	}

	/**
	 * Initializes the native camera interface class.
	 *
	 * @param serviceHandle
	 * 		the native handle to the service pointer
	 * @return the native camera interface handle
	 */
	@Override
	public long initCameraInterface(long serviceHandle) {
		cameraInterface = new AndroidCameraInterface(serviceHandle);
		cameraInterface.setTargetTextureId(textureId);
		cameraInterface.updatePreviewSize(previewSize.getWidth(), previewSize.getHeight());
		cameraInterface.setCameraLandscape(cameraLandscape);

		return cameraInterface.getNativePtr();
	}

	/**
	 * Starts a camera capture session
	 *
	 * @return true, if the Camera has been started successfully
	 */
	@Override
	public boolean startCamera() {
		if (cameraManager == null) {
			Logger.e(logTag, "startCamera: Could not get CameraManager.");
			listener.onCameraOpenAbort();
			return false;
		}

		if (cameraInterface == null) {
			Logger.e(logTag, "startCamera: CameraService was not initialized yet.");
			listener.onCameraOpenAbort();
			return false;
		}

		startBackgroundThread();
		if (backgroundHandler == null) {
			Logger.e(logTag, "startCamera: Background handler is undefined.");
			stopAndAbort();
			return false;
		}

		try {
			// Check if the camera exists for the selected camera position.
			String cameraId = CameraUtils.findCameraId(cameraManager, cameraPosition);
			if (cameraId == null) {
				Logger.e(logTag, "startCamera: Could not find Camera for position " + cameraPosition.name());
				stopAndAbort();
				return false;
			}

			if (cameraInterface != null) {
				CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
				final int cameraFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
				if (cameraFacing == CameraCharacteristics.LENS_FACING_BACK) {
					cameraInterface.setCameraPosition(true); // is back
				} else if (cameraFacing == CameraCharacteristics.LENS_FACING_FRONT) {
					cameraInterface.setCameraPosition(false); // is front
				} else {
					Log.e(logTag, "Unknown camera position: " + cameraFacing);
					// An external or unknown lens is reported to the native side as a back camera.
					cameraInterface.setCameraPosition(true);
				}
			}

			// Start to open the camera.
			state = State.STARTED;
			cameraManager.openCamera(cameraId, deviceStateCallback, backgroundHandler);

			// update camera parameters
			this.characteristics = cameraManager.getCameraCharacteristics(cameraId);
			// calculateFieldOfView throws NullPointerException when the stream configuration map
			// is missing. That exception is not a CameraAccessException, so it propagates out of
			// startCamera without stopAndAbort.
			float[] fov = calculateFieldOfView();
			cameraInterface.updateCameraFieldOfView(fov[0]);
			Logger.i(logTag, "updateCameraFieldOfView " + fov[0]);

			// camera lens facing
			boolean mirrored = false;
			Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
			if (lensFacing != null) {
				mirrored = lensFacing == CameraCharacteristics.LENS_FACING_FRONT;
			}
			cameraInterface.setCameraMirrored(mirrored);

			// sensor rotation
			Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
			// Mirroring means a front lens. X is flagged only for a non-front sensor mounted at
			// 270 degrees, Y only for a front sensor at 90 degrees.
			boolean flippedX = (!mirrored && (sensorOrientation != null) && (sensorOrientation == 270));
			boolean flippedY = (mirrored && (sensorOrientation != null) && (sensorOrientation == 90));
			cameraInterface.setSensorPositioning(flippedX, flippedY);

			return true;
		} catch (CameraAccessException e) {
			Logger.e(logTag, "startCamera: Could not access the camera.", e);
			stopAndAbort();
		}

		return false;
	}

	/**
	 * Stop and release camera.
	 */
	@Override
	public void stopCamera() {
		state = State.STOPPED;

		if (cameraInterface != null) {
			cameraInterface.stopCamera();
		}

		if (captureSession != null) {
			// After calling stopRepeating(), all requests previously sent via this CameraCaptureSession
			// will be flushed, without waiting for them to be executed
			try {
				// Repeating requests are stopped before close so no new frames are produced while
				// the session is torn down.
				captureSession.stopRepeating();
			} catch (IllegalStateException | CameraAccessException e) {
				Logger.e(logTag, "stopCamera:", e);
			}
			captureSession.close();
			captureSession = null;
		}

		if (cameraDevice != null) {
			cameraDevice.close();
			cameraDevice = null;
		}

		if (imageReader != null) {
			try {
				imageReader.close();
			} catch (IllegalStateException e) {
				Logger.e(logTag, "stopCamera:", e);
			}
			imageReader = null;
		}

		// The listener is told about the release before the background thread is joined.
		listener.onCameraReleased();
		// The thread is stopped last, so that callbacks already queued by the closes above can
		// still run.
		stopBackgroundThread();
	}

	/**
	 * Destroy the native camera interface class.
	 */
	@Override
	public void destroy() {
		if (cameraInterface != null) {
			cameraInterface.destroyNative();
		}
	}

	@Override
	public void setDisplayRotation(int rotation) {
	}

	/**
	 * Check if the flash light is on.
	 *
	 * @return true if the flash is on
	 */
	@Override
	public boolean isFlashOn() {
		if (requestBuilder == null) {
			return false;
		}

		final Integer enabled = requestBuilder.get(CaptureRequest.FLASH_MODE);
		// Reads the pending request builder, not flashEnabled, so this is false until a session
		// has been configured.
		return enabled != null && enabled == CaptureRequest.FLASH_MODE_TORCH;
	}

	/**
	 * Enable or disable the flash light.
	 *
	 * @param on true if the flash should be enabled
	 */
	@Override
	public void setFlashOn(boolean on) {
		// Before a session exists the request is ignored and flashEnabled keeps its old value.
		if (requestBuilder != null) {
			flashEnabled = on;
			if (flashEnabled) {
				requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
			} else {
				requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
			}
			applyRepeatingRequest();
		}
	}

	/**
	 * Set a zoom level
	 *
	 * @param level to set
	 */
	@Override
	public void setZoom(float level) {
		if (characteristics != null && requestBuilder != null) {
			float maxZoom = getMaxZoom();
			// Only the upper bound is clamped here; the value stored in zoomLevel is the clamped
			// one.
			if (level > maxZoom) {
				level = maxZoom;
			}

			Rect rect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
			if (rect != null) {
				int rectWidth = rect.width();
				int rectHeight = rect.height();

				// half the size of the crop region, centered on the sensor
				final int halfWidth = (int) ((((int) (rectWidth / maxZoom) - rectWidth) / maxZoom * level + rectWidth) * 0.5f);
				final int halfHeight = (int) ((((int) (rectHeight / maxZoom) - rectHeight) / maxZoom * level + rectHeight) * 0.5f);

				// The crop rectangle is in active-array coordinates, so it is centred on the
				// array's own midpoint rather than on rect.left/top.
				final int centerX = rectWidth / 2;
				final int centerY = rectHeight / 2;

				final Rect zoom = new Rect(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight);
				requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoom);

				zoomLevel = level;
				applyRepeatingRequest();
			}
		}
	}

	/**
	 * @return the current zoom level set.
	 */
	@Override
	public float getZoom() {
		return zoomLevel;
	}

	/**
	 * @return the maximum zoom factor of the current camera
	 */
	@Override
	public float getMaxZoom() {
		if (characteristics != null) {
			Float result = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
			if (result != null) {
				return result;
			}
		}
		return 1.0f;
	}

	/**
	 * @return the camera position of the current used camera
	 */
	@Override
	public CameraSettings.CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	/**
	 * Determines the available camera positions of the used system.
	 *
	 * @return BACK if exists, FRONT if exists, both if for both exists a camera.
	 */
	@Override
	public String[] getAvailableCameraPositions() {
		final ArrayList<String> positions = new ArrayList<>(2);
		try {
			if (cameraManager != null) {
				for (final String camId : cameraManager.getCameraIdList()) {
					CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(camId);
					final Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
					if (lensFacing == null) {
						continue;
					}

					// Several cameras may share one facing, so the same name can appear more than
					// once; other facings are skipped.
					if (lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
						positions.add(CameraSettings.CameraPosition.BACK.name());
					} else if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
						positions.add(CameraSettings.CameraPosition.FRONT.name());
					}
				}
			}
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
		return positions.toArray(new String[positions.size()]);
	}

	/**
	 * Sets / switches the used camera.
	 *
	 * @param position position to activate
	 */
	@Override
	public void setCameraPosition(final CameraSettings.CameraPosition position) {
		if (cameraPosition != position) {
			cameraPosition = position;
			if (state == State.STARTED) {
				// Switching only restarts a running camera; when stopped, the new position is used
				// on the next startCamera.
				stopCamera();
				startCamera();
			}
		}
	}

	/**
	 * @return the current used focus mode for this camera
	 */
	@Override
	public CameraSettings.CameraFocusMode getCameraFocusMode() {
		return focusMode;
	}

	/**
	 * Determines the available focus modes of the used system.
	 *
	 * @return CONTINUOUS, ONCE, or OFF based on the availability of the modes.
	 */
	@Override
	public String[] getAvailableFocusModes() {
		final ArrayList<String> modes = new ArrayList<>(2);
		// Empty until startCamera has loaded characteristics.
		if (characteristics != null) {
			final int[] systemModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
			if (systemModes != null) {
				for (final int modeFlag : systemModes) {
					if (modeFlag == CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO) {
						modes.add(CameraSettings.CameraFocusMode.CONTINUOUS.name());
					} else if (modeFlag == CameraCharacteristics.CONTROL_AF_MODE_AUTO) {
						modes.add(CameraSettings.CameraFocusMode.ONCE.name());
					} else if (modeFlag == CameraCharacteristics.CONTROL_AF_MODE_OFF) {
						modes.add(CameraSettings.CameraFocusMode.OFF.name());
					}
				}
			}
		}
		return modes.toArray(new String[modes.size()]);
	}

	/**
	 * Sets the focus mode this camera should be using.
	 *
	 * @param mode focus mode to activate
	 */
	@Override
	public void setCameraFocusMode(final CameraSettings.CameraFocusMode mode) {
		// Ignored before a session exists, so an early mode change is lost; the startup mode is
		// applied in onConfigured instead.
		if (requestBuilder != null && mode != focusMode) {
			if (mode == CameraSettings.CameraFocusMode.CONTINUOUS) {
				requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
				requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
			} else if (mode == CameraSettings.CameraFocusMode.ONCE) {
				requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
				// ONCE keeps the repeating request idle; the trigger goes in one capture below.
				requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
			} else if (mode == CameraSettings.CameraFocusMode.OFF) {
				requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
			} else {
				//Focus Mode not known, return
				return;
			}
			focusMode = mode;
			applyRepeatingRequest();
			if (mode == CameraSettings.CameraFocusMode.ONCE) {
				triggerAutoFocus();
			}
		}
	}

	// Checks whether the current camera supports manual sensor control.
	@Override
	public boolean isManualFocusAvailable() {
		if (characteristics != null) {
			return CameraUtils.isCapabilitySupported(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR, characteristics);
		}
		Logger.e(logTag, "isManualFocusAvailable: The camera is not initialized yet.");
		return false;
	}

	@Override
	public float getManualFocusDistance() {
		return manualFocusDistance;
	}

	@Override
	public void setManualFocusDistance(float distance) {
		if (manualFocusDistance != distance) {

			// check if the distance is between [0,1]
			if (!(distance >= 0.0 && distance <= 1.0)) {
				if (distance < 0.0) {
					distance = 0.0f;
				} else {
					distance = 1.0f;
				}
			}

			if (characteristics != null) {
				if (CameraUtils.isCapabilitySupported(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR, characteristics)) {
					if (requestBuilder != null) {
						// The stored distance changes only when the request can actually be
						// updated, so calls made before the session exists are dropped. They are
						// not replayed later.
						this.manualFocusDistance = distance;

						Float minFocusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);

						// A missing minimum focus distance makes every distance map to 0 diopters.
						if (minFocusDistance == null) {
							minFocusDistance = 0.0f;
						}

						// LENS_FOCUS_DISTANCE is in diopters, so distance 1 maps to 0 diopters
						// (infinity) and distance 0 maps to the closest focus. Example: minimum 10
						// diopters and distance 0.25 gives 7.5.
						final float focusDistance = minFocusDistance * (1.0f - distance);
						requestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, focusDistance);
						applyRepeatingRequest();
					}
				} else {
					Logger.w(logTag, "setManualFocusDistance: This camera does not support manual focus setting.");
				}
			} else {
				Logger.e(logTag, "setManualFocusDistance: The camera is not initialized yet.");
			}
		}
	}

	@Override
	public void setTargetTextureId2(int textureId) {
		// The new id is stored only when the native interface exists; otherwise the old id is
		// kept.
		if (cameraInterface != null) {
			this.textureId = textureId;
			cameraInterface.setTargetTextureId(textureId);
		}
	}

	// Forwards each YUV_420_888 frame to the native camera interface.
	private final ImageReader.OnImageAvailableListener imageAvailableListener = new ImageReader.OnImageAvailableListener() {
		@Override
		public void onImageAvailable(ImageReader imageReader) {
			if (cameraInterface == null) {
				Logger.e(logTag, "onImageAvailable: AndroidCameraInterface is not initialized.");
				stopAndAbort();
				return;
			}

			// acquireLatestImage discards older pending images. The image must be closed, or the
			// two reader slots fill and delivery stops.
			Image image = imageReader.acquireLatestImage();
			if (image != null) {
				final Image.Plane[] planes = image.getPlanes();
				if (planes == null) {
					return;
				}

				// Planes are Y, U, V in that order. The U plane's pixel and row stride are passed
				// for both chroma planes.
				final int UPixelStride = planes[1].getPixelStride();
				final int UVRowStride = planes[1].getRowStride();
				final int YRowStride = planes[0].getRowStride();

				ByteBuffer yBuffer = planes[0].getBuffer();
				ByteBuffer uBuffer = planes[1].getBuffer();
				ByteBuffer vBuffer = planes[2].getBuffer();
				cameraInterface.updateYUV(yBuffer, uBuffer, vBuffer, YRowStride, UVRowStride, UPixelStride);
				// The buffers belong to the image, so updateYUV must finish with them before
				// close() invalidates them.
				image.close();
			}
		}
	};

	private final CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {

		@Override
		public void onOpened(CameraDevice device) {
			// stopCamera may have run while openCamera was pending; in that case the freshly
			// opened device is closed, not kept.
			if (state == State.STOPPED) {
				Logger.e(logTag, "onOpened: Camera was already stopped.");
				device.close();
				return;
			}

			// The reader holds at most 2 images; together with acquireLatestImage, older frames
			// are dropped rather than queued.
			imageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 2);
			imageReader.setOnImageAvailableListener(imageAvailableListener, backgroundHandler);

			try {
				device.createCaptureSession(Collections.singletonList(imageReader.getSurface()), sessionStateCallback, backgroundHandler);
				// cameraDevice is assigned only after the session request succeeds. onConfigured
				// relies on it being non-null to know the start is still live.
				cameraDevice = device;
			} catch (CameraAccessException e) {
				Logger.e(logTag, "onOpened: Could not create a capture session.", e);
				device.close();
				stopAndAbort();
			}
		}

		@Override
		public void onDisconnected(CameraDevice device) {
			Logger.e(logTag, "onDisconnected: Camera disconnected.");
			stopAndAbort();
		}

		@Override
		public void onError(CameraDevice camera, int error) {
			String errorText = "";
			if (error == CameraDevice.StateCallback.ERROR_CAMERA_DEVICE) {
				errorText = "ERROR_CAMERA_DEVICE received, indicating that the camera device has encountered a fatal error.";
			} else if (error == CameraDevice.StateCallback.ERROR_CAMERA_DISABLED) {
				errorText = "ERROR_CAMERA_DISABLED received, indicating that the camera device could not be opened due to a device policy.";
			} else if (error == CameraDevice.StateCallback.ERROR_CAMERA_IN_USE) {
				errorText = "ERROR_CAMERA_IN_USE received, indicating that the camera device is in use already.";
			} else if (error == CameraDevice.StateCallback.ERROR_CAMERA_SERVICE) {
				errorText = "ERROR_CAMERA_SERVICE received, indicating that the camera service has encountered a fatal error.";
			} else if (error == CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE) {
				errorText = "ERROR_MAX_CAMERAS_IN_USE received, indicating that the camera device could not be opened because there are too many other open camera devices.";
			}
			Logger.e(logTag, "Callback function onError called." + errorText);
			// The device is closed and the camera released before the listener hears of the abort.
			camera.close();
			stopAndAbort();
		}
	};

	private final CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {

		@Override
		public void onConfigured(CameraCaptureSession session) {
			captureSession = session;

			// A null device or reader here means stopCamera already ran between opening and
			// configuration.
			if (cameraDevice != null && imageReader != null) {
				try {
					requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
					requestBuilder.addTarget(imageReader.getSurface());

					if (focusMode == CameraSettings.CameraFocusMode.CONTINUOUS) {
						requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
						requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
					} else if (focusMode == CameraSettings.CameraFocusMode.ONCE) {
						requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
						requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
					} else if (focusMode == CameraSettings.CameraFocusMode.OFF) {
						requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
					}
					// Same clamp as setManualFocusDistance, applied to the distance taken from the
					// startup configuration before its first use.
					manualFocusDistance = (manualFocusDistance >= 0.0f && manualFocusDistance <= 1.0f) ? manualFocusDistance : (manualFocusDistance < 0.0f) ? 0.0f : 1.0f;

					if (characteristics != null) {

						if (CameraUtils.isCapabilitySupported(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR, characteristics)) {
							Float minFocusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);

							if (minFocusDistance == null) {
								minFocusDistance = 0.0f;
							}

							// Same mapping as setManualFocusDistance: fraction 1 means infinity, 0
							// means the lens minimum focus distance.
							final float focusDistance = minFocusDistance * (1.0f - manualFocusDistance);

							requestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, focusDistance);
						}

						float maxZoom = getMaxZoom();
						if (zoomLevel > maxZoom) {
							zoomLevel = maxZoom;
						}

						Rect rect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
						if (rect != null) {
							int rectWidth = rect.width();
							int rectHeight = rect.height();

							// The same crop as setZoom builds for this level, centred on the sensor.
							final int halfWidth = (int) ((((int) (rectWidth / maxZoom) - rectWidth) / maxZoom * zoomLevel + rectWidth) * 0.5f);
							final int halfHeight = (int) ((((int) (rectHeight / maxZoom) - rectHeight) / maxZoom * zoomLevel + rectHeight) * 0.5f);
							final int centerX = rectWidth / 2;
							final int centerY = rectHeight / 2;
							final Rect zoom = new Rect(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight);
							requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoom);
						}
					}

					// Re-applies the flash state remembered from before a restart or camera
					// switch.
					if (flashEnabled) {
						requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
					} else {
						requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
					}

					// OpenGL Texture ID defines the frame is consumed
					setTargetTextureId2(textureId);

					sendRepeatingRequest(requestBuilder.build());
					if (focusMode == CameraSettings.CameraFocusMode.ONCE) {
						triggerAutoFocus();
					}
					// onCameraOpen fires only after the first repeating request was handed to the
					// session. If sendRepeatingRequest fails it calls stopAndAbort, and the camera,
					// now stopped, is not reported open.
					if (state == State.STARTED) {
						listener.onCameraOpen();
					}
				} catch (CameraAccessException e) {
					Logger.e(logTag, "onConfigured: Could not create a capture request.", e);
					stopAndAbort();
				}
			} else {
				Logger.e(logTag, "onConfigured: Camera was already stopped.");
				stopAndAbort();
			}
		}

		@Override
		public void onConfigureFailed(CameraCaptureSession session) {
			Logger.e(logTag, "onConfigureFailed: could not configure CameraCaptureSession");
			stopAndAbort();
		}
	};


	/**
	 * All setters go through here; they take effect only once a session and device exist.
	 */
	private void applyRepeatingRequest() {
		if (requestBuilder == null) {
			Logger.e(logTag, "setRepeatingRequest: no requestBuilder available");
			return;
		}
		CaptureRequest request = requestBuilder.build();
		sendRepeatingRequest(request);
	}

	private void sendRepeatingRequest(CaptureRequest request) {
		// With no device, session or handler, the request is logged and dropped rather than
		// queued.
		if (cameraDevice == null || captureSession == null || backgroundHandler == null) {
			Logger.e(logTag, "setRepeatingRequest: no camera or capture session");
			return;
		}
		try {
			captureSession.setRepeatingRequest(request, null, backgroundHandler);
		} catch (CameraAccessException e) {
			Logger.e(logTag, "onConfigured: Could not create a capture request.", e);
			stopAndAbort();
		}
	}

	/**
	 * Starts one autofocus scan with a single capture; the repeating request keeps the idle trigger.
	 */
	private void triggerAutoFocus() {
		if (cameraDevice == null || captureSession == null || backgroundHandler == null) {
			return;
		}
		requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
		try {
			captureSession.capture(requestBuilder.build(), null, backgroundHandler);
		} catch (CameraAccessException e) {
			Logger.e(logTag, "triggerAutoFocus: Could not send the autofocus trigger.", e);
		}
		requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
	}

	private float[] calculateFieldOfView() {
		// Fallback horizontal and vertical field of view in degrees, used when sensor data is
		// missing.
		final float[] fieldOfView = new float[] { 54, 42 };
		if (characteristics == null) {
			Logger.e(logTag, "calculateFieldOfView: characteristics not set -> fov = 54.0,42.0");
			return fieldOfView;
		}

		final SizeF physicalSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
		final float[] availableFocalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);

		if (physicalSize == null) {
			Logger.e(logTag, "Could not get the physical size of the camera sensor -> fov = 54.0,42.0");
			return fieldOfView;
		}

		if (availableFocalLengths == null) {
			Logger.e(logTag, "Could not get the available focal lengths -> fov = 54.0,42.0");
			return fieldOfView;
		}

		// Only the first listed focal length is used.
		final float[] baseFieldOfView = new float[] {
				CameraUtils.calculateFieldOfViewAngle(physicalSize.getWidth(), availableFocalLengths[0]),
				CameraUtils.calculateFieldOfViewAngle(physicalSize.getHeight(), availableFocalLengths[0]) };


		StreamConfigurationMap streamConfigurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);


		final Size currentSize;

		if (streamConfigurationMap == null) {
			throw new NullPointerException("StreamConfigurationMap is not available.");
		}

		// get output sizes and retrieve the first item
		currentSize = streamConfigurationMap.getOutputSizes(ImageFormat.YUV_420_888)[0];

		return CameraUtils.calculateAdjustedFieldOfView(
				baseFieldOfView[0],
				baseFieldOfView[1],
				zoomLevel * 100.0f,
				previewSize,
				new CameraSize(currentSize.getWidth(), currentSize.getHeight())
		);
	}

	/**
	 * stopCamera runs first so resources are released before the listener hears about the abort.
	 */
	private void stopAndAbort() {
		stopCamera();
		listener.onCameraOpenAbort();
	}

	/**
	 * Starts a background thread and its Handler
	 */
	private void startBackgroundThread() {
		// An existing thread is reused, so a second startCamera without stopCamera shares the same
		// handler.
		if (backgroundThread == null) {
			backgroundThread = new HandlerThread("CameraThread");
			backgroundThread.start();
			backgroundHandler = new Handler(backgroundThread.getLooper());
		} else{
			Logger.d(logTag, "startBackgroundThread: background thread is already running");
		}
	}

	/**
	 * Stops the background thread and its Handler
	 */
	private void stopBackgroundThread() {
		if (backgroundThread != null) {
			backgroundThread.quitSafely();
			// wait until the thread has terminated
			try {
				// join blocks until queued handler messages are done; afterwards no camera
				// callback can run on this thread. On the camera thread itself (a callback that
				// aborts), the thread ends after that callback, and joining it would never return.
				if (Thread.currentThread() != backgroundThread) {
					backgroundThread.join();
				}
			} catch (InterruptedException e) {
				Logger.e(logTag, "stopBackgroundThread: interruption while safely stopping the thread", e);
			} finally {
				// Cleared in finally so that an interrupted join still leaves the next startCamera
				// to create a fresh thread.
				backgroundThread = null;
				backgroundHandler = null;
			}
		} else {
			Logger.d(logTag, "stopBackgroundThread: trying to stop non-existing thread");
		}
	}

	enum State {
		STARTED,
		STOPPED
	}
}
