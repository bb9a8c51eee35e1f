/*
 * Stand-in for the commercial Chilkat crypto library, which cannot be had here: only the members
 * that the app calls, done with java.security and javax.crypto.
 */
package com.chilkatsoft;

import java.security.PrivateKey;
import java.util.Base64;

public class CkPrivateKey {
	private PrivateKey key;

	CkPrivateKey(PrivateKey key) {
		this.key = key;
	}

	/*
	 * The key as XML: its PKCS8 encoding in base64.
	 * */
	public String getXml() {
		// Chilkat uses Modulus, Exponent elements.
		return "<RSAKeyValue><PKCS8>" + Base64.getEncoder().encodeToString(key.getEncoded()) + "</PKCS8></RSAKeyValue>";
	}
}
