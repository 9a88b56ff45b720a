/*
 * Decodes Opus packets into 16-bit stereo PCM at 48 kHz and plays them through an Android
 * AudioTrack. Each onData call counts packets per second and finds or creates the CasAudioPlayer
 * under playerId. On first use, prepareTrack builds that player's decoder and track. The call then
 * applies the shared mute flag, starts playback and writes the decoded samples. Because players is
 * static, building a new callback releases every track and decoder made by earlier instances.
 */
package app.audio;

import app.log.Log2;
import app.recv.DataCallback;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.SparseArray;

import com.huawei.zennorio.jniwrapper.OpusJNIWrapper;

import java.util.Arrays;

public class AudioTrackCallback implements DataCallback {

    /**
     * Static and shared by every instance; each constructor releases and clears it, so the next
     * packet builds a fresh player.
     */
    public static SparseArray<CasAudioPlayer> players = new SparseArray<>(32);

    /**
     * Key under which onData stores and looks up its player, so every packet of an instance goes
     * to this one entry.
     */
    public int playerId = 1001;

    /**
     * Read on each packet, so a change from any thread reaches every player on its next packet.
     */
    public static volatile boolean muted = false;
    public int delayMs = 700;


    /**
     * AudioPlay
     */
    public class CasAudioPlayer {
        /**
         * Null until prepareTrack succeeds; while it is null, onData neither plays nor decodes,
         * and the next packet retries the build.
         */
        public AudioTrack track = null;

        public long opusDecoder = 0;

        public int trackMode = AudioTrack.MODE_STREAM;

        public int bufferLenPerSecond = 0;

        /**
         * Used both as the AudioTrack buffer size in bytes and as the length, in shorts, of each
         * decode buffer.
         */
        public int bufferSize = 0;

        public float leftVolume = 50;

        public float rightVolume = 50;

        public int sessionId;

        public CasAudioPlayer(int sessionId) {
            this.sessionId = sessionId;
        }

        public void mute() {
            Log2.debug("CasAudioPlayer","Mute trackPlayer is "+ track);
            if (track != null) {
                // Zero gain silences the track while it keeps playing, so unmute only has to
                // restore leftVolume and rightVolume.
                track.setStereoVolume(0, 0);
            }
        }

        public void unmute() {
            Log2.debug("CasAudioPlayer","UnMute trackPlayer is "+ track);
            if (track != null) {
                track.setStereoVolume(leftVolume, rightVolume);
            }
        }
    }

    public int packetCount = 0;

    public long lastTimeMs;


    public AudioTrackCallback() {
        for (int i = 0; i < players.size(); i++) {
            CasAudioPlayer player = players.valueAt(i);
            if (player.track != null) {
                player.track.release();
            }
            if (player.opusDecoder != 0) {
                OpusJNIWrapper.destroyOpusDecoder(player.opusDecoder);
            }
        }
        players.clear();
        lastTimeMs = System.currentTimeMillis();
    }

    @Override
    public void onData(byte[] content) {
        long now = System.currentTimeMillis();
        Log2.debug("CASAudioTrackerCallback","lastTime:" + lastTimeMs + "curTime:"  + now);
        // With lastTimeMs at 0 ms, packets at 400 and 900 ms raise the count to 2. One at 1200 ms
        // logs 2 and resets the count to 0 without counting itself.
        if (now - lastTimeMs > 1000) {
            Log2.debug("CASAudioTrackerCallback","AudioPktCountPerSeconds:" + packetCount);
            lastTimeMs = now;
            packetCount = 0;
        } else {
            packetCount++;
        }

        if (content.length <= 0) {
            return;
        }
        Log2.debug("CASAudioTrackerCallback","receive audio data length : " + content.length);

        CasAudioPlayer trackPlayer = players.get(playerId, null);
        if (trackPlayer == null) {
            Log2.debug("CASAudioTrackerCallback","new CasAudioPlayer:" + playerId);

            trackPlayer = new CasAudioPlayer(playerId);
            players.put(playerId, trackPlayer);
        }
        Log2.debug("CASAudioTrackerCallback","reuse CasAudioPlayer: " + playerId);

        // Builds the track, and a decoder if it has none, only while track is null.
        prepareTrack(trackPlayer, playerId, content);

        // Volume is reapplied on every packet, so a toggle of muted takes effect on the next one.
        if (trackPlayer.track != null) {
            if (muted) {
                trackPlayer.mute();
            } else {
                trackPlayer.unmute();
            }

            try {
                // An IllegalStateException, thrown when the track was not properly initialized, is
                // logged, and the packet is still decoded below.
                trackPlayer.track.play();
            } catch (IllegalStateException ignored) {
                Log2.error("CasAudioPlayer","audioTrackPlayer failed to play");
            }
        }

        if (trackPlayer.track != null) {
            short[] outputBuffer = new short[trackPlayer.bufferSize];
            // The byte limit is twice the short count. A negative result drops the packet after
            // logging; otherwise ret is written as a count of shorts without blocking, so a full
            // track may accept fewer.
            int ret = OpusJNIWrapper.opusDecode(trackPlayer.opusDecoder, content, content.length,
                    outputBuffer, outputBuffer.length * 2);
            if (ret < 0) {
                Log2.error("CasAudioPlayer","OPUS decode failuserSize : " + content.length + "inputBuffer : " + Arrays.toString(content) + "outputBuffer :" + Arrays.toString(outputBuffer));
            } else {
                trackPlayer.track.write(outputBuffer, 0, ret, AudioTrack.WRITE_NON_BLOCKING);
            }
        }

    }

    private void prepareTrack(CasAudioPlayer trackPlayer, int sessID, byte[] params) {
        if (trackPlayer.track != null) {
            Log2.debug("CasAudioPlayer","handleSet trackPlayer is already set");

        } else {
            int sampleRate = 48000;
            int channelNum = 2;
            int bitNum = 16;
            if (trackPlayer.opusDecoder == 0) {
                trackPlayer.opusDecoder = OpusJNIWrapper.createOpusDecoder();
            }

            trackPlayer.trackMode = AudioTrack.MODE_STREAM;

            trackPlayer.bufferSize = 0;
            // 48000 samples × 2 channels × 16 bits / 8 = 192000 bytes per second.
            trackPlayer.bufferLenPerSecond = sampleRate * channelNum * bitNum / 8;
            Log2.debug("CasAudioPlayer","mBufferLenPerSecond is " + trackPlayer.bufferLenPerSecond);
            int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            // A fifth of a second (38400 bytes) is rounded down to a multiple of minBufferSize,
            // then one more is added; with a minimum of 3840 this gives 38400 + 3840 = 42240.
            // bufferSize was just zeroed, so any positive result is taken.
            int bufferSizeOf200Ms = trackPlayer.bufferLenPerSecond / 5 / minBufferSize * minBufferSize + minBufferSize;
            if (trackPlayer.bufferSize < bufferSizeOf200Ms) {
                trackPlayer.bufferSize = bufferSizeOf200Ms;
                Log2.debug("CasAudioPlayer","bufferSizeInBytes is less than bufferSizeOf200Ms so use " + bufferSizeOf200Ms);
            }

            try {
                trackPlayer.track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                        AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                        trackPlayer.bufferSize, trackPlayer.trackMode);
            } catch (IllegalArgumentException e) {
                // The decoder made above is kept, so the next packet retries only the track.
                Log2.error("CasAudioPlayer","failed to new audioTrackPlayer");
            }

        }
    }

}
