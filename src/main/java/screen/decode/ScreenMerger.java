/*
 * Joins SPLIT_DATA pieces back into one Frame. Each piece starts with five little-endian ints:
 * inner format, a skipped value, full length, piece length and piece index. Index 0 allocates a
 * buffer of the full length; pieces are then appended in index order, and once the offset reaches
 * the full length the frame is built with the inner format. Pieces of one frame must arrive
 * consecutively and in order, since buffer, offset and nextIndex carry across calls.
 */
package screen.decode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.util.math.MathUtils;
import kr.co.zalnevik.libanchorlive.screenCore.Defines;
import kr.co.zalnevik.libanchorlive.utility.SB_DLog;

public class ScreenMerger {
    public byte[] buffer;
    public int offset;
    public int nextIndex;

    public ScreenMerger() {}

    public ScreenDecoder.Frame merge(FrameHeader header, byte[] buffer) {
        ByteBuffer buf = ByteBuffer.wrap(buffer);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        int format = buf.getInt();
        buf.getInt();
        int fullLength = buf.getInt();
        int chunkLength = buf.getInt();
        int index = buf.getInt();
        // Any index 0 starts over, dropping a partly merged frame.
        if(index == 0) {
            if(fullLength < 0) {
                SB_DLog.secretE( "ScreenMergeHelper", "invalid length (" + fullLength + ")" );
                nextIndex = -1;
                return null;
            }
            try {
                this.buffer = new byte[fullLength];
                offset = 0;
                nextIndex = 0;
            }catch (OutOfMemoryError e){
                e.printStackTrace();
                return null;
            }
        }
        // On a mismatch, pieces are skipped until a new index 0 arrives; nextIndex -1 matches no
        // index.
        if(nextIndex == index) {
            try {
                buf.get(this.buffer, offset, chunkLength);
                offset += chunkLength;
                nextIndex++;
                // Completion needs an exact match: full length 1000 sent as pieces of 400, 400 and
                // 200 completes on index 2.
                if(offset == this.buffer.length) {
                    // Rewrites the caller's header object so the Frame takes the inner format.
                    header.format = Defines.MEDIA_FORMAT.define(format);
                    ScreenDecoder.Frame frame = new ScreenDecoder.Frame(header, this.buffer);
                    this.buffer = null;
                    return frame;
                }
            } catch ( IndexOutOfBoundsException | NullPointerException e) {
                SB_DLog.secretE( "ScreenMergeHelper", MathUtils.createBuilder("merge buffer is things of the past. skip this merge data : ").append(Defines.MEDIA_FORMAT.define(format)).toString() );
                e.printStackTrace();
                nextIndex = -1;
                return null;
            }
        } else {
            SB_DLog.secretE( "ScreenMergeHelper", "invalid index (" +index+"/"+ nextIndex+")" );
            nextIndex = 0;
        }
        return null;
    }
}
