package screen.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import kr.co.zalnevik.libanchorlive.screenCore.NdkBitmapBuffer;
import standin.MediaStream;

/** The stand-in's screen frames through ScreenDecoder and libBitmapBuffer; the buffer's bounds. */
@RunWith(RobolectricTestRunner.class)
public class ScreenDecoderTest {
    /** Takes the frames a MediaStream sends and decodes them as the live viewer does, each by its tick. */
    static final class Feed implements MediaStream.Sink {
        final ScreenDecoder decoder = new ScreenDecoder();
        final List<Integer> formats = new ArrayList<>();
        int lost = -1, cut = -1;

        Feed() {
            decoder.listener = new ScreenDecoder.DecoderListener() {
                @Override public void onKeyFrameDecoded(int width, int height) {}
                @Override public void onSizeChanged(int width, int height) {}
            };
        }

        @Override
        public void frame(int format, int tick, int width, int height, byte[] payload) {
            formats.add(format);
            if (formats.size() - 1 == lost) return;
            if (formats.size() - 1 == cut) payload = Arrays.copyOf(payload, payload.length / 2);
            byte[] head = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putInt(format).putInt(payload.length)
                    .putInt(payload.length).putShort((short) width).putShort((short) height).putInt(tick).array();
            try {
                decoder.enqueueFrame(new FrameHeader(new DataInputStream(new ByteArrayInputStream(head))), payload);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            while (decoder.peekFrame() != null) decoder.renderFrame(tick);
        }
    }

    static MediaStream stream(Feed feed, int partBytes, int chunk) throws IOException {
        return new MediaStream(Files.readAllBytes(Paths.get("stubs/server/standin/broadcast.mp3")), feed, null, partBytes, chunk);
    }

