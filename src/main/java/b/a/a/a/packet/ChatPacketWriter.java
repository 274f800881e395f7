/*
 * Serializes one chat message into the caller's byte stream as a fixed-layout packet. It writes a
 * common header with method code 20008 and the room number, then the sender name fields and the
 * key, the color, a 512-byte EUC-KR text block, the send time as an HHmmss number, a change flag
 * and the shared trailer.
 */
package b.a.a.a.packet;

import screen.decode.ByteCodec;
import b.a.a.a.packet.codec.PacketFieldEncoder;
import b.a.a.a.packet.codec.PacketLayout;
import b.a.a.a.packet.codec.PacketTrailer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;

import kr.co.zalnevik.libanchorlive.utility.SB_DLog;

public class ChatPacketWriter {
    public PacketLayout layout = null;
    public PacketTrailer trailer = null;
    public PacketFieldEncoder codec = null;

    public ChatPacketWriter() {
        layout = new PacketLayout();
        trailer = new PacketTrailer();
        codec = new PacketFieldEncoder();
    }

    public DataOutputStream writeChatPacket(ByteArrayOutputStream baos, int sessionKey, int roomSeq, String nickName, String userID, byte[] key, String updatedText, int color, boolean isChange) throws IOException {
        DataOutputStream dos = new DataOutputStream(baos);
        dos.write(ByteCodec.toBytes((short) 1000));

        SB_DLog.secretD("short byte length", Integer.toString(ByteCodec.toBytes((short) 1000).length));

        dos.write(ByteCodec.toBytes((short) layout.nameBlockLength));

        // With the default layout this is 216 + 808 + 4 = 1028, the size written next, and it does
        // not depend on the text length.
        int packetSize = layout.headerLength + layout.packetLength + trailer.getTrailerLength();

        SB_DLog.secretD("chat packet size", "calculated chat packet size : " + packetSize + " : " + layout.headerLength + " : " + layout.packetLength + " : " + trailer.getTrailerLength());

        dos.write(ByteCodec.toBytes(packetSize));

        dos.write(ByteCodec.toBytes(0));

        //method type
        dos.write(ByteCodec.toBytes(20008));

        dos.write(ByteCodec.toBytes(roomSeq));

        dos.write(ByteCodec.toBytes(codec.size));

        dos.write(codec.encodeNick(nickName));
        dos.write(codec.encodeName(userID));
        dos.write(key);

        dos.write(ByteCodec.toBytes(sessionKey));
        // This is the string's character count, not its encoded byte count: three Hangul
        // characters give 3 here but fill 6 bytes of the text block below.
        dos.write(ByteCodec.toBytes(updatedText.length()));

        dos.write(ByteCodec.toBytes(color));

        byte[] dummyBytes = new byte[4];
        dummyBytes[0] = (byte) 0xFF;
        dummyBytes[1] = (byte) 0xFF;
        dummyBytes[2] = (byte) 0xFF;
        dummyBytes[3] = (byte) 0xFF;
        dos.write(dummyBytes);

        dos.write(ByteCodec.toBytes((short) 0));
        dos.write(ByteCodec.toBytes((short) 10));

        dos.write(new byte[12]);

        dos.write(codec.encodeName(userID));
        dos.write(key);
        dos.write(new byte[64]);
        dos.write(new byte[64]);

        byte[] textBlock = new byte[512];
        byte[] textBytes = updatedText.getBytes("euc-kr");
        // The block stays zero-filled past the text, and text whose EUC-KR form exceeds 512 bytes
        // makes arraycopy throw IndexOutOfBoundsException.
        System.arraycopy(textBytes, 0, textBlock, 0, textBytes.length);
        dos.write(textBlock);

        long now = System.currentTimeMillis();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HHmmss");
        String formattedDate = simpleDateFormat.format(new Date(now));

        // Encodes the local time as a plain number, so 14:05:09 becomes 140509, which
        // MediaDataParser.getTime turns back into "14:05".
        dos.write(ByteCodec.toBytes(Integer.parseInt(formattedDate)));

        // DataOutputStream.write(int) emits only the low byte, so the flag is one byte of 1 or 0,
        // and the three zero bytes after it pad the field to four bytes.
        if (isChange) {
            dos.write(1);
        } else {
            dos.write(0);
        }

        dos.write(0);
        dos.write(0);
        dos.write(0);

        dos.write(trailer.trailer);

        return dos;
    }
}
