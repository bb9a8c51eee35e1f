/*
 * Sends one API call as an HTTP POST. The call's params become form pairs, keeping their order.
 * Under basic authentication, an Authorization header is added from the user name and password in
 * the "SESSION" preferences. The request runs on a new DefaultHttpClient for each call.
 */
package com.ixnonix.app.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.ixnonix.app.IxnonixApplication;
import com.ixnonix.app.api.call.BasicApiCall;
import com.ixnonix.app.api.call.Param;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.settings.AuthenticationMethod;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Posts an API call to a URL, form-encoded as UTF-8.
 */
public class APIConnector {

	/*
	 * Returns the HTTP response, or null when no connection could be made.
	 * Under basic authentication the session's username and password go in an Authorization header.
	 * */
	public static HttpResponse execute(String url, BasicApiCall call) throws IOException {
		// Each Param becomes a name and value pair, in the call's order.
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Param p : call.getParams()) {
			pairs.add(new BasicNameValuePair(p.getName(), p.getValue()));
		}
		HttpPost post = new HttpPost(url);
		// Encoding errors here, and in getBytes below, happen before the try block, so they leave
		// the method as IOException.
		post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));

		if (SessionManager.getInstance().getStoredAuthMethod().equals(AuthenticationMethod.BasicAuthentication.toString())) {
			SharedPreferences session = IxnonixApplication.getContext().getSharedPreferences("SESSION", Context.MODE_PRIVATE);
			// The credentials are joined with a colon, and a missing value reads as "". For
			// "user:pass" the header is "Basic dXNlcjpwYXNz".
			String credentials = session.getString("username", "") + ":" + session.getString("password", "");
			// NO_WRAP keeps the Base64 text on one line, which a header value needs.
			post.setHeader("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
		}

		try {
			return new DefaultHttpClient().execute(post);
		} catch (IOException e) {
			// Only a failed send becomes null here, so callers must check for null.
			e.printStackTrace();
			return null;
		}
	}
}
