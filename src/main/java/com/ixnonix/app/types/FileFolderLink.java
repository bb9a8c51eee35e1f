/*
 * Holds a link's options as plain fields: recipient email, message, days, access and display
 * flags, a download count and a password.
 */
package com.ixnonix.app.types;

/**
 * A link to a file or folder to send by email, with its options.
 */
public class FileFolderLink {
	private String email = "";
	private String message = "";
	/**
	 * Starts at 7; setDays takes any int, zero and negatives included.
	 */
	private int days = 7;
	private boolean readWrite;
	private boolean showSubfolders;
	private boolean moreOptions;
	private boolean notify;
	/**
	 * The only flag that starts true; the other four flags start false.
	 */
	private boolean allowDownload = true;
	/**
	 * Starts at 0, as password starts at "".
	 */
	private int downloads;
	private String password = "";

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getDays() {
		return days;
	}

	public void setDays(int days) {
		this.days = days;
	}

	public boolean isReadWrite() {
		return readWrite;
	}

	public void setReadWrite(boolean readWrite) {
		this.readWrite = readWrite;
	}

	public boolean getShowSubfolders() {
		return showSubfolders;
	}

	public void setShowSubfolders(boolean showSubfolders) {
		this.showSubfolders = showSubfolders;
	}

	public boolean isMoreOptions() {
		return moreOptions;
	}

	public boolean isNotify() {
		return notify;
	}

	public boolean getAllowDownload() {
		return allowDownload;
	}

	public int getDownloads() {
		return downloads;
	}

	public String getPassword() {
		return password;
	}
}