    public static BufferedImage picture(int w, int h, int seed) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Random noise = new Random(seed);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, seed == 0 ? (x & 0xFF) << 16 | (y & 0xFF) << 8 | (x + y & 0xFF) : noise.nextInt());
        return img;
    }

    /** The bitmap holds the picture's rows bottom-up (ScreenMatrixContoller flips it), in RGB565. */
    public static boolean shows(BufferedImage img, Bitmap bmp) {
        if (bmp == null || bmp.getWidth() != img.getWidth() || bmp.getHeight() != img.getHeight()) return false;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int c = img.getRGB(x, img.getHeight() - 1 - y), r = c >> 19 & 31, g = c >> 10 & 63, b = c >> 3 & 31;
                if (bmp.getPixel(x, y) != (0xFF000000 | (r << 3 | r >> 2) << 16 | (g << 2 | g >> 4) << 8 | (b << 3 | b >> 2))) return false;
            }
        }
        return true;
    }

    static void assertShows(BufferedImage img, Bitmap bmp) {
        assertTrue(shows(img, bmp));
    }

    @Test
    public void keyframeThenPatchesOfChangedBlocksAndTail() throws Exception {
        Feed feed = new Feed();
        MediaStream stream = stream(feed, 256 * 1024, 256 * 1024);
        BufferedImage a = picture(320, 257, 0);    // 164480 pixel bytes: 160 blocks and a 640-byte tail
        stream.show(a);
        assertEquals(List.of(MediaStream.KEYFRAME), feed.formats);
        assertShows(a, feed.decoder.bitmap);

        BufferedImage b = picture(320, 257, 0);
        b.setRGB(5, 0, 0xFF0000);                  // top row: the last stored row, in the tail
        b.setRGB(300, 2, 0x00FF00);                // in block 159, after a run of 159 unchanged blocks (155 + 4)
        stream.show(b);
        stream.show(b);                            // unchanged: nothing sent
        assertEquals(List.of(MediaStream.KEYFRAME, MediaStream.SCREEN), feed.formats);
        assertShows(b, feed.decoder.bitmap);

        BufferedImage c = picture(320, 257, 3);    // every block changed: runs of at most 100
        stream.show(c);
        assertShows(c, feed.decoder.bitmap);
        stream.show(picture(64, 48, 0));           // another size: a keyframe again
        assertEquals(MediaStream.KEYFRAME, (int) feed.formats.get(feed.formats.size() - 1));
        assertEquals(64, feed.decoder.bitmap.getWidth());
        assertShows(picture(64, 48, 0), feed.decoder.bitmap);
    }

    @Test
    public void bigPicturesComeAsBandsInSplitPartsAndALostPartDropsTheFrame() throws Exception {
        Feed feed = new Feed();
        MediaStream stream = stream(feed, 4096, 700);     // 32 rows of 64 px per part, 700-byte parts
        BufferedImage a = picture(64, 100, 7);
        stream.show(a);                                    // keyframe rows 0-31, bands 32-63, 64-95, 96-99
        assertTrue(feed.formats.size() > 4 && feed.formats.stream().allMatch(f -> f == MediaStream.SPLIT_DATA));
        assertShows(a, feed.decoder.bitmap);

        feed.lost = feed.formats.size() + 1;               // the second part of the next patch is lost
        stream.show(picture(64, 100, 5));
        assertTrue(feed.formats.size() > feed.lost + 1);
        assertShows(a, feed.decoder.bitmap);               // the patch is dropped whole
        BufferedImage c = picture(64, 100, 9);
        stream.show(c);                                    // the next one (all blocks changed) comes through
        assertShows(c, feed.decoder.bitmap);
    }

    /** Runs step on another thread, which must be done with it within 10 s. */
    static void within(Runnable step) throws InterruptedException {
        Thread t = new Thread(step);
        t.setDaemon(true);
        t.start();
        t.join(10000);
        assertFalse("decoding hangs", t.isAlive());
    }

    @Test
    public void framesCutShortAreDroppedAndTheNextOnesShow() throws Exception {
        Feed feed = new Feed();
        MediaStream stream = stream(feed, 256 * 1024, 256 * 1024);
        BufferedImage a = picture(320, 257, 0);
        within(() -> stream.show(a));
        feed.cut = feed.formats.size();
        within(() -> stream.show(picture(320, 257, 3)));           // a patch of every block, cut short
        assertEquals(MediaStream.SCREEN, (int) feed.formats.get(feed.cut));
        assertShows(a, feed.decoder.bitmap);
        feed.cut = feed.formats.size();
        within(() -> stream.show(picture(64, 48, 0)));             // a keyframe, cut short
        assertEquals(MediaStream.KEYFRAME, (int) feed.formats.get(feed.cut));
        within(() -> stream.show(a));
        assertShows(a, feed.decoder.bitmap);
    }

    @Test
    public void nativeBufferKeepsWithinItsBounds() {
        NdkBitmapBuffer buf = new NdkBitmapBuffer();
        Bitmap bmp = Bitmap.createBitmap(40, 50, Bitmap.Config.RGB_565);
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        assertEquals(-1, buf.getPartialBitmap(bmp, 32, 40));     // no buffer yet
        assertEquals(-1, buf.append(data, 0, 0, 4));
        assertEquals(-1, buf.createBuffer(0, 32, 40));
        assertEquals(0, buf.createBuffer(2560, 32, 40));         // 66 + 2560 bytes: 2 blocks and a 512-byte tail
        assertEquals(512, buf.append(data, 0, 2626 - 512, 512));
        assertEquals(-1, buf.append(data, 0, 2626 - 511, 512));  // past the buffer
        assertEquals(-1, buf.append(data, 2600, 0, 401));        // past the data
        assertEquals(-1, buf.append(data, -1, 0, 4));
        assertEquals(-1, buf.append(data, 0, 0, -1));
        // blocks 0 and 2 marked: block 0 is written, block 2 would run past the buffer
        assertEquals(1, buf.patchTheMap(new byte[] {1, 0, 1}, data, 100, 2900));
        assertEquals(-1, buf.patchTheMap(new byte[] {1}, data, 2000, 1001));
        bmp.eraseColor(0xFF0000FF);
        assertEquals(0, buf.getPartialBitmap(bmp, 40, 50));     // clipped to 32 x 40
        int p = (data[100] & 0xFF) | (data[101] & 0xFF) << 8, r = p >> 11, g = p >> 5 & 63, b = p & 31;
        assertEquals(0xFF000000 | (r << 3 | r >> 2) << 16 | (g << 2 | g >> 4) << 8 | (b << 3 | b >> 2), bmp.getPixel(0, 0));
        assertEquals(0xFF000000, bmp.getPixel(0, 16));           // row 16 = byte 1024: not patched
        assertEquals(0xFF0000FF, bmp.getPixel(32, 0));
        assertEquals(0xFF0000FF, bmp.getPixel(0, 40));
        buf.clearBuffer();
        assertEquals(-1, buf.getPartialBitmap(bmp, 32, 40));
    }
}
