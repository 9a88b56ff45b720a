/*
 * Drives one whole cloud-app session under Robolectric, playing both the host and the app against
 * a CloudPhone server on a local port. The host side registers CASService's binder as the answer
 * to bindService. The app side creates the SDK instance, registers state and data listeners and
 * starts the app with connector parameters. The run then raises the surface by hand, waits for the
 * phone to connect, exchanges a touch, user data and a message, prints the counters and tears
 * down. Every wait spins the main looper, because view attachment and the service connection are
 * delivered there.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.huawei.zennorio.api.IZennoRio;
import com.huawei.zennorio.api.ZennoRioManager;
import com.huawei.zennorio.api.ZennoRioParas;
import com.huawei.zennorio.service.CASService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.HashMap;
import java.util.Map;

import app.hex.HexUtil;
import cloudphone.CloudPhone;

/**
 * An app's use of the SDK, run under Robolectric against the stand-in cloud phone:
 * mvn -q test -Dtest=CloudAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAppExample {
    @Test
    public void run() throws Exception {
        // CloudPhone is opened on port 0 and its port is read back with port() for the params;
        // try-with-resources closes it whether the run ends or throws.
        try (CloudPhone phone = new CloudPhone(0)) {
            // The host's part: an activity, the service binder for bindService.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            FrameLayout layout = new FrameLayout(activity);
            activity.setContentView(layout);
            activity.setRequestedOrientation(1);
            Application app = RuntimeEnvironment.getApplication();
            // Makes the binder from CASService.onBind the result of any bindService for that
            // component, so the SDK's bind succeeds under Robolectric.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CASService.class),
                    Robolectric.setupService(CASService.class).onBind(new Intent()));

            // The app's part.
            IZennoRio sdk = ZennoRioManager.CreateZennoRioInstance();
            System.out.println("SDK version " + sdk.getVersion());
            sdk.init(activity, ZennoRioParas.DevType.DEV_PHONE);
            sdk.registerCloudAppStateListener((state, msg) -> System.out.println("state " + state + ": " + msg));
            sdk.registerCloudAppDataListener((data, size) ->
                    System.out.println("data from the cloud: " + new String(data, 0, size)));
            Map<String, String> params = new HashMap<>();
            params.put("ip", "127.0.0.1");
            params.put("port", String.valueOf(phone.port()));
            params.put("app_id", "example");
            params.put("package_name", "com.example.game");
            params.put("session_id", "session-1");
            params.put("ticket", "ticket");
            params.put("token", "token");
            // auth_ts is in seconds, hence the millisecond clock divided by 1000.
            params.put("auth_ts", String.valueOf(System.currentTimeMillis() / 1000));
            // The key has to match InputPatterns.aesKeyPattern, 32 hex digits, which randomHex
            // produces.
            params.put("aes_key", HexUtil.randomHex());
            sdk.startCloudApp(activity, layout, params);

            // The host again: the view is attached on the main looper, and its surface comes up.
            while (layout.getChildCount() == 0) {
                idle();
            }
            SurfaceView view = (SurfaceView) layout.getChildAt(0);
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
            // Robolectric gives only a fake holder, so each registered callback is told by hand
            // that the surface exists and then that it changed to 720x1280 RGBA.
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
            holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 720, 1280);
            // Input is sent only once the phone reports a connection.
            while (!phone.connected) {
                idle();
            }

            // A down at 360,640, the middle of the 720x1280 surface; awaitLine below waits up to
            // 5000 ms for the phone's touch line.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 360, 640, 0));
            sdk.sendDataToZennoRio("hello cloud".getBytes());
            phone.sendMessage(1234, "the cloud app is ready");
            System.out.println("the cloud got: " + phone.awaitLine("touch", 5000));
            // 18 is CasAidlStub's user-data channel; this waits until the phone has recorded a
            // frame there, the hello cloud bytes.
            while (phone.frames.get(18) == null) {
                idle();
            }
            // One more pass of the main looper before the figures are printed.
            idle();
            System.out.println("detail: " + sdk.getDetailString());
            System.out.println("rtt " + sdk.getRtt() + " ms, frames " + sdk.getRecvdVideoFrameCount()
                    + ", bytes " + sdk.getRecvdMediaFlowCount());
            // The session is exited before deinit releases the SDK; the test harness tears down in
            // the same order.
            sdk.exitCloudApp();
            sdk.deinit();
        }
    }

    /**
     * Runs every task due on the main looper, then sleeps 50 ms so other threads can progress;
     * callers loop on it until their condition holds.
     */
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
    }
}
