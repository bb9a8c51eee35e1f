/*
 * The getters read the LOGON and SESSION preference groups and return "" for any key never stored.
 * restartSession chooses its logon path from the stored auth method, gets the result on the
 * calling thread and, on success, writes the new token into SESSION. connectionStatus lives only
 * in memory.
 */
package com.ixnonix.app.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixnonix.app.IxnonixApplication;
import com.ixnonix.app.activities.LoginActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.LogonResponse;
import com.ixnonix.app.api.saml.ILogonCallback;
import com.ixnonix.app.api.saml.SAMLConnector;
import com.ixnonix.app.settings.AuthenticationMethod;
import com.ixnonix.app.types.Extra;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the stored log-on values ("LOGON") and the running session ("SESSION") in the
 * preferences.
 */
public class SessionManager {
	private static SessionManager instance;

	/**
	 * Not saved to the preferences, so it is 0 again whenever a new instance is made.
	 */
	private int connectionStatus;

	public static synchronized SessionManager getInstance() {
		if (instance == null)
			instance = new SessionManager();
		return instance;
	}

	private SharedPreferences prefs(String group) {
		return IxnonixApplication.getContext().getSharedPreferences(group, Context.MODE_PRIVATE);
	}

	/*
	 * Writes each extra into the preferences named group.
	 * */
	public void savePreferences(String group, List<Extra> extras) {
		// When two extras share a key, the later one wins; commit writes synchronously.
		SharedPreferences.Editor editor = prefs(group).edit();
		for (Extra e : extras) {
			editor.putString(e.getKey(), e.getValue());
		}
		editor.commit();
	}

	/*
	 * Drops the group's secrets and saved values; who the user is (email, username, server and
	 * auth method) stays.
	 * */
	public void clearLogonPreferences(String group) {
		SharedPreferences p = prefs(group);
		// The kept values are read from p before the commit, and Android applies clear() before
		// the puts, so the four identity keys survive the same edit.
		SharedPreferences.Editor editor = p.edit().clear();
		for (String key : new String[] { "email", "username", "server", "authmethod" }) {
			if (p.contains(key))
				editor.putString(key, p.getString(key, ""));
		}
		editor.commit();
	}

	private String stored(String key) {
		return prefs("LOGON").getString(key, "");
	}

	public String getStoredEmail() {
		return stored("email");
	}

	public String getStoredPassword() {
		return stored("password");
	}

	public String getStoredOfflinePassword() {
		return stored("offlinepassword");
	}

	public String getStoredUsername() {
		return stored("username");
	}

	public String getStoredServer() {
		return stored("server");
	}

	public String getStoredAuthMethod() {
		return stored("authmethod");
	}

	public String getSessionToken() {
		return prefs("SESSION").getString("token", "");
	}

	public String getSessionEmail() {
		return prefs("SESSION").getString("email", "");
	}

	/*
	 * 1 online, 2 offline
	 * */
	public void setConnectionStatus(int status) {
		connectionStatus = status;
	}

	public int getConnectionStatus() {
		return connectionStatus;
	}

	/*
	 * Logs on again with the stored credentials, saves the new token in SESSION and returns the
	 * logon status.
	 * */
	public int restartSession() {
		String method = getStoredAuthMethod();
		// A one-slot array lets the anonymous callback set the result. SAMLConnector calls the
		// callback before Logon returns, so the slot is filled by the next line.
		final LogonResponse[] resp = new LogonResponse[1];
		// The method is compared by enum name: BasicAuthentication first, then SAML. Any other
		// text, empty included, logs on with the email and the offline password.
		if (method.equals(AuthenticationMethod.BasicAuthentication.toString())) {
			resp[0] = APIController.Logon();
		} else if (method.equals(LoginActivity.AuthMethod.SAML.toString())) {
			// The SAML failure message is dropped, and a failed SAML logon leaves the slot null,
			// so this returns 0.
			new SAMLConnector().Logon(getStoredEmail(), getStoredUsername(), getStoredOfflinePassword(), new ILogonCallback() {
				public void onLogonResponseSAML(LogonResponse response) {
					resp[0] = response;
				}

				public void onLogonFailedSAML(String errorMessage) {
				}
			});
			if (resp[0] == null)
				return 0;
		} else {
			resp[0] = APIController.Logon(getStoredEmail(), getStoredOfflinePassword());
		}
		// Only status 1 saves a token; any other status leaves SESSION's old token in place.
		if (resp[0].getStatus() == 1) {
			List<Extra> extras = new ArrayList<Extra>();
			extras.add(new Extra("token", resp[0].getToken()));
			savePreferences("SESSION", extras);
		}
		return resp[0].getStatus();
	}
}
