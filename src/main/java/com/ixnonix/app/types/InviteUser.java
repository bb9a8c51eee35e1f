/*
 * Holds one invite's values: the invitee's email, a message and five flags. The constructor fixes
 * all of them and the getters read them back.
 */
package com.ixnonix.app.types;

/**
 * Who is invited to a fileserver, and with which rights.
 */
public class InviteUser {
	private String email;
	private String message;
	private boolean readOnly;
	private boolean allowInvite;
	private boolean e2f;
	private boolean folderlink;
	private boolean widget;

	/**
	 * The five flags come in the order readOnly, allowInvite, e2f, folderlink, widget, and
	 * swapping two of them at a call site still compiles.
	 */
	public InviteUser(String email, String message, boolean readOnly, boolean allowInvite, boolean e2f, boolean folderlink, boolean widget) {
		this.email = email;
		this.message = message;
		this.readOnly = readOnly;
		this.allowInvite = allowInvite;
		this.e2f = e2f;
		this.folderlink = folderlink;
		this.widget = widget;
	}

	public String getEmail() {
		return email;
	}

	public String getMessage() {
		return message;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public boolean isAllowInvite() {
		return allowInvite;
	}

	public boolean isE2f() {
		return e2f;
	}

	public boolean isFolderlink() {
		return folderlink;
	}

	public boolean isWidget() {
		return widget;
	}
}
