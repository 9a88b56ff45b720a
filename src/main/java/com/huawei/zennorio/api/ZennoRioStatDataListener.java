package com.huawei.zennorio.api;

/**
 * Receives statistics as a string, every interval given to registerStatDataListener.
 */
public interface ZennoRioStatDataListener {

    /**
     * Receive real-time Statistics data for video decoder.
     */
    void onReceiveStatData(String statData);
}
