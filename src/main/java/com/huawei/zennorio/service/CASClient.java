/*
 * Forwards playback, input, logging and statistics calls to a remote CasAidlInterface held in
 * mCasInterface, through one lazily created shared instance from getInstance. Callers must pass
 * the interface to setInterface first; until then every method returns at once with its default. A
 * RemoteException never reaches the caller: it is logged or printed and the method returns the
 * same false, 0, null or -1 it gives for a missing interface, so callers cannot tell a failed call
 * from a real default result. No state beyond the interface reference is kept between calls.
 */
package com.huawei.zennorio.service;

import app.zennorio.aidl.CasAidlInterface;
import app.log.Log2;
import app.model.CaptureConfig;
import app.model.ParcelableMap;

import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Surface;

import java.util.Map;

public class CASClient {
    public static final String TAG = "CASClient";

    /**
     * Shared instance, set on the first getInstance call.
     */
    public static CASClient gCASClient = null;

    /**
     * Remote interface that every method forwards to; null means none is set, and each method
     * checks it before calling.
     */
    public CasAidlInterface mCasInterface = null;

    public CASClient() {
        mCasInterface = null;
    }

    /**
     * Synchronized on the class so two threads making the first call at once cannot create two
     * instances; later calls return the same object.
     */
    public synchronized static CASClient getInstance() {
        if (gCASClient == null) {
            gCASClient = new CASClient();
        }
        return gCASClient;
    }

    /**
     * Stores the interface without checking it; passing null sends every method back to its
     * default-return path.
     */
    public void setInterface(CasAidlInterface binder) {
        mCasInterface = binder;
    }

    /**
     * Forwards idx to the remote setQuality call; does nothing when no interface is set.
     */
    public void init(int idx) {
        if (mCasInterface == null) {
            return;
        }
        try {
            mCasInterface.setQuality(idx);
        } catch (RemoteException e) {
            Log2.error(TAG, "filed to call init");
        }
    }

    public void setEncryptData(String encryptData) {
        if (mCasInterface == null) {
            return;
        }
        try {
            mCasInterface.setEncryptData(encryptData);
        } catch (RemoteException e) {
            Log2.error(TAG, "filed to call setEncryptData");
        }
    }

    public void setSurface(Surface surface) {
        if (mCasInterface == null) {
            return;
        }
        try {
            mCasInterface.setSurface(surface);
        } catch (RemoteException e) {
            Log2.error(TAG, "filed to call setSurface");
        }
    }

    /**
     * Returns the remote start result, or false both when no interface is set and when the remote
     * call fails.
     */
    public boolean start(boolean audio) {
        if (mCasInterface == null) {
            return false;
        }

        boolean res = false;
        try {
            res = mCasInterface.start(audio);
        } catch (RemoteException e) {
            Log2.error(TAG, "filed to call start");
        }

        return res;
    }

    public void stop(boolean release) {
        if (mCasInterface == null) {
            return;
        }
        try {
            mCasInterface.stop(release);
        } catch (RemoteException e) {
            Log2.error(TAG, "filed to call stop");
        }
    }

    /**
     * Forwarded with no local state change; calling pause twice, or resume without pause, is left
     * to the remote side.
     */
    public void pause() {
        if (mCasInterface == null) {
            return;
        }
        try {
            mCasInterface.pause();
        } catch (RemoteException e) {
            Log2.error(TAG, "filed to call pause");
        }
    }

    public void resume() {
        if (mCasInterface == null) {
            return;
        }
        try {
            mCasInterface.resume();
        } catch (RemoteException e) {
            Log2.error(TAG, "filed to call resume");
        }
    }

    /**
     * Maps to the remote isConnected call; false also comes from a missing interface or a failed
     * call, so false alone does not show that the remote side reported a disconnect.
     */
    public boolean isConnect() {
        if (mCasInterface == null) {
            return false;
        }
        boolean res = false;
        try {
            res = mCasInterface.isConnected();
        } catch (RemoteException e) {
            Log2.error(TAG, "filed to call isConnect");
        }
        return res;

    }

    public boolean reconnect() {
        if (mCasInterface == null) {
            return false;
        }
        boolean res = false;
        try {
            res = mCasInterface.reconnect();
        } catch (RemoteException e) {
            Log2.error(TAG, "filed to call reconnect");
        }
        return res;
    }

    /**
     * All three arguments go to the remote initLog unchanged; path is not checked here for null.
     */
    public void initLog(boolean isExternalLog, String path, int level) {
        if (mCasInterface == null) {
            return;
        }
        try {
            mCasInterface.initLog(isExternalLog, path, level);
        } catch (RemoteException e) {
            Log2.error(TAG, "filed to call initLog");
        }
    }

