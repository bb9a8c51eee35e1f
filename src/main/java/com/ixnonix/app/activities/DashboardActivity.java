/*
 * The online dashboard. A TabHost with one browse tab hosts BrowserGroupActivity, which owns the
 * fileserver and folder screens. The log-out menu item runs a LogoutTask: it ends the session on
 * the service off the main thread, then calls the inherited logout() on the main thread, which
 * clears preferences, opens the sign-in screen and closes the cache.
 */
package com.ixnonix.app.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;

import com.ixnonix.app.R;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.manager.SessionManager;

/**
 * The online dashboard: its browse tab holds the fileservers and their folders.
 */
public class DashboardActivity extends AbstractDashboardActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard);

		TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// Setting up with the local activity manager is required because the tab's content is an
		// activity started from an intent.
		tabHost.setup(getLocalActivityManager());
		Intent browse = new Intent().setClass(this, BrowserGroupActivity.class);
		tabHost.addTab(tabHost.newTabSpec(getString(R.string.title_btn_browse))
				.setIndicator(getString(R.string.title_btn_browse), getResources().getDrawable(R.drawable.ic_menu_browse))
				.setContent(browse));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu comes from menu_browse_offline, so it must contain menu_logout for log-out to
		// be reachable.
		getMenuInflater().inflate(R.menu.menu_browse_offline, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_logout) {
			// The token is read when the item is tapped and handed to the background thread as its
			// only argument.
			new LogoutTask().execute(SessionManager.getInstance().getSessionToken());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/*
	 * Ends the session on the service, then logs out as the offline dashboard does.
	 * */
	private class LogoutTask extends AsyncTask<String, Void, Void> {
		protected Void doInBackground(String... token) {
			// The service's answer is ignored, so local log-out still happens if this call fails.
			APIController.Logout(token[0]);
			return null;
		}

		protected void onPostExecute(Void v) {
			logout();
		}
	}
}
