/*
 * Builds a control packet with method code 91001 into the caller's stream. It writes the shared
 * header, the sender's 64-byte nick and name fields, the caller's message id and content bytes as
 * given, and then the trailer.
 */
package b.a.a.a.packet.codec;

import screen.decode.ByteCodec;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ControlPacketWriter {
    public PacketLayout layout = null;

    public PacketFieldEncoder codec = null;

    public PacketTrailer trailer = null;

    public ControlPacketWriter() {
        layout = new PacketLayout();

        codec = new PacketFieldEncoder();

        trailer = new PacketTrailer();
    }

    public DataOutputStream writeControlPacket(ByteArrayOutputStream baos, String nickName, String userID, byte[] messageId, byte[] content, int sessionKey) throws IOException {
        DataOutputStream dos = new DataOutputStream(baos);
        dos.write(ByteCodec.toBytes((short) 1000));
        // The length short is the fixed typeLength of 12.
        dos.write(ByteCodec.toBytes((short) layout.typeLength));

        // With the default layout the declared size is 216 + 12 + 4 = 232, whatever the lengths of
        // messageId and content.
        int packetSize = layout.headerLength + layout.typeLength + trailer.getTrailerLength();
        dos.write(ByteCodec.toBytes(packetSize));

        dos.write(ByteCodec.toBytes(0));

        //method type/message
        dos.write(ByteCodec.toBytes(91001));

        //session key
        dos.write(ByteCodec.toBytes(sessionKey));

        dos.write(ByteCodec.toBytes(codec.size));

        dos.write(codec.encodeNick(nickName));
        dos.write(codec.encodeName(userID));
        dos.write(messageId);
        dos.write(content);
        dos.write(trailer.trailer);
        return dos;
    }
}
