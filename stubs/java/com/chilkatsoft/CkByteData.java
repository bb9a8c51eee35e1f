/*
 * Stand-in for the commercial Chilkat crypto library, which cannot be had here: only the members
 * that the app calls, done with java.security and javax.crypto.
 */
package com.chilkatsoft;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

public class CkByteData {
	private ByteArrayOutputStream data = new ByteArrayOutputStream();

	public void appendEncoded(String text, String encoding) {
		// Only base64 here, and other names throw; Chilkat also decodes hex.
		if (!"base64".equalsIgnoreCase(encoding))
			throw new IllegalArgumentException("unsupported encoding " + encoding);
		data.writeBytes(Base64.getMimeDecoder().decode(text));
	}

	public boolean loadFile(String path) {
		try {
			byte[] bytes = Files.readAllBytes(Paths.get(path));
			data.reset();
			data.writeBytes(bytes);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public boolean saveFile(String path) {
		try {
			Files.write(Paths.get(path), getBytes());
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public int getSize() {
		return data.size();
	}

	byte[] getBytes() {
		return data.toByteArray();
	}

	void setBytes(byte[] bytes) {
		data.reset();
		data.writeBytes(bytes);
	}
}