    /**
     * Passes the binder to the remote setCallback; unregisterListener takes no argument, so which
     * callback is dropped is decided remotely.
     */
    public void registerListener(IBinder binder) {
        if (mCasInterface == null) {
            return;
        }
        try {
            mCasInterface.setCallback(binder);
        } catch (RemoteException e) {
            Log2.error(TAG, "filed to call registerListener");
        }
    }

    public void unregisterListener() {
        if (mCasInterface == null) {
            return;
        }
        try {
            mCasInterface.unregisterListener();
        } catch (RemoteException e) {
            Log2.error(TAG, "filed to call unregisterListener");
        }
    }

    /**
     * Arguments are passed through unchanged; index is not checked against totalCount here.
     */
    public boolean sendTouchEvent(int action, int x, int y, int index, int totalCount) {
        if (mCasInterface == null) {
            return false;
        }
        boolean res = false;
        try {
            res = mCasInterface.sendTouchEvent(action, x, y, index, totalCount);
        } catch (RemoteException e) {
            Log2.error(TAG, "filed to call sendTouchEvent");
        }
        return res;
    }

    public boolean sendKeyEvent(int action, int value) {
        if (mCasInterface == null) {
            return false;
        }
        boolean res = false;
        try {
            res = mCasInterface.sendKeyEvent(action, value);
        } catch (RemoteException e) {
            Log2.error(TAG, "filed to call sendKeyEvent");
        }
        return res;
    }

    public boolean sendMotionEvent(int x, int y, int type, int param) {
        if (mCasInterface == null) {
            return false;
        }
        boolean res = false;
        try {
            res = mCasInterface.sendMotionEvent(x, y, type, param);
        } catch (RemoteException e) {
            Log2.error(TAG, "filed to call sendMotionEvent");
        }
        return res;
    }

    /**
     * Forwards the config through the remote setCaptureConfig call.
     */
    public void setCasConnectorInfo(CaptureConfig connectorInfo) {
        if (mCasInterface == null) {
            return;
        }
        try {
            mCasInterface.setCaptureConfig(connectorInfo);
        } catch (RemoteException e) {
            Log2.error(TAG, "filed to call setCasConnectorInfo");
        }
    }

    /**
     * Width and height are sent as given, with no range check here.
     */
    public void setImageQuality(int width, int height) {
        if (mCasInterface == null) {
            return;
        }
        try {
            mCasInterface.setImageQuality(width, height);
        } catch (RemoteException e) {
            Log2.error(TAG, "filed to call setImageQuality");
        }
    }

    /**
     * Sends the map through the remote setMediaInfo call without inspecting its contents.
     */
    public void setMediaConfig(ParcelableMap map) {
        if (mCasInterface == null) {
            return;
        }
        try {
            mCasInterface.setMediaInfo(map);
        } catch (RemoteException e) {
            Log2.error(TAG, "filed to call setMediaConfig");
        }
    }

    /**
     * Returns the remote getStatus value; 0 stands for no interface and for a failed call too, so
     * a 0 result is ambiguous.
     */
    public int getState() {
        if (mCasInterface == null) {
            return 0;
        }
        int state = 0;
        try {
            state = mCasInterface.getStatus();
        } catch (RemoteException e) {
            Log2.error(TAG, "filed to call getState");
        }
        return state;
    }

    /**
     * Null means no interface, a failed call, or a null returned by the remote side.
     */
    public String getShowDetailString() {
        if (mCasInterface == null) {
            return null;
        }
        String info = null;
        try {
            info = mCasInterface.getShowDetailString();
        } catch (RemoteException e) {
            Log2.error(TAG, "filed to call getShowDetailString");
        }
        return info;
    }

    /**
     * Reads the remote getLatency value; 0 when no interface is set or the call fails.
     */
    public int getLag() {
        if (mCasInterface == null) {
            return 0;
        }
        int lag = 0;
        try {
            lag = mCasInterface.getLatency();
        } catch (RemoteException e) {
            Log2.error(TAG, "filed to call getLag");
        }
        return lag;
    }

    public int getSendCmdState() {
        if (mCasInterface == null) {
            return 0;
        }
        int code = 0;
        try {
            code = mCasInterface.getSendCmdState();
        } catch (RemoteException e) {
            Log2.error(TAG, "filed to call getSendCmdState");
        }
        return code;
    }

    public int getRunningState() {
        if (mCasInterface == null) {
            return 0;
        }
        int state = 0;
        try {
            state = mCasInterface.getRunningState();
        } catch (RemoteException e) {
            Log2.error(TAG, "filed to call getRunningState");
        }
        return state;
    }

