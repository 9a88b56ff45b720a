package com.huawei.zennorio.api;

/**
 * Implemented by the app to receive user-defined data sent from CloudPhone.
 */
public interface ZennoRioDataListener {

    /**
     * Receive User-defined data from CloudPhone
     */
    void onRecvZennoRioData(byte[] data, int size);
}
