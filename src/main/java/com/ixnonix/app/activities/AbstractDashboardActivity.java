package com.ixnonix.app.activities;

import android.app.TabActivity;

/**
 * Base of the online and the offline dashboard: a screen of tabs.
 */
public abstract class AbstractDashboardActivity extends TabActivity {
}
