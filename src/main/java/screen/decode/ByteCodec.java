package screen.decode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * Little-endian number codecs and fixed-width EUC-KR text fields of the packet protocol.
 */
public class ByteCodec {
    private static final Charset EUC_KR = Charset.forName("EUC-KR");

    public static byte[] toBytes(short value) {
        return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(value).array();
    }

    public static byte[] toBytes(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    /**
     * Cuts the text at a whole character so its EUC-KR form fits n bytes, then pads it with NULs
     * up to exactly n bytes.
     */
    public static String padString(String text, int n) {
        StringBuilder sb = new StringBuilder(text == null ? "" : text);
        while (sb.toString().getBytes(EUC_KR).length > n) {
            sb.setLength(sb.length() - 1);
        }
        int len = sb.toString().getBytes(EUC_KR).length;
        for (int i = len; i < n; i++) {
            sb.append('\0');
        }
        return sb.toString();
    }

    public static byte[] toBytes(String text) {
        return text.getBytes(EUC_KR);
    }

    public static int toInt(byte[] data) {
        return decodeInt(data);
    }

    public static int decodeInt(byte[] data) {
        return ByteBuffer.wrap(data, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /**
     * EUC-KR text up to the first NUL; an all-NUL field gives "".
     */
    public static String decodeString(byte[] data) {
        int end = 0;
        while (end < data.length && data[end] != 0) {
            end++;
        }
        return new String(data, 0, end, EUC_KR).trim();
    }
}
