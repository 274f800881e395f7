/*
 * Decodes a name as EUC-KR from the 128 bytes that follow a four-byte prefix. The result is null
 * if the charset is unsupported, and the zero padding is not trimmed.
 */
package b.a.a.a.packet.codec;

import app.live.net.ByteUtils;

import java.io.UnsupportedEncodingException;

public class NameReader {
    public ByteUtils byteReader = new ByteUtils();

    public NameReader() {

    }

    public String readName(byte[] data) {
        byte[] nameInBytes = ByteUtils.copyRange(data, 4, 128);

        String result = null;

        try {
            result = new String(nameInBytes, "euc-kr");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }
}
