package com.ixnonix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.BasicApiResponse;
import com.ixnonix.app.api.response.LogonResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest extends AppTestSupport {

	@Test
	public void noServiceListeningGivesStatusZeroAndTheConnectionMessage() {
		APIController.setController("localhost:1");
		BasicApiResponse status = APIController.getServiceSatus();
		assertEquals(0, status.getStatus());
		assertEquals(String.format(app.getString(R.string.err_0_connection), app.getString(R.string.app_name)), status.getMessage());
		LogonResponse logon = APIController.Logon("alice@example.com", "secret1");
		assertEquals(0, logon.getStatus());
	}

	@Test
	public void logon() {
		LogonResponse r = APIController.Logon("alice@example.com", "secret1");
		assertEquals(1, r.getStatus());
		assertTrue(r.getToken().length() > 0);
	}
}
