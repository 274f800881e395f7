/*
 * Static helpers for reading fixed-size records from blocking streams and for checking the active
 * network type; sleepQuietly delegates to the other helper's sleep.
 */
package app.live.crypto.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream and network helpers of the live viewer's socket threads.
 */
public class PermissionUtil {
	public static void sleepQuietly(int ms) {
		app.live.crypto.PermissionUtil.sleep(ms);
	}

	/**
	 * Reads exactly n bytes; null when the stream ends first.
	 */
	public static byte[] readBytes(InputStream in, int n) throws IOException {
		byte[] buf = new byte[n];
		int off = 0;
		// Loops because read may return fewer bytes than asked; a partial record followed by end
		// of stream is discarded.
		while (off < n) {
			int r = in.read(buf, off, n - off);
			if (r < 0) {
				return null;
			}
			off += r;
		}
		return buf;
	}

	public static void skipBytes(BufferedInputStream in, long n) throws IOException {
		while (n > 0) {
			long s = in.skip(n);
			// skip may return 0 without end of stream, so one byte is read to tell the two apart:
			// -1 stops early, otherwise it counts as skipped.
			if (s <= 0) {
				if (in.read() < 0) {
					return;
				}
				s = 1;
			}
			n -= s;
		}
	}

	public static DataInputStream readDataInput(BufferedInputStream in, int n) throws IOException {
		byte[] buf = readBytes(in, n);
		return buf == null ? null : new DataInputStream(new ByteArrayInputStream(buf));
	}

	public static boolean isOnMobileNetwork(Activity activity) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}
}
