/*
 * Reads a little-endian int from the first four bytes of a buffer, so the bytes 0x28 0x03 0x00
 * 0x00 give 808.
 */
package b.a.a.a.packet.codec;

import app.live.net.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HeaderReader {
    public ByteUtils byteReader = new ByteUtils();

    public HeaderReader() {

    }

    public int readInt(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(ByteUtils.copyRange(data, 0, 4));
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getInt();
    }
}
