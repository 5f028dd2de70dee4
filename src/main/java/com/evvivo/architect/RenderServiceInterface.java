package com.evvivo.architect;

import com.evvivo.common.services.PlatformService;

import unnamed.RenderListener;

/**
 * Extends the platform service contract with rendering controls: culling distance, surface redraw,
 * orientation updates and a render listener.
 */
interface RenderServiceInterface extends PlatformService {
    void setCullingDistance(float cullingDistance);
    float getCullingDistance();
    void invalidateSurface();
    void orientationChanged(int orientation);
    void setRenderListener(RenderListener listener);
}
