/*
 * Four bytes end each written packet, and getTrailerLength must equal the array's length.
 */
package b.a.a.a.packet.codec;

public class PacketTrailer {
    public byte[] trailer = {0x00, 0x0F, 0x0D, 0x0A};

    public int getTrailerLength() {
        return 4;
    }
}
