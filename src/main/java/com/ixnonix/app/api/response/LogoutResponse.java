/*
 * Carries only the base response's status and message for a logout reply.
 */
package com.ixnonix.app.api.response;

import org.w3c.dom.Document;

public class LogoutResponse extends BasicApiResponse {

	public LogoutResponse(Document doc) {
		super(doc);
	}

	public LogoutResponse(int status, String message) {
		super(status, message);
	}
}
