/*
 * Converts between byte arrays and lowercase hex strings, and makes random 32-character hex tokens
 * from 16 SecureRandom bytes.
 */
package app.hex;

import java.security.SecureRandom;

public final class HexUtil {

    public static String randomHex() {
        SecureRandom rand = new SecureRandom();
        byte[] bytes = new byte[16];
        rand.nextBytes(bytes);
        return toHex(bytes);
    }

    public static String toHex(byte[] input) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < input.length; i++) {
            // Masking with 0xFF makes the byte unsigned; a single digit is zero-padded, so 0x0A
            // becomes "0a".
            String hex = Integer.toHexString(input[i] & 0xFF);
            if (hex.length() < 2) {
                sb.append(0);
            }
            sb.append(hex);
        }

        return sb.toString();
    }

    public static byte[] fromHex(String hex) {
        int len = hex.length();
        int idx = 0;
        byte[] bin;

        // Odd lengths get a leading zero, so "abc" becomes {0x0a, 0xbc}.
        if ((len & 0x1) == 1) {
            len++;
            hex = "0" + hex;
        }

        bin = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            bin[idx++] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return bin;
    }
}
