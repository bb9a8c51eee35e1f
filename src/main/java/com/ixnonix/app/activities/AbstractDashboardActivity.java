/*
 * Shared log-out for both dashboards: it clears the stored log-on values, opens the next sign-in
 * screen, closes the file cache and finishes the dashboard.
 */
package com.ixnonix.app.activities;

import android.app.TabActivity;
import android.content.Intent;

import com.ixnonix.app.caching.FileCache;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.settings.AuthenticationMethod;

/**
 * Base of the online and the offline dashboard: a screen of tabs, and the log-out they share.
 */
public abstract class AbstractDashboardActivity extends TabActivity {

	public void logout() 
	{
		SessionManager.getInstance().clearLogonPreferences("LOGON");
		SessionManager.getInstance().clearLogonPreferences("MobileDeviceControlSettings");
		
		// Basic authentication goes back to the server screen, since that method needs a server
		// first; any other method goes straight to LoginActivity.
		if(SessionManager.getInstance().getStoredAuthMethod().equals(AuthenticationMethod.BasicAuthentication.toString()))
		{
			startActivity(new Intent(getApplicationContext(), ServerUrlActivity.class));
		}
		else
		{
			startActivity(new Intent(getApplicationContext(), LoginActivity.class));
		}
		
		// The cache is shut down before its public files are removed.
		FileCache.shutdown();
		FileCache.cleanPublicFiles();
				
		this.finish();
	}	
}
