/*
 * Decodes the Base64 input, sets the key length on a new CipherHelper and decrypts with the id
 * passed as a char array. If a DecryptException is thrown, the stack trace is printed and an empty
 * string is returned.
 */
package app.live.crypto;

import android.os.AsyncTask;
import android.util.Base64;

import app.live.crypto.cipher.CipherHelper;
import app.live.crypto.cipher.DecryptException;

public class DecryptTask extends AsyncTask<Void, Float, String> {
	public static String decrypt(String raw, String id, int keyLength) {
		CipherHelper cipher = new CipherHelper();

		byte[] decodedBytes = Base64.decode(raw, Base64.DEFAULT);

		cipher.setKeyLength(keyLength);

		byte[] payload = new byte[0];

		try {
			payload = cipher.decrypt(decodedBytes, id.toCharArray());
		} catch (DecryptException e) {
			e.printStackTrace();
		}

		return new String(payload);
	}

	@Override
	protected String doInBackground(Void... params) {
		// Running this task in the background throws AbstractMethodError; only the static decrypt
		// method does work.
		throw new AbstractMethodError();
	}
}
