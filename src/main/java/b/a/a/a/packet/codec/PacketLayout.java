/*
 * Holds per-instance sizes that the writers use for length fields and size sums; packetLength
 * matches MediaDataParser.getPacketSize.
 */
package b.a.a.a.packet.codec;

public class PacketLayout {
    public int headerLength = 216;
    public int nameBlockLength = 176;
    public int bodyLength = 316;
    public int tailLength = 20;
    public int packetLength = 808;
    public int codeBlockLength = 180;
    public int typeLength = 12;
}
