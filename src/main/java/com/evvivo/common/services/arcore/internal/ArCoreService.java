/*
 * Adapts an ArCoreTracker to the PlatformService lifecycle. The tracker is built once, in the
 * constructor. init creates its native side, start and stop update a local state flag and forward
 * to the tracker, and teardown destroys the native side.
 */
package com.evvivo.common.services.arcore.internal;

import android.app.Activity;

import com.evvivo.common.PlatformService;

public final class ArCoreService implements PlatformService {

    public static final String serviceName = "ar_kit_core";
    private PlatformService.State state = State.STOPPED;
    private final ArCoreTracker tracker;

    public ArCoreService(Activity activity, int textureId) {
        tracker = new ArCoreTracker(activity, textureId);
    }

    @Override
    public long init(long nativeHandle) {
        tracker.createNative();
        return tracker.getNativePtr();
    }

    @Override
    public boolean start() {
        // isStarted reads only this flag, and start always returns true.
        state = State.STARTED;
        tracker.start();
        return true;
    }

    @Override
    public boolean isStarted() {
        return state == State.STARTED;
    }

    @Override
    public void stop() {
        state = State.STOPPED;
        tracker.stop();
    }

    @Override
    public void teardown() {
        tracker.destroyNative();
    }

    public void setTextureId(int textureId) {
        tracker.updateTextureId(textureId);
    }
}
