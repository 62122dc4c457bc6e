/*
 * Wraps a pair of Triple DES ciphers keyed from a passphrase. The constructor derives a 24-byte
 * key through getKey and initialises one cipher for encryption and one for decryption. encrypt and
 * decrypt then each run a single doFinal on the matching cipher. Once the object is built,
 * failures are reported as null return values rather than as exceptions.
 */
package com.lorroro.lime.client.impl.utils;

import com.lorroro.lime.client.exception.FailedToInitializeEncryption;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUnit {


	private static final String ALGORITHM = "DESede";
	private static final String CIPHER_MODE = "ECB";
	private static final String PADDING_MODE = "PKCS5Padding";

	private Cipher cipherEnc;
	private Cipher cipherDec;


	
	/**
	 * Any failure in key derivation or cipher setup is rethrown as FailedToInitializeEncryption,
	 * and the original cause is not attached.
	 */
	public CryptoUnit(String keyString) throws FailedToInitializeEncryption {
		byte[] key;
		try {
			key = getKey(keyString);
			cipherEnc = Cipher.getInstance(ALGORITHM+"/"+CIPHER_MODE+"/"+PADDING_MODE);
			cipherDec = Cipher.getInstance(ALGORITHM+"/"+CIPHER_MODE+"/"+PADDING_MODE);

			SecretKeySpec keyspec = new SecretKeySpec(key, ALGORITHM);
			cipherEnc.init(Cipher.ENCRYPT_MODE, keyspec);
			cipherDec.init(Cipher.DECRYPT_MODE, keyspec);

		} catch (Exception e) {
			throw new FailedToInitializeEncryption();
		}
	}


	// MD5 of the key string, zero-padded to the 24 bytes DESede expects
	private byte[] getKey(String keyString) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		try {
			md.update(keyString.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte[] key = md.digest();

		byte[] newKey = new byte[24];
		for (int i = 0; i < newKey.length; ++i) {
			if (i >= key.length) {
				newKey[i] = 0;
			}
			else {
				newKey[i] = key[i];
			}
		}
		return newKey;

	}
	

	public byte[] encrypt(byte[] plaintext) {
		try {
			// doFinal returns the cipher to its initialised state, so the one instance can be
			// reused for the next call.
			return cipherEnc.doFinal(plaintext);

		} catch (Exception e) {
			return null;
		} 
	}

	/**
	 * Bad padding or input of the wrong length is logged through LimeLogger.debug, and the method
	 * returns null.
	 */
	public byte[] decrypt(byte[] ciphertext) {
		try {
			byte[] ret = cipherDec.doFinal(ciphertext);
			return ret;

		}
		catch (Exception e) {
			LimeLogger.debug(e);
			return null;
		} 
	}

}
