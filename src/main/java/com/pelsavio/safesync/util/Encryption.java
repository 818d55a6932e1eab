/*
 * Turns account and password text into Base64 ciphertext and back. encrypt and decrypt each build
 * a fresh AES cipher through cipher, which derives the key from the key text, so the same key text
 * must be given to both. Any failure is logged and returns null instead of throwing.
 */
package com.pelsavio.safesync.util;

import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the stored account and password with AES under a key derived from the given key text.
 * Null stays null; text that does not decrypt under the key gives null.
 */
public class Encryption {
	private static final String LOG_TAG = "SafeSync.Encryption";
	private static final String ALGORITHM = "AES";
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
	private static final String CHARSET = "UTF-8";

	private Encryption() {
	}

	public static String encrypt(String key, String text) {
		if (text == null) {
			return null;
		}
		try {
			byte[] result = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(CHARSET));
			// NO_WRAP keeps the Base64 on one line, and decrypt decodes with the same flag.
			return Base64.encodeToString(result, Base64.NO_WRAP);
		} catch (Exception e) {
			Log.e(LOG_TAG, "encrypt failed: " + e);
			return null;
		}
	}

	public static String decrypt(String key, String text) {
		if (text == null) {
			return null;
		}
		try {
			byte[] result = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, Base64.NO_WRAP));
			return new String(result, CHARSET);
		} catch (Exception e) {
			Log.e(LOG_TAG, "decrypt failed: " + e);
			return null;
		}
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		// The AES key is the first 16 bytes of the SHA-256 digest of the key text, so the key is
		// 128 bits whatever the text's length.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(CHARSET));
		byte[] keyBytes = new byte[16];
		System.arraycopy(digest, 0, keyBytes, 0, keyBytes.length);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(keyBytes, ALGORITHM));
		return cipher;
	}
}
