/*
 * Drives the log-on screens with Robolectric against the local service. It covers password log-on,
 * the SAML sign-in page with its script bridge and certificate policy, a recreated log-on screen,
 * forgotten password, the new-account wizard, pending and expired accounts, the existing-account
 * return, and basic authentication with server entry. Checks read the LOGON and SESSION shared
 * preferences the screens write, and the intents they start or return. Screens started for a
 * result are built from the recorded intent, and their results are handed back with receiveResult.
 */
package com.ixnonix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.ixnonix.app.activities.AccountWizardActivity;
import com.ixnonix.app.activities.DashboardActivity;
import com.ixnonix.app.activities.ExistingAccountWizardActivity;
import com.ixnonix.app.activities.ForgotPasswordActivity;
import com.ixnonix.app.activities.LoginActivity;
import com.ixnonix.app.activities.LoginBasicAuthActivity;
import com.ixnonix.app.activities.NewAccountWizardActivity;
import com.ixnonix.app.activities.ServerUrlActivity;
import com.ixnonix.app.api.response.LogonResponse;
import com.ixnonix.app.api.saml.ILogonCallback;
import com.ixnonix.app.api.saml.SAMLConnector;
import com.ixnonix.app.manager.ApplicationManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LogonScreensTest extends AppTestSupport {

	private static void type(Activity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	/** Types the address on a new log-on screen and continues. */
	private LoginActivity continueWith(String email) {
		// Each call builds a fresh log-on screen, so earlier state on another screen does not
		// carry over.
		return continueWith(Robolectric.buildActivity(LoginActivity.class).setup().get(), email);
	}

	private static LoginActivity continueWith(LoginActivity login, String email) {
		type(login, R.id.logon_input_email, email);
		login.findViewById(R.id.logon_btn_continue).performClick();
		return login;
	}

	private LoginActivity logOnWith(String password, boolean remember) throws InterruptedException {
		return logOnWith(Robolectric.buildActivity(LoginActivity.class).setup().get(), password, remember);
	}

	private static LoginActivity logOnWith(LoginActivity screen, String password, boolean remember) throws InterruptedException {
		LoginActivity login = continueWith(screen, "alice@example.com");
		// The password field becomes visible only after the address has been checked, so the wait
		// comes before typing. The remember box is clicked, which toggles it from its default.
		waitFor(() -> login.findViewById(R.id.logon_input_password).getVisibility() == View.VISIBLE);
		type(login, R.id.logon_input_password, password);
		if (remember)
			login.findViewById(R.id.logon_chb_remember).performClick();
		login.findViewById(R.id.logon_btn_logon).performClick();
		return login;
	}

	/** Waits for a dialog with this message. */
	private static void waitForDialog(String message) throws InterruptedException {
		// String.valueOf turns a missing message into "null", so a dialog without a message simply
		// doesn't match instead of throwing.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	private Intent started() throws InterruptedException {
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void passwordLogon() throws Exception {
		LoginActivity invalid = continueWith("alice@");
		// An address with nothing after the @ is rejected on the field itself, with the err_4003
		// text as the error.
		assertEquals(app.getString(R.string.err_4003), ((EditText) invalid.findViewById(R.id.logon_input_email)).getError().toString());

		logOnWith("wrong", false);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// The toast joins the log-on title and the err_4002 message with ": ", the same pair
		// ErrorUtil gives for 4002.
		assertEquals(app.getString(R.string.err_logon_title) + ": " + app.getString(R.string.err_4002), ShadowToast.getTextOfLatestToast());

		waitFor(logOnWith("secret1", false)::isFinishing);
		assertEquals(DashboardActivity.class.getName(), started().getComponent().getClassName());
		// Without remember, LOGON "password" stays empty while "offlinepassword" holds the
		// password. SESSION gets the first name and a token.
		assertEquals("", prefs("LOGON").getString("password", ""));
		assertEquals("secret1", prefs("LOGON").getString("offlinepassword", ""));
		assertEquals("Alice", prefs("SESSION").getString("firstname", ""));
		assertTrue(prefs("SESSION").getString("token", "").length() > 0);

		waitFor(logOnWith("secret1", true)::isFinishing);
		// With remember checked, the password is also kept under LOGON "password".
		assertEquals("secret1", prefs("LOGON").getString("password", ""));
	}

	@Test
	public void samlAccountGetsTheSignInPage() throws Exception {
		LoginActivity login = continueWith("saml@example.com");
		// A SAML account switches the screen to the web page and hides the address field.
		waitFor(() -> login.findViewById(R.id.webview1).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, login.findViewById(R.id.logon_input_email).getVisibility());

		final LogonResponse[] signedIn = new LogonResponse[1];
		final String[] failed = new String[1];
		ILogonCallback callback = new ILogonCallback() {
			public void onLogonResponseSAML(LogonResponse response) {
				signedIn[0] = response;
			}

			public void onLogonFailedSAML(String errorMessage) {
				failed[0] = errorMessage;
			}
		};
		// The connector's callbacks have run by the time the asserts follow. A wrong password
		// triggers only the failure callback, with a message containing "not correct", and the
		// right one gives status 1 and the first name.
		new SAMLConnector().Logon("saml@example.com", "samuser", "wrong", callback);
		assertNull(signedIn[0]);
		assertTrue(failed[0].contains("not correct"));
		new SAMLConnector().Logon("saml@example.com", "samuser", "sampass", callback);
		assertEquals(1, signedIn[0].getStatus());
		assertEquals("Sam", signedIn[0].getFirstname());

		// With self-signed certificates allowed, only an untrusted certificate is let through
		WebView web = login.findViewById(R.id.webview1);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// The policy is written under MobileDeviceControlSettings and must be reloaded before the
		// client sees it. It is cleared and reloaded afterwards so nothing is left for later
		// steps.
		prefs("MobileDeviceControlSettings").edit().putBoolean("allowSelfSigned", true).commit();
		ApplicationManager.getInstance().loadPolicySettings();
		final List<String> answers = new ArrayList<String>();
		SslErrorHandler handler = new SslErrorHandler() {
			public void proceed() {
				answers.add("proceed");
			}

			public void cancel() {
				answers.add("cancel");
			}
		};
		SslCertificate certificate = new SslCertificate("localhost", "localhost", "", "");
		client.onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, certificate));
		client.onReceivedSslError(web, handler, new SslError(SslError.SSL_EXPIRED, certificate));
		client.onReceivedSslError(web, handler, new SslError(SslError.SSL_IDMISMATCH, certificate));
		// With self-signed certificates allowed, only SSL_UNTRUSTED proceeds; expired and
		// mismatched certificates both cancel.
		assertEquals("[proceed, cancel, cancel]", answers.toString());
		prefs("MobileDeviceControlSettings").edit().clear().commit();
		ApplicationManager.getInstance().loadPolicySettings();

		// The page answers through the bridge on a thread of its own: a refusal ends the wait
		client.onLoadResource(web, "http://localhost:18080/api?Task=Logon&AuthMethod=SAML");
		assertEquals(View.GONE, web.getVisibility());
		Object bridge = shadowOf(web).getJavascriptInterface("HTMLOUT");
		// A 4002 response passed through getXML shows the page again and leaves the progress
		// dialog closed.
		fromThePage(bridge, "getXML", "<response><status>4002</status></response>");
		waitFor(() -> web.getVisibility() == View.VISIBLE);
		assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());

		fromThePage(bridge, "getPassword", "sampass");
		// getPassword comes first, then getXML with status 1 and a token issued by the service.
		// Together they finish the screen, start the dashboard and store the address under LOGON.
		fromThePage(bridge, "getXML", "<response><status>1</status><token>" + signedIn[0].getToken() + "</token></response>");
		waitFor(login::isFinishing);
		assertEquals(DashboardActivity.class.getName(), started().getComponent().getClassName());
		assertEquals("saml@example.com", prefs("LOGON").getString("email", ""));
	}

	/** Calls the web view's bridge as the page's script does, from a thread other than the UI's. */
	private static void fromThePage(Object bridge, String method, String argument) throws Exception {
		// getMethod finds only public methods. setAccessible lets them be invoked even when the
		// bridge class itself is not public.
		Method call = bridge.getClass().getMethod(method, String.class);
		call.setAccessible(true);
		Thread page = new Thread(() -> {
			try {
				call.invoke(bridge, argument);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
		page.start();
		// join means the bridge call has returned before the test goes on. Anything it posts to
		// the UI is then picked up by the caller's waitFor.
		page.join();
	}

	@Test
	public void aScreenTurnedAfterTheLogonTakesItsResult() throws Exception {
		ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
		waitFor(logOnWith(screen.get(), "secret1", false)::isFinishing);
		// LOGON is cleared after the first screen finished. The recreated screen must finish by
		// itself and write the address again, so the log-on result survives the recreation.
		prefs("LOGON").edit().clear().commit();

		waitFor(screen.recreate().get()::isFinishing);
		assertEquals("alice@example.com", prefs("LOGON").getString("email", ""));
	}

	@Test
	public void forgotPassword() throws Exception {
		LoginActivity login = continueWith("alice@example.com");
		login.findViewById(R.id.logon_btn_forgot).performClick();
		// The forgot-password screen is built from the started intent and is already filled with
		// the address typed on the log-on screen.
		ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, started()).setup().get();
		assertEquals("alice@example.com", ((EditText) forgot.findViewById(R.id.forgot_email)).getText().toString());
		forgot.findViewById(R.id.forgot_send).performClick();
		waitFor(forgot::isFinishing);
		assertEquals("alice@example.com: password reset", service.mails().get(0));

		type(forgot, R.id.forgot_email, "nobody@example.com");
		forgot.findViewById(R.id.forgot_send).performClick();
		// The API gives 4005 for an unknown address, and ErrorUtil maps 4005 to the err_4002
		// message, hence this text.
		waitForDialog(app.getString(R.string.err_4002));
	}

	private AccountWizardActivity wizard(String email) {
		LoginActivity login = continueWith(email);
		login.findViewById(R.id.logon_btn_new).performClick();
		// The wizard is started for a result from the log-on screen, and its e-mail button
		// continues with the address carried over.
		AccountWizardActivity wizard = Robolectric.buildActivity(AccountWizardActivity.class, shadowOf(login).getNextStartedActivityForResult().intent).setup().get();
		wizard.findViewById(R.id.action_start_email).performClick();
		return wizard;
	}

	@Test
	public void newAccountWizard() throws Exception {
		AccountWizardActivity wizard = wizard("nia@example.com");
		ShadowActivity.IntentForResult request = null;
		waitFor(() -> shadowOf(wizard).peekNextStartedActivityForResult() != null);
		request = shadowOf(wizard).getNextStartedActivityForResult();
		NewAccountWizardActivity pages = Robolectric.buildActivity(NewAccountWizardActivity.class, request.intent).setup().get();
		type(pages, R.id.edit_wiz_firstname, "Nia");
		type(pages, R.id.edit_wiz_lastname, "Roe");
		type(pages, R.id.edit_wiz_password, "nia-pass");
		type(pages, R.id.edit_wiz_passwordconfirm, "nia-pass");
		// The first Next takes names and the password twice. The second takes the team name and
		// finishes the pages.
		pages.findViewById(R.id.action_next).performClick();
		type(pages, R.id.edit_new_team, "Nia Team");
		pages.findViewById(R.id.action_next).performClick();
		waitFor(pages::isFinishing);

		// The pages' result is handed back to the wizard by hand. The wizard then starts the
		// dashboard and stores the session, and the new account can log on with the chosen
		// password.
		shadowOf(wizard).receiveResult(request.intent, shadowOf(pages).getResultCode(), shadowOf(pages).getResultIntent());
		assertEquals(DashboardActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
		assertEquals("nia-pass", prefs("SESSION").getString("offlinepassword", ""));
		assertEquals("Nia", prefs("SESSION").getString("firstname", ""));
		assertEquals(1, com.ixnonix.app.api.APIController.Logon("nia@example.com", "nia-pass").getStatus());
	}

	@Test
	public void pendingAndExpiredAccountsGetTheResend() throws Exception {
		AccountWizardActivity pending = wizard("pending@example.com");
		waitForDialog(app.getString(R.string.pending_message));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(pending::isFinishing);
		// For a pending account, confirming the dialog finishes the wizard with the address in the
		// EMAIL extra.
		assertEquals("pending@example.com", shadowOf(pending).getResultIntent().getStringExtra("EMAIL"));

		AccountWizardActivity expired = wizard("expired@example.com");
		waitForDialog(app.getString(R.string.confirmedExp_message));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(expired::isFinishing);
		assertEquals(app.getString(R.string.confirmed_mail), ShadowToast.getTextOfLatestToast());
		// Exactly these two mails, in this order: an invitation for the pending account and a
		// confirmation for the expired one.
		assertEquals("[pending@example.com: invitation, expired@example.com: confirmation]", service.mails().toString());
	}

	@Test
	public void existingAccountReturnsToLogonWithTheAddress() throws Exception {
		LoginActivity login = continueWith("alice@example.com");
		login.findViewById(R.id.logon_btn_new).performClick();
		ShadowActivity.IntentForResult toWizard = shadowOf(login).getNextStartedActivityForResult();
		AccountWizardActivity wizard = Robolectric.buildActivity(AccountWizardActivity.class, toWizard.intent).setup().get();
		// The address typed in the wizard replaces the one carried over from log-on, and that
		// address is what comes back.
		type(wizard, R.id.edit_wiz_email, "invited@example.com");
		wizard.findViewById(R.id.action_start_email).performClick();
		waitFor(() -> shadowOf(wizard).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult toExisting = shadowOf(wizard).getNextStartedActivityForResult();
		ExistingAccountWizardActivity existing = Robolectric.buildActivity(ExistingAccountWizardActivity.class, toExisting.intent).setup().get();
		existing.findViewById(R.id.existing_ok).performClick();

		// Results pass back by hand from the existing-account screen to the wizard, which
		// finishes, and then from the wizard to the log-on screen, which fills in the address.
		shadowOf(wizard).receiveResult(toExisting.intent, shadowOf(existing).getResultCode(), shadowOf(existing).getResultIntent());
		assertTrue(wizard.isFinishing());
		shadowOf(login).receiveResult(toWizard.intent, shadowOf(wizard).getResultCode(), shadowOf(wizard).getResultIntent());
		assertEquals("invited@example.com", ((EditText) login.findViewById(R.id.logon_input_email)).getText().toString());
	}

	@Test
	public void basicAuthenticationLogonAndServerEntry() throws Exception {
		ServerUrlActivity serverUrl = Robolectric.buildActivity(ServerUrlActivity.class).setup().get();
		type(serverUrl, R.id.server_input, "localhost:18080");
		serverUrl.findViewById(R.id.server_save).performClick();
		// The server address is saved under LOGON "server", and the log-on screen is started.
		assertEquals("localhost:18080", prefs("LOGON").getString("server", ""));
		assertEquals(LoginActivity.class.getName(), shadowOf(serverUrl).getNextStartedActivity().getComponent().getClassName());

		LoginBasicAuthActivity basic = Robolectric.buildActivity(LoginBasicAuthActivity.class).setup().get();
		// The basic screen is filled in with the saved server.
		assertEquals("localhost:18080", ((EditText) basic.findViewById(R.id.basic_server)).getText().toString());
		type(basic, R.id.basic_username, "alice");
		type(basic, R.id.basic_password, "wrong");
		basic.findViewById(R.id.basic_logon).performClick();
		waitForDialog(app.getString(R.string.err_4002));

		type(basic, R.id.basic_password, "secret1");
		basic.findViewById(R.id.basic_logon).performClick();
		waitFor(basic::isFinishing);
		assertEquals(DashboardActivity.class.getName(), shadowOf(basic).getNextStartedActivity().getComponent().getClassName());
		// Success stores "BasicAuthentication" as the LOGON auth method, the value that
		// argument-less Logon() acts on, and a SESSION token.
		assertEquals("BasicAuthentication", prefs("LOGON").getString("authmethod", ""));
		assertTrue(prefs("SESSION").getString("token", "").length() > 0);
	}
}
