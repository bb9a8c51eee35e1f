package com.ixnonix.app.xml;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XmlParser {

	/*
	 * Parses the text into a Document; null when the text is not XML.
	 * */
	public static Document StringToDocument(String text) throws ParserConfigurationException {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		builder.setErrorHandler(null);
		try {
			// Any parse failure, a null text included, ends in null; only building the parser can
			// throw.
			return builder.parse(new InputSource(new StringReader(text)));
		} catch (Exception e) {
			return null;
		}
	}
}
