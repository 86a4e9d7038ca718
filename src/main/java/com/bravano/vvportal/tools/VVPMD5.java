/*
 * Hashes a string with MD5 into 32 lower-case hex characters; file names for downloads and cached
 * images come from it.
 */
package com.bravano.vvportal.tools;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class VVPMD5 {

	/** Lower-case hex MD5 of the UTF-8 bytes of str. */
	public static String md5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff makes each byte non-negative, so it prints as exactly two
				// digits.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
