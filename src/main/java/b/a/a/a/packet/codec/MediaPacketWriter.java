/*
 * Builds a media packet with method code 20002 into the caller's stream. It writes the shared
 * header, the sender's 64-byte nick and name, the caller's content bytes as given, and then the
 * trailer.
 */
package b.a.a.a.packet.codec;

import screen.decode.ByteCodec;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MediaPacketWriter {
    public PacketLayout layout = null;

    public PacketFieldEncoder codec = null;

    public PacketTrailer trailer = null;

    public MediaPacketWriter() {
        layout = new PacketLayout();

        codec = new PacketFieldEncoder();

        trailer = new PacketTrailer();
    }

    public DataOutputStream writeMediaPacket(ByteArrayOutputStream baos, String nickName, String userID, byte[] content, int sessionKey) throws IOException {
        DataOutputStream dos = new DataOutputStream(baos);
        dos.write(ByteCodec.toBytes((short) 1000));
        dos.write(ByteCodec.toBytes((short) layout.typeLength));

        // With the default layout the declared size is 216 + 4 = 220, independent of the content
        // length, and the length short above is the fixed 12.
        int packetSize = layout.headerLength + trailer.getTrailerLength();
        dos.write(ByteCodec.toBytes(packetSize));

        dos.write(ByteCodec.toBytes(0));

        //method type/message
        dos.write(ByteCodec.toBytes(20002));

        //session key
        dos.write(ByteCodec.toBytes(sessionKey));

        dos.write(ByteCodec.toBytes(codec.size));

        dos.write(codec.encodeNick(nickName));
        dos.write(codec.encodeName(userID));
        dos.write(content);
        dos.write(trailer.trailer);
        return dos;
    }
}
