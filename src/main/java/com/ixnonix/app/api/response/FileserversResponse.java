/*
 * Turns every fileserver element of a reply, in document order, into a Fileserver with its name,
 * label, type, storage URL and paid flag. Without a document the list stays empty.
 */
package com.ixnonix.app.api.response;

import com.ixnonix.app.types.Fileserver;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FileserversResponse extends BasicApiResponse {
	private List<Fileserver> fileservers = new ArrayList<Fileserver>();

	public FileserversResponse(Document doc) {
		super(doc);
		if (doc != null) {
			NodeList nodes = elements(doc, "fileserver");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element) nodes.item(i);
				// paid is true only for the text "true" in any letter case; anything else, empty
				// included, gives false, as Boolean.parseBoolean does.
				fileservers.add(new Fileserver(value(e, "name"), value(e, "label"), value(e, "type"),
						value(e, "storageapiurl"), Boolean.parseBoolean(value(e, "paid"))));
			}
		}
	}

	public FileserversResponse(int status, String message) {
		super(status, message);
	}

	public List<Fileserver> getFileservers() {
		return fileservers;
	}
}
