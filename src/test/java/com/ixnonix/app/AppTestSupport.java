package com.ixnonix.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.TabHost;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.ixnonix.app.api.APIController;
import com.ixnonix.app.caching.FileCache;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.Extra;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import standin.ServiceStandIn;

/**
 * Starts each test with the service stand-in at its seed and the app pointed at it.
 */
@Config(shadows = { AppTestSupport.ShadowSdkSandboxActivityAuthority.class, AppTestSupport.ShadowChildActivity.class,
		AppTestSupport.ShadowGroupActivity.class, AppTestSupport.ShadowTabsActivity.class, AppTestSupport.ShadowTabs.class,
		AppTestSupport.ShadowTabSpec.class })
public abstract class AppTestSupport {
	/**
	 * Robolectric's package manager cannot answer the SDK-sandbox check that LocalActivityManager
	 * makes when it launches a screen inside a group; no screen of this app is a sandbox activity.
	 */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class ShadowSdkSandboxActivityAuthority {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	/** A screen launched inside a group has that group as its parent, as on a device. */
	@Implements(Activity.class)
	public static class ShadowChildActivity extends ShadowActivity {
		@RealObject
		private Activity real;

		@Implementation
		protected Activity getParent() {
			// Reads the framework's own mParent field, so a screen started inside a group sees
			// that group.
			return ReflectionHelpers.getField(real, "mParent");
		}
	}

	/** A group's current screen is its manager's, as on a device. */
	@Implements(ActivityGroup.class)
	public static class ShadowGroupActivity extends ShadowChildActivity {
		@RealObject
		private ActivityGroup group;

		@Implementation
		protected Activity getCurrentActivity() {
			return group.getLocalActivityManager().getCurrentActivity();
		}
	}

	/** The dashboards and their tabs run as on a device too. */
	@Implements(TabActivity.class)
	public static class ShadowTabsActivity extends ShadowGroupActivity {
	}

	@Implements(TabHost.class)
	public static class ShadowTabs extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class ShadowTabSpec {
	}

	/** The stand-in's storage address, as its fileservers give it. */
	protected static final String STORAGE = "http://localhost:" + ServiceStandIn.PORT + "/storage";

	protected ServiceStandIn service;
	protected Application app;

	@Before
	public void startService() throws Exception {
		service = ServiceStandIn.startShared();
		app = RuntimeEnvironment.getApplication();
		// Every API call goes to the local port; a test can point elsewhere afterwards, as the
		// port-1 test does.
		APIController.setController("localhost:" + ServiceStandIn.PORT);
		// Set before any test calls logon(), which initialises the cache.
		FileCache.setContext(app);
		// The app code that checks storage state is told storage is mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Checks every 20 ms and idles the main looper each round, so work posted to the UI runs.
		// After 10 s the final assert fails the test.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("condition not reached in time", condition.getAsBoolean());
	}

	protected SharedPreferences prefs(String group) {
		return app.getSharedPreferences(group, Context.MODE_PRIVATE);
	}

	// The arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on
	// the last key.
	protected static void save(String group, String... keysAndValues) {
		List<Extra> extras = new ArrayList<Extra>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			extras.add(new Extra(keysAndValues[i], keysAndValues[i + 1]));
		SessionManager.getInstance().savePreferences(group, extras);
	}

	/** Logs on through the API and saves the session as the log-on screen does. */
	protected String logon(String email, String password) {
		String token = APIController.Logon(email, password).getToken();
		// Saves email and token under SESSION, where the screens look for the current session.
		save("SESSION", "email", email, "token", token);
		// The cache is initialised with the same credentials before any screen uses it.
		FileCache.initialize(email, password);
		return token;
	}
}
