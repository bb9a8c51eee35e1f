/*
 * Reads every permission element of a reply into a Permission with its path, access level and
 * folder-link flag, in document order.
 */
package com.ixnonix.app.api.response;

import com.ixnonix.app.types.Permission;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PermissionResponse extends BasicApiResponse {
	private List<Permission> permissions = new ArrayList<Permission>();

	public PermissionResponse(Document doc) {
		super(doc);
		if (doc != null) {
			NodeList nodes = elements(doc, "permission");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element) nodes.item(i);
				// valueOf needs the exact constant name, ReadOnly or ReadWrite; any other text
				// throws IllegalArgumentException out of the constructor.
				permissions.add(new Permission(value(e, "path"), Permission.Access.valueOf(value(e, "access")),
						Boolean.parseBoolean(value(e, "allowfolderlink"))));
			}
		}
	}

	public PermissionResponse(int status, String message) {
		super(status, message);
	}

	public List<Permission> getPermissions() {
		return permissions;
	}
}
