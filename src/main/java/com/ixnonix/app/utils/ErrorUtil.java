/*
 * Maps an API status code to a two-element array of title then message, read from the app's string
 * resources through the application context. Several codes can share one pair, and any code not
 * listed gets a generic pair with the number in the message.
 */
package com.ixnonix.app.utils;

import android.content.Context;

import com.ixnonix.app.IxnonixApplication;
import com.ixnonix.app.R;

public class ErrorUtil {

	/*
	 * Title and message for a status code of the API.
	 * */
	public static String[] getError(int status) {
		// Every branch reads its strings from this context, so the application context has to be
		// available before the first call.
		Context c = IxnonixApplication.getContext();
		String app = c.getString(R.string.app_name);
		switch (status) {
			case 0:
				// Status 0 is what the tests get when nothing listens at the server address. Its
				// message is a format string that takes the app name.
				return new String[] { c.getString(R.string.err_0_title), String.format(c.getString(R.string.err_0_connection), app) };
			case -1:
				return new String[] { c.getString(R.string.err_1_exception), c.getString(R.string.err_0_tryagain) };
			// These four codes share one title and one message. In ApiClientTest, 4002 follows a
			// wrong password, 4005 an unknown address and 401 a failed saved basic log-on.
			case 401:
			case 2001:
			case 4002:
			case 4005:
				return new String[] { c.getString(R.string.err_logon_title), c.getString(R.string.err_4002) };
			case 4003:
				return new String[] { c.getString(R.string.err_logon_title), c.getString(R.string.err_4003) };
			case 4004:
				return new String[] { c.getString(R.string.err_session_title), c.getString(R.string.err_4004) };
			case 666:
				return new String[] { c.getString(R.string.err_logon_title), c.getString(R.string.err_666) };
			default:
				// Any unlisted code lands here. For example, 5001 gives the err_default format
				// with 5001 filled in, which is the text DashboardTest waits for after a blocked
				// move.
				return new String[] { c.getString(R.string.err_title), String.format(c.getString(R.string.err_default), status) };
		}
	}
}
