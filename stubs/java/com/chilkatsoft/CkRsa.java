/*
 * Stand-in for the commercial Chilkat crypto library, which cannot be had here: only the members
 * that the app calls, done with java.security and javax.crypto.
 */
package com.chilkatsoft;

import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public class CkRsa {
	private Key key;
	private String lastError = "";

	/*
	 * The library's licence check. No unlock code is valid for this stand-in: it always refuses.
	 * */
	public boolean UnlockComponent(String unlockCode) {
		lastError = "UnlockComponent: the unlock code is not valid.";
		return false;
	}

	public String lastErrorText() {
		return lastError;
	}

	/**
	 * Reads only base64 DER between X509 tags, unlike Chilkat's key XML, which carries Modulus and
	 * Exponent.
	 */
	public boolean ImportPublicKey(String xml) {
		try {
			key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decode(xml, "X509")));
			return true;
		} catch (Exception e) {
			lastError = e.toString();
			return false;
		}
	}

	public boolean ImportPrivateKey(String xml) {
		try {
			key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(decode(xml, "PKCS8")));
			return true;
		} catch (Exception e) {
			lastError = e.toString();
			return false;
		}
	}

	/**
	 * usePrivateKey is ignored here: the key imported last is used, whereas Chilkat chooses the
	 * key by this flag.
	 */
	public boolean EncryptString(String text, boolean usePrivateKey, CkByteData out) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			out.setBytes(cipher.doFinal(text.getBytes("UTF-8")));
			return true;
		} catch (Exception e) {
			lastError = e.toString();
			return false;
		}
	}

	public String decryptString(CkByteData data, boolean usePrivateKey) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			return new String(cipher.doFinal(data.getBytes()), "UTF-8");
		} catch (Exception e) {
			lastError = e.toString();
			return null;
		}
	}

	private static byte[] decode(String xml, String tag) {
		int start = xml.indexOf("<" + tag + ">") + tag.length() + 2;
		return Base64.getDecoder().decode(xml.substring(start, xml.indexOf("</" + tag + ">")));
	}
}
