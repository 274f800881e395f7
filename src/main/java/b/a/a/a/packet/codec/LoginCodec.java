package b.a.a.a.packet.codec;

import app.live.net.ByteUtils;

import screen.decode.ByteCodec;

/**
 * The 176-byte session block of the login reply, laid out like the login request body: the user
 * id in the 64 bytes at 16 and the nickname in the 64 bytes at 80 (EUC-KR, NUL padded).
 */
public class LoginCodec {
    public String userId = "";
    public byte[] sessionBytes;
    public byte[] userNickBytes = new byte[64];

    public void decodeUserId(byte[] session) {
        userId = ByteCodec.decodeString(ByteUtils.copyRange(session, 16, 64));
    }

    public void decodeUserNick(byte[] session) {
        userNickBytes = ByteUtils.copyRange(session, 80, 64);
    }
}
