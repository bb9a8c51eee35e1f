package com.ixnonix.app.settings;

/**
 * Log-on methods a build can use beside the account's own (LoginActivity.AuthMethod).
 */
public enum AuthenticationMethod {
	/**
	 * Matched by name against the stored auth method in SessionManager.restartSession.
	 */
	BasicAuthentication
}
