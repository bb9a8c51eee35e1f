/*
 * Asks the controller for the sign-in page, finds the first form action in it, copies the named
 * inputs into a call and posts that call through APIConnector. A 200 reply that parses as XML
 * becomes a LogonResponse. The outcome, whether a reply or a failure text, is reported through
 * ILogonCallback before Logon returns.
 */
package com.ixnonix.app.api.saml;

import com.ixnonix.app.api.APIConnector;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.call.BasicApiCall;
import com.ixnonix.app.api.call.Param;
import com.ixnonix.app.api.response.LogonResponse;
import com.ixnonix.app.https.ResponseHelper;
import com.ixnonix.app.xml.XmlParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;

/**
 * Logs on a SAML account without a web view: fetches the sign-in page, fills its form with the
 * user name and password and posts it. Runs on the calling thread.
 */
public class SAMLConnector {
	/**
	 * Captures the action of the first form tag; only a double-quoted action matches.
	 */
	private static final Pattern FORM = Pattern.compile("<form[^>]*action=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
	/**
	 * Captures the attribute text of each input tag, up to the first ">".
	 */
	private static final Pattern INPUT = Pattern.compile("<input([^>]*)>", Pattern.CASE_INSENSITIVE);

	public void Logon(String email, String username, String password, ILogonCallback callback) {
		try {
			// The controller answers a SAML logon with its sign-in page (666, the page as message)
			LogonResponse page = APIController.LogonSaml(email);
			// Any status other than 666 means no sign-in page came, so its message is reported as
			// the failure.
			if (page.getStatus() != 666) {
				callback.onLogonFailedSAML(page.getMessage());
				return;
			}
			String html = page.getMessage();
			Matcher form = FORM.matcher(html);
			// A page without a double-quoted form action cannot be posted, so the page itself
			// becomes the failure text.
			if (!form.find()) {
				callback.onLogonFailedSAML(html);
				return;
			}
			BasicApiCall call = new BasicApiCall();
			Matcher input = INPUT.matcher(html);
			// Inputs are taken from the whole page, not only from inside the form. A nameless
			// input is skipped, and an input without a type falls to the last branch and sends its
			// own value, or "".
			while (input.find()) {
				String type = attribute(input.group(1), "type");
				String name = attribute(input.group(1), "name");
				if (name.isEmpty())
					continue;
				if (type.equalsIgnoreCase("password"))
					call.addParam(new Param(name, password));
				else if (type.equalsIgnoreCase("text") || type.equalsIgnoreCase("email"))
					call.addParam(new Param(name, username));
				else
					call.addParam(new Param(name, attribute(input.group(1), "value")));
			}

			// The action is HTML-escaped in the page, so "&amp;" becomes "&" before it is used as
			// the URL.
			HttpResponse response = APIConnector.execute(form.group(1).replace("&amp;", "&"), call);
			if (response == null) {
				callback.onLogonFailedSAML("No connection");
				return;
			}
			String body = ResponseHelper.getResponseBody(response);
			Document doc = XmlParser.StringToDocument(body);
			// Success needs HTTP 200 and a body the parser turned into a document; otherwise the
			// raw body is the failure text.
			if (response.getStatusLine().getStatusCode() == 200 && doc != null)
				callback.onLogonResponseSAML(new LogonResponse(doc));
			else
				callback.onLogonFailedSAML(body);
		} catch (Exception e) {
			e.printStackTrace();
			callback.onLogonFailedSAML(String.valueOf(e.getMessage()));
		}
	}

	private static String attribute(String attributes, String name) {
		// Matches only double-quoted values at a word boundary, so asking for name skips
		// username="x". The first match wins, and no match gives "".
		Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(attributes);
		return m.find() ? m.group(1) : "";
	}
}
