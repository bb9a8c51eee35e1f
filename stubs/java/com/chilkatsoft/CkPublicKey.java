/*
 * Stand-in for the commercial Chilkat crypto library, which cannot be had here: only the members
 * that the app calls, done with java.security and javax.crypto.
 */
package com.chilkatsoft;

import java.security.PublicKey;
import java.util.Base64;

public class CkPublicKey {
	private PublicKey key;

	CkPublicKey(PublicKey key) {
		this.key = key;
	}

	/*
	 * The key as XML: its X.509 encoding in base64.
	 * */
	public String getXml() {
		// Chilkat uses Modulus, Exponent elements.
		return "<RSAKeyValue><X509>" + Base64.getEncoder().encodeToString(key.getEncoded()) + "</X509></RSAKeyValue>";
	}
}
