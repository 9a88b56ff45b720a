package com.huawei.zennorio.api;

/**
 * Implemented by the app; called with the new device orientation value.
 */
public interface ZennoRioOrientationChangeListener {

    /**
     * Notify CloudPhone if device orientation change
     */
    void onOrientationChange(int deviceOrienation);
}
