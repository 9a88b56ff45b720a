package com.huawei.zennorio.api;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * Public SDK surface. ZennoRioManager.CreateZennoRioInstance returns one shared ZennoRioImpl to
 * every caller, so listeners, mute state and settings passed through these methods all go to that
 * same object. enableRemoteIME reports its result as an int, getDetailString returns a text
 * summary meant for debugging, and the stat listener is called at the interval, in seconds, given
 * when it is registered.
 */
public interface IZennoRio {

    /**
     * Get ZennoRio SDK version
     *
     * @return ZennoRio SDK version
     */
    String getVersion();


    /**
     * Initialize ZennoRio SDK
     *
     * @param context Context
     * @param devType Device Type
     */
    void init(Context context, ZennoRioParas.DevType devType);

    /**
     * DeInitialize ZennoRio SDK
     */
    void deinit();

    /**
     * Start ZennoRio application with extra parameters
     *
     * @param context:       Activity
     * @param videoLayout:   ViewGroup
     * @param extraParameters : Extra parameters which users specify.
     */
    void startCloudApp(Activity context, ViewGroup videoLayout, Map<String, String> extraParameters);

    /**
     * Exit ZennoRio application
     */
    void exitCloudApp();

    /**
     * Mute ZennoRio application.
     */
    void mute();

    /**
     * Unmute ZennoRio application.
     */
    void unmute();

    /**
     * Set the resolution of video.
     *
     * @param resolution Resolution
     */
    void setResolution(ZennoRioParas.Resolution resolution);

    /**
     * Set advanced media configs with key-value style
     *
     * @param mediaConfig media configs
     */
    void setMediaConfig(HashMap<String, String> mediaConfig);

    /**
     * Set the display mode of video display
     *
     * @param mode DisplayMode
     */
    void setDisplayMode(ZennoRioParas.DisplayMode mode);

    /**
     * Register ZennoRio status listener to get the status
     * of ZennoRio application
     *
     * @param listener ZennoRioStateListener
     */
    void registerCloudAppStateListener(ZennoRioStateListener listener);

    /**
     * Register ZennoRio data listener to get CloudPhone's data
     *
     * @param listener ZennoRioDataListener
     */
    void registerCloudAppDataListener(ZennoRioDataListener listener);

    /**
     * Register Orientation Listener to get notify orientation changed
     *
     */
    void registerOnOrientationChangeListener(ZennoRioOrientationChangeListener listener);

    /**
     * Send User-defined ZennoRio data to CloudPhone
     *
     * @param data byte[]
     */
    void sendDataToZennoRio(byte[] data);

    /**
     * Get Round Trip Time from CloudPhone
     *
     * @return round trip time
     */
    int getRtt();

    /**
     * Get video frame count from CloudPhone
     *
     * @return video frame number
     */
    long getRecvdVideoFrameCount();

    /**
     * Get media flow from CloudPhone
     *
     * @return media flow size
     */
    long getRecvdMediaFlowCount();

    /**
     * To enable or disable Debug Log.
     *
     * @param enabled is true to enable debug log.
     */
    void enableDebugLog(boolean enabled);


    /**
     * To request or cancel to Enable remote side IME.
     *
     * @param on is true to request to enable remote ime, false to cancel remote ime.
     */
    int enableRemoteIME(boolean on);


    /**
     * Retrieve the detail string of the SDK, which could facilitate user's debugging.
     */
    public String getDetailString();

    /**
     * Register video decoder real-time statistics data listener, the reporting period is define as intervalInSecond.
     *
     * @param listener is the listener which will receive the data
     * @param intervalInSecond is the interval, counted in seconds.
     */
    void registerStatDataListener(ZennoRioStatDataListener listener, int intervalInSecond);
}
