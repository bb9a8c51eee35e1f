/*
 * Holds four device-policy flags in a singleton that is built on first use. The flags start from
 * the build's boolean resources. savePoliciesFromSettings writes those resource values to the
 * preferences, and loadPolicySettings lets the saved values override them. Both re-read the
 * resources first, so either call replaces whatever the flags held before.
 */
package com.ixnonix.app.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.ixnonix.app.IxnonixApplication;
import com.ixnonix.app.R;

/**
 * The device policies: what the build's settings allow, saved under "MobileDeviceControlSettings"
 * for offline logons.
 */
public class ApplicationManager {
	private static final String POLICIES = "MobileDeviceControlSettings";
	/**
	 * Built on the first getInstance call; its constructor reads the resources through
	 * IxnonixApplication.getContext().
	 */
	private static ApplicationManager instance;

	private boolean allowChangePassword;
	private boolean allowCreateAccount;
	private boolean allowRememberMe;
	private boolean allowSelfSigned;

	private ApplicationManager() {
		readSettings();
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance.
	 */
	public static synchronized ApplicationManager getInstance() {
		if (instance == null)
			instance = new ApplicationManager();
		return instance;
	}

	/**
	 * Overwrites all four flags from the resources, discarding any values loaded from the
	 * preferences.
	 */
	private void readSettings() {
		Resources res = IxnonixApplication.getContext().getResources();
		allowChangePassword = res.getBoolean(R.bool.policy_allow_change_password);
		allowCreateAccount = res.getBoolean(R.bool.policy_allow_create_account);
		allowRememberMe = res.getBoolean(R.bool.policy_allow_remember_me);
		allowSelfSigned = res.getBoolean(R.bool.policy_allow_self_signed);
	}

	public boolean getAllowChangePassword() {
		return allowChangePassword;
	}

	public boolean getAllowCreateAccount() {
		return allowCreateAccount;
	}

	public boolean getAllowRememberMe() {
		return allowRememberMe;
	}

	public boolean getAllowSelfSigned() {
		return allowSelfSigned;
	}

	/*
	 * Takes the policies from the settings and saves them for offline logons.
	 * */
	public void savePoliciesFromSettings() {
		// Because the resources are re-read first, the saved values are always the resource
		// values, never ones loaded earlier.
		readSettings();
		IxnonixApplication.getContext().getSharedPreferences(POLICIES, Context.MODE_PRIVATE).edit()
				.putBoolean("allowChangePassword", allowChangePassword)
				.putBoolean("allowCreateAccount", allowCreateAccount)
				.putBoolean("allowRememberMe", allowRememberMe)
				.putBoolean("allowSelfSigned", allowSelfSigned)
				.commit();
	}

	/*
	 * Reads the saved policies back; the settings stand in for any that were never saved.
	 * */
	public void loadPolicySettings() {
		// The resources are read first so that they serve as the defaults: with no saved
		// allowRememberMe, for example, the resource value stays.
		readSettings();
		SharedPreferences p = IxnonixApplication.getContext().getSharedPreferences(POLICIES, Context.MODE_PRIVATE);
		allowChangePassword = p.getBoolean("allowChangePassword", allowChangePassword);
		allowCreateAccount = p.getBoolean("allowCreateAccount", allowCreateAccount);
		allowRememberMe = p.getBoolean("allowRememberMe", allowRememberMe);
		allowSelfSigned = p.getBoolean("allowSelfSigned", allowSelfSigned);
	}

	/**
	 * Returns the installed package's version name; it throws if the package manager cannot find
	 * the app's own package.
	 */
	public static String getVersion() throws Exception {
		Context c = IxnonixApplication.getContext();
		return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
	}
}
