/*
 * Turns each short write on a Robolectric AudioTrack into bytes and hands it to the byte write, so
 * audio data listeners also see 16-bit PCM.
 */
package app.audio;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Robolectric drops short writes to an AudioTrack; this passes them on as little-endian bytes, so
 * that its audio data listeners see them.
 */
@Implements(AudioTrack.class)
public class ShortWriteAudioTrackShadow extends ShadowAudioTrack {
    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format,
            boolean isBlocking) {
        // Two bytes per sample, low byte first, e.g. 0x1234 becomes 0x34, 0x12.
        byte[] bytes = new byte[sizeInShorts * 2];
        for (int i = 0; i < sizeInShorts; i++) {
            bytes[i * 2] = (byte) audioData[offsetInShorts + i];
            bytes[i * 2 + 1] = (byte) (audioData[offsetInShorts + i] >> 8);
        }
        // The byte count is halved back to samples, e.g. 8 bytes written reports 4.
        return native_write_byte(bytes, 0, bytes.length, format, isBlocking) / 2;
    }
}
