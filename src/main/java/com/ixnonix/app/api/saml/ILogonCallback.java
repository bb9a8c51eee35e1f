package com.ixnonix.app.api.saml;

import com.ixnonix.app.api.response.LogonResponse;

/**
 * Receives the outcome of a SAML logon: either the parsed logon reply or a failure message.
 */
public interface ILogonCallback {
	void onLogonResponseSAML(LogonResponse response);

	void onLogonFailedSAML(String errorMessage);
}
