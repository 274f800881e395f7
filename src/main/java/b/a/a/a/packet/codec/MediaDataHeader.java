/*
 * Parses a 20-byte media header from a ByteBuffer's current position and advances that position.
 * The header holds a format code mapped to MediaData.EDataFormat, the data length, the payload
 * size, the width and height, and a timestamp. Values follow the buffer's byte order, which the
 * caller sets.
 */
package b.a.a.a.packet.codec;

import java.nio.ByteBuffer;

import kr.co.zalnevik.libanchorlive.tcp.MediaData;

public class MediaDataHeader {
    public MediaData.EDataFormat format = null;
    public int dataLength = 0;
    public int payloadSize = 0;
    public int width = 0;
    public int height = 0;
    public long timestamp = 0L;

    public MediaDataHeader(ByteBuffer data) {
        int dataFormat = data.getInt(); // dataFormat
        // Codes 0 through 9 map one to one, and any other code falls back to _dfNone.
        switch (dataFormat) {
            case 0:
                format = MediaData.EDataFormat._dfNone;
                break;
            case 1:
                format = MediaData.EDataFormat._dfKeyFrame;
                break;
            case 2:
                format = MediaData.EDataFormat._dfScreen;
                break;
            case 3:
                format = MediaData.EDataFormat._dfSplitData;
                break;
            case 4:
                format = MediaData.EDataFormat._dfClear;
                break;
            case 5:
                format = MediaData.EDataFormat._dfVoice;
                break;
            case 6:
                format = MediaData.EDataFormat._dfText;
                break;
            case 7:
                format = MediaData.EDataFormat._dfMessage;
                break;
            case 8:
                format = MediaData.EDataFormat._dfCommand;
                break;
            case 9:
                format = MediaData.EDataFormat._dfSplitKeyframe;
                break;
            default:
                format = MediaData.EDataFormat._dfNone;
                break;
        }

        dataLength = data.getInt(); // dataLength
        // These asserts check anything only when the JVM runs with assertions enabled; otherwise
        // zero or negative values pass through.
        assert (dataLength > 0);

        payloadSize = data.getInt(); // payloadSize
        assert (payloadSize > 0);

        // getShort sign-extends, so a stored 0x8000 reads as -32768.
        width = data.getShort(); // width
        assert (width > 0);

        height = data.getShort(); // height
        assert (height > 0);

        // The four-byte timestamp is sign-extended into the long.
        timestamp = data.getInt(); // timeStamp
        assert (payloadSize != (data.array().length - data.position()));
    }
}
