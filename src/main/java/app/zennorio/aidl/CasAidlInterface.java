/*
 * Declares what the SDK can ask of the CAS service: session setup (connector config, surface,
 * quality, media info, logging), start, stop, pause and resume, touch, key and motion input,
 * commands, and state and counter queries. The nested Stub ties an implementation to the binder
 * descriptor. asInterface recovers the interface only by local lookup. So a binder reaches a
 * working interface only when service and caller share a process.
 */
package app.zennorio.aidl;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.view.Surface;

import app.model.CaptureConfig;
import app.model.ParcelableMap;

/**
 * Interface of the CAS service, called through CASClient.
 */
public interface CasAidlInterface extends IInterface {

    void setQuality(int idx) throws RemoteException;

    void setEncryptData(String encryptData) throws RemoteException;

    void setSurface(Surface surface) throws RemoteException;

    /**
     * The audio flag goes to the native start together with the surface set earlier; true means
     * the start succeeded.
     */
    boolean start(boolean audio) throws RemoteException;

    void stop(boolean release) throws RemoteException;

    void pause() throws RemoteException;

    void resume() throws RemoteException;

    boolean isConnected() throws RemoteException;

    boolean reconnect() throws RemoteException;

    void initLog(boolean isExternalLog, String path, int level) throws RemoteException;

    /**
     * The binder must carry a CasAidlListener; the service keeps its interface and registers
     * itself for native command callbacks.
     */
    void setCallback(IBinder binder) throws RemoteException;

    void unregisterListener() throws RemoteException;

    boolean sendTouchEvent(int action, int x, int y, int index, int totalCount) throws RemoteException;

    boolean sendKeyEvent(int action, int value) throws RemoteException;

    boolean sendMotionEvent(int x, int y, int type, int param) throws RemoteException;

    void setCaptureConfig(CaptureConfig captureConfig) throws RemoteException;

    void setImageQuality(int width, int height) throws RemoteException;

    void setMediaInfo(ParcelableMap map) throws RemoteException;

    int getStatus() throws RemoteException;

    String getShowDetailString() throws RemoteException;

    int getLatency() throws RemoteException;

    int getSendCmdState() throws RemoteException;

    int getRunningState() throws RemoteException;

    int getSessionIdState() throws RemoteException;

    int getPlayTimeoutState() throws RemoteException;

    boolean setWinRotation(int value) throws RemoteException;

    Bitmap captureFrame() throws RemoteException;

    boolean startJniRecv() throws RemoteException;

    void stopJniRecv() throws RemoteException;

    /**
     * msgID and the full buffer are handed to the native send.
     */
    boolean sendCommand(byte msgID, byte[] buffer) throws RemoteException;

    void mute(boolean mute) throws RemoteException;

    long getRecvdVideoFrameCount() throws RemoteException;

    long getRecvdMediaFlowCount() throws RemoteException;

    void enableDebugLog(boolean enable) throws RemoteException;

    int enableRemoteIme(boolean enable) throws RemoteException;

    int enableStatData(boolean enable) throws RemoteException;

    ParcelableMap getReportStatisticInfo() throws RemoteException;

    /**
     * CASService runs in the app's own process, so callers always get the local object.
     */
    abstract class Stub extends Binder implements CasAidlInterface {

        /**
         * The same string keys attachInterface and queryLocalInterface, so both have to agree for
         * asInterface to find the object.
         */
        private static final java.lang.String DESCRIPTOR = "com.huawei.zennorio.ICASAidlInterface";

        public Stub() {
            // Registering this object under the descriptor is what lets asInterface return it in
            // the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null in gives null out; a binder with no local interface for the descriptor also yields
         * null, since no proxy is built.
         */
        public static CasAidlInterface asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            return (CasAidlInterface) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            // The stub is its own binder.
            return this;
        }
    }
}
