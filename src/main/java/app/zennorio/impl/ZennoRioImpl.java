/*
 * Runs a cloud-app streaming session on Android. init binds CASService and starts one command
 * thread. startCloudApp checks the connection parameters, stores them in a CaptureConfig and
 * queues a start command. CommandHandler then runs each queued command in order on that thread,
 * after waiting until the service connection has set handlerReady. Surface callbacks, timers, the
 * connection-check thread and the service listener all reach the session by posting commands to
 * this handler, and the handle methods change the shared state field under lock. A session goes
 * from INITED to READY on start, to RUNNING once the surface exists, to BACKGROUND when the
 * surface is destroyed, and back to INITED on exit or background timeout.
 */
package app.zennorio.impl;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.huawei.zennorio.api.ZennoRioDataListener;
import com.huawei.zennorio.api.ZennoRioOrientationChangeListener;
import com.huawei.zennorio.api.ZennoRioParas;
import com.huawei.zennorio.api.ZennoRioStatDataListener;
import com.huawei.zennorio.api.ZennoRioStateListener;
import com.huawei.zennorio.api.IZennoRio;
import com.huawei.zennorio.service.CASClient;
import com.huawei.zennorio.service.CASService;

import app.zennorio.aidl.CasAidlInterface;
import app.zennorio.listener.CasListenerBase;
import app.log.Log2;
import app.model.CaptureConfig;
import app.model.ParcelableMap;
import app.hex.InputPatterns;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import lombok.SneakyThrows;

// IZennoRio implementation: commands are processed one by one on a dedicated handler thread,
// the actual streaming is done by CASClient bound to CASService.
public class ZennoRioImpl implements IZennoRio {
    /**
     * Delays in milliseconds for the three reconnect backoff steps; the 5-second value also delays
     * the first statistics report.
     */
    private static final int TIME_1SECOND = 1 * 1000;
    private static final int TIME_3SECONDS = 3 * 1000;
    private static final int TIME_5SECONDS = 5 * 1000;
    /**
     * Message codes read by CommandHandler. Only the surface create and destroy codes and
     * STATE_RUNNING are visible to the rest of the package.
     */
    private static final int CMD_START = 0;
    static final int CMD_SURFACE_CREATE = 11;
    static final int CMD_SURFACE_DESTROY = 12;
    private static final int CMD_SETRESOLUTION = 13;
    private static final int CMD_GAME_STATE_CHANGE = 14;
    private static final int CMD_BACKGROUND_TIMEOUT = 15;
    private static final int CMD_RECONNECT = 16;
    private static final int CMD_SET_MEDIA_CONFIG = 17;
    private static final int CMD_ENABLE_IME = 18;
    private static final int CMD_ENABLE_STAT_DATA = 19;
    /**
     * Values held in the state field. IDLE (1) is the value before init and after deinit. INITED
     * (0) means init has run but no session is active.
     */
    private static final int STATE_INITED = 0;
    private static final int STATE_IDLE = 1;
    private static final int STATE_READY = 2;
    static final int STATE_RUNNING = 3;
    private static final int STATE_BACKGROUND = 5;
    private static final String SDK_VERSION = "21.3.0";
    /**
     * game_timeout is in seconds. Values outside MIN_TIMEOUT to MAX_TIMEOUT (15 to 3600) fall back
     * to 60, and the result times 1000 becomes backgroundTimeout.
     */
    private static final int DEFAULT_TIMEOUT = 60;
    private static final int MIN_TIMEOUT = 15;
    private static final int MAX_TIMEOUT = 60 * 60;
    /**
     * Bounds checked by setMediaConfig: bitrate in bits per second, virtual width and height in
     * pixels.
     */
    private static final int MIN_BITRATE = 1000000;
    private static final int MAX_BITRATE = 10000000;
    private static final int MIN_VIRTUAL_SIZE = 240;
    private static final int MAX_VIRTUAL_SIZE = 4096;
    /**
     * Number of failed reconnects allowed before the state listener hears of the loss.
     * CONNECT_CHECK_INTERVAL is the polling period of ConnectionCheckThread in milliseconds.
     */
    private static final int RECONNECT_MAX_COUNT = 3;
    private static final int CONNECT_CHECK_INTERVAL = 100;
    private static final String TAG = "ZennoRioImpl";
    /**
     * Held by exitCloudApp, BackgroundTimeoutTask and most handle methods while they read or
     * change state and the client. This keeps a caller thread and the command thread from tearing
     * down or starting a session at the same time.
     */
    public final Object lock = new Object();
    public ZennoRioParas.DevType devType;
    public CASClient casClient = null;
    public CaptureConfig connectorInfo = null;
    public Map<String, String> params = null;
    public Context context = null;
    /**
     * Null before init and after exitCloudApp. The public setters drop their request when it is
     * null, and startCloudApp recreates it on the existing command thread's looper.
     */
    public Handler handler = null;
    public HandlerThread handlerThread = null;
    public Activity activity;
    public ViewGroup viewGroup;
    public SurfaceView surfaceView = null;
    public int screenWidth = 0;
    public int screenHeight = 9;
    public int virtualWidth = 720;
    public int virtualHeight = 1280;
    public int state = STATE_IDLE;
    public ZennoRioParas.DisplayMode displayMode = ZennoRioParas.DisplayMode.DISPLAY_MODE_FILL;
    public float scaleX; // 动态高宽根据画面的拉伸比例进行处理
    public float scaleY;
    /**
     * Set true by onServiceConnected and false by init and onServiceDisconnected. CommandHandler
     * holds every message until it is true.
     */
    public boolean handlerReady = false;
    public Timer backgroundTimer = null;
    public int reconnectCount = 0;
    public Timer reconnectTimer = null;
    public Thread connectionThread = null;
    /**
     * Loop flag of ConnectionCheckThread. exitCloudApp, handleGameStateChange and
     * handleBackgroundTimeout clear it to end the thread.
     */
    public volatile boolean connectionChecking = false;
    public ZennoRioDataListener dataListener = null;
    public ZennoRioStateListener stateListener = null;
    public ZennoRioOrientationChangeListener orientationListener = null;
    public ZennoRioStatDataListener statDataListener = null;
    // support for AIDL interface
    public ServiceConnection serviceConnection = null;
    public CasListener casListener = null;
    public boolean debugLogEnabled = false;
    /**
     * Kept so that a client started later in handleSurfaceCreate gets the same mute setting as
     * requested before.
     */
    public volatile boolean muted = false;
    /**
     * Set when the service reports code 2048 and cleared by startCloudApp. handleReconnect
     * attempts a reconnect only while it is set.
     */
    public volatile boolean connectLost = false;
    public InputBar imeHelper = null;
    public boolean imeFunctionEnabled = false;
    public boolean mConnectionInvalid = false;
    /**
     * Latch of ConnectionCheckThread. Once set, the thread queues no further reconnects until a
     * successful handleReconnect clears it.
     */
    public boolean connectionLost = false; // 连接失效
    /**
     * Timer for reporting Stat data currently.
     */
    public Timer statTimer = null;
    /**
     * Seconds between statistics reports, kept between 1 and 300 by registerStatDataListener.
     */
    public int statInterval = 0;
    /**
     * Milliseconds a session may stay in BACKGROUND before it is stopped. The default of 60000 is
     * overwritten by each startCloudApp.
     */
    public int backgroundTimeout = 60000;
    /**
     * Set by surfaceCreated; the next surfaceChanged clears it and posts the surface-created
     * command.
     */
    public volatile boolean surfacePending = false;

