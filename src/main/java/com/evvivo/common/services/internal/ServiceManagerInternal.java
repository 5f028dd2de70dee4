package com.evvivo.common.services.internal;

import com.evvivo.common.PlatformService;
import com.evvivo.common.debug.internal.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Service manager class. It manages all services - registers and deregisters them.
 */
public class ServiceManagerInternal {

    private static final String TAG = ServiceManagerInternal.class.getSimpleName();
    private final Map<String,PlatformService> services = new HashMap<>();
    private final ServiceFactory factory;

    public ServiceManagerInternal(ServiceFactory serviceFactory) {
        factory = serviceFactory;
    }

    /**
     * Unchecked cast: the caller's type parameter decides T, so asking for the wrong type fails
     * with ClassCastException at the call site, not here. Returns null for an unregistered name.
     */
    public <T extends PlatformService> T getService(final String name) {
        return (T)services.get(name);
    }

    /**
     * Initializes the service and registers it.
     * @param serviceName the name of the service to create
     * @param nativeHandle the handle passed on to the service
     * @return the service's native pointer, or 0 if it could not be created.
     */
    private long initService(String serviceName, long nativeHandle) {
        final PlatformService service = factory.createService(serviceName);
        if (service != null) {
            // Registered before init runs, so a service whose init returns 0 still stays in the
            // map. A second init with the same name replaces the earlier entry without tearing it
            // down.
            services.put(serviceName, service);
            return service.init(nativeHandle);
        } else {
            Logger.error(TAG, "initService: Service with name " + serviceName + " could not be initialized.");
            return 0;
        }
    }

    /**
     * Starts the service. In case the service does not exist it returns false as well.
     * @param serviceName the name of the service to start
     * @return whether the service was successfully started.
     */
    private boolean startService(String serviceName) {
        final PlatformService service = services.get(serviceName);

        if (service != null) {
            // Starting an already started service returns false, the same result as a failed
            // start, with only a debug log to tell them apart.
            if (!service.isStarted()) {
                final boolean started = service.start();
                if (!started) {
                    Logger.error(TAG, "startService: Service with name " + serviceName + " could not be started.");
                }
                return started;
            } else {
                Logger.debug(TAG, "startService: Service with name " + serviceName + " is already started.");
            }
        } else {
            Logger.error(TAG, "startService: Service with name " + serviceName + " is not registered.");
        }
        return false;
    }

    /**
     * Stops the service. In case the service does not exist nothing happens.
     * @param serviceName the name of the service to stop
     */
    private void stopService(String serviceName) {
        final PlatformService service = services.get(serviceName);

        if (service != null) {
            if (service.isStarted()) {
                service.stop();
            } else {
                Logger.debug(TAG, "stopService: Service with name " + serviceName + " is not started.");
            }
        } else {
            Logger.error(TAG, "stopService: Service with name " + serviceName + " is not registered.");
        }
    }

    /**
     * Removes/Deregisters the service from the map.
     * @param serviceName the service name to remove
     */
    private void teardownService(String serviceName) {
        final PlatformService service = services.get(serviceName);

        if (service != null) {
            // Stop always precedes teardown so a running service is never torn down while started.
            if (service.isStarted()) {
                Logger.info(TAG, "teardownService: Service with name " + serviceName + " will be stopped before teardown.");
                service.stop();
            }
            service.teardown();
            // Removed only after teardown returns; if teardown throws, the entry stays registered.
            services.remove(serviceName);
        } else {
            Logger.error(TAG, "teardownService: Service with name " + serviceName + " is not registered.");
        }
    }
}
