/*
 * Checks HexUtil. Encoding is lowercase with two digits per byte, and decoding accepts uppercase.
 * randomHex gives a key matching aesKeyPattern that differs between calls. An odd-length string
 * reads as if it began with 0.
 */
package app.hex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HexUtilTest {
    @Test
    public void hexRoundTripsAndRandomHexIsAnAesKey() {
        byte[] bytes = {0x0a, (byte) 0xff, 0x00, 0x7f};
        assertEquals("0aff007f", HexUtil.toHex(bytes));
        assertArrayEquals(bytes, HexUtil.fromHex("0AFF007F"));
        String key = HexUtil.randomHex();
        assertTrue(InputPatterns.aesKeyPattern.matcher(key).matches());
        assertNotEquals(key, HexUtil.randomHex());
    }

    @Test
    public void oddLengthHexGetsALeadingZero() {
        // abc is read as 0abc, giving 0x0a and 0xbc.
        assertArrayEquals(new byte[] {0x0a, (byte) 0xbc}, HexUtil.fromHex("abc"));
    }
}
