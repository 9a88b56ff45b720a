package com.huawei.zennorio.jniwrapper;

import android.graphics.Bitmap;
import android.view.Surface;

import java.util.HashMap;

/**
 * All members are static natives, so the class keeps no Java-side state and needs no instance.
 */
public class JNIWrapper {
    static {
        // If this load fails, class initialization fails and no method of this class can be called
        // afterwards.
        System.loadLibrary("cloudapp");
    }

    /*
     * send data to server
     * @param msgID msg ID
     * @param buffer buffer contains the msg
     * @param size the size of buffer
     * @return true if success
     */
    public static native boolean sendData(byte msgID, byte[] buffer, int size);

    /**
     * recv data server
     */
    public static native int recvData(byte msgID, byte[] buffer, int size);

    /**
     * simulate the motion event
     * @param action action value
     * @param x x value
     * @param y y value
     * @param index the index ,start from 0
     * @param totalCount the total count
     */
    public static native boolean sendTouchEvent(int action, int x, int y, int index, int totalCount);

    /**
     * send key event to server
     */
    public static native boolean sendKeyEvent(int action, int value);

    /**
     * send motion event to server
     */
    public static native boolean sendMotionEvent(int x, int y, int type, int param);

    public static native void setJniConf(String key, String value);

    /**
     * init the connection to server
     * @param surface surface to show player
     * @param isEnableAudio true is enable audio
     * @return true if suc
     */
    public static native boolean startXApi(Surface surface, boolean isEnableAudio);

    public static native void stopXApi(boolean isReleaseSurface);

    public static native boolean reconnect();

    public static native String getShowDetailString();

    public static native int getJniStatus();

    public static native int getRunningState();

    public static native int getSessionIdState();

    public static native int getPlayTimeoutState();

    public static native int getSendCmdState();

    public static native boolean getConnectStatus();

    public static native void registerCasJNICallback(Object obj);

    public static native int getLag();

    public static native void setLogPath(String path);

    public static native void setLogEnable(boolean enable);

    public static native void setLogLevel(int level);

    public static native boolean setImageQuality(String width, String height);

    public static native boolean setMediaConfig(HashMap<String, String> config);

    public static native boolean setWinRotation(int direction);

    public static native Bitmap getBitmap();

    /**
     * These counters are int here, while the CASClient versions return long.
     */
    public static native int getRecvdVideoFrameCount();

    public static native int getRecvdMediaFlowCount();

    public static native int enableRemoteIme(boolean enable);

    public static native int enableStatData(boolean enable);

    public static native HashMap<String, String> getReportStatisticInfo();
}
