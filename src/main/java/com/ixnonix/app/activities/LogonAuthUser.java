/*
 * Holds what the user typed on the log-on screen. Every field starts non-null: the strings are
 * empty and the method is Password, so the getters return null only after a setter is given null.
 */
package com.ixnonix.app.activities;

/**
 * The user logging on, as typed on the log-on screen.
 */
public class LogonAuthUser {
	private String email = "";
	private String password = "";
	private String username = "";
	private LoginActivity.AuthMethod authMethod = LoginActivity.AuthMethod.Password;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public LoginActivity.AuthMethod getAuthMethod() {
		return authMethod;
	}

	public void setAuthMethod(LoginActivity.AuthMethod authMethod) {
		this.authMethod = authMethod;
	}
}
