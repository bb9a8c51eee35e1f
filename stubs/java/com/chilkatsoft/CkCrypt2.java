/*
 * Stand-in for the commercial Chilkat crypto library, which cannot be had here: only the members
 * that the app calls, done with java.security and javax.crypto.
 */
package com.chilkatsoft;

import java.security.SecureRandom;
import java.util.Base64;

public class CkCrypt2 {

	/*
	 * count random bytes, base64 encoded.
	 * */
	public String genRandomBytesENC(int count) {
		byte[] bytes = new byte[count];
		new SecureRandom().nextBytes(bytes);
		return Base64.getEncoder().encodeToString(bytes);
	}
}
