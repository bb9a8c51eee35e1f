/*
 * Stand-in for the commercial Chilkat crypto library, which cannot be had here: only the members
 * that the app calls, done with java.security and javax.crypto.
 */
package com.chilkatsoft;

import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Enumeration;

public class CkCert {
	private PrivateKey privateKey;
	private java.security.PublicKey publicKey;

	/*
	 * Opens a PKCS12; true only when it opens with this password and holds a key and certificate.
	 * */
	public boolean LoadPfxData(CkByteData pfx, String password) {
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(new ByteArrayInputStream(pfx.getBytes()), password.toCharArray());
			for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements();) {
				String alias = aliases.nextElement();
				Key key = ks.getKey(alias, password.toCharArray());
				if (key instanceof PrivateKey && ks.getCertificate(alias) != null) {
					privateKey = (PrivateKey) key;
					publicKey = ks.getCertificate(alias).getPublicKey();
					return true;
				}
			}
		} catch (Exception e) {
			// wrong password or not a PKCS12
		}
		return false;
	}

	public CkPrivateKey ExportPrivateKey() {
		return privateKey == null ? null : new CkPrivateKey(privateKey);
	}

	public CkPublicKey ExportPublicKey() {
		return publicKey == null ? null : new CkPublicKey(publicKey);
	}
}
