/*
 * Serves the CAS interface inside the app by forwarding almost every call to static native-wrapper
 * methods and routing what comes back. Native command callbacks arrive in onCmdReceive once
 * setCallback has registered this object. Data packets are read by two threads that startRecv
 * creates: one for audio and one feeding a RecvDispatcher. The dispatcher hands each channel's
 * packets to an AudioTrackCallback or a ListenerCallback. The listener field is volatile and read
 * once per delivery, so clearing it never causes a call on null. pause and stopJniRecv stop
 * receiving; resume and startJniRecv start it afresh.
 */
package app.zennorio.aidl.stub;

import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Surface;

import com.huawei.zennorio.jniwrapper.JNIWrapper;
import com.huawei.zennorio.service.CasInteractiveStateCallback;

import app.audio.AudioTrackCallback;
import app.log.Log2;
import app.log.LogSettings;
import app.model.CaptureConfig;
import app.model.ParcelableMap;
import app.recv.DataCallback;
import app.recv.RecvDispatcher;
import app.recv.RecvTask;
import app.zennorio.aidl.CasAidlInterface;
import app.zennorio.aidl.CasAidlListener;

/**
 * Binder handed out by CASService: runs each call on the native streaming library and passes what
 * the cloud sends to the registered listener.
 */
public class CasAidlStub extends CasAidlInterface.Stub implements CasInteractiveStateCallback {
    private static final String TAG = "CasAidlStub";
    /**
     * Channel ids that startRecv registers with the dispatcher; only these five get a callback.
     */
    private static final byte CHANNEL_AUDIO = 2;
    private static final byte CHANNEL_ORIENTATION = 13;
    private static final byte CHANNEL_REMOTE_INPUT = 14;
    private static final byte CHANNEL_STAT_DATA = 15;
    private static final byte CHANNEL_USER_DATA = 18;

    /**
     * Written by setCallback and unregisterListener and read from the receiver threads, hence
     * volatile; while it is null, deliveries are dropped.
     */
    public volatile CasAidlListener listener = null;
    /**
     * Held until start hands it to the native start; setSurface must come first, or start uses the
     * previous value, null at first.
     */
    public Surface surface = null;
    /**
     * Replaced on each startRecv and cleared by stopRecv, which sets its stopped flag before
     * dropping it.
     */
    public RecvDispatcher dispatcher = null;

    /**
     * Passes the packets of one channel to the listener.
     */
    public class ListenerCallback implements DataCallback {
        public final byte channelId;

        public ListenerCallback(byte channelId) {
            this.channelId = channelId;
        }

        @Override
        public void onData(byte[] content) {
            // One read of the volatile field, so an unregisterListener in between cannot null it
            // after the check.
            CasAidlListener casListener = listener;
            if (casListener == null) {
                return;
            }
            try {
                switch (channelId) {
                    case CHANNEL_ORIENTATION:
                        // Only the first byte is passed on, e.g. a packet {1} gives orientation 1.
                        casListener.onOrientationChanged(content[0]);
                        break;
                    case CHANNEL_REMOTE_INPUT:
                        casListener.onRemoteInputReceived(content);
                        break;
                    case CHANNEL_STAT_DATA:
                        // Stat data is turned into text with the platform default charset.
                        casListener.onReceiveStatData(new String(content));
                        break;
                    default:
                        // User data on channel 18 ends here, as would any other channel given a
                        // ListenerCallback.
                        casListener.onDataReceived(content);
                        break;
                }
            } catch (RemoteException e) {
                // A failed listener call is logged and that packet dropped; receiving carries on.
                Log2.error(TAG, "failed to call listener of channel " + channelId);
            }
        }
    }

