/*
 * Decryption only: every failure, from an input too short to hold salt and IV to a padding error,
 * surfaces as DecryptException.
 */
package app.live.crypto.cipher;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based AES: data = salt (16 bytes) + IV (16 bytes) + AES/CBC/PKCS5Padding ciphertext;
 * the key is PBKDF2WithHmacSHA1(password, salt, 1000 rounds) of keyLength bits (128, 192 or 256).
 */
public class CipherHelper {
	public static final int SALT_LENGTH = 16;
	public static final int IV_LENGTH = 16;
	public static final int ITERATIONS = 1000;

	/**
	 * Key size in bits passed to PBKDF2; it must match the value used at encryption, since another
	 * length derives another key.
	 */
	private int keyLength = 128;

	public void setKeyLength(int keyLength) {
		this.keyLength = keyLength;
	}

	public byte[] decrypt(byte[] data, char[] password) throws DecryptException {
		try {
			byte[] salt = Arrays.copyOfRange(data, 0, SALT_LENGTH);
			byte[] iv = Arrays.copyOfRange(data, SALT_LENGTH, SALT_LENGTH + IV_LENGTH);
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			byte[] key = factory.generateSecret(new PBEKeySpec(password, salt, ITERATIONS, keyLength)).getEncoded();
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			// Ciphertext starts at offset 32, after the 16-byte salt and 16-byte IV; a 48-byte
			// input leaves 16 bytes, one AES block.
			return cipher.doFinal(data, SALT_LENGTH + IV_LENGTH, data.length - SALT_LENGTH - IV_LENGTH);
		} catch (Exception e) {
			throw new DecryptException("decrypt failed", e);
		}
	}
}
