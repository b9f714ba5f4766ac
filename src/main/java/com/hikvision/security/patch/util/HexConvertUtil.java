/*
 * Encrypts and decrypts text values with one fixed AES key. encryptValue turns UTF-8 text into
 * uppercase hex, decryptValue reverses it, and isEncrypted judges by shape alone whether a string
 * looks like encryptValue output. Both directions go through crypt, which builds a new Cipher on
 * each call, so the shared instance keeps no state between calls.
 */
package com.hikvision.security.patch.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 配置值的加解密：AES/ECB/PKCS5Padding，UTF-8文本，结果为大写十六进制。
 */
public class HexConvertUtil {

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	/** 128位密钥 */
	private static final byte[] KEY = {0x7D, 0x2c, 0x56, 0x69, 0x00, 0x4A, 0x5E, 0x7A,
			0x5E, 0x68, 0x07, 0x20, 0x60, 0x43, 0x4C, 0x2C};

	private static final HexConvertUtil INSTANCE = new HexConvertUtil();

	private static final String HEX = "0123456789ABCDEF";

	public static HexConvertUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * 加密
	 */
	public String encryptValue(String value) {
		byte[] data = crypt(Cipher.ENCRYPT_MODE, value.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// Each byte gives two hex digits, high nibble first; masking with 0xF also drops the
			// sign extension of negative bytes, e.g. byte -1 gives "FF".
			sb.append(HEX.charAt((b >> 4) & 0xF)).append(HEX.charAt(b & 0xF));
		}
		return sb.toString();
	}

	/**
	 * 解密
	 */
	public String decryptValue(String value) {
		// Two hex characters make one byte, and an odd trailing character is dropped; the (byte)
		// cast keeps the low 8 bits, so "FF" parsed as 255 becomes -1.
		byte[] data = new byte[value.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(value.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(crypt(Cipher.DECRYPT_MODE, data), StandardCharsets.UTF_8);
	}

	/**
	 * 非空、全为十六进制字符、长度为32的正整数倍时视为已加密。
	 */
	public static boolean isEncrypted(String value) {
		// PKCS5 padding makes every ciphertext a whole number of 16-byte blocks, that is 32 hex
		// digits, e.g. a 5-character value encrypts to 32 digits and a 16-character one to 64; any
		// plain hex string of such a length passes this test too.
		return value != null && value.length() > 0 && value.length() % 32 == 0
				&& value.matches("[0-9A-Fa-f]+");
	}

	private static byte[] crypt(int mode, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, new SecretKeySpec(KEY, "AES"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			// Every checked crypto exception, including bad padding on decrypt, is rethrown
			// unchecked with the direction in the message.
			throw new IllegalStateException("AES " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + " failed.", e);
		}
	}
}
