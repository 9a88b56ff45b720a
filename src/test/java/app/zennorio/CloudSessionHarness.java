/*
 * Base class that plays the host side for each session test. setUpHost starts a CloudPhone, builds
 * an activity holding a FrameLayout, makes CASService's binder the answer to bindService and
 * creates the SDK instance. tearDownHost exits, deinits and closes them again. startSession runs
 * init, listener registration and startCloudApp, then waits for the view, fires the surface
 * callbacks and waits for a connection. Since view attachment and the service connection arrive on
 * the main looper, every wait goes through await, which idles that looper in a loop. State
 * messages collect in states as code, space, message.
 */
package app.zennorio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.huawei.zennorio.api.ZennoRioManager;
import com.huawei.zennorio.api.ZennoRioParas;
import com.huawei.zennorio.service.CASService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.hex.HexUtil;
import app.zennorio.impl.ZennoRioImpl;
import cloudphone.CloudPhone;

/**
 * Does the host's part for the session tests: the stand-in cloud phone, an activity, the CAS
 * service's binder for bindService, and the surface callbacks.
 */
public abstract class CloudSessionHarness {
    public CloudPhone phone;
    public Activity activity;
    public FrameLayout layout;
    public ZennoRioImpl game;
    /**
     * A copy-on-write list, so await can read it while the state listener appends without a
     * concurrent modification failure.
     */
    public final List<String> states = new CopyOnWriteArrayList<>();

    @Before
    public void setUpHost() throws Exception {
        // The phone starts on port 0; params() reads the real port back.
        phone = new CloudPhone(0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new FrameLayout(activity);
        activity.setContentView(layout);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CASService.class),
                Robolectric.setupService(CASService.class).onBind(new Intent()));
        // Cast to the implementation so tests can reach state, casClient, surfaceView and
        // imeHelper.
        game = (ZennoRioImpl) ZennoRioManager.CreateZennoRioInstance();
    }

    @After
    public void tearDownHost() throws Exception {
        // a queued command waits for the service connection, which the main looper delivers;
        // after a deinit the looper holds only Robolectric's disconnect, which Android never sends
        if (game.casClient != null) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exit comes before deinit; FILL is then restored, the mode that
        // fitModeLaysOutACentred16To9View changes.
        game.exitCloudApp();
        game.deinit();
        game.setDisplayMode(ZennoRioParas.DisplayMode.DISPLAY_MODE_FILL);
        phone.close();
    }

    public Map<String, String> params() {
        Map<String, String> params = new HashMap<>();
        params.put("ip", "127.0.0.1");
        params.put("port", String.valueOf(phone.port()));
        params.put("app_id", "app");
        params.put("package_name", "com.example.game");
        params.put("session_id", "session");
        params.put("ticket", "ticket");
        params.put("token", "token");
        params.put("aes_key", HexUtil.randomHex());
        // A fixed auth_ts; no game_timeout is set unless a test adds one.
        params.put("auth_ts", "1700000000");
        return params;
    }

    /**
     * init, then a session started with params and brought up to a connected surface.
     */
    public void startSession(ZennoRioParas.DevType type, Map<String, String> params) {
        // startCloudApp adds the view asynchronously, so the view is awaited before the surface
        // callbacks, and then the phone's connection and game.state 3.
        game.init(activity, type);
        game.registerCloudAppStateListener((state, msg) -> states.add(state + " " + msg));
        game.startCloudApp(activity, layout, params);
        await(() -> layout.getChildCount() > 0);
        surfaceCreated();
        await(() -> phone.connected && game.state == 3);
    }

    public void surfaceCreated() {
        // Robolectric gives a fake holder; calling each callback by hand is how the SDK learns of
        // a 720x1280 surface.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(game.surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 720, 1280);
    }

    public void surfaceDestroyed() {
        // The reverse of surfaceCreated, used by the tests to send the session to the background.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(game.surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
    }

    public static void await(BooleanSupplier condition) {
        // Ten seconds by default.
        await(condition, 10000);
    }

    /**
     * Runs the main looper until the condition holds, failing after timeoutMs.
     */
    public static void await(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each pass runs the due main-looper tasks, then sleeps 10 ms for other threads.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more, so a timeout fails the test here instead of
        // returning quietly.
        assertTrue(condition.getAsBoolean());
    }
}
