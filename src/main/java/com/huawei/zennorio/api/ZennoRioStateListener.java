package com.huawei.zennorio.api;

/**
 * Receives each state as an int code together with a message string.
 */
public interface ZennoRioStateListener {

    /**
     * Notify the state of ZennoRio application.
     */
    void onNotify(int state, String msg);
}
