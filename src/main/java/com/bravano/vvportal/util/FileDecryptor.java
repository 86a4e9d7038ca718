/*
 * Streams the encrypted source through a decrypting cipher and copies it to the target in 8 KB
 * blocks; the target is deleted if any step of the copy throws.
 */
package com.bravano.vvportal.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts a downloaded media file (AES, the key's MD5 as its 128 bits) into a copy of the same
 * name in dir.
 */
public class FileDecryptor {

	public static File decrypt(File dir, String path, String key) throws Exception {
		File source = new File(path);
		dir.mkdirs();
		File target = new File(dir, source.getName());
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The 16-byte MD5 digest serves as the AES-128 key, so any key string yields a valid key
		// length.
		byte[] raw = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(raw, "AES"));
		try (InputStream in = new CipherInputStream(new FileInputStream(source), cipher);
			 OutputStream out = new FileOutputStream(target)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} catch (Exception e) {
			// Removing the partial target before rethrowing keeps callers from finding a
			// half-decrypted file under the final name.
			target.delete();
			throw e;
		}
		return target;
	}
}
