package com.ixnonix.app.activities;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;

/**
 * The dashboard's browse tab: BrowserActivity, SearchActivity and the folders they open run
 * inside it.
 */
public class BrowserGroupActivity extends ActivityGroup {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent fileservers = new Intent(this, BrowserActivity.class);
		// The top-level BrowserActivity runs under the id "fileservers"; later screens replace its
		// view in this group.
		setContentView(getLocalActivityManager().startActivity("fileservers", fileservers).getDecorView());
	}
}
