/*
 * Hashes text into a lowercase hex MD5 string, which FileCache uses to name each account's cache
 * folder.
 */
package com.ixnonix.app.crypto;

import java.security.MessageDigest;

public class Encryption {

	/*
	 * MD5 of the text's UTF-8 bytes, as lowercase hex.
	 * */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// "%02x" prints every byte, negative ones included, as two hex digits, so the
				// 16-byte digest gives 32 characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
