/*
 * Tests the SDK object inherited from CloudSessionHarness under Robolectric, without opening a
 * session. Each test calls init, startCloudApp or deinit on game, passing the harness's activity
 * and layout. It then reads the SDK's package-visible fields (handlerThread, devType, casClient,
 * connectorInfo, backgroundTimeout, the listeners) to see what those calls left behind. The start
 * map comes from params() and is changed one key at a time.
 */
package app.zennorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;

import com.huawei.zennorio.api.ZennoRioManager;
import com.huawei.zennorio.api.ZennoRioParas;
import com.huawei.zennorio.service.CASService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Map;

import app.zennorio.aidl.stub.CasAidlStub;

/**
 * The SDK object, init and deinit, the start parameters and the service, without a session.
 */
@RunWith(RobolectricTestRunner.class)
public class ZennoRioApiTest extends CloudSessionHarness {
    @Test
    public void everyCallerGetsTheSameSdkOfVersion2130() {
        // The factory returns the same object the harness holds, so every caller shares one SDK.
        assertSame(game, ZennoRioManager.CreateZennoRioInstance());
        assertEquals("21.3.0", game.getVersion());
    }

    @Test
    public void initBindsTheServiceOnceAndDeinitUnbindsAndClearsTheListeners() {
        // The shadow application records bound and unbound service connections, so binding can be
        // counted after init and after deinit.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        game.init(activity, ZennoRioParas.DevType.DEV_PHONE);
        HandlerThread commandThread = game.handlerThread;
        // A second init with another device type changes nothing: the same command thread stays,
        // and devType keeps the first value.
        game.init(activity, ZennoRioParas.DevType.DEV_TV);
        assertSame(commandThread, game.handlerThread);
        assertEquals(ZennoRioParas.DevType.DEV_PHONE, game.devType);
        // The handler is set up on the command thread after init returns, so the test waits for it
        // before checking the service interface.
        await(() -> game.handlerReady);
        // The service connection hands the client the AIDL stub as its interface.
        assertTrue(game.casClient.mCasInterface instanceof CasAidlStub);
        assertTrue(commandThread.isAlive());
        assertEquals(1, app.getBoundServiceConnections().size());
        // Listeners are registered only so that deinit has something to clear.
        game.registerCloudAppStateListener((state, msg) -> { });
        game.registerCloudAppDataListener((data, size) -> { });
        game.deinit();
        // One binding moves from bound to unbound, which also shows that the two init calls bound
        // only once.
        assertEquals(0, app.getBoundServiceConnections().size());
        assertEquals(1, app.getUnboundServiceConnections().size());
        assertNull(game.stateListener);
        assertNull(game.dataListener);
        // Deinit ends the command thread.
        assertFalse(commandThread.isAlive());
    }

    @Test
    public void startNeedsInitFirst() {
        // Without init, startCloudApp throws, with this exact message.
        Exception e = assertThrows(Exception.class, () -> game.startCloudApp(activity, layout, params()));
        assertEquals("call init first", e.getMessage());
    }

    @Test
    public void eachInvalidOrMissingStartParameterIsRefused() {
        game.init(activity, ZennoRioParas.DevType.DEV_PHONE);
        // Each pair is a key and a value, and a null value means the key is left out. The other
        // values are malformed: an octet of 256, a hostname instead of an address, ports 0 and
        // 65536, a four-character aes_key, and non-numeric timeouts.
        String[][] cases = {
            {"ip", null}, {"ip", "256.1.1.1"}, {"ip", "host"}, {"port", null}, {"port", "0"}, {"port", "65536"},
            {"app_id", null}, {"package_name", null}, {"session_id", null}, {"ticket", null}, {"token", null},
            {"aes_key", null}, {"aes_key", "0123"}, {"auth_ts", null}, {"game_timeout", "soon"},
            {"touch_timeout", "x"},
        };
        for (String[] c : cases) {
            Map<String, String> params = params();
            params.put(c[0], c[1]);
            // The key is put first and then removed, so a null case tests a missing key rather
            // than a null value.
            if (c[1] == null) {
                params.remove(c[0]);
            }
            // The case is named in the assertion message, so a failure shows which key and value
            // were accepted.
            Exception e = assertThrows(c[0] + "=" + c[1], Exception.class,
                    () -> game.startCloudApp(activity, layout, params));
            assertEquals("invalid start para", e.getMessage());
        }
    }

    @Test
    public void outOfRangeOrMissingTimeoutsFallBack() {
        game.init(activity, ZennoRioParas.DevType.DEV_PHONE);
        Map<String, String> params = params();
        // Both values are outside the accepted range. Game_timeout falls back to "60", and
        // backgroundTimeout is that many seconds in milliseconds, so 60 × 1000 = 60000.
        // Touch_timeout falls back to "0".
        params.put("game_timeout", "14");
        params.put("touch_timeout", "-3");
        game.startCloudApp(activity, layout, params);
        assertEquals("60", game.connectorInfo.gameTimeout);
        assertEquals(60000, game.backgroundTimeout);
        assertEquals("0", game.connectorInfo.touchTimeout);
        // With the keys params() supplies, launcherActivity comes out empty and availablePlaytime
        // "0".
        assertEquals("", game.connectorInfo.launcherActivity);
        assertEquals("0", game.connectorInfo.availablePlaytime);
        params.put("game_timeout", "3600");
        params.put("touch_timeout", "250");
        // A second start after the same init overwrites the earlier values: 3600 s gives 3600000
        // ms, and 250 is kept.
        game.startCloudApp(activity, layout, params);
        assertEquals(3600000, game.backgroundTimeout);
        assertEquals("250", game.connectorInfo.touchTimeout);
        params.remove("game_timeout");
        params.remove("touch_timeout");
        // Missing timeouts get the same fallbacks as out-of-range ones.
        game.startCloudApp(activity, layout, params);
        assertEquals("60", game.connectorInfo.gameTimeout);
        assertEquals("0", game.connectorInfo.touchTimeout);
    }

    @Test
    public void startedServiceGoesToTheForeground() {
        // The service is created and then started with flags 0 and start id 1, as the system would
        // do.
        CASService service = Robolectric.buildService(CASService.class, new Intent()).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The foreground notification needs a channel, and the service creates one with the id
        // "CASService".
        assertNotNull(manager.getNotificationChannel("CASService"));
    }
}
