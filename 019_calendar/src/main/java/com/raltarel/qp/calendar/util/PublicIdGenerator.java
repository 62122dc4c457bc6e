/*
 * Turns an entity id and class name into a fixed-length hex digest used as a public id.
 */
package com.raltarel.qp.calendar.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Derives the public id of an entity from its generated id and its class name, so the same row
 * always has the same public id and rows of different entity types never share one.
 */
public class PublicIdGenerator {

	/**
	 * Returns the SHA-256 of "className:id" as 64 lower-case hex characters.
	 */
	public static String genKey(Long id, String className) {
		try {
			// A null id still hashes, as the text then ends in "null".
			byte[] hash = MessageDigest.getInstance("SHA-256").digest((className + ":" + id).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : hash) {
				// %02x pads each byte to two digits and prints negative bytes unsigned, e.g. -1
				// gives "ff", so the 32 digest bytes always give 64 characters.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this path is not expected.
			throw new IllegalStateException(e);
		}
	}
}
