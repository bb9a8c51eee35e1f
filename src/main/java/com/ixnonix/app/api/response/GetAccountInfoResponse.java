/*
 * Reads an account-info reply into an EditAccount (first name, last name, password expiry stamp)
 * and a SecurityInfo holding the tunnel certificate. Both hold empty defaults when no document
 * came.
 */
package com.ixnonix.app.api.response;

import com.ixnonix.app.types.EditAccount;
import com.ixnonix.app.types.SecurityInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GetAccountInfoResponse extends BasicApiResponse {
	private EditAccount edit = new EditAccount();
	private SecurityInfo securityInfo = new SecurityInfo("");

	public GetAccountInfoResponse(Document doc) {
		super(doc);
		if (doc != null) {
			Element root = doc.getDocumentElement();
			edit.setFirstName(value(root, "firstname"));
			edit.setLastName(value(root, "lastname"));
			String stamp = value(root, "passwordexpirydstamp");
			// An empty stamp stands for 0, and other text is trimmed first, so " 1700 " parses as
			// 1700. Text that is no number throws NumberFormatException out of the constructor.
			edit.setPasswordExpiryDstamp(stamp.isEmpty() ? 0 : Long.parseLong(stamp.trim()));
			securityInfo = new SecurityInfo(value(root, "ssltunnelcert"));
		}
	}

	public GetAccountInfoResponse(int status, String message) {
		super(status, message);
	}

	public EditAccount getEdit() {
		return edit;
	}

	public SecurityInfo getSecurityInfo() {
		return securityInfo;
	}
}
