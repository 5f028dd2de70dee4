package com.evvivo.architect;

import android.app.Activity;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

import com.evvivo.common.sensors.DeviceOrientationListener;
import com.evvivo.common.services.PlatformService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.RenderService;

/**
 * The manager that contains the services (sensors, render) of an ArchitectView.
 */
class ServiceManager {

	/**
	 * Keyed by getName, so a second service reporting the same name would replace the first.
	 */
	private final Map<String, PlatformService> services;
	private final SensorService sensorService;
	private final RenderService renderService;
	private final ArchitectView architectView;
	private final Activity activity;
	private final OrientationEventListener orientationListener;
	private final List<ArchitectView.SensorAccuracyChangeListener> accuracyListeners;

	private long nativePtr;

	/**
	 * lastOrientation starts at 0, so orientationInitialized lets the first reading through even
	 * when it is 0.
	 */
	private int lastOrientation = 0;
	private boolean orientationInitialized = false;

	private final DeviceOrientationListener sensorListener = new DeviceOrientationListener() {
		@Override
		public void onRelativeDeviceOrientationChanged(int relativeAngle) {

		}

		@Override
		public void onDeviceAlignmentChanged(float[] deviceAlignmentMatrix, float delay) {
			ServiceManager.this.setOrientationMatrix(deviceAlignmentMatrix);
		}

		@Override
		public void onCompassAccuracyChanged(int compassAccuracy) {
			// Every registered listener gets the same value, in registration order; with none
			// registered the change is dropped.
			Iterator<ArchitectView.SensorAccuracyChangeListener> iter = ServiceManager.this.accuracyListeners.iterator();
			while ( iter.hasNext() ) {
				final ArchitectView.SensorAccuracyChangeListener listener = iter.next();
				listener.onCompassAccuracyChanged(compassAccuracy);
			}
		}

		@Override
		public void onAbsoluteDeviceOrientationChanged(int orientationAngle) {
			if (ServiceManager.this.renderService != null)
				ServiceManager.this.renderService.onDeviceOrientationChanged(orientationAngle);
			externalOrientationListener.onOrientationChanged(orientationAngle);
		}
	};
	private OrientationEventListener externalOrientationListener;

	public ServiceManager(Activity activity, RenderService renderService, ArchitectView architectView) {

		this.architectView = architectView;
		this.services = new HashMap<String, PlatformService>();
		this.activity = activity;
		this.accuracyListeners = new ArrayList<ArchitectView.SensorAccuracyChangeListener>();

		this.sensorService = new SensorService(activity, sensorListener);
		this.services.put(sensorService.getName(), sensorService);

		this.renderService = renderService;
		this.services.put(this.renderService.getName(), this.renderService);

		this.createNative();


		// The listener stays off until resumeServices enables it; SENSOR_DELAY_GAME sets how often
		// Android delivers angles.
		this.orientationListener = new OrientationEventListener(activity, SensorManager.SENSOR_DELAY_GAME) {
			@Override
			public void onOrientationChanged(int adjOrientationAngle) {

				// The angle passed to this callback is compared and forwarded.
				final int newScreenOrientation = adjOrientationAngle;

				// Forwards only changed angles: readings 90, 90, 95 forward 90 and then 95.
				if (!orientationInitialized || newScreenOrientation != lastOrientation) {

					lastOrientation = newScreenOrientation;
					orientationInitialized = true;

					sensorListener.onAbsoluteDeviceOrientationChanged(newScreenOrientation);
				}

			}
		};
	}

	public SensorService getSensorService() {
		return this.sensorService;
	}

	public RenderService getRenderService() {
		return this.renderService;
	}

	/**
	 * Returns false for an unknown name, otherwise whatever the service's handleMessage returns.
	 */
	public boolean dispatchToService(String name, Object message) {
		final PlatformService service = services.get(name);
		return service != null ? service.handleMessage(message) : false;
	}

	/**
	 * Only services already started get onResume; stopped ones stay untouched until startService.
	 */
	public void resumeServices() {
		orientationListener.enable();
		for (PlatformService theService : services.values()) {
			if (theService.isRunning()) {
				theService.onResume();
			}
		}
	}

	public void pauseServices() {
		orientationListener.disable();
		for (PlatformService theService : services.values()) {
			if (theService.isRunning()) {
				theService.onPause();
			}
		}
	}

	public void destroyServices() {
		for (PlatformService theService : services.values()) {
			theService.release();
		}
		destroyNative();
	}

	/**
	 * Skips unknown or already running services and reports each start result to native code; it
	 * returns true in every case.
	 */
	public boolean startService(String name) {
		final PlatformService service = services.get(name);

		if(service != null && !service.isRunning()) {

			if(service.start()) {
				platformServiceStarted(name);

			} else {
				platformServiceFailed(name, "could not start service");
			}

		}

		return true;
	}

	public void stopService(String name) {

		final PlatformService service = services.get(name);

		// A null or finishing activity leaves the service running until destroyServices releases
		// it.
		if(activity != null && !activity.isFinishing() && service != null && service.isRunning()) {
			service.stop();
		}
	}

	public void onServiceStopped(String name) {
	}

	public void addSensorAccuracyListener(final ArchitectView.SensorAccuracyChangeListener sensorAccuracyChangeListener) {
		this.accuracyListeners.add(sensorAccuracyChangeListener);
	}

	public void removeSensorAccuracyListener(final ArchitectView.SensorAccuracyChangeListener sensorAccuracyChangeListener) {
		this.accuracyListeners.remove(sensorAccuracyChangeListener);
	}

	/**
	 * The manager and the sensor service get the same pointer; the render service is not linked
	 * here.
	 */
	public void connectNative( long nativeArchitectViewPointer ) {
		setNativeArchitectView(nativeArchitectViewPointer);
		sensorService.connectNative( nativeArchitectViewPointer );
	}

	public void setExternalOrientationListener(final OrientationEventListener orientationEventListener) {
		externalOrientationListener = orientationEventListener;
	}

	public long getNativePointer() {
		return nativePtr;
	}

	public native void createNative();
	public native void destroyNative();


	private native void platformServiceStarted(String name);
	private native void platformServiceFailed(String name, String message);
	private native void setOrientationMatrix(float[] matrix);

	private native void setNativeArchitectView(long nativePointer);



	private static final String TAG = ServiceManager.class.getSimpleName();
}
