/*
 * Reads fields out of a received chat record at fixed offsets: the color at 8, a 64-byte nick at
 * 0x20, a 64-byte name at 0x60, 512 bytes of text at 0x120, an HHmmss time at 0x320 and flag bytes
 * from 0x324, within the 808 bytes that getPacketSize reports. Text fields decode as EUC-KR and
 * are trimmed, which strips the zero padding because String.trim removes every character up to
 * U+0020. An input shorter than the offset being read makes arraycopy or the array access throw.
 */
package b.a.a.a.packet.codec;

import android.graphics.Color;
import app.util.math.MathUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kr.co.zalnevik.libanchorlive.utility.SB_DLog;

public class MediaDataParser {
    public int getPacketSize() {
        // Matches PacketLayout.packetLength.
        return 808;
    }

    public boolean isEnabled(byte[] chatData) {
        // Equivalent to hasFlagAt(chatData, 0).
        return chatData[0x324] != (byte) 0;
    }

    public int readColor(byte[] chatData) {
        return parseArgb(chatData, 0);
    }

    public boolean isMuted(byte[] chatData) {
        // Reads byte 0x327, the last of the four flag bytes; isHidden reads the same byte.
        return chatData[0x327] != (byte) 0;
    }

    public boolean isHidden(byte[] chatData) {
        return chatData[0x327] != (byte) 0;
    }

    public final boolean hasFlagAt(byte[] chatData, int offset) {
        byte flag = chatData[0x324 + offset];
        return flag != (byte) 0;
    }

    /**
     * Takes the four bytes at 8 + offset, uses the first three as red, green and blue, and ignores
     * the fourth, with alpha forced to 0xFF. For example, bytes 12 34 56 78 give the hex
     * "12345678" and the color 0xFF123456.
     */
    public final int parseArgb(byte[] chatData, int offset) {
        int argb = -1;

        byte[] colorInByte = new byte[4];
        System.arraycopy(chatData, 0x8 + offset, colorInByte, 0, colorInByte.length);

        String hexColor = toHexString(colorInByte);

        String hexColorR = hexColor.substring(0, 2);
        String hexColorG = hexColor.substring(2, 4);
        String hexColorB = hexColor.substring(4, 6);

        int rInt = Integer.parseInt(hexColorR, 16);
        int gInt = Integer.parseInt(hexColorG, 16);
        int bInt = Integer.parseInt(hexColorB, 16);

        int alphaInt = 0xff;
        argb = Color.argb(alphaInt, rInt, gInt, bInt);

        return argb;
    }

    public String getNick(byte[] textToShow) {
        String decodeString = "";
        byte[] decodeInByte = new byte[64];
        System.arraycopy(textToShow, 0x20, decodeInByte, 0, decodeInByte.length);

        try {
            decodeString = new String(decodeInByte, "euc-kr");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        SB_DLog.debugD("user nick", MathUtils.createBuilder("nick : ").append(decodeString.trim()).toString());

        return decodeString.trim();
    }

    public String getChatContent(byte[] textToShow) {
        String decodeString = "";
        byte[] decodeInByte = new byte[512];
        // Offset 0x120 is 288, and 288 + 512 = 800, where the time field begins.
        System.arraycopy(textToShow, 0x120, decodeInByte, 0, decodeInByte.length);
        try {
            decodeString = new String(decodeInByte, "euc-kr");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        SB_DLog.debugD("chat content", MathUtils.createBuilder("chat : ").append(decodeString.trim()).toString());

        return decodeString.trim();
    }

    /**
     * Uses the same offset and decoding as getChatContent.
     */
    public String getChatText(byte[] textToShow) {
        String decodeString = "";
        byte[] decodeInByte = new byte[512];
        System.arraycopy(textToShow, 0x120, decodeInByte, 0, decodeInByte.length);
        try {
            decodeString = new String(decodeInByte, "euc-kr");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        SB_DLog.debugD("chat content", MathUtils.createBuilder("chat : ").append(decodeString.trim()).toString());

        return decodeString.trim();
    }

    /**
     * Reads the little-endian HHmmss number at 0x320 and keeps the hours and minutes, dropping the
     * seconds: 140509 gives "14" and "05", so the result is "14:05".
     */
    public String getTime(byte[] timeToShow) {
        String decodeString = "";
        byte[] decodeInByte = new byte[4];
        System.arraycopy(timeToShow, 0x320, decodeInByte, 0, decodeInByte.length);

        ByteBuffer buffer = ByteBuffer.wrap(decodeInByte);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        int chatTime = buffer.getInt();

        String first = String.format("%02d", (chatTime / 10000) % 100);
        String second = String.format("%02d", (chatTime / 100) % 100);
        String resultTime = first + ":" + second;
        SB_DLog.debugD("time", "time : " + resultTime + " : " + chatTime + " : " + first + " : " + second);

        decodeString = resultTime;

        return decodeString.trim();
    }

    /**
     * Gives the same result as getTime and also logs the four raw bytes in hex.
     */
    public String getTimeContent(byte[] timeToShow) {
        String decodeString = "";
        byte[] decodeInByte = new byte[4];

        System.arraycopy(timeToShow, 0x320, decodeInByte, 0, decodeInByte.length);

        String stringInHex = toHexString(decodeInByte);
        SB_DLog.debugD("time content", stringInHex);

        ByteBuffer buffer = ByteBuffer.wrap(decodeInByte);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        int chatTime = buffer.getInt();

        String first = String.format("%02d", (chatTime / 10000) % 100);
        String second = String.format("%02d", (chatTime / 100) % 100);

        String resultTime = first + ":" + second;
        SB_DLog.debugD("time", "time : " + resultTime + " : " + chatTime + " : " + first + " : " + second);

        decodeString = resultTime;

        return decodeString.trim();
    }

    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    /**
     * Each byte becomes two uppercase hex digits, high nibble first, so 0xA7 gives "A7" and an
     * empty array gives "".
     */
    public static String toHexString(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int idx = 0; idx < bytes.length; idx++) {
            int b = bytes[idx] & 0xFF;
            chars[idx * 2] = HEX_DIGITS[b >>> 4];
            chars[idx * 2 + 1] = HEX_DIGITS[b & 15];
        }
        return new String(chars);
    }

    public String getUserNick(byte[] userNickInByte) {
        String decodeString = "";
        byte[] decodeInByte = new byte[64];
        // Offset 0x60 is 96, right after the 64-byte field that getNick reads at 32.
        System.arraycopy(userNickInByte, 0x60, decodeInByte, 0, decodeInByte.length);
        try {
            decodeString = new String(decodeInByte, "euc-kr");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        SB_DLog.debugD("user nick", MathUtils.createBuilder("nick : ").append(decodeString.trim()).toString());

        return decodeString.trim();
    }

    /**
     * Reads the same 64 bytes at 0x60 as getUserNick.
     */
    public String getUserName(byte[] userName) {
        String decodeString = "";
        byte[] decodeInByte = new byte[64];
        System.arraycopy(userName, 0x60, decodeInByte, 0, decodeInByte.length);
        try {
            decodeString = new String(decodeInByte, "euc-kr");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        SB_DLog.debugD("user nick", MathUtils.createBuilder("nick : ").append(decodeString.trim()).toString());

        return decodeString.trim();
    }
}
