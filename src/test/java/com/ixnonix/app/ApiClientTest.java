/*
 * Calls APIController directly against the local service that AppTestSupport starts, and checks
 * the status codes and fields each call returns. Each test covers one area: an unreachable server,
 * the account lifecycle, account statuses and their mails, fileservers and guests, storage
 * operations, devices, and the other log-on forms with the local certificate. Side effects that
 * responses don't show are confirmed through the service's own accessors, mails(), exists(),
 * isLost() and theftGuardSuccesses(). Status 1 means success throughout.
 */
package com.ixnonix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.BasicApiResponse;
import com.ixnonix.app.api.response.CheckAccountStatusResponse;
import com.ixnonix.app.api.response.CreateAccountResponse;
import com.ixnonix.app.api.response.FileserversResponse;
import com.ixnonix.app.api.response.GetAccountInfoResponse;
import com.ixnonix.app.api.response.ListResponse;
import com.ixnonix.app.api.response.LogonResponse;
import com.ixnonix.app.api.response.PermissionResponse;
import com.ixnonix.app.activities.LoginActivity;
import com.ixnonix.app.settings.AuthenticationMethod;
import com.ixnonix.app.types.EditAccount;
import com.ixnonix.app.types.FileFolderLink;
import com.ixnonix.app.types.FileInfo;
import com.ixnonix.app.types.Fileserver;
import com.ixnonix.app.types.InviteUser;
import com.ixnonix.app.types.Permission;
import com.ixnonix.app.utils.LocalAuthHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest extends AppTestSupport {

	/**
	 * Concatenates path and name, so a folder named "docs" at path "/" becomes "/docs". The order
	 * is whatever the listing returns, and the assertions depend on that order.
	 */
	private static List<String> names(ListResponse ls) {
		List<String> names = new ArrayList<String>();
		for (FileInfo f : ls.getFileInfoList())
			names.add(f.getPath() + f.getName());
		return names;
	}

	@Test
	public void noServiceListeningGivesStatusZeroAndTheConnectionMessage() {
		// Port 1 has no listener, so the connection fails and each call reports status 0 instead
		// of throwing. The @Before method points the controller back at the service for the next
		// test.
		APIController.setController("localhost:1");
		BasicApiResponse status = APIController.getServiceStatus();
		assertEquals(0, status.getStatus());
		// The expected message is the err_0_connection format filled with the app name, the same
		// text that ErrorUtil.getError(0) builds.
		assertEquals(String.format(app.getString(R.string.err_0_connection), app.getString(R.string.app_name)), status.getMessage());
		assertEquals(0, APIController.Logon("alice@example.com", "secret1").getStatus());
	}

	@Test
	public void accountLifecycle() {
		assertEquals(1, APIController.getServiceStatus().getStatus());
		CreateAccountResponse created = APIController.CreateAccount("new@example.com", "first1", "Nia", "Roe", Arrays.asList("Nia Team"), Arrays.asList("Team Fileserver"));
		assertEquals(1, created.getStatus());
		// A second CreateAccount for an address that already exists fails with 4001, even with
		// different names and teams.
		assertEquals(4001, APIController.CreateAccount("new@example.com", "x", "a", "b", Arrays.asList("t"), Arrays.asList("Team Fileserver")).getStatus());

		LogonResponse logon = APIController.Logon("new@example.com", "first1");
		assertEquals(1, logon.getStatus());
		assertEquals("Nia", logon.getFirstname());
		// A wrong password gives 4002, while an address with no account (next line) gives 4005.
		assertEquals(4002, APIController.Logon("new@example.com", "wrong").getStatus());
		assertEquals(4005, APIController.Logon("nobody@example.com", "x").getStatus());

		GetAccountInfoResponse info = APIController.GetAccountInfo(logon.getToken());
		assertEquals("Roe", info.getEdit().getLastName());
		// A newly created account must already carry a positive password-expiry stamp.
		assertTrue(info.getEdit().getPasswordExpiryDstamp() > 0);
		EditAccount edit = new EditAccount();
		edit.setFirstName("Nina");
		edit.setLastName("Roe");
		// ChangeAccountInfo returns the updated record. The following GetAccountInfo shows the
		// change was stored and not only echoed.
		assertEquals("Nina", APIController.ChangeAccountInfo(logon.getToken(), edit).getEdit().getFirstName());
		assertEquals("Nina", APIController.GetAccountInfo(logon.getToken()).getEdit().getFirstName());

		// The old password must match. After a successful change, only the new password logs on.
		assertEquals(4002, APIController.ChangePassword(logon.getToken(), "wrong", "second2").getStatus());
		assertEquals(1, APIController.ChangePassword(logon.getToken(), "first1", "second2").getStatus());
		assertEquals(4002, APIController.Logon("new@example.com", "first1").getStatus());
		assertEquals(1, APIController.Logon("new@example.com", "second2").getStatus());

		assertEquals(1, APIController.Logout(logon.getToken()).getStatus());
		// Once logged out, the same token is refused with 4004 by other calls as well, here
		// GetFileservers.
		assertEquals(4004, APIController.GetFileservers(logon.getToken()).getStatus());
	}

	@Test
	public void accountStatusesAndMails() {
		// An address the service has never seen comes back as "New" with password authentication.
		// A malformed address (below) gives status 4003 instead of an account status.
		CheckAccountStatusResponse fresh = APIController.CheckAccountStatus("fresh@example.com");
		assertEquals("New", fresh.getAccountstatus());
		assertEquals(LoginActivity.AuthMethod.Password, fresh.getAuthMethod());
		assertEquals("Existing", APIController.CheckAccountStatus("alice@example.com").getAccountstatus());
		assertEquals("Pending", APIController.CheckAccountStatus("pending@example.com").getAccountstatus());
		assertEquals(LoginActivity.AuthMethod.SAML, APIController.CheckAccountStatus("saml@example.com").getAuthMethod());
		assertEquals(4003, APIController.CheckAccountStatus("not-an-address").getStatus());

		assertEquals(1, APIController.ForgotPassword("alice@example.com").getStatus());
		assertEquals(1, APIController.ResendInviteMail("pending@example.com").getStatus());
		assertEquals(1, APIController.ResendConfirmationEmail("expired@example.com").getStatus());
		// mails() holds one "address: kind" entry per mail sent, in send order. Equality with this
		// three-item list shows each call above sent exactly one mail.
		assertEquals(Arrays.asList("alice@example.com: password reset", "pending@example.com: invitation", "expired@example.com: confirmation"), service.mails());
		assertEquals(4005, APIController.ForgotPassword("nobody@example.com").getStatus());
		assertEquals(4005, APIController.ResendInviteMail("nobody@example.com").getStatus());
		assertEquals(4005, APIController.ResendConfirmationEmail("nobody@example.com").getStatus());
		// Resending an invitation to an account that already exists gives 4008, a different code
		// from the 4005 for an unknown address.
		assertEquals(4008, APIController.ResendInviteMail("alice@example.com").getStatus());
	}

	@Test
	public void fileserversAndTheirUsers() {
		// The logon helper also saves the session and initialises the file cache, as the log-on
		// screen does.
		String token = logon("alice@example.com", "secret1");
		assertEquals(1, APIController.createFileserver(token, "Projects", "Team Fileserver").getStatus());
		Fileserver projects = null;
		// The service assigns the fileserver's name, so the new fileserver is found by its label.
		// If it is missing, projects stays null and the next line fails.
		for (Fileserver f : APIController.GetFileservers(token).getFileservers()) {
			if (f.getLabel().equals("Projects"))
				projects = f;
		}
		assertFalse(projects.getIsPaid());
		FileserversResponse info = APIController.GetFileserverInfo(token, projects.getName());
		assertEquals("Team Fileserver", info.getFileservers().get(0).getType());

		// The boolean flags here lead to read-only access with folder links allowed, which the
		// permission checks below expect.
		InviteUser bob = new InviteUser("bob@example.com", "Welcome", true, false, false, true, false);
		assertEquals(1, APIController.InviteGuest("InviteGuest", token, projects.getName(), bob).getStatus());
		String bobToken = logon("bob@example.com", "secret2");
		// GetPermissions takes no token argument. It runs after the guest's log-on saved that
		// session, and once the guest is cancelled the same call gets 4006.
		PermissionResponse perm = APIController.GetPermissions(projects.getName(), "/");
		assertEquals(Permission.Access.ReadOnly, perm.getPermissions().get(0).getAccess());
		assertTrue(perm.getPermissions().get(0).isAllowFolderLink());
		// The guest may not invite others and gets 4006.
		assertEquals(4006, APIController.InviteGuest("InviteGuest", bobToken, projects.getName(), bob).getStatus());

		// The access level and the remaining flags are passed as strings, not enums or booleans.
		assertEquals(1, APIController.ChangeAccessSettings(token, projects.getName(), true, "bob@example.com", "ReadWrite", "false", "false", "false", "false").getStatus());
		assertEquals(Permission.Access.ReadWrite, APIController.GetPermissions(projects.getName(), "/").getPermissions().get(0).getAccess());
		assertEquals(1, APIController.ChangeFileserverSettings(token, projects.getName(), "false").getStatus());
		// The guest's settings change is refused with 4006, while the owner's change just above
		// succeeds.
		assertEquals(4006, APIController.ChangeFileserverSettings(bobToken, projects.getName(), "false").getStatus());

		assertEquals(1, APIController.CancelUser(token, projects.getName(), "bob@example.com").getStatus());
		assertEquals(4006, APIController.GetPermissions(projects.getName(), "/").getStatus());
		// The guest cannot remove the seeded team fileserver either.
		assertEquals(4006, APIController.RemoveFileserver(bobToken, "alice-team").getStatus());
		assertEquals(1, APIController.RemoveFileserver(token, projects.getName()).getStatus());
		// After removal, asking for the fileserver's info gives the same 4006 as any fileserver
		// the caller cannot reach.
		assertEquals(4006, APIController.GetFileserverInfo(token, projects.getName()).getStatus());
	}

	@Test
	public void filesOnTheStorage() {
		String token = logon("alice@example.com", "secret1");
		assertEquals(1, APIController.mkdir(token, "alice-team", "/new", STORAGE).getStatus());
		// Creating a folder that already exists gives 5001.
		assertEquals(5001, APIController.mkdir(token, "alice-team", "/new", STORAGE).getStatus());
		// The root listing returns these three entries in exactly this order. Entry 0, /docs, is a
		// folder, and so is /new.
		assertEquals(Arrays.asList("/docs", "/new", "/notes.txt"), names(APIController.ls(token, "alice-team", STORAGE, "/")));
		assertTrue(APIController.ls(token, "alice-team", STORAGE, "/").getFileInfoList().get(0).isFolder());

		// A null last argument moves within the same fileserver. Naming a fileserver, as on the
		// next line, moves across to it.
		assertEquals(1, APIController.mv(token, "alice-team", "/notes.txt", "/new/notes.txt", STORAGE, null).getStatus());
		// A destination ending in "/" is a folder to put the source into, so /new and its contents
		// land at /inbox/new on the docs fileserver.
		assertEquals(1, APIController.mv(token, "alice-team", "/new", "/inbox/", STORAGE, "alice-docs").getStatus());
		assertTrue(service.exists("alice-docs", "/inbox/new/notes.txt"));
		assertFalse(service.exists("alice-team", "/new"));
		// cp copies the whole tree, and the two checks below show the source is left in place.
		assertEquals(1, APIController.cp(token, "alice-team", "/docs", "/", STORAGE, "alice-docs").getStatus());
		assertTrue(service.exists("alice-docs", "/docs/archive/report-2020.txt"));
		assertTrue(service.exists("alice-team", "/docs/archive/report-2020.txt"));
		assertEquals(1, APIController.rm(token, "alice-docs", "/docs", STORAGE).getStatus());
		assertFalse(service.exists("alice-docs", "/docs"));
		// Removing a path that no longer exists gives 5002.
		assertEquals(5002, APIController.rm(token, "alice-docs", "/docs", STORAGE).getStatus());

		// The search ignores case ("REPORT" finds lower-case names) and descends into subfolders.
		// The response echoes the pattern exactly as given.
		ListResponse found = APIController.Search(token, "alice-team", STORAGE, "/", "REPORT");
		assertEquals(Arrays.asList("/docs/archive/report-2020.txt", "/docs/report.txt"), names(found));
		assertEquals("REPORT", found.getPattern());

		FileFolderLink link = new FileFolderLink();
		link.setEmail("carol@example.com");
		assertEquals(1, APIController.SendFileFolderLink(token, "alice-team", link, new FileInfo("report.txt", "/docs/", false)).getStatus());
		assertEquals(1, APIController.SendFileFolderLink(token, "alice-team", link, new FileInfo("docs", "/", true)).getStatus());
		// A FileInfo that flags docs as a file rather than a folder gets 5002 and sends nothing,
		// so only two mails are counted.
		assertEquals(5002, APIController.SendFileFolderLink(token, "alice-team", link, new FileInfo("docs", "/", false)).getStatus());
		assertEquals(2, service.mails().size());

		String bobToken = logon("bob@example.com", "secret2");
		// mkdir by the second seeded account on the team fileserver is refused with 4006. An
		// unknown token, on the next line, gets 4004.
		assertEquals(4006, APIController.mkdir(bobToken, "alice-team", "/bob", STORAGE).getStatus());
		assertEquals(4004, APIController.ls("bad-token", "alice-team", STORAGE, "/").getStatus());
	}

	@Test
	public void devices() {
		String token = logon("alice@example.com", "secret1");
		assertEquals(1, APIController.GetDashboards(token).getStatus());
		assertEquals(1, APIController.GetDashboardLocations(token, "dev-1").getStatus());
		// dev-9 is not a known device, so both device calls give 4007 for it.
		assertEquals(4007, APIController.GetDashboardLocations(token, "dev-9").getStatus());
		assertEquals(1, APIController.ReportLost(token, "dev-2").getStatus());
		// ReportLost's effect can only be seen through the service's isLost.
		assertTrue(service.isLost("dev-2"));
		assertEquals(4007, APIController.ReportLost(token, "dev-9").getStatus());
		// TheftGuardSuccess takes no token, and the service counts exactly one such call.
		assertEquals(1, APIController.TheftGuardSuccess().getStatus());
		assertEquals(1, service.theftGuardSuccesses());
	}

	@Test
	public void logonFormsAndTheCertificate() {
		// BasicLogon takes a user name, not an e-mail address.
		assertEquals(1, APIController.BasicLogon("alice", "secret1").getStatus());
		assertEquals(4002, APIController.BasicLogon("alice", "wrong").getStatus());

		// Logon() with no arguments is driven by the preferences saved just before it. With basic
		// authentication chosen and the saved credentials, it succeeds; with a wrong saved
		// password it gives 401 rather than 4002.
		save("LOGON", "authmethod", AuthenticationMethod.BasicAuthentication.toString());
		save("SESSION", "username", "alice", "password", "secret1");
		assertEquals(1, APIController.Logon().getStatus());
		save("SESSION", "password", "wrong");
		assertEquals(401, APIController.Logon().getStatus());
		save("LOGON", "authmethod", "");

		// LogonSaml gives 666 for the SAML account and 4005 for a password account. ErrorUtil
		// shows 666 under the log-on title.
		assertEquals(666, APIController.LogonSaml("saml@example.com").getStatus());
		assertEquals(4005, APIController.LogonSaml("alice@example.com").getStatus());

		// The certificate download needs a live token, hence the log-on inside the call. The
		// certificate then validates only for the same address and password.
		LocalAuthHelper.downloadCertificate("alice@example.com", logon("alice@example.com", "secret1"), app);
		assertTrue(LocalAuthHelper.validateCertificate("alice@example.com", "secret1", app));
		assertFalse(LocalAuthHelper.validateCertificate("alice@example.com", "wrong", app));
		assertFalse(LocalAuthHelper.validateCertificate("bob@example.com", "secret2", app));
		// The test passes only if getSecret throws a RuntimeException whose message mentions an
		// unlock code. A normal return reaches fail().
		try {
			LocalAuthHelper.getSecret("alice@example.com", "secret1", app);
			fail("the crypto library's licence unlock must refuse");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("unlock code"));
		}
	}
}
