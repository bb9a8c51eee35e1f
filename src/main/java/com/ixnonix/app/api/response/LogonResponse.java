/*
 * Holds what a logon reply gives: the session token and the user's first name, last name,
 * language, branding id and trial flag, each read from the root element. A reply built from a
 * status and message, or a null document, leaves all six as empty strings.
 */
package com.ixnonix.app.api.response;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LogonResponse extends BasicApiResponse {
	private String token = "";
	private String firstname = "";
	private String lastname = "";
	private String language = "";
	private String brandingId = "";
	/**
	 * Kept as the reply's raw text and not parsed into a boolean.
	 */
	private String isTrial = "";

	public LogonResponse(Document doc) {
		super(doc);
		if (doc != null) {
			Element root = doc.getDocumentElement();
			token = value(root, "token");
			firstname = value(root, "firstname");
			lastname = value(root, "lastname");
			language = value(root, "language");
			brandingId = value(root, "brandingid");
			isTrial = value(root, "istrial");
		}
	}

	public LogonResponse(int status, String message) {
		super(status, message);
	}

	public String getToken() {
		return token;
	}

	public String getFirstname() {
		return firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public String getLanguage() {
		return language;
	}

	public String getBrandingId() {
		return brandingId;
	}

	public String getIsTrial() {
		return isTrial;
	}
}