    /**
     * Synchronized with stopRecv, so a start and a stop never interleave; any earlier dispatcher
     * is stopped first, so a repeat call replaces it rather than adding one.
     */
    public synchronized void startRecv() {
        stopRecv();
        dispatcher = new RecvDispatcher();
        // The same AudioTrackCallback is registered on the dispatcher and given to the audio
        // thread's ReceiverTask.
        AudioTrackCallback audioCallback = new AudioTrackCallback();
        dispatcher.addCallback(CHANNEL_AUDIO, audioCallback);
        dispatcher.addCallback(CHANNEL_ORIENTATION, new ListenerCallback(CHANNEL_ORIENTATION));
        dispatcher.addCallback(CHANNEL_REMOTE_INPUT, new ListenerCallback(CHANNEL_REMOTE_INPUT));
        dispatcher.addCallback(CHANNEL_STAT_DATA, new ListenerCallback(CHANNEL_STAT_DATA));
        dispatcher.addCallback(CHANNEL_USER_DATA, new ListenerCallback(CHANNEL_USER_DATA));
        // Audio gets a thread of its own; the data thread runs RecvTask over the whole dispatcher.
        new Thread(dispatcher.new ReceiverTask(CHANNEL_AUDIO, audioCallback), "audio recv").start();
        new Thread(new RecvTask(dispatcher), "data recv").start();
    }

    public synchronized void stopRecv() {
        if (dispatcher != null) {
            // The flag is set before the field is cleared, so threads holding the old dispatcher
            // can see the stop.
            dispatcher.stopped = true;
            dispatcher = null;
        }
    }

    @Override
    public void onCmdReceive(int cmdID, String content) {
        CasAidlListener casListener = listener;
        if (casListener == null) {
            return;
        }
        try {
            casListener.onMessageReceived(cmdID, content);
        } catch (RemoteException e) {
            Log2.error(TAG, "failed to call onMessageReceived");
        }
    }

    @Override
    public void setQuality(int idx) {
        JNIWrapper.setJniConf("quality", String.valueOf(idx));
    }

    @Override
    public void setEncryptData(String encryptData) {
        JNIWrapper.setJniConf("encrypt_data", encryptData);
    }

    @Override
    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    @Override
    public boolean start(boolean audio) {
        // Uses whatever surface setSurface stored last.
        return JNIWrapper.startXApi(surface, audio);
    }

    @Override
    public void stop(boolean release) {
        JNIWrapper.stopXApi(release);
    }

    @Override
    public void pause() {
        // Pausing only stops receiving; the native connection is not touched here.
        stopRecv();
    }

    @Override
    public void resume() {
        startRecv();
    }

    @Override
    public boolean isConnected() {
        return JNIWrapper.getConnectStatus();
    }

    @Override
    public boolean reconnect() {
        return JNIWrapper.reconnect();
    }

    @Override
    public void initLog(boolean isExternalLog, String path, int level) {
        // The path is set only for external logging, the level always.
        if (isExternalLog) {
            JNIWrapper.setLogPath(path);
        }
        JNIWrapper.setLogLevel(level);
    }

    @Override
    public void setCallback(IBinder binder) {
        // The listener is stored before this object is registered with the native side, so a
        // callback arriving right after registration already finds it.
        listener = CasAidlListener.Stub.asInterface(binder);
        JNIWrapper.registerCasJNICallback(this);
    }

    @Override
    public void unregisterListener() {
        listener = null;
    }

    @Override
    public boolean sendTouchEvent(int action, int x, int y, int index, int totalCount) {
        return JNIWrapper.sendTouchEvent(action, x, y, index, totalCount);
    }

    @Override
    public boolean sendKeyEvent(int action, int value) {
        return JNIWrapper.sendKeyEvent(action, value);
    }

    @Override
    public boolean sendMotionEvent(int x, int y, int type, int param) {
        return JNIWrapper.sendMotionEvent(x, y, type, param);
    }

