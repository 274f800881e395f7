/*
 * Byte queue between a writing thread and a reading thread, stored in a growable circular array
 * guarded by this object's monitor. Writes append through put and reads drain through take. Each
 * calls notifyAll after changing count, so a blocked side wakes and rechecks its condition.
 */
package app.audio.player;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * In-memory pipe: bytes written to outputStream are read from inputStream, whose reads block
 * while the pipe is empty. A capacity of -1 means unbounded; otherwise a full pipe blocks the
 * writer, or drops its oldest bytes when discardOnOverflow is set.
 */
public class PcmStream {
  private final int capacity;
  private final boolean discardOnOverflow;
  private byte[] data = new byte[8192];
  private int head = 0;
  private int count = 0;

  public final OutputStream outputStream = new OutputStream() {
    @Override
    public void write(int b) throws IOException {
      write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      put(b, off, len);
    }
  };

  public final InputStream inputStream = new InputStream() {
    @Override
    public int read() throws IOException {
      byte[] one = new byte[1];
      return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      return take(b, off, len);
    }

    @Override
    public int available() {
      synchronized (PcmStream.this) {
        return count;
      }
    }
  };

  public PcmStream(int capacity, boolean discardOnOverflow) {
    this.capacity = capacity;
    this.discardOnOverflow = discardOnOverflow;
  }

  private synchronized void put(byte[] b, int off, int len) throws IOException {
    for (int i = 0; i < len; i++) {
      // A capacity of zero or less skips this check, so the queue is then unbounded.
      if (capacity > 0 && count >= capacity) {
        if (discardOnOverflow) {
          // Drops the oldest byte to make room: with capacity 4 and four bytes queued, head moves
          // on by one and count falls to 3.
          head = (head + 1) % data.length;
          count--;
        } else {
          while (count >= capacity) {
            waitQuietly();
          }
        }
      }
      // Unwraps a full array into one twice its size: with head 8000 of 8192, data[8000..8191]
      // then data[0..7999] are copied, so head becomes 0.
      if (count == data.length) {
        byte[] grown = new byte[data.length * 2];
        for (int j = 0; j < count; j++) {
          grown[j] = data[(head + j) % data.length];
        }
        data = grown;
        head = 0;
      }
      data[(head + count) % data.length] = b[off + i];
      count++;
    }
    notifyAll();
  }

  private synchronized int take(byte[] b, int off, int len) throws IOException {
    if (len == 0) return 0;
    // wait releases the monitor, so put can add bytes while this reader blocks.
    while (count == 0) {
      waitQuietly();
    }
    int n = Math.min(len, count);
    for (int i = 0; i < n; i++) {
      b[off + i] = data[head];
      head = (head + 1) % data.length;
    }
    count -= n;
    notifyAll();
    return n;
  }

  private void waitQuietly() throws InterruptedIOException {
    try {
      wait();
    } catch (InterruptedException e) {
      // Restores the interrupt flag, then reports the interrupt as an IOException subtype that the
      // stream methods may throw.
      Thread.currentThread().interrupt();
      throw new InterruptedIOException("pipe wait interrupted");
    }
  }

  /**
   * Keeps the current array size, and the notifyAll lets writers blocked on a full queue continue.
   */
  public synchronized void clear() {
    head = 0;
    count = 0;
    notifyAll();
  }
}
