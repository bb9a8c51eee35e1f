/*
 * Lists a folder's entries: each item element of the reply becomes a FileInfo with its name,
 * parent path and folder flag, in document order.
 */
package com.ixnonix.app.api.response;

import com.ixnonix.app.types.FileInfo;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ListResponse extends BasicApiResponse {
	private List<FileInfo> fileInfoList = new ArrayList<FileInfo>();
	/**
	 * Not read from the reply; it holds only what setPattern gives it and stays null until then.
	 */
	private String pattern;

	public ListResponse(Document doc) {
		super(doc);
		if (doc != null) {
			NodeList nodes = elements(doc, "item");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element) nodes.item(i);
				// folder is true only for "true" in any letter case, so an entry with no flag is
				// listed as a file.
				fileInfoList.add(new FileInfo(value(e, "name"), value(e, "path"), Boolean.parseBoolean(value(e, "folder"))));
			}
		}
	}

	public ListResponse(int status, String message) {
		super(status, message);
	}

	public List<FileInfo> getFileInfoList() {
		return fileInfoList;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}
}
