/*
 * Holds the account's first name, last name and password expiry stamp as GetAccountInfoResponse
 * reads them, ready for editing.
 */
package com.ixnonix.app.types;

/**
 * The account's editable details.
 */
public class EditAccount {
	private String firstName = "";
	private String lastName = "";
	/**
	 * GetAccountInfoResponse sets it to 0 when the reply has no stamp; the names start as "".
	 */
	private long passwordExpiryDstamp;

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public long getPasswordExpiryDstamp() {
		return passwordExpiryDstamp;
	}

	public void setPasswordExpiryDstamp(long passwordExpiryDstamp) {
		this.passwordExpiryDstamp = passwordExpiryDstamp;
	}
}
