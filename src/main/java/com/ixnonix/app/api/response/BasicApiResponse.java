package com.ixnonix.app.api.response;

import com.ixnonix.app.IxnonixApplication;
import com.ixnonix.app.R;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A reply of the API: a <response> element holding <status> and <message>; the subclasses read
 * what else their call sends back.
 */
public class BasicApiResponse {
	private int status;
	private String message;

	public BasicApiResponse(Document doc) {
		if (doc == null) {
			// 200 with a body that is not XML
			status = 0;
			// This reads from the application context, so the application must have been created.
			message = IxnonixApplication.getContext().getString(R.string.err_0_exception);
			return;
		}
		Element root = doc.getDocumentElement();
		String s = value(root, "status");
		// A missing status reads as 0. The text is trimmed first, so " 1 " gives 1.
		status = s.isEmpty() ? 0 : Integer.parseInt(s.trim());
		message = value(root, "message");
	}

	public BasicApiResponse(int status, String message) {
		this.status = status;
		this.message = message;
	}

	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	/*
	 * Text of the first element named tag below parent, "" when there is none.
	 * */
	protected static String value(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		// getElementsByTagName searches all depths, so a nested element of the same name can be
		// the first match.
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
	}

	/*
	 * The elements named tag in the document, for replies that carry a list.
	 * */
	protected static NodeList elements(Document doc, String tag) {
		return doc.getDocumentElement().getElementsByTagName(tag);
	}
}