    public static void setSurfacePending(ZennoRioImpl impl, boolean pending) {
        impl.surfacePending = pending;
    }

    /**
     * Maps a touch point of the surface to the cloud screen according to the requested
     * orientation and sends it to the cloud.
     */
    public static boolean sendTouchEvent(ZennoRioImpl impl, int id, int action, int x, int y, int pressure) {
        int targetX = 0;
        int targetY = 0;
        // Without an activity the orientation stays 0, which is the platform's landscape value, so
        // the landscape mapping is used.
        int orientation = 0;
        Activity activity = impl.activity;
        if (activity != null) {
            try {
                orientation = activity.getRequestedOrientation();
            } catch (Exception ex) {
                ex.printStackTrace();
                // If the requested orientation cannot be read, the event is dropped but true is
                // still returned to the caller.
                return true;
            }
        }
        // Landscape swaps the axes so the cloud always receives portrait coordinates.
        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                // Example: with screenWidth 1080 and scale 1.5 in landscape, a touch at (400, 100)
                // maps to x = (1080 - 100) / 1.5 = 653 and y = 400 / 1.5 = 266.
                targetX = (int) ((impl.screenWidth - y) / impl.scaleX);
                targetY = (int) (x / impl.scaleY);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                // Example: in portrait with both scales at 1.5, a touch at (300, 600) maps to
                // (200, 400). The casts truncate any fraction.
                targetX = (int) (x / impl.scaleX);
                targetY = (int) (y / impl.scaleY);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                // Reverse landscape mirrors the other way: x comes straight from y, and y from
                // screenHeight minus x.
                targetX = (int) (y / impl.scaleX);
                targetY = (int) ((impl.screenHeight - x) / impl.scaleY);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                targetX = (int) ((impl.screenHeight - x) / impl.scaleX);
                targetY = (int) ((impl.screenWidth - y) / impl.scaleY);
                break;
            default:
                // Any other requested orientation, such as unspecified, leaves both coordinates at
                // 0, and the event is still sent.
                Log2.info(TAG, "invalid directation " + orientation);
                break;
        }
        // a move that leaves the screen is clamped and turned into a cancel
        if (action == MotionEvent.ACTION_MOVE) {
            // The bounds are the fixed 720x1280 space, not the virtualWidth/virtualHeight fields.
            // Only a move is clamped; every other action is sent with its mapped coordinates
            // unchanged.
            if (targetX < 0) {
                // Example: a move mapped to (-5, 300) is sent as (0, 300) with ACTION_CANCEL,
                // which ends the gesture on the cloud side.
                targetX = 0;
                action = MotionEvent.ACTION_CANCEL;
            } else if (targetX > 720) {
                targetX = 720;
                action = MotionEvent.ACTION_CANCEL;
            }
            if (targetY < 0) {
                targetY = 0;
                action = MotionEvent.ACTION_CANCEL;
            } else if (targetY > 1280) {
                targetY = 1280;
                action = MotionEvent.ACTION_CANCEL;
            }
        }
        // The result is whatever the client reports for this send.
        return impl.casClient.sendTouchEvent(id, action, targetX, targetY, pressure);
    }

    @Override
    public String getVersion() {
        return SDK_VERSION;
    }

    @SneakyThrows
    @Override
    public void init(Context context, ZennoRioParas.DevType type) {
        Log2.info(TAG, "init called mCurrentState = " + state);
        // Runs only from STATE_IDLE, so a second init without deinit in between is ignored.
        if (STATE_IDLE != state) {
            return;
        }
        serviceConnection = new CasServiceConnection();
        casClient = new CASClient();
        casListener = new CasListener();
        this.context = context;
        handlerReady = false;
        Intent intent = new Intent(this.context, CASService.class); // 绑定 CASService
        // bindService only starts the connection. The binder arrives later in onServiceConnected,
        // and until then handlerReady keeps the command thread waiting. A false return raises an
        // exception that SneakyThrows lets through undeclared.
        if (this.context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            Log2.info(TAG, "bindService");
        } else {
            throw new Exception("bindService fail");
        }
        // This single thread runs each message in arrival order, so no two commands overlap.
        handlerThread = new HandlerThread("cmd process");
        if (null != handlerThread) {
            handlerThread.start();
            handler = new CommandHandler(handlerThread.getLooper()); // 使用独立线程的 handler,可以同步执行 command
        } else {
            throw new Exception("create handler thread failed");
        }
        devType = type;
        state = STATE_INITED;
        imeHelper = null;
        imeFunctionEnabled = false;
    }

    @SneakyThrows
    @Override
    public void deinit() {
        if (STATE_IDLE == state) {
            return;
        }
        Log2.info(TAG, "deinit called");
        // quit discards messages still queued, and join waits for the command in progress to
        // finish before the listener is detached and the service unbound.
        handlerThread.quit();
        handlerThread.join();
        casClient.registerListener(null);
        context.unbindService(serviceConnection);
        serviceConnection = null;
        handlerThread = null;
        state = STATE_IDLE;
        casClient = null;
        context = null;
        dataListener = null;
        stateListener = null;
        orientationListener = null;
        casListener = null;
        if (statTimer != null) {
            statTimer.cancel();
            statTimer = null;
        }
    }



    @SneakyThrows
    @Override
    public void startCloudApp(Activity activity, ViewGroup viewGroup, Map<String, String> params) {
        // startCloudApp needs init first because it uses the command thread and the client created
        // there.
        if (STATE_IDLE == state) {
            throw new Exception("call init first");
        }

        Log2.info(TAG, "startZennoRio called");
        this.activity = activity;
        this.viewGroup = viewGroup;
        this.params = params;
        connectorInfo = new CaptureConfig();
        String ip = null;
        String port = null;
        String userId = null;
        String sessionId = null;
        String ticket = null;
        String token = null;
        String authTs = null;
        String aesKey = null;
        String appId = null;
        String packageName = null;
        String launcherActivity = null;
        String gameTimeout = null;
        String availablePlaytime = null;
        String touchTimeout = null;
        // The required keys ip, port, app_id, package_name, session_id, ticket, token, aes_key and
        // auth_ts make the start throw when absent. ip, port and aes_key must also match their
        // InputPatterns. Optional keys get defaults: launcher_activity becomes empty,
        // available_playtime "0", user_id empty and touch_timeout "0".
        ip = params.get("ip");
        if (null == ip || !InputPatterns.ipPattern.matcher(ip).matches()) {
            Log2.info("CasConnectorInfo", "Parameter: ip is invalid.");
            throw new Exception("invalid start para");
        }
        port = params.get("port");
        if (null == port || !InputPatterns.portPattern.matcher(port).matches()) {
            Log2.info("CasConnectorInfo", "Parameter: port is invalid.");
            throw new Exception("invalid start para");
        }

        appId = params.get("app_id");
        if (null == appId) {
            Log2.info("CasConnectorInfo", "Parameter: app_id is invalid.");
            throw new Exception("invalid start para");
        }
        packageName = params.get("package_name");
        if (null == packageName) {
            Log2.info("CasConnectorInfo", "Parameter: package_name is invalid.");
            throw new Exception("invalid start para");
        }
        launcherActivity = params.get("launcher_activity");
        if (null == launcherActivity) {
            Log2.info("CasConnectorInfo", "Parameter: launcher_activity is invalid.");
            launcherActivity = "";
        }
        sessionId = params.get("session_id");
        if (null == sessionId) {
            Log2.info("CasConnectorInfo", "Parameter: session_id is invalid.");
            throw new Exception("invalid start para");
        }
        ticket = params.get("ticket");
        if (null == ticket) {
            Log2.info("CasConnectorInfo", "Parameter: ticket is invalid.");
            throw new Exception("invalid start para");
        }
        token = params.get("token");
        if (null == token) {
            Log2.info("CasConnectorInfo", "Parameter: token is invalid.");
            throw new Exception("invalid start para");
        }
        aesKey = params.get("aes_key");
        if (null == aesKey || !InputPatterns.aesKeyPattern.matcher(aesKey).matches()) {
            Log2.info("CasConnectorInfo", "Parameter: aes_key is invalid.");
            throw new Exception("invalid start para");
        }
        authTs = params.get("auth_ts");
        if (null == authTs) {
            Log2.info("CasConnectorInfo", "Parameter: auth_ts is invalid.");
            throw new Exception("invalid start para");
        }
        gameTimeout = params.get("game_timeout");
        // Example: a missing or empty value and "10" (below 15) both become "60", "120" is kept,
        // and "abc" makes the start throw.
        if (null == gameTimeout || gameTimeout.length() == 0) {
            gameTimeout = "" + DEFAULT_TIMEOUT;
        } else {
            try {
                Integer integer = Integer.valueOf(gameTimeout);
                if (integer < MIN_TIMEOUT || integer > MAX_TIMEOUT) {
                    gameTimeout = "" + DEFAULT_TIMEOUT;
                }
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                throw new Exception("invalid start para");
            }
        }
        availablePlaytime = params.get("available_playtime");
        if (null == availablePlaytime) {
            availablePlaytime = "0";
        }
        userId = params.get("user_id");
        if (null == userId) {
            userId = "";
            Log2.info("CasConnectorInfo", "Parameter: userId is null.");
        }
        touchTimeout = params.get("touch_timeout");
        // A negative number is replaced by "0" and a non-number makes the start throw. Any value
        // of zero or more is passed on as given.
        if (null != touchTimeout && touchTimeout.length() != 0) {
            try {
                if (Integer.valueOf(touchTimeout) < 0) {
                    touchTimeout = "0";
                }
            } catch (NumberFormatException ex) {
                Log2.error("CasConnectorInfo", "touch_timeOut value invalid. " + touchTimeout);
                throw new Exception("invalid start para");
            }
        } else {
            touchTimeout = "0";
        }
        connectorInfo.serverIp = ip;
        connectorInfo.serverPort = port;
        connectorInfo.appId = appId;
        connectorInfo.packageName = packageName;
        connectorInfo.launcherActivity = launcherActivity;
        connectorInfo.gameTimeout = gameTimeout;
        connectorInfo.availablePlaytime = availablePlaytime;
        connectorInfo.ticket = ticket;
        connectorInfo.token = token;
        connectorInfo.sessionId = sessionId;
        connectorInfo.authTimeStamp = authTs;
        connectorInfo.aesKey = aesKey;
        connectorInfo.userId = userId;
        connectorInfo.sdkVersion = SDK_VERSION;
        connectorInfo.touchTimeout = touchTimeout; // 点击超时
        // Example: game_timeout "120" gives a background timeout of 120000 ms. The checks above
        // keep this parse from failing.
        backgroundTimeout = Integer.valueOf(connectorInfo.gameTimeout) * 1000;
        // Reset on each start, so a loss code from an earlier session does not enable reconnects
        // for this one.
        connectLost = false;
        // exitCloudApp cleared the handler; the command thread itself runs until deinit.
        if (handler == null) {
            handler = new CommandHandler(handlerThread.getLooper());
        }
        Message start = new Message();
        start.what = CMD_START;
        // Only the start command is queued here. processStartCmd builds the surface later on the
        // command thread, so this call returns before any view exists.
        handler.sendMessage(start);
    }

    /**
     * Called while Exiting a cloud application.
     */
    @Override
    public void exitCloudApp() {
        Log2.info(TAG, "exitCloudApp called");
        synchronized (lock) {
            // Exit acts only on READY, RUNNING or BACKGROUND, so calling it in INITED or IDLE does
            // nothing.
            if ((STATE_RUNNING == state) || (STATE_BACKGROUND == state) || (STATE_READY == state)) {
                Log2.info(TAG, "exitCloudApp begin...");
                // The check thread is stopped and joined first, so it queues no further reconnect
                // while the client is being stopped.
                connectionChecking = false;
                if (connectionThread != null) {
                    connectionThread.interrupt();
                    try {
                        connectionThread.join();
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    connectionThread = null;
                }
                if (backgroundTimer != null) {
                    backgroundTimer.cancel(); // 退出时取消后台定时器
                    backgroundTimer = null;
                }
                casClient.stopJniRecv();
                casClient.stop(false);
                // With handler cleared, later posts from timers, listeners and the public setters
                // are skipped. Messages already queued still run on the command thread, which
                // stays alive until deinit.
                handler = null;
                state = STATE_INITED;
                surfaceView = null;
                activity = null;
                viewGroup = null;
                reconnectCount = 0;
                imeHelper = null;
                imeFunctionEnabled = false;
                statDataListener = null;
                Log2.info(TAG, "exitCloudApp end...");
            }
        }
    }

    @Override
    public void mute() {
        // The flag is stored even without a client, so handleSurfaceCreate can apply it when the
        // session starts.
        if (casClient != null) {
            casClient.mute(true);
        }
        muted = true;
    }

    @Override
    public void unmute() {
        if (casClient != null) {
            casClient.mute(false);
        }
        muted = false;
    }

    @Override
    public void setResolution(ZennoRioParas.Resolution resolution) {
        // Before a session has a handler, the request is dropped without notice.
        if (handler == null) {
            return;
        }
        Message setResolution = new Message();
        setResolution.what = CMD_SETRESOLUTION;
        setResolution.obj = resolution;
        handler.sendMessage(setResolution);
    }

    @Override
    public void setMediaConfig(HashMap<String, String> mediaConfig) {
        if (handler == null) {
            return;
        }
        // Rejects a null or empty map, a bitrate outside 1000000 to 10000000, and a virtual size
        // given with only one side. Example: 720 by 1280 passes, since the width is not larger
        // than the height, both are within 240 to 4096 and both are multiples of 8. 1280 by 720
        // fails because the width is larger, and 730 by 1280 fails because 730 is not a multiple
        // of 8.
        boolean isValid = true;
        if (mediaConfig != null && mediaConfig.size() != 0) {
            int bitrate = 0;
            int virtualWidth = 0;
            int virtualHeight = 0;
            boolean boolWidth = mediaConfig.containsKey("virtual_width");
            boolean boolHeight = mediaConfig.containsKey("virtual_height");
            if (mediaConfig.containsKey("bitrate")) {
                bitrate = Integer.valueOf(mediaConfig.get("bitrate"));
                if (bitrate < MIN_BITRATE || bitrate > MAX_BITRATE) {
                    isValid = false;
                    Log2.error("CasMediaUtils", "bitrate is invalid");
                }
            }
            if (isValid) {
                if (boolWidth && boolHeight) {
                    virtualWidth = Integer.valueOf(mediaConfig.get("virtual_width"));
                    virtualHeight = Integer.valueOf(mediaConfig.get("virtual_height"));
                    if (virtualWidth > virtualHeight || virtualWidth < MIN_VIRTUAL_SIZE || virtualWidth > MAX_VIRTUAL_SIZE || virtualWidth % 8 != 0
                            || virtualHeight < MIN_VIRTUAL_SIZE || virtualHeight > MAX_VIRTUAL_SIZE || virtualHeight % 8 != 0) {
                        isValid = false;
                        Log2.error("CasMediaUtils", "the virtual width or virtual height is valid");
                    }
                } else if (boolHeight || boolWidth) {
                    isValid = false;
                    Log2.error("CasMediaUtils", "virtual width or virtual height is not included");
                } else {
                    // A map with neither size key passes on the bitrate check alone.
                    Log2.info("CasMediaUtils", "virtual width and virtual height are not found");
                }
            }
        } else {
            isValid = false;
            Log2.error("CasMediaUtils", "media config is empty");
        }
        if (!isValid) {
            Log2.error(TAG, "media config is invalid");
            return;
        }
        Message mediaMessage = new Message();
        mediaMessage.what = CMD_SET_MEDIA_CONFIG;
        // The map itself is queued; handleSetMediaConfig wraps it in a ParcelableMap for the
        // client on the command thread.
        mediaMessage.obj = mediaConfig;
        handler.sendMessage(mediaMessage);
    }

    @Override
    public void setDisplayMode(ZennoRioParas.DisplayMode mode) {
        // Only read when processStartCmd builds the surface, so a change takes effect at the next
        // start.
        displayMode = mode;
    }

    @Override
    public void registerCloudAppStateListener(ZennoRioStateListener listener) {
        this.stateListener = listener;
    }

    @Override
    public void registerCloudAppDataListener(ZennoRioDataListener listener) {
        dataListener = listener;
    }

    @Override
    public void registerOnOrientationChangeListener(ZennoRioOrientationChangeListener listener) {
        orientationListener = listener;
    }

    @Override
    public void registerStatDataListener(ZennoRioStatDataListener listener, int interval) {
        statDataListener = listener;
        // Example: an interval of 0 becomes 1 second, and 500 becomes 300 seconds.
        if (interval < 1) {
            statInterval = 1; // 最小1秒
        } else if (interval > 300) {
            statInterval = 300;
        } else {
            statInterval = interval;
        }
        // A session already running gets the native statistics switched on or off here.
        if (handler != null) {
            Message stat = new Message();
            stat.what = CMD_ENABLE_STAT_DATA;
            // The flag is true only for a non-null listener, so registering null switches native
            // statistics off for a running session.
            stat.obj = listener != null;
            handler.sendMessage(stat);
        }
        // Only the first registration creates the timer. Later calls change the listener and
        // interval fields, but the existing timer keeps its first period.
        if (statTimer != null) {
            return;
        }
        if (statDataListener != null && statInterval > 0) {
            statTimer = new Timer();
            // The first report runs after 5 seconds and then every statInterval seconds. With an
            // interval of 10, the task runs at 5 s, 15 s, 25 s and so on.
            statTimer.schedule(new StatReportTask(this), TIME_5SECONDS, statInterval * 1000);
        }
    }

    @Override
    public void sendDataToZennoRio(byte[] recvData) {
        if (casClient != null) {
            // Without a client, before init or after deinit, the data is dropped without notice.
            casClient.sendData((byte) 18, recvData);
        }
    }

    @Override
    public int getRtt() {
        if (casClient != null) {
            // The client's lag is returned as the round-trip time, and 0 when there is no client.
            return casClient.getLag();
        }
        return 0;
    }

    @Override
    public long getRecvdVideoFrameCount() {
        if (casClient != null) {
            return casClient.getRecvdVideoFrameCount();
        }
        return 0;
    }

    @Override
    public long getRecvdMediaFlowCount() {
        if (casClient != null) {
            return casClient.getRecvdMediaFlowCount();
        }
        return 0;
    }

    @Override
    public void enableDebugLog(boolean enable) {
        if (casClient != null) {
            casClient.enableDebugLog(enable);
        }
        // Stored so that onServiceConnected applies the same setting to the client once the
        // service is bound.
        debugLogEnabled = enable;
    }


    @Override
    public int enableRemoteIME(boolean enable) {
        if (handler == null) {
            return -1;
        }
        // The flag is recorded at once, while the client is told later on the command thread.
        // Returns -1 only when no session handler exists.
        imeFunctionEnabled = enable;
        Message ime = new Message();
        ime.what = CMD_ENABLE_IME;
        ime.obj = enable;
        handler.sendMessage(ime);
        return 0;
    }

    @Override
    public String getDetailString() {
        if (casClient != null) {
            return casClient.getShowDetailString();
        }
        return null;
    }

    public class DeleteKeyListenerImpl implements OnDeleteKeyListener {
    }

    /**
     * Handed to the InputBar, which sends the typed text through this instance's client.
     */
    public class InputSink implements InputListener {
        /**
         * Gives the input sink access to the owning instance and its client.
         */
        public final ZennoRioImpl game = ZennoRioImpl.this;
    }

    /// process command
    public class CommandHandler extends Handler {
        public CommandHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Each command busy-waits in 10 ms steps until the service connection is up. This also
            // holds back every later command in the queue.
            while (!handlerReady) { // wait until the CAS service is bound
                try {
                    Thread.sleep(10); // 10ms
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            switch (msg.what) {
                case CMD_START:
                    Log2.info(TAG, "CMD_START");
                    ZennoRioImpl.this.processStartCmd();
                    break;
                case CMD_SURFACE_CREATE:
                    Log2.info(TAG, "CMD_SURFACE_CREATE");
                    ZennoRioImpl.this.handleSurfaceCreate();
                    break;
                case CMD_SURFACE_DESTROY:
                    Log2.info(TAG, "CMD_SURFACE_DESTROY");
                    ZennoRioImpl.this.handleSurfaceDestroy();
                    break;
                case CMD_SETRESOLUTION:
                    Log2.info(TAG, "CMD_SETRESOLUTION");
                    ZennoRioImpl.this.handleSetResolution(msg);
                    break;
                case CMD_GAME_STATE_CHANGE:
                    Log2.info(TAG, "CMD_GAME_STATE_CHANGE");
                    ZennoRioImpl.this.handleGameStateChange(msg);
                    break;
                case CMD_BACKGROUND_TIMEOUT:
                    Log2.info(TAG, "CMD_BACKGROUND_TIMEOUT");
                    ZennoRioImpl.this.handleBackgroundTimeout();
                    break;
                case CMD_RECONNECT:
                    Log2.info(TAG, "CMD_RECONNECT");
                    ZennoRioImpl.this.handleReconnect();
                    break;
                case CMD_SET_MEDIA_CONFIG:
                    Log2.info(TAG, "CMD_SET_MEDIA_CONFIG");
                    ZennoRioImpl.this.handleSetMediaConfig(msg);
                    break;
                case CMD_ENABLE_IME:
                    Log2.info(TAG, "CMD_ENABLE_IME");
                    // The IME and statistics cases call the client directly, without taking lock.
                    casClient.enableRemoteIme((Boolean) msg.obj);
                    break;
                case CMD_ENABLE_STAT_DATA:
                    Log2.info(TAG, "CMD_ENABLE_STAT_DATA");
                    casClient.enableStatData((Boolean) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

    public class CasServiceConnection implements ServiceConnection {
        public CasServiceConnection() {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log2.info(TAG, "onServiceConnected called");
            // The client gets the binder interface, is initialised and gets the listener before
            // handlerReady releases the command thread, so no queued command reaches a client
            // without an interface.
            CasAidlInterface casAidlInterface = CasAidlInterface.Stub.asInterface(service);
            casClient.setInterface(casAidlInterface);
            casClient.init(0);
            casClient.registerListener(casListener);
            casClient.enableDebugLog(debugLogEnabled);
            handlerReady = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log2.info(TAG, "onServiceDisconnected called");
            // Clearing handlerReady makes the next command wait until the service connects again.
            // A command already running is not stopped.
            casClient.setInterface(null);
            handlerReady = false;
        }
    }

    private void processStartCmd() {
        // Runs on the command thread, and only from INITED with an activity. A start queued after
        // exitCloudApp, or a second start while READY, is logged and ignored.
        if (activity == null) {
            Log2.error(TAG, "handle start cmd fail, activity is null.");
            return;
        }
        if (STATE_INITED != state) {
            Log2.error(TAG, "mCurrentState = " + state);
            return;
        }
        Log2.info(TAG, "handleStartCmd start");
        // READY is set before the surface exists. handleSurfaceCreate moves it to RUNNING once the
        // surface callback posts CMD_SURFACE_CREATE.
        state = STATE_READY;
        if (displayMode == ZennoRioParas.DisplayMode.DISPLAY_MODE_FILL) {
            // The boolean is true only for fill mode, and every other display mode builds the
            // aspect-preserving view.
            surfaceView = new ZennoRioSurfaceView(activity, true);
        } else { // 同比例
            surfaceView = new ZennoRioSurfaceView(activity, false);
        }
        surfaceView.getHolder().addCallback(new SurfaceCallback(this));
        surfaceView.setOnTouchListener(new TouchListener(this));
        if (ZennoRioParas.DevType.DEV_TV == devType) {
            // Key events are forwarded only for the TV device type. Other types get touch input
            // alone.
            surfaceView.setOnKeyListener(new KeyListener(this));
        }
        // The view is attached on the UI thread because the command thread may not change the view
        // tree.
        activity.runOnUiThread(new AttachViewRunnable(this, viewGroup));
    }

    /**
     * Callbacks from the CAS service.
     */
    public class CasListener extends CasListenerBase {
        @Override
        public void onOrientationChanged(int orientation) {
            // This locks the listener object itself, not the shared lock, so it orders only
            // orientation callbacks.
            synchronized (this) {
                if (orientationListener != null) {
                    orientationListener.onOrientationChange(orientation);
                }
            }
        }

        @Override
        public void onMessageReceived(int msgType, String message) {
            Log2.info(TAG, "code = " + msgType + " msg = " + message);
            Message cloudMessage = new Message();
            cloudMessage.what = CMD_GAME_STATE_CHANGE;
            cloudMessage.arg1 = msgType;
            // A local copy is used because exitCloudApp may clear handler between the check and
            // the send.
            Handler cmdHandler = handler;
            if (cmdHandler != null) {
                cmdHandler.sendMessage(cloudMessage);
            }
            if (stateListener != null) {
                // The state listener is called on the service callback thread after the code is
                // queued, so it may run before handleGameStateChange has acted.
                stateListener.onNotify(msgType, message); // 抛给上层
            }
        }

        @Override
        public void onDataReceived(byte[] data) {
            if (dataListener != null) {
                // The array is forwarded as is, with its full length.
                dataListener.onRecvZennoRioData(data, data.length);
            }
        }

        @Override
        public void onRemoteInputReceived(byte[] data) {
            InputBar inputBar = imeHelper;
            if (inputBar != null && data != null) {
                // layout: [type][length high byte][length low byte][text]
                if (data.length < 3) {
                    Log2.error(TAG, "remote input message too short: " + data.length);
                    return;
                }
                byte msgType = data[0];
                // The length is big-endian and unsigned, so bytes 0x01 0x05 give 261.
                int length = (data[1] & 0xff) << 8 | data[2] & 0xff;
                // Bytes past the declared length are ignored, and a length larger than what
                // remains drops the message. Example: 7 bytes with length 4 pass, and with length
                // 5 they fail.
                if (length > data.length - 3) {
                    Log2.error(TAG, "remote input text length invalid: " + length);
                    return;
                }
                String text = null;
                if (length > 0) {
                    // The text is decoded with the platform default charset. A zero length leaves
                    // it null.
                    text = new String(data, 3, length);
                }
                // The InputBar is updated on the main thread through VisibilityRunnable, not on
                // the service callback thread.
                new Handler(Looper.getMainLooper()).post(new VisibilityRunnable(inputBar, msgType, text));
            }
        }

        @Override
        public void onReceiveStatData(String statData) {
            // Statistics pushed by the service go to the current listener, if one is set.
            if (statDataListener != null) {
                statDataListener.onReceiveStatData(statData);
            }
        }
    }

    public class ReconnectTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the timer's own thread and only queues CMD_RECONNECT, so the reconnect
            // itself runs on the command thread. When exitCloudApp has cleared handler, the retry
            // is dropped.
            if (handler != null) {
                Message reconnect = new Message();
                reconnect.what = CMD_RECONNECT;
                try {
                    handler.sendMessage(reconnect);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public class BackgroundTimeoutTask extends TimerTask {
        @Override
        public void run() {
            Log2.info(TAG, "BackgroudTimerTask run");
            // The handler is checked under lock, so the task either posts before exitCloudApp
            // clears it or sees null and posts nothing.
            synchronized (lock) {
                if (handler != null) {
                    Message msg = new Message();
                    msg.what = CMD_BACKGROUND_TIMEOUT;
                    Log2.info(TAG, "CMD_BACKGROUND_TIMEOUT send");
                    handler.sendMessage(msg);
                }
            }
        }
    }

    public class ConnectionCheckThread extends Thread {
        @Override
        public void run() {
            Log2.info(TAG, "CheckConnectStateThread in");
            // The latch starts clear for each new check thread, so a loss left over from an
            // earlier session does not block detection.
            connectionLost = false;
            while (connectionChecking) {
                if (!connectionLost) {
                    // Disconnection is not checked in BACKGROUND. Once connectionLost is set, the
                    // thread only sleeps until a successful reconnect clears it.
                    if ((state != STATE_BACKGROUND) && !casClient.isConnect()) {
                        // Latched before the request is queued, so a fast reconnect's reset is not
                        // overwritten.
                        connectionLost = true;
                        Message message = new Message();
                        message.what = CMD_RECONNECT;
                        handler.sendMessage(message);
                        if (stateListener != null) {
                            // The state listener gets code 771 on this polling thread as soon as
                            // the loss is seen, before the reconnect runs.
                            stateListener.onNotify(771, "Connection exception");
                        }
                    }
                }
                try {
                    Thread.sleep(CONNECT_CHECK_INTERVAL);
                } catch (InterruptedException ex) {
                    // An interrupt from exitCloudApp only cuts the sleep short. The loop ends when
                    // connectionChecking is false.
                    ex.printStackTrace();
                }
            }
            Log2.info(TAG, "CheckConnectStateThread out");
        }
    }

    public final void handleSurfaceCreate() {
        synchronized (lock) {
            // The connector info is passed on every surface create, including a resume from
            // background.
            casClient.setCasConnectorInfo(connectorInfo); // 设置参数
            Log2.info(TAG, "handleSurfaceCreateCmd mCurrentState = " + state);
            if (state == STATE_READY) {
                casClient.setSurface(surfaceView.getHolder().getSurface());
                // Surface and receiving are set up before start. The check thread starts only when
                // start succeeds, and the state becomes RUNNING either way.
                casClient.startJniRecv();
                if (statDataListener != null) {
                    casClient.enableStatData(true);
                }
                if (casClient.start(false)) {
                    connectionChecking = true;
                    connectionThread = new ConnectionCheckThread();
                    connectionThread.start();
                }
                casClient.mute(muted);
                state = STATE_RUNNING;
            } else if (state == STATE_BACKGROUND) {  // 已处于后台
                // Here start is called with true, unlike the first start. The background timer is
                // cancelled so that BackgroundTimeoutTask no longer fires for this pause.
                casClient.setSurface(surfaceView.getHolder().getSurface());
                casClient.startJniRecv();
                casClient.start(true);
                state = STATE_RUNNING;
                if (backgroundTimer != null) {
                    backgroundTimer.cancel(); // 恢复前台后取消后台定时器
                    backgroundTimer = null;
                }
            } else {
                Log2.error(TAG, "mCurrentState = " + state);
            }
            Log2.info(TAG, "handleSurfaceCreateCmd end");
        }
    }

    public final void handleSurfaceDestroy() {
        synchronized (lock) {
            // Only a RUNNING session is paused. Destroying the surface in READY or BACKGROUND does
            // nothing.
            if (state == STATE_RUNNING) {
                Log2.info(TAG, "handleSurfaceDestroyCmd end");
                casClient.pause(); // 暂停业务，游戏进入后台
                state = STATE_BACKGROUND;
                backgroundTimer = new Timer();
                // Example: with game_timeout 120, the session may stay in background for 120 s
                // before BackgroundTimeoutTask queues CMD_BACKGROUND_TIMEOUT.
                backgroundTimer.schedule(new BackgroundTimeoutTask(), backgroundTimeout); // 该时间段内游戏不退出
            }
        }
    }

    public final void handleSetResolution(Message message) {
        ZennoRioParas.Resolution mode = (ZennoRioParas.Resolution) message.obj;
        synchronized (lock) {
            // A resolution change outside RUNNING is dropped, not kept for later.
            if (state == STATE_RUNNING) {
                int virtualWidth;
                int virtualHeight;
                // 540P gives 544x960, 720P gives 720x1280, 1080P gives 1080x1920, and any other
                // gives 480x640. It applies only while RUNNING.
                switch (mode) {
                    case DISPLAY_540P:
                        virtualWidth = 544;
                        virtualHeight = 960;
                        break;
                    case DISPLAY_720P:
                        virtualWidth = 720;
                        virtualHeight = 1280;
                        break;
                    case DISPLAY_1080P:
                        virtualWidth = 1080;
                        virtualHeight = 1920;
                        break;
                    default:
                        virtualWidth = 480;
                        virtualHeight = 640;
                        break;
                }
                Log2.info(TAG, "virtualWidth = " + virtualWidth + " virtualHeight = " + virtualHeight);
                casClient.setImageQuality(virtualWidth, virtualHeight);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public final void handleSetMediaConfig(Message message) {
        synchronized (lock) {
            ParcelableMap mediaConfig = new ParcelableMap();
            // Only setMediaConfig posts this code, and always with a HashMap, which makes the
            // unchecked cast hold.
            mediaConfig.map = (HashMap<String, String>) message.obj;
            casClient.setMediaConfig(mediaConfig);
        }
    }

    /**
     * Handle state changed.
     * [in] message, Message
     */
    public final void handleGameStateChange(Message message) {
        synchronized (lock) {
            int errorCode = message.arg1;
            switch (errorCode) {
                case 2048:
                    // Code 2048 only marks the connection as lost so that a later handleReconnect
                    // will retry. It changes nothing else.
                    connectLost = true;
                    break;
                // these codes stop the session
                case 4096:
                case 3840:
                case 3584:
                case 1542:
                case 1541:
                case 1540:
                case 1539:
                case 1538:
                case 1537:
                case 2560: {
                    // The client and check thread are stopped, but state is left as it was.
                    // exitCloudApp therefore still finds an active state and runs its own cleanup.
                    if ((state == STATE_RUNNING) || (state == STATE_BACKGROUND) || (state == STATE_READY)) {
                        if (connectionThread != null) {
                            connectionChecking = false;
                            connectionThread.interrupt();
                            // Unlike exitCloudApp, the thread is not joined here. It ends on its
                            // next loop check.
                            connectionThread = null;
                        }
                        casClient.stopJniRecv();
                        casClient.stop(false);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    public final void handleBackgroundTimeout() {
        synchronized (lock) {
            // Acts only if the session is still in BACKGROUND, so a resume that ran first turns
            // this into a no-op.
            if (state == STATE_BACKGROUND) {
                if (connectionThread != null) {
                    connectionChecking = false;
                    try {
                        // The thread is joined without an interrupt, so this waits up to one 100
                        // ms sleep for the loop to see the cleared flag.
                        connectionThread.join();
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    connectionThread = null;
                }
                casClient.stopJniRecv();
                casClient.stop(false);
                if (backgroundTimer != null) {
                    backgroundTimer.cancel();
                    backgroundTimer = null;
                }
                // handler is kept, unlike in exitCloudApp, so a later startCloudApp queues its
                // start on the existing handler.
                state = STATE_INITED;
                surfaceView = null;
                activity = null;
                viewGroup = null;
                if (stateListener != null) {
                     // The listener gets code 4096 with this text, the same code that
                     // handleGameStateChange treats as stopping a session.
                     stateListener.onNotify(4096, "Switch background timeout");
                }
            }
        }
    }

    public final void handleReconnect() {
        // Unless code 2048 has arrived, a reconnect request only reports code 2560 and returns.
        // connectionLost then stays set, so the check thread queues no more requests.
        if (!connectLost) {
            if (stateListener != null) {
                stateListener.onNotify(2560, "Connect lost");
            }
            return;
        }
        synchronized (lock) {
            // No reconnect in INITED or BACKGROUND. A retry arriving after exit or after the
            // surface was lost is ignored.
            if ((state == STATE_INITED) || (state == STATE_BACKGROUND)) {
                return;
            }
            Log2.info(TAG, "reconnect mAutoReconnectCount=" + reconnectCount); // 累计重连次数
            casClient.stopJniRecv();
            // A reconnect counts as success only if the call returns true and the client then
            // reports state 3.
            if (!casClient.reconnect() || (casClient.getState() != 3)) {
                Log2.info(TAG, "reconnect failed");
                reconnectCount++;
                // After the third retry fails, the count reaches 4. With a listener, it is told
                // and the count resets to 0. Without one, the switch below returns on its default
                // branch and no further retry is scheduled.
                if (reconnectCount > RECONNECT_MAX_COUNT) {
                    if (null != stateListener) {
                        stateListener.onNotify(2560, "Connect lost");
                        reconnectCount = 0;
                        return;
                    }
                }
                int reconnectInterval = 0;
                // Backoff: the first failure retries after 1 s, the second after 3 s and the third
                // after 5 s.
                switch (reconnectCount) {
                    case 1:
                        reconnectInterval = TIME_1SECOND;
                        break;
                    case 2:
                        reconnectInterval = TIME_3SECONDS;
                        break;
                    case 3:
                        reconnectInterval = TIME_5SECONDS;
                        break;
                    default:
                        return;
                }
                if (reconnectTimer != null) {
                    // Any earlier timer is cancelled, so at most one retry is pending at a time.
                    reconnectTimer.cancel();
                }
                reconnectTimer = new Timer();
                reconnectTimer.schedule(new ReconnectTask(), reconnectInterval);
            } else { // success
                casClient.startJniRecv();
                reconnectCount = 0;
                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                }
                reconnectTimer = null;
                // Clearing the latch lets ConnectionCheckThread detect the next drop and queue a
                // new reconnect.
                connectionLost = false;
            }
        }
    }
}
