/*
 * Reads an account-status reply into the account's status text and its log-on method. Both keep
 * their defaults, "" and Password, when the reply has no document or is built from a status and
 * message.
 */
package com.ixnonix.app.api.response;

import com.ixnonix.app.activities.LoginActivity;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CheckAccountStatusResponse extends BasicApiResponse {
	private String accountstatus = "";
	private LoginActivity.AuthMethod authMethod = LoginActivity.AuthMethod.Password;

	/**
	 * Only an authmethod whose text equals the SAML constant's name switches to SAML. Any other
	 * text, empty included, keeps Password.
	 */
	public CheckAccountStatusResponse(Document doc) {
		super(doc);
		if (doc != null) {
			Element root = doc.getDocumentElement();
			accountstatus = value(root, "accountstatus");
			// Accounts without a method of their own log on with a password
			if (value(root, "authmethod").equals(LoginActivity.AuthMethod.SAML.toString()))
				authMethod = LoginActivity.AuthMethod.SAML;
		}
	}

	public CheckAccountStatusResponse(int status, String message) {
		super(status, message);
	}

	/*
	 * New, Existing, Pending, ConfirmationExpired or Invited
	 * */
	public String getAccountstatus() {
		return accountstatus;
	}

	public LoginActivity.AuthMethod getAuthMethod() {
		return authMethod;
	}
}
