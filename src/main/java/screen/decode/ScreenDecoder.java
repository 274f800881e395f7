/*
 * Decodes a stream of compressed screen frames into an RGB_565 Bitmap through a native pixel
 * buffer. Frames enter through enqueueFrame, which queues them for renderFrame to decode once a
 * playback timestamp reaches them, or through pushFrame, which decodes at once; SPLIT_DATA pieces
 * are first joined by the shared ScreenMerger. decodeFrame dispatches on format: a KEYFRAME
 * carries a whole bitmap whose info header sizes the native buffer and mask, SCREEN applies a
 * run-length mask plus patch and color data, and SPLIT_KEYFRAME writes rows at computed offsets. A
 * keyframe has to be decoded before the other formats, since resizeBuffers sets bufferSize and
 * mask. The listener must be set before the first size change.
 */
package screen.decode;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import app.util.math.MathUtils;
import kr.co.zalnevik.libanchorlive.screenCore.Defines;
import kr.co.zalnevik.libanchorlive.screenCore.NdkBitmapBuffer;
import kr.co.zalnevik.libanchorlive.utility.SB_DLog;

public class ScreenDecoder {
    /**
     * Extra bytes allowed past the pixel area in every bounds check made through bufferCapacity(),
     * and the end point at which SCREEN color data is placed.
     */
    private static final int BUFFER_ADD_OFFSET  = 66;

    //========================================================================= Interfaces
    public interface DecoderListener {
        void onKeyFrameDecoded(int width, int height);
        void onSizeChanged(int width, int height);
    }
    //========================================================================= Inner variables
    public Queue<Frame>           frameQueue = new LinkedBlockingDeque<>();
    /**
     * One merger serves both enqueueFrame and pushFrame, so split pieces from the two paths share
     * a single reassembly state.
     */
    public ScreenMerger           merger = new ScreenMerger();
    public NdkBitmapBuffer        nativeBuffer = new NdkBitmapBuffer();
    public DecoderListener        listener;
    /**
     * width and height follow frame headers and size the Bitmap; bufferWidth and bufferHeight come
     * from a keyframe's bitmap header, with bufferSize = w * h * 2 bytes, for example 1280 x 720
     * gives 1,843,200.
     */
    public int width, height;
    public int bufferWidth = 0, bufferHeight = 0, bufferSize = 0;
    /**
     * Replaced whenever header dimensions change; shows blue until frame data is copied in.
     */
    public Bitmap bitmap;
    /**
     * Created by resizeBuffers, so it stays null until the first keyframe has been decoded.
     */
    public FrameBuffer mask;

    /**
     * Checked by enqueueFrame and renderFrame only; pushFrame and decodeFrame still run while
     * paused.
     */
    public AtomicBoolean paused = new AtomicBoolean( false );
    /**
     * True only while renderFrame is running.
     */
    public AtomicBoolean busy = new AtomicBoolean( false );

    /**
     * System.nanoTime value that limits the queue-size log to once every 10 seconds.
     */
    public long lastLogTime = 0;

    /**
     * Drops queued frames only; a partly merged split frame in merger is kept.
     */
    public void clearQueue() {
        SB_DLog.debugD( "ScreenDecoder", "clearBuffer()" );
        frameQueue.clear();
    }

    public void pause() {
        SB_DLog.debugD( "ScreenDecoder", "pause()" );
        paused.set( true );
    }

    /**
     * Both accessors lock the decoder, the same monitor enqueueFrame holds while adding.
     */
    public final synchronized Frame peekFrame() {
        return frameQueue.peek();
    }
    public final synchronized Frame pollFrame() {
        return frameQueue.poll();
    }


    /**
     * Pauses and clears native memory; the queue and bitmap are left to clearQueue and
     * releaseBitmap.
     */
    public void release() {
        SB_DLog.debugD( "ScreenDecoder", "release()" );
        paused.set( true );
        SB_DLog.debugD( "ScreenDecoder", "clear ndkBitmapBuffer" );
        nativeBuffer.clearBuffer();
    }

