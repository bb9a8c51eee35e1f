/*
 * Carries only what BasicApiResponse reads from a dashboard-location reply, or the given status
 * and message.
 */
package com.ixnonix.app.api.response;

import org.w3c.dom.Document;

public class GetDashboardLocationResponse extends BasicApiResponse {

	public GetDashboardLocationResponse(Document doc) {
		super(doc);
	}

	public GetDashboardLocationResponse(int status, String message) {
		super(status, message);
	}
}
