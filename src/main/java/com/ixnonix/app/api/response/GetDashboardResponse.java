/*
 * Carries only the base response's fields for a dashboard reply and reads nothing of its own.
 */
package com.ixnonix.app.api.response;

import org.w3c.dom.Document;

public class GetDashboardResponse extends BasicApiResponse {

	public GetDashboardResponse(Document doc) {
		super(doc);
	}

	public GetDashboardResponse(int status, String message) {
		super(status, message);
	}
}
