/*
 * A path with one of two access levels and a folder-link flag; PermissionResponse builds it and
 * Fileserver matches it by path prefix.
 */
package com.ixnonix.app.types;

import java.io.Serializable;

/**
 * The session user's access to a path of a fileserver.
 */
public class Permission implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum Access {
		ReadOnly, ReadWrite
	}

	/**
	 * Fileserver compares it with startsWith, so its exact text, trailing slash included, decides
	 * which paths it covers.
	 */
	private String path;
	private Access access;
	private boolean allowFolderLink;

	public Permission(String path, Access access, boolean allowFolderLink) {
		this.path = path;
		this.access = access;
		this.allowFolderLink = allowFolderLink;
	}

	public String getPath() {
		return path;
	}

	public Access getAccess() {
		return access;
	}

	public boolean isAllowFolderLink() {
		return allowFolderLink;
	}
}
