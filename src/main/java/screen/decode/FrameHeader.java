/*
 * Reads a fixed 20-byte frame header from a stream, byte-swapping every field so each value
 * arrives little-endian; the second int is read and dropped, and the timestamp is read last.
 */
package screen.decode;

import java.io.DataInputStream;
import java.io.IOException;

import kr.co.zalnevik.libanchorlive.screenCore.Defines;

public class FrameHeader {
    public Defines.MEDIA_FORMAT format;
    public int timestamp;
    public int size;
    public short width;
    public short height;

    public FrameHeader(DataInputStream dis) throws IOException {
        format = Defines.MEDIA_FORMAT.define(Integer.reverseBytes(dis.readInt()));
        // unused field
        Integer.reverseBytes(dis.readInt());
        size = Integer.reverseBytes(dis.readInt());
        width = Short.reverseBytes(dis.readShort());
        height = Short.reverseBytes(dis.readShort());
        timestamp = Integer.reverseBytes(dis.readInt());
    }
}
