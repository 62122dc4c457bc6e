/*
 * Encrypts a string with AES in ECB mode with PKCS5 padding and returns the result as Base64 text.
 * The key comes from a fixed constant, and decrypt undoes the same steps in reverse order. Each
 * call builds a new Cipher, so calls share no cipher state. A failure returns a fixed string
 * instead of throwing.
 */
package com.raltarel.qp.logging;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class ChecksumCalculator {
	
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
	private static final String KEY_ALGO = "AES";
	/**
	 * The raw key is this string's bytes in the platform default charset. AES accepts only 16, 24
	 * or 32 key bytes, and any other length makes cipher.init throw.
	 */
	private final String BASIC_KEY = "PLACEHOLDER_KEY!";

	public String encrypt(String rawData) {
		try {
			Cipher cipher = getCipher();
			Key key = getKey();
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] rawDataBytes = getBytes(rawData);
			byte[] encBytes = cipher.doFinal(rawDataBytes);
			byte[] base64Bytes = Base64.encodeBase64(encBytes);
			return new String(base64Bytes);
		} catch (Exception e) {
			return "";
		}
	}

	private byte[] getBytes(String rawData) {
		byte[] rawDataBytes = null;
		try {
			rawDataBytes = rawData.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return rawDataBytes;
	}

	private Key getKey() {
		return new SecretKeySpec(BASIC_KEY.getBytes(), KEY_ALGO);
	}

	private Cipher getCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
		return Cipher.getInstance(TRANSFORMATION);
	}

	public String decrypt(String encData) {
		try {
			Cipher cipher = getCipher();
			Key key = getKey();
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] base64Bytes = encData.getBytes();
			byte[] rawBytes = Base64.decodeBase64(base64Bytes);
			byte[] decBytes = cipher.doFinal(rawBytes);
			return new String(decBytes);
		} catch (Exception e) {
			// A null or malformed input, or a wrong key, gives this fixed text instead of an
			// exception.
			return "decryption failed";
		}
	}
}
