/*
 * Reads a room's name from the 16 bytes at 0xA0, decoded with the platform default charset and
 * trimmed, and its id from the 4 bytes right after, at 0xB0.
 */
package b.a.a.a.packet.codec;

import screen.decode.ByteCodec;
import app.live.net.ByteUtils;

public class RoomInfo {
    public String roomName = "";
    public int roomId = 0;

    public void parseRoomInfo(byte[] results) {
        byte[] nameBytes = ByteUtils.copyRange(results, 0xA0, 0x10);

        byte[] idBytes = ByteUtils.copyRange(results, 0xB0, 4);

        roomName = new String(nameBytes);
        roomName = roomName.trim();

        roomId = ByteCodec.toInt(idBytes);
    }
}
