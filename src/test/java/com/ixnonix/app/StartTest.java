/*
 * Drives the app's start-up under Robolectric and checks which screen each stored logon state
 * leads to. launch builds MainActivity from a launcher intent, waits until it either starts
 * another activity or shows an alert dialog, and returns the started activity's class name, or
 * null when only a dialog appeared. The tests change the LOGON preferences between launches, so
 * each launch's outcome depends on what earlier steps in the same test stored. HyperdriveBuild is
 * a resource shadow that one test installs so that the build flag reads as true.
 */
package com.ixnonix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.util.TypedValue;
import android.widget.ListView;
import android.widget.TabHost;

import com.ixnonix.app.activities.DashboardActivity;
import com.ixnonix.app.activities.LoginActivity;
import com.ixnonix.app.activities.LoginBasicAuthActivity;
import com.ixnonix.app.activities.MainActivity;
import com.ixnonix.app.activities.OfflineDashboard;
import com.ixnonix.app.activities.ServerUrlActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.caching.FileCache;
import com.ixnonix.app.types.FileInfo;
import com.ixnonix.app.utils.LocalAuthHelper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowResources;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {

	/** A build whose R.bool.is_hyperdrive is true. */
	@Implements(Resources.class)
	public static class HyperdriveBuild extends ShadowResources {
		/**
		 * Robolectric injects the Resources object being shadowed, so the shadow can still read
		 * real resource values.
		 */
		@RealObject
		private Resources real;

		@Implementation
		protected boolean getBoolean(int id) {
			TypedValue value = new TypedValue();
			// A bool resource resolves to a TypedValue whose data is zero for false and non-zero
			// for true.
			real.getValue(id, value, true);
			// Only is_hyperdrive is forced to true; every other id still returns its real value.
			return id == R.bool.is_hyperdrive || value.data != 0;
		}
	}

	/** Starts the app as the launcher does and returns the screen it goes on to. */
	static String launch() throws InterruptedException {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// Without this reset, a dialog left by an earlier launch in the same test would satisfy
		// the wait at once.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MainActivity.class, launcher).setup();
		Application app = RuntimeEnvironment.getApplication();
		// Either outcome ends the wait, so a launch that ends in an error dialog stops it as well
		// as one that starts a screen.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
		// getNextStartedActivity removes the intent from the queue, so a later launch in the same
		// test reads its own intent and not this one.
		Intent next = shadowOf(app).getNextStartedActivity();
		// A launch that only showed a dialog, as in the storage test, returns null.
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void startRoutingOnline() throws Exception {
		// Nothing is stored yet, so the first launch must go to the email login.
		assertEquals(LoginActivity.class.getName(), launch());

		// With these credentials stored, the launch reaches the dashboard and a session token must
		// be kept.
		save("LOGON", "email", "alice@example.com", "password", "secret1", "offlinepassword", "secret1");
		assertEquals(DashboardActivity.class.getName(), launch());
		assertTrue(prefs("SESSION").getString("token", "").length() > 0);

		// With the password changed, the launch ends on login again; the test requires the stored
		// password to be cleared while the email is kept.
		save("LOGON", "password", "changed", "offlinepassword", "changed");
		assertEquals(LoginActivity.class.getName(), launch());
		assertEquals("", prefs("LOGON").getString("password", ""));
		assertEquals("alice@example.com", prefs("LOGON").getString("email", ""));

		// The same two outcomes are checked for an account stored with the SAML method.
		save("LOGON", "email", "saml@example.com", "password", "sampass", "username", "samuser", "authmethod", "SAML");
		assertEquals(DashboardActivity.class.getName(), launch());
		save("LOGON", "password", "changed");
		assertEquals(LoginActivity.class.getName(), launch());
	}

	@Test
	public void offlineStartNeedsTheCertificate() throws Exception {
		save("LOGON", "email", "alice@example.com", "password", "secret1", "offlinepassword", "secret1");
		// Port 1 on localhost is used where nothing is expected to listen, so the service cannot
		// be reached.
		APIController.setController("localhost:1");
		// With the service unreachable and no certificate on the device, no screen starts; a
		// dialog with the retry button appears instead.
		assertEquals(null, launch());
		assertEquals(app.getString(R.string.dialog_retry), ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).getText());

		// 18080 is ServiceStandIn.PORT. The certificate is fetched while that service is
		// reachable, then the controller is pointed at the dead port again, so the next launch can
		// only go offline.
		APIController.setController("localhost:18080");
		LocalAuthHelper.downloadCertificate("alice@example.com", logon("alice@example.com", "secret1"), app);
		APIController.setController("localhost:1");
		assertEquals(OfflineDashboard.class.getName(), launch());
	}

	@Test
	public void storageMissingOrReadOnly() throws Exception {
		// Each unusable storage state ends the launch in a dialog, with the matching error string
		// formatted with the app name.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals(null, launch());
		assertEquals(String.format(app.getString(R.string.err_sd_none), app.getString(R.string.app_name)),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertEquals(null, launch());
		assertEquals(String.format(app.getString(R.string.err_sd_readonly), app.getString(R.string.app_name)),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void offlineTabsAndLogout() throws Exception {
		save("LOGON", "email", "alice@example.com", "password", "secret1", "offlinepassword", "secret1");
		// Initializes the cache for this account, then stores one file in /docs/ under the label
		// Alice Team, so both tabs have something to list.
		FileCache.initialize("alice@example.com", "secret1");
		FileCache.store("Alice Team", new FileInfo("report.txt", "/docs/", false), "Quarterly report".getBytes("UTF-8"));
		OfflineDashboard dashboard = Robolectric.buildActivity(OfflineDashboard.class).setup().get();
		TabHost tabs = dashboard.getTabHost();
		assertEquals(2, tabs.getTabWidget().getTabCount());

		// The test expects the first tab's ListView to be the first child of android.R.id.content.
		ListView favorites = (ListView) ((android.view.ViewGroup) dashboard.getCurrentActivity().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("report.txt", favorites.getAdapter().getItem(0));
		favorites.performItemClick(null, 0, 0);
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		File copy = new File(view.getData().getPath());
		assertTrue(copy.exists());

		tabs.setCurrentTab(1);
		Activity browser = dashboard.getCurrentActivity();
		ListView folders = (ListView) ((android.view.ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
		// The second tab starts at the top level, where each entry is a fileserver label with a
		// trailing slash.
		assertEquals("Alice Team/", folders.getAdapter().getItem(0));
		// Two clicks on the first entry go down two levels: the first opens Alice Team, the second
		// docs, whose first entry is report.txt.
		folders.performItemClick(null, 0, 0);
		folders.performItemClick(null, 0, 0);
		assertEquals("report.txt", folders.getAdapter().getItem(0));
		// A third click opens the file itself.
		folders.performItemClick(null, 0, 0);
		assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());

		// Logout from the menu must start login, finish the dashboard, clear the password but keep
		// the email, and delete the opened copy.
		dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.menu_logout));
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(dashboard.isFinishing());
		assertEquals("", prefs("LOGON").getString("password", ""));
		assertEquals("alice@example.com", prefs("LOGON").getString("email", ""));
		assertFalse(copy.exists());
	}

	@Test
	@Config(shadows = HyperdriveBuild.class)
	public void hyperdriveBuildStartsWithTheServerAndBasicAuthentication() throws Exception {
		// With the flag forced on and nothing stored, start-up asks for a server before any login.
		assertEquals(ServerUrlActivity.class.getName(), launch());

		// Basic authentication with a wrong password lands on the basic-auth login, and the stored
		// password must be cleared.
		save("LOGON", "server", "localhost:18080", "authmethod", "BasicAuthentication", "username", "alice", "password", "wrong");
		assertEquals(LoginBasicAuthActivity.class.getName(), launch());
		assertEquals("", prefs("LOGON").getString("password", ""));

		// With the right password the dashboard starts, and the session keeps both the user name
		// and a token.
		save("LOGON", "password", "secret1");
		assertEquals(DashboardActivity.class.getName(), launch());
		assertEquals("alice", prefs("SESSION").getString("username", ""));
		assertTrue(prefs("SESSION").getString("token", "").length() > 0);
	}
}
