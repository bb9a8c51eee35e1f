/*
 * Reads the token from a create-account reply; a reply built from a status and message, or without
 * a document, keeps an empty token.
 */
package com.ixnonix.app.api.response;

import org.w3c.dom.Document;

public class CreateAccountResponse extends BasicApiResponse {
	private String token = "";

	public CreateAccountResponse(Document doc) {
		super(doc);
		if (doc != null)
			token = value(doc.getDocumentElement(), "token");
	}

	public CreateAccountResponse(int status, String message) {
		super(status, message);
	}

	public String getToken() {
		return token;
	}
}
