package com.ixnonix.app.types;

import java.io.Serializable;

/**
 * A file or folder on a fileserver: its name and its parent path, which ends with "/".
 */
public class FileInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String path;
	private boolean folder;

	public FileInfo(String name, String path, boolean folder) {
		this.name = name;
		// The path always ends with "/", so path + name is the full path; e.g. "/docs" becomes
		// "/docs/".
		this.path = path.endsWith("/") ? path : path + "/";
		this.folder = folder;
	}

	public FileInfo(FileInfo other) {
		// The path already ends with "/", so the copy keeps it unchanged.
		this(other.name, other.path, other.folder);
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public boolean isFolder() {
		return folder;
	}

	/*
	 * A name that a path can hold: not empty, no slash, backslash or other reserved character.
	 * */
	public boolean isValidName() {
		// e.g. "a:b" and " " are rejected, "report.pdf" is accepted.
		return name != null && !name.trim().isEmpty() && !name.matches(".*[/\\\\:*?\"<>|].*");
	}
}