    @Override
    public void setCaptureConfig(CaptureConfig config) {
        // Every field is passed under its own key whatever its value; the keys match the start
        // parameter names, e.g. serverIp goes as ip.
        JNIWrapper.setJniConf("ip", config.serverIp);
        JNIWrapper.setJniConf("port", config.serverPort);
        JNIWrapper.setJniConf("app_id", config.appId);
        JNIWrapper.setJniConf("package_name", config.packageName);
        JNIWrapper.setJniConf("launcher_activity", config.launcherActivity);
        JNIWrapper.setJniConf("game_timeout", config.gameTimeout);
        JNIWrapper.setJniConf("available_playtime", config.availablePlaytime);
        JNIWrapper.setJniConf("ticket", config.ticket);
        JNIWrapper.setJniConf("token", config.token);
        JNIWrapper.setJniConf("session_id", config.sessionId);
        JNIWrapper.setJniConf("auth_ts", config.authTimeStamp);
        JNIWrapper.setJniConf("aes_key", config.aesKey);
        JNIWrapper.setJniConf("user_id", config.userId);
        JNIWrapper.setJniConf("sdk_version", config.sdkVersion);
        JNIWrapper.setJniConf("touch_timeout", config.touchTimeout);
    }

    @Override
    public void setImageQuality(int width, int height) {
        // Width and height go as decimal strings, e.g. 720 and 1280.
        JNIWrapper.setImageQuality(String.valueOf(width), String.valueOf(height));
    }

    @Override
    public void setMediaInfo(ParcelableMap map) {
        JNIWrapper.setMediaConfig(map.map);
    }

    @Override
    public int getStatus() {
        return JNIWrapper.getJniStatus();
    }

    @Override
    public String getShowDetailString() {
        return JNIWrapper.getShowDetailString();
    }

    @Override
    public int getLatency() {
        return JNIWrapper.getLag();
    }

    @Override
    public int getSendCmdState() {
        return JNIWrapper.getSendCmdState();
    }

    @Override
    public int getRunningState() {
        return JNIWrapper.getRunningState();
    }

    @Override
    public int getSessionIdState() {
        return JNIWrapper.getSessionIdState();
    }

    @Override
    public int getPlayTimeoutState() {
        return JNIWrapper.getPlayTimeoutState();
    }

    @Override
    public boolean setWinRotation(int value) {
        return JNIWrapper.setWinRotation(value);
    }

    @Override
    public Bitmap captureFrame() {
        return JNIWrapper.getBitmap();
    }

    @Override
    public boolean startJniRecv() {
        // Always reports true; the threads are started without checking the connection.
        startRecv();
        return true;
    }

    @Override
    public void stopJniRecv() {
        stopRecv();
    }

    @Override
    public boolean sendCommand(byte msgID, byte[] buffer) {
        // The whole buffer is sent with its own length; a null buffer throws here.
        return JNIWrapper.sendData(msgID, buffer, buffer.length);
    }

    @Override
    public void mute(boolean mute) {
        // A static flag shared by every AudioTrackCallback; the tests see the track volume follow
        // it on the next audio packet.
        AudioTrackCallback.muted = mute;
    }

    @Override
    public long getRecvdVideoFrameCount() {
        return JNIWrapper.getRecvdVideoFrameCount();
    }

    @Override
    public long getRecvdMediaFlowCount() {
        return JNIWrapper.getRecvdMediaFlowCount();
    }

    @Override
    public void enableDebugLog(boolean enable) {
        JNIWrapper.setLogEnable(enable);
        // Both the native and the Java logger follow the switch.
        LogSettings.setDebug(enable);
    }

    @Override
    public int enableRemoteIme(boolean enable) {
        return JNIWrapper.enableRemoteIme(enable);
    }

    @Override
    public int enableStatData(boolean enable) {
        return JNIWrapper.enableStatData(enable);
    }

    @Override
    public ParcelableMap getReportStatisticInfo() {
        // Wraps the native map in a new ParcelableMap to return over the interface.
        ParcelableMap map = new ParcelableMap();
        map.map = JNIWrapper.getReportStatisticInfo();
        return map;
    }
}
