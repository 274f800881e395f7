/*
 * Holds a zero-filled byte array sized by PacketLayout.bodyLength, 316 bytes.
 */
package b.a.a.a.packet.codec;

public class PacketBuffer {
    public PacketLayout layout = new PacketLayout();

    public byte[] buffer = new byte[layout.bodyLength];

    public PacketBuffer() {

    }
}