    /**
     * Recycles only a live bitmap, then always drops the reference so drawOn would show no image.
     */
    public void releaseBitmap() {
        SB_DLog.secretD( "ScreenDecoder", "releaseBitmap()" );
        if ( bitmap != null && !bitmap.isRecycled() ) {
            bitmap.recycle();
            SB_DLog.secretD( "ScreenDecoder", "bitmap recycled" );
        }
        bitmap = null;
    }

    public void resume() {
        SB_DLog.debugD( "ScreenDecoder", "resume()" );
        paused.set( false );
    }

    /**
     * Scratch space reused by every decode: each inflate call yields at most 102,400 bytes, which
     * fixes the step between keyframe chunk offsets; sizeBytes holds one 4-byte length prefix at a
     * time.
     */
    public byte[] inflateBuffer = new byte[100 * 1024];
    public byte[] sizeBytes = new byte[4];

    public ScreenDecoder() {
        paused.set( false );
    }

    /**
     * Returns false only when paused; a split piece that does not yet complete a frame still
     * returns true.
     */
    public synchronized boolean enqueueFrame(FrameHeader header, byte[] buf) {
        if ( paused.get() ) return false;

        if ( header.format == Defines.MEDIA_FORMAT.SPLIT_DATA ) {
            Frame frame = merger.merge( header, buf );
            if ( frame != null ) {
                frameQueue.add( frame );
            }
        } else {
            frameQueue.add( new Frame( header, buf ) );
        }

        return true;
    }

    /**
     * Decodes on the caller's thread right away, ignoring paused and the queue.
     */
    public void pushFrame(FrameHeader header, byte[] buf) {
        if ( header.format == Defines.MEDIA_FORMAT.SPLIT_DATA ) {
            Frame frame = merger.merge( header, buf );
            if ( frame != null ) {
                decodeFrame( frame );
            }
        } else {
            decodeFrame( new Frame( header, buf ) );
        }
    }

    public void drawOn(ImageView iv) {
        iv.setImageBitmap( bitmap );
        iv.invalidate();
    }

    /**
     * Decodes at most one frame per call, and only when the head's timestamp is not later than the
     * argument: with a head at 500, a call with 480 does nothing and one with 520 decodes it and
     * removes it. The frame stays at the head while decoding and is polled afterwards.
     */
    public void renderFrame(int timestamp) {
        if ( paused.get() ) {
            SB_DLog.secretD( "ScreenDecoder", "getBitmap(I,iv) skip : " + timestamp );
            return;
        }
        busy.set( true );

        Frame frame = peekFrame();
        if ( frame != null ) {
            if ( frame.timestamp <= timestamp ) {
                decodeFrame( frame );
                pollFrame();
                // 10,000,000,000 ns is 10 seconds.
                if ( System.nanoTime() - lastLogTime > 10000000000L ) {
                    SB_DLog.secretD( "ScreenDecoder", MathUtils.createBuilder( "screenQueue ContainerSize : " ).append( frameQueue.size() ).toString() );
                    lastLogTime = System.nanoTime();
                }
            }
        }
        busy.set( false );
    }

