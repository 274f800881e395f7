/*
 * Checked exception that carries the underlying cipher failure as its cause.
 */
package app.live.crypto.cipher;

public class DecryptException extends Exception {
	public DecryptException(String message, Throwable cause) {
		super(message, cause);
	}
}
