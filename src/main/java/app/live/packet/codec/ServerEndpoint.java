package app.live.packet.codec;

import screen.decode.ByteCodec;
import app.live.net.ByteUtils;

/**
 * Chat server address from the login reply: 16 bytes of IP text, then a little-endian int port,
 * the same 16 + 4 layout RoomInfo reads for the media server.
 */
public class ServerEndpoint {
    public String host = "";
    public int port = 0;

    public void parseAddress(byte[] address) {
        host = new String(ByteUtils.copyRange(address, 0, 16)).trim();
        port = ByteCodec.toInt(ByteUtils.copyRange(address, 16, 4));
    }
}
