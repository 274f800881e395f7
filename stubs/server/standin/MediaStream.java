/*
 * Stands in for the broadcaster's media encoder and the broadcast server's recorder: the media
 * stream LiveChatViewer reads, made from a picture and an MP3 it is given, recorded as a .vod file.
 * Every frame: a 20-byte little-endian header [int format][int payload size][int payload size]
 * [short width][short height][int tick] and the payload; on the media socket it follows an int
 * (20 + payload size), in the .vod record (VodViewer's IndexThread) it does not.
 * - KEYFRAME (1): zlib of a BMP file: file header, info header (height positive: rows bottom-up,
 *   16 bits, BI_BITFIELDS) and the RGB565 masks, 66 bytes, then the rows, width * 2 bytes each.
 *   A picture of more than partBytes pixel bytes carries its first rows here and the others in
 *   SPLIT_KEYFRAME (9) bands: zlib of [int first row][int buffer offset][int rows][int row bytes]
 *   [int height] and the rows, always sent as SPLIT_DATA.
 * - SCREEN (2), when the picture changes: zlib of [int mask size][mask: runs over the 1024-byte
 *   blocks of the pixel area, a byte n <= 100 = n changed blocks, n > 100 = n - 100 unchanged]
 *   [int tail size][the last (pixel bytes % 1024) bytes, when changed][int size of the blocks]
 *   [each changed block].
 * - SPLIT_DATA (3): a payload above chunk bytes in parts: [int inner format][int part count]
 *   [int full size][int part size][int part index] and the part.
 * - VOICE (5): the MP3's frames that start within each 100 ms (2400 samples at 24 kHz, the rate the
 *   viewer plays), one voice frame per tick, every 100 ms; the MP3 loops while the stream runs.
 * - TEXT (6), recorded only: a chat line of the room (VodFtpServer.chatRecord's payload).
 * Frames carry the picture's size (show one before start: the .vod reader wants it non-zero);
 * screen and chat frames the tick of the voice frame sent next (ticks count from 1).
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Deflater;

public final class MediaStream {
    public static final int KEYFRAME = 1, SCREEN = 2, SPLIT_DATA = 3, VOICE = 5, TEXT = 6, SPLIT_KEYFRAME = 9;
    static final int HEADER = 66, BLOCK = 1024, TICK_SAMPLES = 2400, RATE = 24000;

    /** Where the frames go (the room's media connections). */
    public interface Sink {
        void frame(int format, int tick, int width, int height, byte[] payload);
    }

    /** A frame before it gets its tick and size. */
    static final class Frame {
        final int format;
        final byte[] payload;

        Frame(int format, byte[] payload) {
            this.format = format;
            this.payload = payload;
        }
    }

    /** The .vod file (or null), and the format and tick of each frame written to it. */
    public final Path record;
    public final List<int[]> recorded = new CopyOnWriteArrayList<>();
    private final List<byte[]> voice;
    private final Sink sink;
    private final OutputStream out;
    private final int partBytes, chunk;
    private BufferedImage picture;
    private byte[] pixels;
    private int tick = 1, voiceIndex;
    private volatile boolean running;
    private Thread pacer;

    /** record (may be null) receives every frame sent, in the .vod layout. */
    public MediaStream(byte[] mp3, Sink sink, OutputStream record, int partBytes, int chunk) {
        this(mp3, sink, null, record, partBytes, chunk);
    }

    /** Records into the file record (when not null). */
    public MediaStream(byte[] mp3, Sink sink, Path record) throws IOException {
        this(mp3, sink, record, record == null ? null : Files.newOutputStream(record), 256 * 1024, 64 * 1024);
    }

    private MediaStream(byte[] mp3, Sink sink, Path record, OutputStream out, int partBytes, int chunk) {
        this.voice = voiceFrames(mp3);
        this.sink = sink;
        this.record = record;
        this.out = out;
        this.partBytes = partBytes;
        this.chunk = chunk;
    }

    /** Shows a picture: a keyframe for the first one or a new size, a patch for a change. */
    public synchronized void show(BufferedImage image) {
        byte[] next = pixels(image);
        List<Frame> frames = picture == null || picture.getWidth() != image.getWidth() || picture.getHeight() != image.getHeight()
                ? keyframe(image, partBytes, chunk) : patch(pixels, next, chunk);
        picture = image;
        pixels = next;
        for (Frame f : frames) send(sink, f, true);
    }

    /** The current picture as a keyframe, to a viewer that joins (not recorded). */
    public synchronized void resend(Sink to) {
        if (picture != null) for (Frame f : keyframe(picture, partBytes, chunk)) send(to, f, false);
    }

    /** Records a chat line (a TEXT frame at the current tick); viewers get chat on the chat socket. */
    public synchronized void chat(byte[] payload) {
        send((format, t, w, h, p) -> { }, new Frame(TEXT, payload), true);
    }

    /** Starts sending the voice frames, one each 100 ms. */
    public synchronized void start() {
        running = true;
        pacer = new Thread(() -> {
            long next = System.nanoTime();
            while (running) {
                synchronized (this) {
                    if (!running) break;
                    send(sink, new Frame(VOICE, voice.get(voiceIndex++ % voice.size())), true);
                    tick++;
                }
                next += 100_000_000L;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "standin-media");
        pacer.setDaemon(true);
        pacer.start();
    }

    /** Stops the voice and closes the record. */
    public void stop() throws IOException {
        running = false;
        if (pacer != null) pacer.interrupt();
        synchronized (this) {
            if (out != null) out.close();
        }
    }

    private void send(Sink to, Frame f, boolean keep) {
        int w = picture == null ? 0 : picture.getWidth(), h = picture == null ? 0 : picture.getHeight();
        to.frame(f.format, tick, w, h, f.payload);
        if (keep && out != null) {
            try {
                out.write(le(20).putInt(f.format).putInt(f.payload.length).putInt(f.payload.length)
                        .putShort((short) w).putShort((short) h).putInt(tick).array());
                out.write(f.payload);
                recorded.add(new int[] {f.format, tick});
            } catch (IOException e) {
                throw new IllegalStateException("recording failed", e);
            }
        }
    }

    /** The RGB565 pixel area of a picture, rows bottom-up, width * 2 bytes each. */
    static byte[] pixels(BufferedImage image) {
        int w = image.getWidth(), h = image.getHeight();
        ByteBuffer px = le(w * h * 2);
        for (int row = 0; row < h; row++) {
            for (int x = 0; x < w; x++) {
                int rgb = image.getRGB(x, h - 1 - row);
                px.putShort((short) ((rgb >> 8 & 0xF800) | (rgb >> 5 & 0x07E0) | (rgb >> 3 & 0x1F)));
            }
        }
        return px.array();
    }

    /** The keyframe: the BMP header and the first rows, then the other rows in bands. */
    static List<Frame> keyframe(BufferedImage image, int partBytes, int chunk) {
        int w = image.getWidth(), h = image.getHeight(), rowBytes = w * 2, rows = Math.max(1, partBytes / rowBytes);
        byte[] px = pixels(image);
        ByteBuffer bmp = le(HEADER + Math.min(h, rows) * rowBytes).put((byte) 'B').put((byte) 'M').putInt(HEADER + px.length)
                .putInt(0).putInt(HEADER).putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 16).putInt(3)
                .putInt(px.length).putInt(2835).putInt(2835).putInt(0).putInt(0).putInt(0xF800).putInt(0x07E0).putInt(0x1F);
        bmp.put(px, 0, bmp.remaining());
        List<Frame> frames = split(KEYFRAME, zlib(bmp.array()), chunk);
        for (int first = rows; first < h; first += rows) {
            int n = Math.min(rows, h - first);
            ByteBuffer band = le(20 + n * rowBytes).putInt(first).putInt(HEADER + first * rowBytes).putInt(n).putInt(rowBytes).putInt(h);
            band.put(px, first * rowBytes, n * rowBytes);
            frames.addAll(split(SPLIT_KEYFRAME, zlib(band.array()), chunk));
        }
        return frames;
    }

    /** The patch from one pixel area to another of the same size; no frame when they are equal. */
    static List<Frame> patch(byte[] before, byte[] after, int chunk) {
        int blocks = after.length / BLOCK, tailAt = blocks * BLOCK;
        ByteArrayOutputStream mask = new ByteArrayOutputStream(), changed = new ByteArrayOutputStream();
        for (int i = 0; i < blocks; ) {
            boolean c = changed(before, after, i);
            int run = 1;
            while (i + run < blocks && run < (c ? 100 : 155) && changed(before, after, i + run) == c) run++;
            mask.write(c ? run : 100 + run);
            if (c) changed.write(after, i * BLOCK, run * BLOCK);
            i += run;
        }
        boolean tail = !Arrays.equals(before, tailAt, after.length, after, tailAt, after.length);
        if (changed.size() == 0 && !tail) return new ArrayList<>();
        int tailSize = tail ? after.length - tailAt : 0;
        ByteBuffer out = le(12 + mask.size() + tailSize + changed.size()).putInt(mask.size()).put(mask.toByteArray())
                .putInt(tailSize).put(after, tailAt, tailSize).putInt(changed.size()).put(changed.toByteArray());
        return split(SCREEN, zlib(out.array()), chunk);
    }

    private static boolean changed(byte[] a, byte[] b, int block) {
        return !Arrays.equals(a, block * BLOCK, (block + 1) * BLOCK, b, block * BLOCK, (block + 1) * BLOCK);
    }

    /** The payload as one frame, or as SPLIT_DATA parts when it is a band or above chunk bytes. */
    static List<Frame> split(int format, byte[] payload, int chunk) {
        List<Frame> frames = new ArrayList<>();
        if (format != SPLIT_KEYFRAME && payload.length <= chunk) {
            frames.add(new Frame(format, payload));
            return frames;
        }
        int count = (payload.length + chunk - 1) / chunk;
        for (int i = 0; i < count; i++) {
            int from = i * chunk, n = Math.min(chunk, payload.length - from);
            frames.add(new Frame(SPLIT_DATA, le(20 + n).putInt(format).putInt(count).putInt(payload.length).putInt(n).putInt(i)
                    .put(payload, from, n).array()));
        }
        return frames;
    }

    /** The MP3's Layer III frames grouped by the 100 ms in which each starts; the MP3 must be 24 kHz. */
    static List<byte[]> voiceFrames(byte[] mp3) {
        int[] kbps1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int[] kbps2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        int[] rates = {44100, 48000, 32000};
        List<byte[]> ticks = new ArrayList<>();
        ByteArrayOutputStream current = new ByteArrayOutputStream();
        int i = mp3.length > 10 && mp3[0] == 'I' && mp3[1] == 'D' && mp3[2] == '3'
                ? 10 + ((mp3[6] & 0x7F) << 21 | (mp3[7] & 0x7F) << 14 | (mp3[8] & 0x7F) << 7 | (mp3[9] & 0x7F)) : 0;
        long samples = 0;
        while (i + 4 <= mp3.length) {
            int hd = ByteBuffer.wrap(mp3, i, 4).getInt(), version = hd >> 19 & 3, bitrate = hd >> 12 & 15, rate = hd >> 10 & 3;
            if ((hd & 0xFFE00000) != 0xFFE00000 || version == 1 || (hd >> 17 & 3) != 1 || bitrate == 0 || bitrate == 15 || rate == 3) {
                i++;
                continue;
            }
            int hz = rates[rate] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
            if (hz != RATE) throw new IllegalArgumentException("the viewer plays 24 kHz MP3, not " + hz + " Hz");
            int size = version == 3 ? 144000 * kbps1[bitrate] / hz + (hd >> 9 & 1) : 72000 * kbps2[bitrate] / hz + (hd >> 9 & 1);
            if (samples >= (long) (ticks.size() + 1) * TICK_SAMPLES && current.size() > 0) {
                ticks.add(current.toByteArray());
                current.reset();
            }
            current.write(mp3, i, Math.min(size, mp3.length - i));
            samples += version == 3 ? 1152 : 576;
            i += size;
        }
        if (current.size() > 0) ticks.add(current.toByteArray());
        if (ticks.isEmpty()) throw new IllegalArgumentException("no MP3 frames");
        return ticks;
    }

    static byte[] zlib(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) out.write(buf, 0, deflater.deflate(buf));
        deflater.end();
        return out.toByteArray();
    }

    static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
}
