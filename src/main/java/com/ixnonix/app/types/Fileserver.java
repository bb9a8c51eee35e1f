/*
 * Describes one fileserver from the list reply and, once setPermissions runs, the user's
 * permissions on it. getPermissionForPath picks the permission that covers a path by the longest
 * matching prefix.
 */
package com.ixnonix.app.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A fileserver of the user, with the permissions loaded for it on the list view.
 */
public class Fileserver implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String label;
	private String type;
	private String storageApiUrl;
	private boolean paid;
	/**
	 * Empty until setPermissions replaces it; the list passed in is kept as is, not copied.
	 */
	private List<Permission> permissions = new ArrayList<Permission>();
	/**
	 * Becomes true on the first setPermissions call, even when that list is empty, and nothing
	 * here sets it back.
	 */
	private boolean permissionsLoaded = false;

	public Fileserver(String name, String label, String type, String storageApiUrl, boolean paid) {
		this.name = name;
		this.label = label;
		this.type = type;
		this.storageApiUrl = storageApiUrl;
		this.paid = paid;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public String getType() {
		return type;
	}

	public String getStorageApiUrl() {
		return storageApiUrl;
	}

	public boolean getIsPaid() {
		return paid;
	}

	public void setPermissions(List<Permission> permissions) {
		this.permissions = permissions;
		this.permissionsLoaded = true;
	}

	public boolean getPermissionsWhereLoadedOnListView() {
		return permissionsLoaded;
	}

	/*
	 * The loaded permission whose path is the longest prefix of path, or null.
	 * */
	public Permission getPermissionForPath(String path) {
		Permission best = null;
		for (Permission p : permissions) {
			// With "/" and "/docs/" loaded, "/docs/a.txt" gets "/docs/" because it is longer.
			// Among prefixes of equal length the earlier entry stays.
			if (path.startsWith(p.getPath()) && (best == null || p.getPath().length() > best.getPath().length()))
				best = p;
		}
		return best;
	}
}
