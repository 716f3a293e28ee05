package com.belrora.qahttpd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Static helper methods shared by the server classes.
 */
public class HTTPdUtils {

    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    private HTTPdUtils() {
    }

    /**
     * Hex string of a byte array, two upper case characters per byte.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int x = 0; x < bytes.length; x++) {
            int v = bytes[x] & 0xFF;
            hexChars[x * 2] = HEX_CHARS[v >>> 4];
            hexChars[x * 2 + 1] = HEX_CHARS[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Index of the first occurrence of pattern in data at or after fromIndex, or -1.
     */
    public static int byteArrayIndexOf(byte[] data, int fromIndex, byte[] pattern) {
        for (int x = Math.max(fromIndex, 0); x <= data.length - pattern.length; x++) {
            int y = 0;
            while (y < pattern.length && data[x + y] == pattern[y]) {
                y++;
            }
            if (y == pattern.length) {
                return x;
            }
        }
        return -1;
    }

    /**
     * 8 bytes, big-endian; bytesToLong is the inverse.
     */
    public static byte[] longToBytes(long value) {
        byte[] result = new byte[8];
        for (int x = 7; x >= 0; x--) {
            result[x] = (byte) (value & 0xFF);
            value >>= 8;
        }
        return result;
    }

    public static long bytesToLong(byte[] bytes) {
        long result = 0;
        for (int x = 0; x < 8; x++) {
            result = (result << 8) | (bytes[x] & 0xFF);
        }
        return result;
    }

    /**
     * Formats a time interval as minutes and seconds, e.g. 125000 ms gives "2:05".
     */
    public static String formatIntervalMMSS(long millis) {
        long seconds = millis / 1000;
        return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
    }

    public static byte[] gZip(byte[] data) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream(data.length / 2 + 64);
        try (GZIPOutputStream gout = new GZIPOutputStream(bout)) {
            gout.write(data);
        }
        return bout.toByteArray();
    }

}
