/*
 * Encrypts and decrypts bytes with AES under a caller-supplied key, exchanging ciphertext as hex
 * text. The String overloads decode hex input into bytes and delegate to the byte[] overloads.
 * Encryption returns hex, but decryption returns the plaintext as a String, so the two are not
 * symmetric. Every checked crypto exception is rethrown wrapped in CryptOperationException, and
 * one shared instance is handed out.
 */
package ctb.utils.com.managers;

import ctb.utils.com.exceptions.CryptOperationException;
import ctb.utils.com.utils.UtilsAPI;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptingManager {

	private static CryptingManager instance;

	private CryptingManager() {
	}

	/**
	 * Lazily created without synchronization; the class holds no state, so any instance behaves
	 * the same.
	 */
	public static CryptingManager getInstace() {
		if (instance == null)
			instance = new CryptingManager();
		return instance;
	}

	public String encodeData(SecretKeySpec key, String hexData) throws CryptOperationException {
		return encodeData(key, UtilsAPI.hexStringToByteArray(hexData));
	}

	public String encodeData(SecretKeySpec key, byte[] data) throws CryptOperationException {
		String encodeString = null;
		try {
			// A fresh Cipher per call means no cipher state is shared between calls. PKCS7 always
			// pads up to the next 16-byte block: 20 input bytes give 32 ciphertext bytes, or 64
			// hex characters, and 16 bytes also give 32.
			Cipher c = Cipher.getInstance("AES/ECB/PKCS7Padding");
			if (c != null) {
				c.init(Cipher.ENCRYPT_MODE, key);
				byte[] encodedBytes = c.doFinal(data);
				encodeString = UtilsAPI.bytesToHex(encodedBytes);
			}
		} catch (NoSuchAlgorithmException e) {
			throw new CryptOperationException(e);
		} catch (NoSuchPaddingException e) {
			throw new CryptOperationException(e);
		} catch (InvalidKeyException e) {
			throw new CryptOperationException(e);
		} catch (IllegalBlockSizeException e) {

			throw new CryptOperationException(e);
		} catch (BadPaddingException e) {
			throw new CryptOperationException(e);
		}
		return encodeString;
	}

	public String decodeData(SecretKeySpec key, String hexData) throws CryptOperationException {
		return decodeData(key, UtilsAPI.hexStringToByteArray(hexData));

	}

	public String decodeData(SecretKeySpec key, byte[] data) throws CryptOperationException {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS7Padding");
			// Ciphertext whose length is not a multiple of 16 raises IllegalBlockSizeException; a
			// wrong key usually shows up as BadPaddingException.
			c.init(Cipher.DECRYPT_MODE, key);
			byte[] encodedBytes = c.doFinal(data);
			// Decrypted bytes become text using the platform default charset.
			String decodeString = new String(encodedBytes);
			return decodeString;
		} catch (NoSuchAlgorithmException e) {
			throw new CryptOperationException(e);

		} catch (NoSuchPaddingException e) {
			throw new CryptOperationException(e);

		} catch (InvalidKeyException e) {
			throw new CryptOperationException(e);

		} catch (IllegalBlockSizeException e) {
			throw new CryptOperationException(e);

		} catch (BadPaddingException e) {
			throw new CryptOperationException(e);
		}

	}
	 
}
