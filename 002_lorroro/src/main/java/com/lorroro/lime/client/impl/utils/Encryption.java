/*
 * Static helpers for the client's cryptography, all routed through the Bouncy Castle provider,
 * which initializeProvider registers before use. The central path is readWithSignature. It splits
 * a Base64 blob into a little-endian signature length, an RSA signature and a gzip payload,
 * optionally checks the signature against a Base64 X.509 public key, and inflates the payload to a
 * UTF-8 string. The remaining methods provide RSA public-key encryption and password-based AES in
 * OpenSSL's format. AES is offered twice: through JCE ciphers (encryptAES/decryptAES) and through
 * Bouncy Castle's lightweight API (BCencryptAES/BCdecryptAES). Both derive key and IV from the
 * password and an 8-byte salt.
 */
package com.lorroro.lime.client.impl.utils;

import com.lorroro.lime.client.exception.FailedToOpenDefaultFile;
import com.lorroro.lime.client.exception.InternalLimeError;
import com.lorroro.lime.client.exception.InvalidPublicKeySent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.axis.encoding.Base64;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.generators.OpenSSLPBEParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class Encryption {

	/**
	 * Decodes X.509 SubjectPublicKeyInfo bytes as an RSA key. A missing algorithm or provider
	 * becomes InternalLimeError, while malformed key bytes become InvalidPublicKeySent.
	 */
	public static PublicKey getPublicKeyFromByteArray(byte[] publicKeyBytes)
			throws InternalLimeError, InvalidPublicKeySent {
		initializeProvider();
		KeyFactory keyFactory = null;
		try {
			keyFactory = KeyFactory.getInstance("RSA", BouncyCastleProvider.PROVIDER_NAME);
		} catch (NoSuchAlgorithmException e) {
			throw new InternalLimeError(e);
		} catch (NoSuchProviderException e) {
			throw new InternalLimeError(e);
		}

		try {
			PublicKey pk = keyFactory.generatePublic(new X509EncodedKeySpec(publicKeyBytes));
			return pk;
		} catch (InvalidKeySpecException e) {
			throw new InvalidPublicKeySent();
		}
	}

	/**
	 * Verifies an MD5-with-RSA signature over bytesToVerify. A well-formed but mismatching
	 * signature returns false. A key or signature the engine rejects outright is wrapped in
	 * InternalLimeError.
	 */
	public static boolean verifySignature(byte[] bytesToVerify, byte[] signatureBytes,
			PublicKey publicKey) throws InternalLimeError {
		try {
			initializeProvider();
			Signature signature = Signature.getInstance("MD5WithRSA", BouncyCastleProvider.PROVIDER_NAME);
			signature.initVerify(publicKey);
			signature.update(bytesToVerify);
			return signature.verify(signatureBytes);
		} catch (NoSuchAlgorithmException e) {
			throw new InternalLimeError(e);
		} catch (NoSuchProviderException e) {
			throw new InternalLimeError(e);
		} catch (InvalidKeyException e) {
			throw new InternalLimeError(e);
		} catch (SignatureException e) {
			throw new InternalLimeError(e);
		}
	}

	/**
	 * Security.addProvider leaves the provider list unchanged when a provider with the same name
	 * is already installed, so a second registration adds nothing.
	 */
	private static boolean initializedProvider = false;
	private static void initializeProvider() {
		if (!initializedProvider) {
			Security.addProvider(new BouncyCastleProvider());
			initializedProvider = true;
		}
	}

	/**
	 * Overload taking the key as Base64 text, the form in which readWithSignature passes it.
	 */
	public static boolean verifySignature(byte[] bytesToVerify, byte[] signatureBytes,
			String mainServerPublicKey) throws InternalLimeError, InvalidPublicKeySent {
		byte[] publicKeyBytes = Base64.decode(mainServerPublicKey);
		PublicKey publicKey = getPublicKeyFromByteArray(publicKeyBytes);
		return verifySignature(bytesToVerify, signatureBytes, publicKey);
	}

	static final String DEFAULT_SALT = "limelime";
	static final String OPENSSL_SALTED = "Salted__";
	/**
	 * The key argument is null here, and it is never read because verification is switched off.
	 */
	public static String readAndDoNotVerifySignature(final String encStr) throws 
	InternalLimeError, InvalidPublicKeySent, FailedToOpenDefaultFile, IOException {
		return readWithSignature(encStr, null, false);
	}

	public static String readAndVerifySignature(final String encStr, final String publicKey) throws 
	InternalLimeError, InvalidPublicKeySent, FailedToOpenDefaultFile, IOException {
		return readWithSignature(encStr, publicKey, true);
	}


	/**
	 * Expected layout: four length bytes (least significant first), then the signature, then the
	 * gzip data. For example, a header of 80 00 00 00 gives length 128, the signature occupies
	 * bytes 4..131, and the gzip data runs from byte 132 to the end.
	 */
	private static String readWithSignature(String data, String key, boolean verifySignature) 
			throws InternalLimeError, InvalidPublicKeySent, FailedToOpenDefaultFile, IOException {
		byte[] cipherText = Base64.decode(data);

		// get the signature length
		int signatureLength = (cipherText[0] & 0xFF);
		signatureLength += (cipherText[1] & 0xFF) << 8;
		signatureLength += (cipherText[2] & 0xFF) << 16;
		signatureLength += (cipherText[3] & 0xFF) << 24;
		byte[] signature = null;
		// An absurd length that the JVM cannot allocate is turned into FailedToOpenDefaultFile
		// rather than escaping as an Error.
		try {
			signature = new byte[signatureLength];
			for (int i = 0; i < signatureLength; i++) {
				signature[i]  = cipherText[4 + i];
			}
		} catch (OutOfMemoryError oome) {
			throw new FailedToOpenDefaultFile();
		}
		// The signature covers exactly these compressed bytes, not the inflated text.
		int zippedDataLength = cipherText.length - 4 - signatureLength;
		byte[] zippedData = new byte[zippedDataLength];
		for (int i= 0; i < zippedDataLength; i++)
			zippedData[i] = cipherText[i + 4 + signatureLength];

		if (verifySignature) {
			boolean okSignature = verifySignature(zippedData, signature, key);
			if (!okSignature)
				throw new FailedToOpenDefaultFile(
						"Main Server signature verification failed");
		}
		ByteArrayInputStream sr = new ByteArrayInputStream(zippedData);
		GZIPInputStream gs = null;
		try {
			gs = new GZIPInputStream(sr);
		} catch (IOException ioe) {
			throw new InternalLimeError(ioe);
		}
		// The buffer starts at 10 bytes and grows to twice its size plus one whenever a read fills
		// it (10, 21, 43, ...), so the next read always has room. offset counts the bytes held,
		// and reading stops when read returns -1.
		int offset = 0;
		byte[] plainText = new byte[10];
		while (true) {
			int nRead = gs.read(plainText, offset, plainText.length - offset);
			if (nRead > 0) {
				if (nRead + offset == plainText.length) {
					byte[] temp = new byte[plainText.length * 2 + 1];
					System.arraycopy(plainText, 0, temp, 0, plainText.length);
					plainText = temp;
				} 

				offset += nRead;
			} else {
				break;
			}
		}
		// Only the first offset bytes are decoded, so unused buffer capacity never reaches the
		// string.
		return new String(plainText,0,offset,"utf-8");
	}


	public static String base64encode(byte[] b) {
		return Base64.encode(b);
	}

	public static byte[] base64decode(String s) {

		return Base64.decode(s);
	}

	/**
	 * Parses Base64 X.509 key text and delegates to the PublicKey overload. An InternalLimeError
	 * from that overload passes through unchanged; any other failure, such as bad Base64 or a bad
	 * key spec, is wrapped.
	 */
	public static byte[] encryptRSA(byte[] plain_text, String public_key) throws InternalLimeError {
		initializeProvider();
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA", BouncyCastleProvider.PROVIDER_NAME);
			return encryptRSA(plain_text, keyFactory.generatePublic(new X509EncodedKeySpec(base64decode(public_key))));
		} catch (InternalLimeError e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new InternalLimeError("Failed to encrypt using server's public key", e);
		}
	}
	/**
	 * PKCS#1 v1.5 padding limits the plaintext to the modulus length minus 11 bytes, for example
	 * 245 bytes with a 2048-bit key. Longer input fails in doFinal and is wrapped in
	 * InternalLimeError.
	 */
	public static byte[] encryptRSA(byte[] plain_text, PublicKey public_key) throws InternalLimeError {
		initializeProvider();
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", BouncyCastleProvider.PROVIDER_NAME);

			cipher.init(Cipher.ENCRYPT_MODE, public_key);
			return cipher.doFinal(plain_text);
		} catch(Exception e) {
			throw new InternalLimeError("Failed to encrypt using server's public key", e);
		}

	}
	public static byte[] decryptAES(byte[] encContent, String encPass) throws InternalLimeError
	{
		try
		{
			initializeProvider();
			Cipher cipher = null;
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", BouncyCastleProvider.PROVIDER_NAME);

			// an OpenSSL header ("Salted__" + 8 salt bytes) may precede the data
			byte[] salt = new byte[8];
			int offset = 0;
			// Input of 16 bytes or fewer cannot hold both the OpenSSL header and data, so the
			// default salt is used and decryption starts at byte 0. When the header is present,
			// offset 16 skips both the magic text and the salt.
			if (encContent.length > 16) {
				System.arraycopy(encContent, 0, salt, 0, 8);
				if (OPENSSL_SALTED.equals(new String(salt))) {
					System.arraycopy(encContent, 8, salt, 0, 8);
					offset = 16;
				} else {
					System.arraycopy(DEFAULT_SALT.getBytes("UTF-8"), 0, salt, 0, 8);
				}
			} else {
				System.arraycopy(DEFAULT_SALT.getBytes("UTF-8"), 0, salt, 0, 8);
			}
			// One iteration, in the OpenSSL style. The PBE key factory and the cipher of the same
			// name derive the 256-bit key and the IV from password and salt, which is why the
			// plain AES/CBC instance fetched above is replaced before use.
			PBEKeySpec keySpec = new PBEKeySpec(encPass.toCharArray(), salt, 1);
			SecretKeyFactory keyFact = 
					SecretKeyFactory.getInstance("PBEWithMD5And256BitAES-CBC-OPENSSL", BouncyCastleProvider.PROVIDER_NAME);
			SecretKey secretKey = keyFact.generateSecret(keySpec);

			cipher = Cipher.getInstance("PBEWithMD5And256BitAES-CBC-OPENSSL", BouncyCastleProvider.PROVIDER_NAME);
			cipher.init(Cipher.DECRYPT_MODE, secretKey);
			// Prints the derived IV to standard output on every call.
			HexDump.dump(cipher.getIV());
			byte[] decrypted = cipher.doFinal(encContent, 0 + offset, encContent.length - offset );
			return decrypted;
		}
		catch ( Exception e ) {
			e.printStackTrace();
			throw new InternalLimeError("Failed to decrypt AES", e );
		}
		
	}
	/**
	 * The salt is the first 8 bytes of saltKey in the platform charset, so a shorter saltKey fails
	 * and is wrapped in InternalLimeError. The output carries no "Salted__" header, so decryptAES
	 * falls back to its default salt when reading it back.
	 */
	public static byte[] encryptAES(byte[] plain_text, String encPass, String saltKey) throws InternalLimeError
	{
		try
		{
			initializeProvider();
			Cipher cipher = null;
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", BouncyCastleProvider.PROVIDER_NAME);

			byte[] salt = new byte[8];
			System.arraycopy(saltKey.getBytes(), 0, salt, 0, 8);
			PBEKeySpec keySpec = new PBEKeySpec(encPass.toCharArray(), salt, 1);
			SecretKeyFactory keyFact = 
					SecretKeyFactory.getInstance("PBEWithMD5And256BitAES-CBC-OPENSSL", BouncyCastleProvider.PROVIDER_NAME);
			SecretKey secretKey = keyFact.generateSecret(keySpec);

			cipher.init(Cipher.ENCRYPT_MODE, secretKey);

			return cipher.doFinal(plain_text, 0, plain_text.length);
		} catch ( Exception e ) {
			System.err.println("Failed to decrypt AES");
			System.err.println(e);
			e.printStackTrace();
			throw new InternalLimeError("Failed to encrypt", e);
		}
	}

	/**
	 * Uses the same header and salt rule as decryptAES, but runs Bouncy Castle's lightweight CBC
	 * engine with the key and IV from getAESPasswordKey.
	 */
	public static byte[] BCdecryptAES(byte[] encContent, String encPass) throws 
	InternalLimeError {
		final String DEFAULT_SALT = "limelime";

		 byte[] salt = new byte[8];
		 int offset = 0;
			// an OpenSSL header ("Salted__" + 8 salt bytes) may precede the data
		try {
			if (encContent.length > 16) {
				System.arraycopy(encContent, 0, salt, 0, 8);
				if ("Salted__".equals(new String(salt))) {
					System.out.println("The cipher continas the openssl salted__ signature");
					System.arraycopy(encContent, 8, salt, 0, 8);
					offset  = 16;
				} else
				    System.arraycopy(DEFAULT_SALT.getBytes("UTF-8") , 0, salt, 0, 8);	
			} else 
			    System.arraycopy(DEFAULT_SALT.getBytes("UTF-8") , 0, salt, 0, 8);
		} catch(Exception e) {
			e.printStackTrace();
			throw new InternalLimeError("Failed to decrypt", e);
		}

			try {
				CipherParameters cipherParams = getAESPasswordKey(encPass.toCharArray(), salt);
				LimeLogger.TRACE("The parameters used are:" + cipherParams);
				PaddedBufferedBlockCipher aesCipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESFastEngine()));
				aesCipher.init(false, cipherParams);
				// The output size is computed from the whole input, header included, so the buffer
				// can be longer than the result; len tracks the bytes actually written.
				byte[] plainTemp   = new byte[aesCipher.getOutputSize(encContent.length)];
				int len =             aesCipher.processBytes(encContent, offset, encContent.length - offset, plainTemp, 0);
				len += aesCipher.doFinal(plainTemp, len);
				byte[] plain = null;

				// remove padding
				if (len != plainTemp.length) {
					plain = new byte[len];
					System.arraycopy(plainTemp, 0, plain, 0, len);
				} else {
					plain = plainTemp;
				}
				return plain;
			} catch (Exception e) {
				e.printStackTrace();
				throw new InternalLimeError("Failed to decrypt", e);
			}

	}
	
	/**
	 * The salt is every byte of saltKey, not just the first 8, and the output has no "Salted__"
	 * header. BCdecryptAES therefore uses its default salt when reading this output back.
	 */
	public static byte[] BCencryptAES(byte[] plainText, char[] encPass, String saltKey) throws InternalLimeError
	{
		try {
		CipherParameters cipherParams = getAESPasswordKey(encPass, saltKey.getBytes());
		LimeLogger.TRACE("The parameters used are:" + cipherParams);
		PaddedBufferedBlockCipher aesCipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESFastEngine()));
		aesCipher.init(true, cipherParams);
		// getOutputSize covers the padded result, e.g. 20 plaintext bytes need 32. Since len
		// normally reaches that size, the trimming copy below is rarely taken.
		byte[] cipherTemp = new byte[aesCipher.getOutputSize(plainText.length)];
		int len = aesCipher.processBytes(plainText, 0, plainText.length, cipherTemp, 0);
		len += aesCipher.doFinal(cipherTemp, len);
		byte[] cipherBuf;
		if (len == cipherTemp.length) {
			cipherBuf = cipherTemp;
		} else {
			cipherBuf = new byte[len];
			System.arraycopy(cipherTemp, 0, cipherBuf, 0, len);
		}
		return cipherBuf;
		} catch (Exception e)
		{
			throw new InternalLimeError("Failed to encrypt", e);
		}

	}
	
	/**
	 * OpenSSL-style MD5 derivation with one iteration. generateDerivedParameters(256, 128) returns
	 * a 32-byte AES key together with a 16-byte CBC IV. PKCS5PasswordToBytes keeps only the low 8
	 * bits of each password char.
	 */
	private static CipherParameters getAESPasswordKey(char[] password, byte[] salt) throws Exception
    {
        PBEParametersGenerator generator = new OpenSSLPBEParametersGenerator();
        
        generator.init(PBEParametersGenerator.PKCS5PasswordToBytes(password), salt, 1);
        
        ParametersWithIV key = (ParametersWithIV)generator.generateDerivedParameters(256, 128);

        return key;
    }

}
