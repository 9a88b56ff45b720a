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

    void setSessionId(String encryptData) throws RemoteException;

    void setSurface(Surface surface) throws RemoteException;

    boolean setAudioEnabled(boolean audio) throws RemoteException;

    void setVideoEnabled(boolean release) throws RemoteException;

    void startStream() throws RemoteException;

    void stopStream() throws RemoteException;

    boolean isConnected() throws RemoteException;

    boolean isReady() throws RemoteException;

    void reportEvent(boolean isExternalLog, String path, int level) throws RemoteException;

    void setCallback(IBinder binder) throws RemoteException;

    void release() throws RemoteException;

    boolean configureVideo(int action, int x, int y, int index, int totalCount) throws RemoteException;

    boolean setResolution(int action, int value) throws RemoteException;

    boolean configureAudio(int x, int y, int type, int param) throws RemoteException;

    void setCaptureConfig(CaptureConfig captureConfig) throws RemoteException;

    void setViewport(int width, int height) throws RemoteException;

    void setMediaInfo(ParcelableMap map) throws RemoteException;

    int getStatus() throws RemoteException;

    String getSessionId() throws RemoteException;

    int getLatency() throws RemoteException;

    int getBitrate() throws RemoteException;

    int getFrameRate() throws RemoteException;

    int getPacketLoss() throws RemoteException;

    int getJitter() throws RemoteException;

    boolean setProfile(int value) throws RemoteException;

    Bitmap captureFrame() throws RemoteException;

    boolean isRunning() throws RemoteException;

    void pause() throws RemoteException;

    boolean sendCommand(byte msgID, byte[] buffer) throws RemoteException;

    void setLowLatencyMode(boolean mute) throws RemoteException;

    long getRecvdVideoFrameCount() throws RemoteException;

    long getRecvdMediaFlowCount() throws RemoteException;

    void enableDebugLog(boolean enable) throws RemoteException;

    int measureLatency(boolean enable) throws RemoteException;

    int probeNetwork(boolean enable) throws RemoteException;

    ParcelableMap getMediaInfo() throws RemoteException;

    /**
     * CASService runs in the app's own process, so callers always get the local object.
     */
    abstract class Stub extends Binder implements CasAidlInterface {

        private static final java.lang.String DESCRIPTOR = "com.huawei.zennorio.ICASAidlInterface";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static CasAidlInterface asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            return (CasAidlInterface) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }
}
