package com.ixnonix.app.types;

/**
 * The account's security details: the certificate for offline logon as a base64 PKCS12.
 */
public class SecurityInfo {
	/**
	 * Empty until an account answer supplies a certificate.
	 */
	private String sslTunnelCert;

	public SecurityInfo(String sslTunnelCert) {
		this.sslTunnelCert = sslTunnelCert;
	}

	public String getSSLTunnelCert() {
		return sslTunnelCert;
	}
}
