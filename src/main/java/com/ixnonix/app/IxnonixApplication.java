package com.ixnonix.app;

import android.app.Application;
import android.content.Context;

/**
 * The application; keeps its context for the static helpers that have none of their own.
 */
public class IxnonixApplication extends Application {
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		// Stored once here; getContext returns null until onCreate has run.
		context = getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}
}
