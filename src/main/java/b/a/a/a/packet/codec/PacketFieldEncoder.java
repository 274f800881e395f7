/*
 * Encodes strings into fixed-width fields through ByteCodec.padString, with widths of 32 for ids,
 * 16 for codes and 64 for names, titles and nicks. It also reads little-endian ints from reply
 * headers.
 */
package b.a.a.a.packet.codec;

import screen.decode.ByteCodec;
import app.live.net.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PacketFieldEncoder {
    /**
     * Never set in this class, so the writers send 0 unless a caller assigns it.
     */
    public int size = 0;

    public byte[] encodeId(String id) {
        return ByteCodec.toBytes(ByteCodec.padString(id, 32));
    }

    public byte[] encodeName(String name) {
        return ByteCodec.toBytes(ByteCodec.padString(name, 64));
    }

    public byte[] encodeCode(String code) {
        return ByteCodec.toBytes(ByteCodec.padString(code, 16));
    }

    public byte[] encodeTitle(String title) {
        return ByteCodec.toBytes(ByteCodec.padString(title, 64));
    }

    public byte[] encodeNick(String nick) {
        return ByteCodec.toBytes(ByteCodec.padString(nick, 64));
    }

    public int readResultCode(byte[] resultInBytes) {
        // Reads bytes 12 to 15, the slot where the writers put their method code.
        ByteBuffer buffer = ByteBuffer.wrap(ByteUtils.copyRange(resultInBytes, 12, 4));
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getInt();
    }

    public int readPacketSize(byte[] resultInBytes) {
        ByteBuffer buffer = ByteBuffer.wrap(ByteUtils.copyRange(resultInBytes, 4, 4));
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getInt();
    }
}
