/*
 * Reads an HTTP response body as text, using UTF-8 unless the entity declares its own charset. It
 * turns the IOException of the read into an unchecked one, so callers need no throws clause.
 */
package com.ixnonix.app.https;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class ResponseHelper {

	/*
	 * The body of the response as text.
	 * */
	public static String getResponseBody(HttpResponse response) {
		try {
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
