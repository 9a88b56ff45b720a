/*
 * Compiled regular expressions that the IP address, port and AES key start parameters are matched
 * against.
 */
package app.hex;

import java.util.regex.Pattern;

/**
 * Formats of the start parameters that startCloudApp checks.
 */
public final class InputPatterns {
    public static final Pattern ipPattern =
            Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    /**
     * 1 to 65535, without leading zeros.
     */
    public static final Pattern portPattern =
            Pattern.compile("[1-9]\\d{0,3}|[1-5]\\d{4}|6[0-4]\\d{3}|65[0-4]\\d{2}|655[0-2]\\d|6553[0-5]");

    /**
     * 32 hex digits, as HexUtil.randomHex makes.
     */
    public static final Pattern aesKeyPattern = Pattern.compile("[0-9a-fA-F]{32}");
}
