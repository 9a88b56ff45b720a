/*
 * One test per session feature, through ZennoRioImpl as an app uses it, with the harness doing the
 * host's part and a CloudPhone at the far end. Most tests call startSession, act on the SDK or
 * have the phone send on a channel, then wait with await or phone.awaitLine for the effect on the
 * other side. The channel numbers follow CasAidlStub: 2 audio, 13 orientation, 14 remote input, 18
 * user data. Channel 1 carries what the received-frame counter counts.
 */
package app.zennorio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.huawei.zennorio.api.ZennoRioParas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.audio.AudioTrackCallback;
import app.log.Log2;
import app.zennorio.aidl.stub.CasAidlStub;
import app.zennorio.impl.ZennoRioSurfaceView;

/**
 * Each job of a session, through the SDK as an app uses it, against the stand-in cloud phone.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSessionTest extends CloudSessionHarness {
    /** An Opus packet with no frame data: the decoder conceals 20 ms of stereo. */
    private static final byte[] OPUS_PACKET = {(byte) 0xFC};

    @Test
    public void startShowsTheViewAndConnectsWithTheConnectorInfo() throws Exception {
        startSession(ZennoRioParas.DevType.DEV_PHONE, params());
        assertTrue(layout.getChildAt(0) instanceof ZennoRioSurfaceView);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, game.surfaceView.getLayoutParams().width);
        // Connector values reach the phone as conf lines; the touch_timeout check shows an unset
        // value goes as 0.
        assertEquals("conf ip 127.0.0.1", phone.awaitLine("conf ip ", 5000));
        assertEquals("conf port " + phone.port(), phone.awaitLine("conf port ", 5000));
        assertEquals("conf touch_timeout 0", phone.awaitLine("conf touch_timeout ", 5000));
        assertNotNull(phone.awaitLine("conf sdk_version 21.3.0", 5000));
    }

    @Test
    public void exitStopsReceivingAndTheConnection() throws Exception {
        startSession(ZennoRioParas.DevType.DEV_PHONE, params());
        // The service runs in this process, so the interface is the CasAidlStub itself and its
        // dispatcher can be inspected.
        CasAidlStub stub = (CasAidlStub) game.casClient.mCasInterface;
        assertNotNull(stub.dispatcher);
        game.exitCloudApp();
        await(() -> !phone.connected);
        // Exiting stopped receiving, so the dispatcher is gone, and the state is back to 0.
        assertNull(stub.dispatcher);
        assertEquals(0, game.state);
        // a new session starts without a new init
        game.startCloudApp(activity, layout, params());
        // The new view joins the first in the layout, giving two children.
        await(() -> layout.getChildCount() == 2);
        surfaceCreated();
        // connections counts the phone's accepted connections; 2 means a second one arrived.
        await(() -> phone.connections == 2 && phone.connected && game.state == 3);
    }

    @Test
    public void audioFromTheCloudIsDecodedAndPlayedAndBadPacketsAreSkipped() throws Exception {
        List<byte[]> written = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data));
        startSession(ZennoRioParas.DevType.DEV_PHONE, params());
        // The first packet {3} is skipped, so only the Opus packet leads to a write.
        phone.send(2, new byte[] {3});
        phone.send(2, OPUS_PACKET);
        await(() -> written.size() == 1);
        // 960 samples per channel, two channels, two bytes each: 3840 bytes of 16-bit PCM.
        assertEquals(960 * 2 * 2, written.get(0).length);
        // receiving again after the background releases the earlier track
        AudioTrack track = AudioTrackCallback.players.get(1001).track;
        surfaceDestroyed();
        await(() -> game.state == 5);
        surfaceCreated();
        await(() -> game.state == 3);
        // Receiving again after the foreground has released the old track, so it reads as
        // uninitialized.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
    }

    @Test
    public void muteAndUnmuteSetTheTrackVolume() throws Exception {
        startSession(ZennoRioParas.DevType.DEV_PHONE, params());
        // A packet is sent after each switch, and the test then waits for the volume, 0 when muted
        // and 50 after unmute.
        game.mute();
        phone.send(2, OPUS_PACKET);
        await(() -> trackVolume() == 0f);
        game.unmute();
        phone.send(2, OPUS_PACKET);
        await(() -> trackVolume() == 50f);
    }

    private static float trackVolume() {
        AudioTrackCallback.CasAudioPlayer player = AudioTrackCallback.players.get(1001);
        // -1 while no player or track exists yet, otherwise the left volume read by reflection
        // from the track.
        return player == null || player.track == null ? -1 : ReflectionHelpers.getField(player.track, "mLeftVolume");
    }

    @Test
    public void resolutionReachesTheCloud() throws Exception {
        startSession(ZennoRioParas.DevType.DEV_PHONE, params());
        game.setResolution(ZennoRioParas.Resolution.DISPLAY_720P);
        // 720P reaches the phone as quality 720 1280, width then height.
        assertNotNull(phone.awaitLine("quality 720 1280", 5000));
    }

    @Test
    public void onlyAValidMediaConfigReachesTheCloud() throws Exception {
        startSession(ZennoRioParas.DevType.DEV_PHONE, params());
        // Empty, bitrate alone, width alone, 1280x720 and 730x1280 are all held back; the first
        // media line the phone gets is the last, full config.
        game.setMediaConfig(new HashMap<>());
        game.setMediaConfig(config("bitrate", "500"));
        game.setMediaConfig(config("virtual_width", "720"));
        game.setMediaConfig(config("virtual_width", "1280", "virtual_height", "720"));
        game.setMediaConfig(config("virtual_width", "730", "virtual_height", "1280"));
        game.setMediaConfig(config("bitrate", "2000000", "virtual_width", "720", "virtual_height", "1280"));
        String line = phone.awaitLine("media", 5000);
        assertTrue(line.contains(" bitrate=2000000") && line.contains(" virtual_width=720")
                && line.contains(" virtual_height=1280"));
    }

    private static HashMap<String, String> config(String... pairs) {
        HashMap<String, String> config = new HashMap<>();
        // Key then value; an odd count throws on the missing value.
        for (int i = 0; i < pairs.length; i += 2) {
            config.put(pairs[i], pairs[i + 1]);
        }
        return config;
    }

    @Test
    public void fitModeLaysOutACentred16To9View() throws Exception {
        // Set before start; the layout params change later, so the test first waits for centre
        // gravity.
        game.setDisplayMode(ZennoRioParas.DisplayMode.DISPLAY_MODE_FIT);
        startSession(ZennoRioParas.DevType.DEV_PHONE, params());
        await(() -> ((FrameLayout.LayoutParams) game.surfaceView.getLayoutParams()).gravity == Gravity.CENTER);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) game.surfaceView.getLayoutParams();
        assertEquals(layout.getWidth(), params.width);
        // Width fills the layout and height is width times 16/9, truncated, e.g. 720 wide gives
        // 1280.
        assertEquals((int) (layout.getWidth() * 1.7777778f), params.height);
    }

    @Test
    public void stateMessagesFromTheCloudReachTheListener() throws Exception {
        startSession(ZennoRioParas.DevType.DEV_PHONE, params());
        phone.sendMessage(1234, "hello cloud");
        await(() -> states.contains("1234 hello cloud"));
        assertTrue(game.casClient.isConnect());
        game.exitCloudApp();
        ((CasAidlStub) game.casClient.mCasInterface).onCmdReceive(1235, "late");
        assertTrue(states.contains("1235 late"));
    }

    @Test
    public void userDataGoesBothWays() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        game.registerCloudAppDataListener((data, size) -> received.add(new String(data, 0, size)));
        startSession(ZennoRioParas.DevType.DEV_PHONE, params());
        game.sendDataToZennoRio("ping".getBytes());
        // The ping comes back to the data listener and is also the first frame the phone recorded
        // on channel 18.
        await(() -> received.contains("ping"));
        assertEquals("ping", new String(phone.frames.get(18).get(0)));
    }

    @Test
    public void orientationFromTheCloudReachesTheListener() throws Exception {
        List<Integer> orientations = new CopyOnWriteArrayList<>();
        game.registerOnOrientationChangeListener(orientations::add);
        startSession(ZennoRioParas.DevType.DEV_PHONE, params());
        // The first byte, 1, is the orientation the listener receives.
        phone.send(13, new byte[] {1});
        await(() -> orientations.contains(1));
    }

    @Test
    public void countersAndDetailStringFollowTheTraffic() throws Exception {
        startSession(ZennoRioParas.DevType.DEV_PHONE, params());
        long frames = game.getRecvdVideoFrameCount();
        long bytes = game.getRecvdMediaFlowCount();
        phone.send(1, new byte[10]);
        phone.send(1, new byte[20]);
        await(() -> game.getRecvdVideoFrameCount() == frames + 2);
        // Media bytes grow by 5 more than the payload per packet: 10 + 20 + 2 × 5 = 40 for these
        // two.
        assertEquals(bytes + 10 + 20 + 2 * 5, game.getRecvdMediaFlowCount());
        assertTrue(game.getRtt() >= 0);
        assertTrue(game.getDetailString().startsWith("127.0.0.1:" + phone.port() + " connected frames="));
    }

    @Test
    public void debugLogTurnsOnAndOff() throws Exception {
        startSession(ZennoRioParas.DevType.DEV_PHONE, params());
        File log = File.createTempFile("cloudapp", ".log");
        // Logs go to a temp file; a send while debug is on must grow it, and one after debug is
        // off must leave its length unchanged.
        game.casClient.initLog(true, log.getPath(), Log.DEBUG);
        game.enableDebugLog(true);
        assertEquals(Log.DEBUG, Log2.level);
        long frames = game.getRecvdVideoFrameCount();
        game.sendDataToZennoRio(new byte[] {1});
        // The wait keys on the frame counter rising by one after the send.
        await(() -> game.getRecvdVideoFrameCount() == frames + 1);
        assertTrue(log.length() > 0);
        game.enableDebugLog(false);
        assertEquals(Log.INFO, Log2.level);
        long length = log.length();
        game.sendDataToZennoRio(new byte[] {2});
        await(() -> phone.frames.get(18).size() == 2);
        assertEquals(length, log.length());
    }

    @Test
    public void remoteInputMessagesShowAndHideTheInputBarAndTypingIsSent() throws Exception {
        game.init(activity, ZennoRioParas.DevType.DEV_PHONE);
        assertEquals(0, game.enableRemoteIME(true));
        startSession(ZennoRioParas.DevType.DEV_PHONE, params());
                // Type byte 0 opens the bar, then a two-byte length, 2, and that many bytes of
                // text.
                phone.send(14, new byte[] {0, 0, 2, 'h', 'i'});
        await(() -> game.imeHelper.popup.isShowing());
        assertEquals("hi", game.imeHelper.input.getText().toString());
        game.imeHelper.input.append("!");
        // Typing one character sends the whole text back as type 2 with length 3, the second frame
        // recorded on channel 14.
        await(() -> phone.frames.get(14).size() == 2);
        assertArrayEquals(new byte[] {2, 0, 3, 'h', 'i', '!'}, phone.frames.get(14).get(1));
        // Type 1 with length 0 closes the bar.
        phone.send(14, new byte[] {1, 0, 0});
        await(() -> !game.imeHelper.popup.isShowing());
    }

    @Test
    public void tooShortOrBadLengthRemoteInputMessagesAreDropped() throws Exception {
        game.init(activity, ZennoRioParas.DevType.DEV_PHONE);
        game.enableRemoteIME(true);
        startSession(ZennoRioParas.DevType.DEV_PHONE, params());
        // Too short for a length, then a length of 9 with one byte of text: both are dropped, so
        // the bar first opens with ok.
        phone.send(14, new byte[] {0, 0});
        phone.send(14, new byte[] {0, 0, 9, 'a'});
        phone.send(14, new byte[] {0, 0, 2, 'o', 'k'});
        await(() -> game.imeHelper.popup.isShowing());
        assertEquals("ok", game.imeHelper.input.getText().toString());
    }

    @Test
    public void statisticsAreReportedAsJsonFromTheNativeFigures() throws Exception {
        List<String> reports = new CopyOnWriteArrayList<>();
        startSession(ZennoRioParas.DevType.DEV_PHONE, params());
        // Registered with 1 once the session is up; the thread keeps sending 100-byte packets on
        // channel 1 until the first report arrives.
        game.registerStatDataListener(reports::add, 1);
        Thread video = new Thread(() -> {
            try {
                while (reports.isEmpty()) {
                    phone.send(1, new byte[100]);
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        video.start();
        await(() -> !reports.isEmpty(), 15000);
        video.join();
        JsonObject stat = JsonParser.parseString(reports.get(0)).getAsJsonObject();
        // At most about 50 packets a second are sent, given the 20 ms sleep, so more than 10
        // refresh fps is expected; the decode time average comes as the string 0.
        assertTrue(stat.get("refresh_fps").getAsInt() > 10);
        assertEquals("0", stat.getAsJsonObject("decode_time").get("avg").getAsString());
    }

    @Test
    public void touchesAreMappedByOrientationAndMovesOffScreenAreClamped() throws Exception {
        startSession(ZennoRioParas.DevType.DEV_PHONE, params());
        // With the 720x1280 surface, Android orientation 1 (portrait) passes 100,200 through
        // unchanged as 100 200.
        activity.setRequestedOrientation(1);
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        assertNotNull(phone.awaitLine("touch 0 0 100 200 80", 5000));
        // Orientation 0 (landscape) gives x = 1280 - 200 = 1080 and y = 100 for a down.
        activity.setRequestedOrientation(0);
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        assertNotNull(phone.awaitLine("touch 0 0 1080 100 80", 5000));
        // A move at the same point is clamped to x 720.
        touch(MotionEvent.ACTION_MOVE, 100, 200);
        assertNotNull(phone.awaitLine("touch 0 3 720 100 80", 5000));
        // Orientation 9 (reverse portrait) gives 720 - 100 = 620 and 1280 - 200 = 1080.
        activity.setRequestedOrientation(9);
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        assertNotNull(phone.awaitLine("touch 0 0 620 1080 80", 5000));
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The view must report each touch as handled.
        assertTrue(game.surfaceView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0)));
    }

    @Test
    public void tvKeysGoToTheCloudButBackAndVolumeStayLocal() throws Exception {
        startSession(ZennoRioParas.DevType.DEV_TV, params());
        // On a TV device, back and volume keys are not consumed and do not reach the phone, while
        // DPAD_CENTER is sent as key 23 0.
        assertFalse(game.surfaceView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(game.surfaceView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(game.surfaceView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        assertNotNull(phone.awaitLine("key 23 0", 5000));
        // A null from awaitLine with no wait shows the phone has no key 4 or key 24 line.
        assertNull(phone.awaitLine("key 4 ", 0));
        assertNull(phone.awaitLine("key 24 ", 0));
    }

    @Test
    public void backgroundPausesResumesAndStopsAfterTheGameTimeout() throws Exception {
        Map<String, String> params = params();
        // With a 15 s game_timeout, a second background must end the session after at least 14 s
        // with 4096 and state 0.
        params.put("game_timeout", "15");
        startSession(ZennoRioParas.DevType.DEV_PHONE, params);
        surfaceDestroyed();
        // Background closes the connection and gives state 5; foreground brings connection 2 and
        // state 3.
        await(() -> game.state == 5 && !phone.connected);
        surfaceCreated();
        await(() -> game.state == 3 && phone.connections == 2 && phone.connected);
        surfaceDestroyed();
        long start = System.currentTimeMillis();
        await(() -> states.contains("4096 Switch background timeout"), 20000);
        assertTrue(System.currentTimeMillis() - start >= 14000);
        assertEquals(0, game.state);
    }

    @Test
    public void aDroppedConnectionIsReportedAndReconnected() throws Exception {
        startSession(ZennoRioParas.DevType.DEV_PHONE, params());
        phone.dropConnection();
        await(() -> phone.connections == 2 && phone.connected);
        // A drop is reported as exactly 2048 then 771 before the reconnection.
        assertEquals(Arrays.asList("2048 connection lost", "771 Connection exception"), states);
        game.sendDataToZennoRio("again".getBytes());
        await(() -> phone.frames.get(18) != null);
        // without a state listener, each loss is still found and reconnected
        game.registerCloudAppStateListener(null);
        for (int connections = 3; connections <= 4; connections++) {
            phone.dropConnection();
            // A final copy of the counter for the lambda.
            int expected = connections;
            await(() -> phone.connections == expected && phone.connected);
        }
    }

    @Test
    public void reconnectBacksOffAndGivesUpWith2560() throws Exception {
        startSession(ZennoRioParas.DevType.DEV_PHONE, params());
        // The phone stops accepting, so every reconnect fails until the SDK reports 2560.
        phone.stopListening();
        long start = System.currentTimeMillis();
        phone.dropConnection();
        await(() -> states.contains("2560 Connect lost"), 15000);
        // attempts at once, then after 1 s, 3 s and 5 s
        assertTrue(System.currentTimeMillis() - start >= 9000);
    }

    @Test
    public void aStopCodeFromTheCloudStopsTheSession() throws Exception {
        startSession(ZennoRioParas.DevType.DEV_PHONE, params());
        // Message code 3840 ends the session: the connection closes, the client state becomes 9
        // and receiving stops.
        phone.sendMessage(3840, "stop");
        await(() -> !phone.connected);
        assertEquals(9, game.casClient.getState());
        assertNull(((CasAidlStub) game.casClient.mCasInterface).dispatcher);
    }
}
