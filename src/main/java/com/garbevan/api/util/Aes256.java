package com.garbevan.api.util;

import android.util.Base64;

import com.garbevan.devel.PNLog;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 of strings under a key string, the form the server shares:
 * the AES key is SHA-256 of the key string's UTF-8 bytes; the cipher is AES/CBC/PKCS5Padding over
 * the plain text's UTF-8 bytes with a random 16-byte IV; the result is Base64 (standard alphabet,
 * padded, no line breaks) of IV followed by cipher text.
 */
public class Aes256 {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	/**
	 * Encrypts plain under key. Returns null if the cipher fails.
	 */
	public static String getString(String key, String plain) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, getKey(key), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(plain.getBytes(UTF8));
			byte[] result = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, result, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
			return Base64.encodeToString(result, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			PNLog.e(e);
			return null;
		}
	}

	/**
	 * Decrypts what getString made under the same key. Returns null if the text does not decrypt.
	 */
	public static String decryptString(String key, String encrypted) {
		try {
			byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, getKey(key), new IvParameterSpec(data, 0, IV_LENGTH));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), UTF8);
		} catch (GeneralSecurityException e) {
			PNLog.e(e);
			return null;
		}
	}

	private static SecretKeySpec getKey(String key) throws GeneralSecurityException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF8));
		return new SecretKeySpec(digest, "AES");
	}
}