    public int getSessionIdState() {
        if (mCasInterface == null) {
            return 0;
        }
        int state = 0;
        try {
            state = mCasInterface.getSessionIdState();
        } catch (RemoteException e) {
            Log2.error(TAG, "filed to call getSessionIdState");
        }
        return state;
    }

    public int getPlayTimeoutState() {
        if (mCasInterface == null) {
            return 0;
        }
        int state = 0;
        try {
            state = mCasInterface.getPlayTimeoutState();
        } catch (RemoteException e) {
            Log2.error(TAG, "filed to call getPlayTimeoutState");
        }
        return state;
    }

    public boolean setWinRotation(int value) {
        if (mCasInterface == null) {
            return false;
        }
        boolean ret = false;
        try {
            ret = mCasInterface.setWinRotation(value);
        } catch (RemoteException e) {
            Log2.error(TAG, "filed to call setWinRotation");
        }
        return ret;
    }

    /**
     * Returns the frame from the remote captureFrame call, or null if no interface is set or the
     * call fails, so callers must null-check it.
     */
    public Bitmap getBitmap() {
        if (mCasInterface == null) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            bitmap = mCasInterface.captureFrame();
        } catch (RemoteException e) {
            Log2.error(TAG, "filed to call getBitmap");
        }
        return bitmap;
    }

    /**
     * The result is the remote startJniRecv value; false also when no interface is set or the call
     * fails.
     */
    public boolean startJniRecv() {
        if (mCasInterface == null) {
            return false;
        }
        boolean res = false;
        try {
            res = mCasInterface.startJniRecv();
        } catch (RemoteException e) {
            Log2.error(TAG, "filed to call startJniRecv");
        }
        return res;
    }

    public void stopJniRecv() {
        if (mCasInterface == null) {
            return;
        }
        try {
            mCasInterface.stopJniRecv();
        } catch (RemoteException e) {
            Log2.error(TAG, "filed to call stopJniRecv");
        }
    }

    /**
     * Sends msgID with the whole buffer through sendCommand; unlike the native sendData there is
     * no size argument, so the full array length is sent.
     */
    public boolean sendData(byte msgID, byte[] buffer) {
        if (mCasInterface == null) {
            return false;
        }
        boolean res = false;
        try {
            res = mCasInterface.sendCommand(msgID, buffer);
        } catch (RemoteException e) {
            Log2.error(TAG, "filed to call sendData");
        }
        return res;
    }

    /**
     * From here on, a RemoteException is printed as a stack trace instead of being written through
     * Log2.
     */
    public void mute(boolean mute) {
        if (mCasInterface == null) {
            return;
        }
        try {
            mCasInterface.mute(mute);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Count is returned as a long; 0 when no interface is set or the call fails.
     */
    public long getRecvdVideoFrameCount() {
        if (mCasInterface == null) {
            return 0;
        }
        long count = 0;
        try {
            count = mCasInterface.getRecvdVideoFrameCount();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return count;
    }

    public long getRecvdMediaFlowCount() {
        if (mCasInterface == null) {
            return 0;
        }
        long count = 0;
        try {
            count = mCasInterface.getRecvdMediaFlowCount();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return count;
    }

    public void enableDebugLog(boolean enable) {
        if (mCasInterface == null) {
            return;
        }
        try {
            mCasInterface.enableDebugLog(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * enable remote ime
     *
     * @param enable enable remote ime
     * @return -1 means fail else what we expected
     */
    public int enableRemoteIme(boolean enable) {
        if (mCasInterface == null) {
            return -1;
        }
        // ret keeps -1 if the remote call throws, matching the value returned when no interface is
        // set.
        int ret = -1;
        try {
            ret = mCasInterface.enableRemoteIme(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * enable stat data upload
     *
     * @param enable enable upload
     * @return -1 means fail and else actually enabled
     */
    public int enableStatData(boolean enable) {
        if (mCasInterface == null) {
            return -1;
        }
        // Same -1 default as for a missing interface, kept when the remote call throws.
        int ret = -1;
        try {
            ret = mCasInterface.enableStatData(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Unwraps the ParcelableMap and returns its map field itself, with no copy made here; null
     * when no interface is set, on failure, or when the remote side returns null.
     */
    public Map<String, String> getReportStatisticInfo() {
        if (mCasInterface == null) {
            return null;
        }
        ParcelableMap parcelableMap = null;
        try {
            parcelableMap = mCasInterface.getReportStatisticInfo();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // A null ParcelableMap from a failed call or from the remote side is caught here before
        // map is read.
        if (parcelableMap == null) {
            return null;
        }
        return parcelableMap.map;
    }

}
