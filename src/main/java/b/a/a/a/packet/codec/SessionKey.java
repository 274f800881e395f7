/*
 * Holds a 12-byte zero key, and setKey stores the caller's array, not a copy.
 */
package b.a.a.a.packet.codec;

public class SessionKey {
    public byte[] key = new byte[12];

    public SessionKey() {

    }

    public void setKey(byte[] key) {
        this.key = key;
    }
}