    public final void decodeFrame(Frame frame) {

        int w = frame.width;
        int h = frame.height;

        boolean changed = false;
        // A 0 x 0 header keeps the current size; any other change, even to one side, recreates the
        // bitmap.
        if ( w != 0 || h != 0 ) {
            if ( w != width || h != height ) {
                width = w;
                height = h;
                changed = true;
            }
        }

        if ( changed ) {
            SB_DLog.secretD( "ScreenDecoder", "createBitmap() called" );
            // RGB_565 uses 2 bytes per pixel, the same per-pixel size used for bufferSize.
            bitmap = Bitmap.createBitmap( width, height, Bitmap.Config.RGB_565 );

            bitmap.eraseColor( Color.BLUE );

            SB_DLog.secretD( "ScreenDecoder", "createBitmap() called - end" );
            listener.onSizeChanged( width, height );
        }


        if ( frame.format == Defines.MEDIA_FORMAT.SCREEN ) {

            // Inflater holds native memory, so each branch ends its own instance in finally.
            Inflater inflater = new Inflater();

            try {

                inflater.setInput( frame.data );
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream(inflater.getRemaining());
                while ( !inflater.finished() ) {
                    int n = inflater.inflate( inflateBuffer );
                    // Input ran out before the stream ended; without this check the loop would
                    // spin forever on a truncated stream.
                    if ( n == 0 && inflater.needsInput() ) throw new DataFormatException( "screen data cut short" );
                    outputStream.write( inflateBuffer, 0, n );
                }
                outputStream.close();
                // Layout of the inflated patch: 4-byte mask length, mask runs, 4-byte color
                // length, color data, 4 skipped bytes, then patch data up to the end.
                byte[] patchData = outputStream.toByteArray();
                // ------- mask

                System.arraycopy( patchData, 0, sizeBytes, 0, 4 );
                int mask_size = ByteCodec.decodeInt( sizeBytes );
                // The mask must fit after its own 4-byte prefix.
                if ( mask_size < 0 || mask_size > patchData.length - 4 ) {
                    throw new DataFormatException( "invalid mask size : " + mask_size );
                }
                byte[] mask_data = new byte[mask_size];
                System.arraycopy( patchData, 4, mask_data, 0, mask_size );

                int copy_offset = mask_size;
                copy_offset += 4;

                byte[] mask_buffer = mask.data;

                // Bytes not reached by any run stay 0xFF.
                Arrays.fill( mask_buffer, (byte) 0xFF );

                int mask_array_len = mask_data.length;

                // Limits how many run bytes are read, not how many mask bytes they cover.
                if ( mask_data.length > mask_buffer.length ) {
                    mask_array_len = mask_buffer.length;
                }

                int start_position_cpmask = 0;

                try {
                    for ( int i = 0; i < mask_array_len; i++ ) {

                        // run length; values above 100 mark a run of 0x00
                        int mask_table = mask_data[ i ] & 0xFF;

                        // A byte of 105 writes 5 bytes of 0x00 and a byte of 30 writes 30 bytes of
                        // 0xFF; a 0 or 100 gives an empty run. A run past the buffer end throws,
                        // and the catch below keeps the runs already written.
                        if ( mask_table > 100 ) {
                            mask_table -= 100;
                            Arrays.fill( mask_buffer, start_position_cpmask, start_position_cpmask + mask_table, (byte) 0x00 );
                        } else {
                            Arrays.fill( mask_buffer, start_position_cpmask, start_position_cpmask + mask_table, (byte) 0xFF );
                        }
                        start_position_cpmask += mask_table;
                    }

                } catch ( Exception e ) {
                    e.printStackTrace();
                }

                // ------ end mask


            /*
             * Extract color buffer length
             */

                System.arraycopy( patchData, copy_offset, sizeBytes, 0, 4 );
                int color_data_length = ByteCodec.decodeInt( sizeBytes );

                copy_offset += 4;
                // The color block must fit in the rest of the patch and in the native buffer.
                if ( color_data_length < 0 || color_data_length > patchData.length - copy_offset
                        || color_data_length > bufferCapacity() ) {
                    throw new DataFormatException( "invalid color data length : " + color_data_length );
                }
            /*
             * Extract color data buffer
             */

                byte[] color_data = new byte[color_data_length];
                System.arraycopy( patchData, copy_offset, color_data, 0, color_data_length );

                copy_offset += color_data_length;
                copy_offset += 4;
                // After the color data come 4 skipped bytes; what remains is passed to
                // patchTheMap.
                if ( copy_offset > patchData.length ) {
                    throw new DataFormatException( "invalid patch data length : " + patchData.length );
                }

            /*
             * Decode patch screen
             */

                nativeBuffer.patchTheMap( mask_buffer, patchData, copy_offset, ( patchData.length - copy_offset ) );

            /*
             * Append color data
             */
                int padding = bufferSize + BUFFER_ADD_OFFSET;
                if ( color_data.length > 0 ) {
                    padding -= color_data.length;
                    nativeBuffer.append( color_data, 0, padding, color_data.length );
                }

                // Copies at header dimensions, not buffer dimensions.
                nativeBuffer.getPartialBitmap( bitmap, width, height );

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                inflater.end();
            }

        } else if ( frame.format == Defines.MEDIA_FORMAT.KEYFRAME ) {

            Inflater inflater = new Inflater();
            try{
                inflater.setInput( frame.data );
                // One Chunk per inflate call, each copied out of inflateBuffer with its running
                // offset, so later calls can reuse that scratch array.
                ArrayList< Chunk > chunks = new ArrayList<>();

                int offset = 0;
                while ( !inflater.finished() ) {
                    int n = inflater.inflate( inflateBuffer );
                    if ( n == 0 && inflater.needsInput() ) throw new DataFormatException( "keyframe data cut short" );
                    chunks.add(new Chunk(inflateBuffer, offset, n) );
                    offset += n;
                }
                // The first chunk starts with a 14-byte file header followed by the 40-byte info
                // header that resizeBuffers reads.
                resizeBuffers( chunks.get( 0 ).data );

                for ( Chunk chunk : chunks ) {
                    // Stops at the first chunk that would pass capacity; earlier chunks are
                    // already written. The long cast keeps the sum from overflowing.
                    if ( chunk.offset < 0 || (long) chunk.offset + chunk.length > bufferCapacity() ) {
                        break;
                    }
                    nativeBuffer.append( chunk.data, 0, chunk.offset, chunk.length );
                }
                nativeBuffer.getPartialBitmap( bitmap, this.width, this.height );
                SB_DLog.secretD( "ScreenDecoder", "decodeKeyFrame : getPartialBitmap( bitmap, " + width + ", " + height + " )" );
                listener.onKeyFrameDecoded( bufferWidth, bufferHeight );

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (DataFormatException e) {
                e.printStackTrace();
            } finally {
                inflater.end();
            }

        } else if ( frame.format == Defines.MEDIA_FORMAT.SPLIT_KEYFRAME ) {

            // Inflated layout: 4 skipped bytes, 4-byte start offset, 4 skipped, 4-byte row length,
            // 4 skipped, then row data.
            Inflater inflater = new Inflater();

            try {

                SB_DLog.secretD( "ScreenDecoder", "AddSplitKeyFrame()" );

                byte[] tmpBuffer = new byte[4];

                inflater.setInput( frame.data );
                inflater.inflate( tmpBuffer );
                inflater.inflate( tmpBuffer );
                int offset = ByteCodec.decodeInt( tmpBuffer );
                inflater.inflate( tmpBuffer );
                inflater.inflate( tmpBuffer );
                int chunkLength = ByteCodec.decodeInt( tmpBuffer );
                if ( chunkLength <= 0 || chunkLength > bufferCapacity() ) {
                    throw new DataFormatException( "invalid chunk length : " + chunkLength );
                }
                inflater.inflate( tmpBuffer );
                int n; // inflated chunk length
                byte[] chunk = new byte[chunkLength]; // chunk data

                // Each inflate fills at most chunkLength bytes at offset, then offset moves one
                // row of bufferWidth * 2 bytes: with bufferWidth 1280 and start 54, rows land at
                // 54, 2614, 5174.
                while ( !inflater.finished() ) {
                    n = inflater.inflate( chunk );
                    // A row out of range ends decoding, but rows already appended stay in the
                    // native buffer.
                    if ( offset < 0 || (long) offset + n > bufferCapacity() ) {
                        throw new DataFormatException( "chunk out of range : " + offset );
                    }
                    nativeBuffer.append( chunk, 0, offset, n );
                    offset += bufferWidth * 2;
                }

                nativeBuffer.getPartialBitmap( bitmap, width, height );

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                inflater.end();
            }
        }
    }

    /**
     * Reads the 40-byte info header at bytes 14 to 53: header size, width and height at its
     * offsets 0, 4 and 8. Native buffer and mask are rebuilt only when the dimensions change, so
     * repeated keyframes of one size keep the existing buffer.
     */
    public final void resizeBuffers(byte[] bmpHeader) {
        byte[] bmpInfo = new byte[40];
        System.arraycopy( bmpHeader, 14, bmpInfo, 0, 40 );
        byte[] tmpBuffer = new byte[4];
        System.arraycopy( bmpInfo, 0, tmpBuffer, 0, 4 );
        int bmpInfoSize = ByteCodec.decodeInt( tmpBuffer );
        System.arraycopy( bmpInfo, 4, tmpBuffer, 0, 4 );
        int tmpBufferWidth = ByteCodec.decodeInt( tmpBuffer );
        System.arraycopy( bmpInfo, 8, tmpBuffer, 0, 4 );
        int tmpBufferHeight = ByteCodec.decodeInt( tmpBuffer );
        SB_DLog.secretD( "ScreenDecoder", "keyframe bitmap info : " + bmpInfoSize + ", " + tmpBufferWidth + ", " + tmpBufferHeight );
        // Rejects non-positive dimensions and any size whose w * h * 2 + BUFFER_ADD_OFFSET would
        // not fit in an int.
        if ( tmpBufferWidth <= 0 || tmpBufferHeight <= 0
                || (long) tmpBufferWidth * tmpBufferHeight * 2 > Integer.MAX_VALUE - BUFFER_ADD_OFFSET ) {
            SB_DLog.secretE( "ScreenDecoder", "invalid keyframe bitmap size : " + tmpBufferWidth + ", " + tmpBufferHeight );
            return;
        }
        if ( bufferWidth != tmpBufferWidth || bufferHeight != tmpBufferHeight ) {
            // Cleared before the new dimensions and buffer are set up.
            nativeBuffer.clearBuffer();
            bufferWidth = tmpBufferWidth;
            bufferHeight = tmpBufferHeight;
            bufferSize = bufferWidth * bufferHeight * 2;
            mask = new FrameBuffer( bufferSize / 1024 );
            nativeBuffer.createBuffer( bufferSize, bufferWidth, bufferHeight );
            SB_DLog.secretD( "ScreenDecoder", "ndkBitmap createBuffer : " + bufferSize + ", " + bufferWidth + ", " + bufferHeight );
        }
    }

    /**
     * Returned as long so offset plus length checks cannot overflow.
     */
    private long bufferCapacity() {
        return (long) bufferSize + BUFFER_ADD_OFFSET;
    }

    /**
     * Holds a copy of the payload, so the caller may reuse its array; the short dimensions are
     * widened to int with their sign kept.
     */
    public static class Frame {
        public Defines.MEDIA_FORMAT format;
        public int timestamp;
        public byte[] data;
        public int width;
        public int height;

        public Frame(FrameHeader header, byte[] buf) {
            data = buf.clone();
            format = header.format;
            width = header.width;
            height = header.height;
            timestamp = header.timestamp;
        }
    }

    public class FrameBuffer {
        public byte[] data = null;
        public FrameBuffer(int size) {
            this.data = new byte[size];
        }
    }

    /**
     * Copies the first length bytes of buffer, starting at index 0; offset is the chunk's position
     * in the whole inflated stream.
     */
    public class Chunk {
        public byte[] data;
        public int offset;
        public int length;
        public Chunk(byte[] buffer, int offset, int length) {
            this.data = new byte[length];
            System.arraycopy(buffer, 0, this.data, 0, length);
            this.offset = offset;
            this.length = length;
        }
    }
}
