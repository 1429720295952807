/*
 * Derives AES keys by truncating a SHA-256 digest. The app-wide key is the first 16 bytes of the
 * digest of a fixed string, and a password key is the first 24 bytes of the password's digest.
 * encode and decode work on whole arrays with a 12-byte IV and a 128-bit tag. encrypt, decrypt and
 * their video variants all share one streaming routine that uses a 16-byte IV.
 */
package com.elvotix.free.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the vault. Byte blocks (the configs) use GCM, so a wrong key or damaged bytes always
 * throw on decode. Files are streamed with CBC. Both put their random IV in front of the data.
 */
public class CryptBasic {

	private static final String APP_KEY_SOURCE = "com.elvotix.free";

	public static String MD5(String s) {
		// The digest is read as a positive BigInteger and zero-padded to 32 hex digits, so a
		// digest starting with byte 0x0a still prints as "0a..." and not "a...".
		return String.format("%032x", new BigInteger(1, digest("MD5", s)));
	}

	private static byte[] digest(String algorithm, String s) {
		try {
			return MessageDigest.getInstance(algorithm).digest(s.getBytes("UTF-8"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static SecretKey get128Key() {
		return new SecretKeySpec(Arrays.copyOf(digest("SHA-256", APP_KEY_SOURCE), 16), "AES");
	}

	public static SecretKey get192Key(String password) {
		return new SecretKeySpec(Arrays.copyOf(digest("SHA-256", password), 24), "AES");
	}

	private static byte[] randomIv(int len) {
		byte[] iv = new byte[len];
		new SecureRandom().nextBytes(iv);
		return iv;
	}

	public static byte[] encode(SecretKey key, byte[] data) throws Exception {
		byte[] iv = randomIv(12);
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
		byte[] enc = c.doFinal(data);
		// The output is the IV followed by the ciphertext with its 16-byte tag; for 10 bytes of
		// data the result is 12 + 10 + 16 = 38 bytes.
		byte[] res = Arrays.copyOf(iv, iv.length + enc.length);
		System.arraycopy(enc, 0, res, iv.length, enc.length);
		return res;
	}

	public static byte[] decode(SecretKey key, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		// The first 12 bytes are taken as the IV and the rest as ciphertext with its tag, which
		// mirrors the layout that encode writes.
		c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, 12));
		return c.doFinal(data, 12, data.length - 12);
	}

	private static void crypt(int mode, String from, String to, SecretKey key) throws Exception {
		InputStream in = new FileInputStream(from);
		OutputStream out = new FileOutputStream(to);
		try {
			byte[] iv = new byte[16];
			if (mode == Cipher.ENCRYPT_MODE) {
				iv = randomIv(16);
				out.write(iv);
			} else if (in.read(iv) != iv.length) {
				throw new IllegalArgumentException("Not an encrypted file: " + from);
			}
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(mode, key, new IvParameterSpec(iv));
			InputStream cin = new CipherInputStream(in, c);
			byte[] buf = new byte[65536];
			for (int n; (n = cin.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
		} finally {
			// Both streams are closed on every path, including when the cipher throws, so the
			// output file can be left holding partial data.
			in.close();
			out.close();
		}
	}

	public static void encrypt(String from, String to, SecretKey key) throws Exception {
		crypt(Cipher.ENCRYPT_MODE, from, to, key);
	}

	public static void decrypt(String from, String to, SecretKey key) throws Exception {
		crypt(Cipher.DECRYPT_MODE, from, to, key);
	}

	public static void encryptVideo(String from, String to, SecretKey key) throws Exception {
		crypt(Cipher.ENCRYPT_MODE, from, to, key);
	}

	public static void decryptVideo(String from, String to, SecretKey key) throws Exception {
		crypt(Cipher.DECRYPT_MODE, from, to, key);
	}
}
