/*
 * Builds the client's login, sync, binary and data request packets into a caller-supplied
 * ByteArrayOutputStream. Each method writes the same header shape: the short 1000, a length short,
 * the total size, a zero int, a method code, a room or session number and the encoder's size
 * field. It then writes its own fixed-width fields, and finally the shared four-byte trailer.
 * Sizes come from the PacketLayout and PacketTrailer instances built in the constructor. Each
 * method returns a DataOutputStream that wraps the caller's stream, so the finished bytes are read
 * from that stream.
 */
package b.a.a.a.packet;

import screen.decode.ByteCodec;
import b.a.a.a.packet.codec.PacketFieldEncoder;
import b.a.a.a.packet.codec.PacketLayout;
import b.a.a.a.packet.codec.PacketTrailer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import kr.co.zalnevik.libanchorlive.utility.SB_DLog;

public class PacketWriter {

    public PacketFieldEncoder codec = null;

    public PacketTrailer trailer = null;

    public PacketLayout layout = null;

    public PacketWriter() {
        codec = new PacketFieldEncoder();

        trailer = new PacketTrailer();

        layout = new PacketLayout();
    }

    public DataOutputStream writeLoginPacket(ByteArrayOutputStream baos, String userID, String nickName, String roomName, String password, int roomSeq, int sessionKey, int userSeq) throws IOException {
        DataOutputStream dos = new DataOutputStream(baos);
        dos.write(ByteCodec.toBytes((short) 1000));
        dos.write(ByteCodec.toBytes((short) layout.nameBlockLength));

        // With the default layout this is 216 + 176 + 4 = 396.
        int packetSize = layout.headerLength + layout.nameBlockLength + trailer.getTrailerLength();
        dos.write(ByteCodec.toBytes(packetSize));

        dos.write(ByteCodec.toBytes(0));

        //method type/message
        dos.write(ByteCodec.toBytes(90020));

        dos.write(ByteCodec.toBytes(roomSeq));

        dos.write(ByteCodec.toBytes(codec.size));

        dos.write(codec.encodeNick(nickName));
        dos.write(codec.encodeName(roomName));
        dos.write(codec.encodeTitle(""));
        dos.write(ByteCodec.toBytes(9000));

        dos.write(ByteCodec.toBytes(sessionKey));

        dos.write(ByteCodec.toBytes(userSeq));

        // A one-byte zero array written four times gives four zero bytes.
        byte[] dummyBytes = new byte[1];
        dos.write(dummyBytes);
        dos.write(dummyBytes);
        dos.write(dummyBytes);

        dos.write(dummyBytes);

        dos.write(codec.encodeName(roomName));

        // An empty password sends the same 64 bytes as encodeTitle(""). Otherwise the EUC-KR bytes
        // are zero-padded to 64, and a password longer than 64 encoded bytes makes arraycopy throw
        // IndexOutOfBoundsException.
        if (password.isEmpty()) {
            dos.write(codec.encodeTitle(""));
        } else {
            byte[] passwordBlock = new byte[64];
            byte[] passwordBytes = password.getBytes("euc-kr");
            System.arraycopy(passwordBytes, 0, passwordBlock, 0, passwordBytes.length);

            dos.write(passwordBlock);
        }

        //ID
        dos.write(codec.encodeId(userID));
        dos.write(trailer.trailer);

        // Logs the computed size beside the number of bytes actually written, so the two can be
        // compared.
        SB_DLog.secretD("total packet size", Integer.toString(packetSize) + " : " + dos.size());

        return dos;
    }

    public DataOutputStream writeSyncPacket(ByteArrayOutputStream baos, String userID, String nickName, String roomName, byte[] key, int sessionKey) throws IOException {
        DataOutputStream dos = new DataOutputStream(baos);
        dos.write(ByteCodec.toBytes((short) 1000));
        dos.write(ByteCodec.toBytes((short) layout.codeBlockLength));

        // With the default layout this is 216 + 180 + 4 = 400.
        int packetSize = layout.headerLength + layout.codeBlockLength + trailer.getTrailerLength();
        dos.write(ByteCodec.toBytes(packetSize));

        dos.write(ByteCodec.toBytes(0));

        //method type/message
        dos.write(ByteCodec.toBytes(20201));

        //session key
        dos.write(ByteCodec.toBytes(sessionKey));

        dos.write(ByteCodec.toBytes(codec.size));

        dos.write(codec.encodeNick(nickName));
        dos.write(codec.encodeName(roomName));
        dos.write(key);
        dos.write(codec.encodeId(userID));
        dos.write(codec.encodeName(roomName));
        dos.write(key);
        dos.write(codec.encodeCode(""));
        // DataOutputStream.writeInt is big-endian, but the value is zero, so the byte order makes
        // no difference.
        dos.writeInt(0);
        dos.write(trailer.trailer);
        return dos;
    }

    public DataOutputStream writeBinaryPacket(ByteArrayOutputStream baos, String nickName, String userID, byte[] key, byte[] title, byte[] content, int sessionKey) throws IOException {
        DataOutputStream dos = new DataOutputStream(baos);
        dos.write(ByteCodec.toBytes((short) 1000));
        // The length short carries only the title length, and a title over 32767 bytes wraps when
        // cast.
        dos.write(ByteCodec.toBytes((short) title.length));

        // Both arrays count here: a 12-byte title and 100 bytes of content give 216 + 12 + 100 + 4
        // = 332.
        int packetSize = layout.headerLength + title.length + content.length + trailer.getTrailerLength();
        dos.write(ByteCodec.toBytes(packetSize));

        dos.write(ByteCodec.toBytes(0));

        //method type/message
        dos.write(ByteCodec.toBytes(10001));

        //session key
        dos.write(ByteCodec.toBytes(sessionKey));

        dos.write(ByteCodec.toBytes(codec.size));

        dos.write(codec.encodeNick(nickName));
        dos.write(codec.encodeName(userID));
        dos.write(key);
        dos.write(title);
        dos.write(content);
        dos.write(trailer.trailer);
        return dos;
    }

    public DataOutputStream writeDataPacket(ByteArrayOutputStream baos, String nickName, String userID, byte[] key, byte[] content, int sessionKey) throws IOException {
        DataOutputStream dos = new DataOutputStream(baos);
        dos.write(ByteCodec.toBytes((short) 1000));
        dos.write(ByteCodec.toBytes((short) content.length));

        // For 100 bytes of content this is 216 + 100 + 4 = 320.
        int packetSize = layout.headerLength + content.length + trailer.getTrailerLength();
        dos.write(ByteCodec.toBytes(packetSize));

        dos.write(ByteCodec.toBytes(0));

        //method type/message
        dos.write(ByteCodec.toBytes(20001));

        //session key
        dos.write(ByteCodec.toBytes(sessionKey));

        dos.write(ByteCodec.toBytes(codec.size));

        dos.write(codec.encodeNick(nickName));
        dos.write(codec.encodeName(userID));
        dos.write(key);
        dos.write(content);
        dos.write(trailer.trailer);
        return dos;
    }
}
