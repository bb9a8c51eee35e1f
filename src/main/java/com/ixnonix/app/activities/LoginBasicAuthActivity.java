/*
 * Signs in with basic authentication. A click saves the typed user name, password, server and
 * method to "LOGON" and "SESSION", then BasicLogonTask runs. In the background, the task points
 * APIController at the typed server, logs on, and on status 1 downloads the certificate and
 * initializes the file cache with the credentials. Back on the main thread, success stores the
 * returned token in "SESSION", saves the policies, marks the connection status 1 and opens
 * DashboardActivity.
 */
package com.ixnonix.app.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.LogonResponse;
import com.ixnonix.app.caching.FileCache;
import com.ixnonix.app.manager.ApplicationManager;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.settings.AuthenticationMethod;
import com.ixnonix.app.types.Extra;
import com.ixnonix.app.utils.LocalAuthHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Log-on with a user name, password and server, by basic authentication.
 */
public class LoginBasicAuthActivity extends IxnonixActivity {
	private EditText username, password, server;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_basic);
		username = (EditText) findViewById(R.id.basic_username);
		password = (EditText) findViewById(R.id.basic_password);
		server = (EditText) findViewById(R.id.basic_server);
		username.setText(SessionManager.getInstance().getStoredUsername());
		String stored = SessionManager.getInstance().getStoredServer();
		// An empty stored server falls back to the default server string from the resources.
		server.setText(stored.isEmpty() ? getString(R.string.server) : stored);

		findViewById(R.id.basic_logon).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideKeyboard(v);
				List<Extra> extras = new ArrayList<Extra>();
				extras.add(new Extra("username", text(username)));
				extras.add(new Extra("password", text(password)));
				// The offline password is the same as the typed password.
				extras.add(new Extra("offlinepassword", text(password)));
				extras.add(new Extra("server", text(server)));
				// The stored method is the string that APIConnector and logout compare
				// getStoredAuthMethod() against.
				extras.add(new Extra("authmethod", AuthenticationMethod.BasicAuthentication.toString()));
				SessionManager.getInstance().savePreferences("LOGON", extras);
				// The connector builds the basic authentication header from the session
				SessionManager.getInstance().savePreferences("SESSION", extras);
				// The argument order is user name, password, server; doInBackground reads them as
				// args[0], args[1] and args[2].
				new BasicLogonTask().execute(text(username), text(password), text(server));
			}
		});
	}

	/**
	 * Trims surrounding spaces, so " bob " is sent as "bob".
	 */
	private static String text(EditText field) {
		return field.getText().toString().trim();
	}

	private class BasicLogonTask extends AsyncTask<String, Void, LogonResponse> {
		/**
		 * Kept from doInBackground so onPostExecute can save the user name with the token.
		 */
		private String user;

		protected void onPreExecute() {
			showDialog(1);
		}

		protected LogonResponse doInBackground(String... args) {
			user = args[0];
			// The controller must point at the typed server before BasicLogon is called, and
			// LocalAuthHelper takes that same controller as its appendix.
			APIController.setController(args[2]);
			LocalAuthHelper.setAppendix(APIController.getController());
			LogonResponse resp = APIController.BasicLogon(args[0], args[1]);
			if (resp.getStatus() == 1) {
				// The certificate download and cache setup run only after a successful log-on, and
				// stay on the background thread.
				LocalAuthHelper.downloadCertificate(args[0], resp.getToken(), getApplicationContext());
				FileCache.initialize(args[0], args[1]);
			}
			return resp;
		}

		protected void onPostExecute(LogonResponse resp) {
			removeDialog(1);
			if (resp.getStatus() == 1) {
				List<Extra> session = new ArrayList<Extra>();
				session.add(new Extra("username", user));
				session.add(new Extra("token", resp.getToken()));
				SessionManager.getInstance().savePreferences("SESSION", session);
				ApplicationManager.getInstance().savePoliciesFromSettings();
				// Status 1 is set only after the session and policies are saved, just before the
				// dashboard opens.
				SessionManager.getInstance().setConnectionStatus(1);
				startActivity(new Intent(getApplicationContext(), DashboardActivity.class));
				// Finishing keeps Back from returning to the log-on form.
				finish();
			} else {
				showError(resp.getStatus());
			}
		}
	}
}
