/*
 * Copies length bytes of data from index start into a new array of that size; a negative length or
 * a range past the end throws.
 */
package app.live.net;

public class ByteUtils {
    public static byte[] copyRange(byte[] data, int start, int length) {
        byte[] copy = new byte[length];
        System.arraycopy(data, start, copy, 0, length);
        return copy;
    }

    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
}
