package com.ixnonix.app.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

/**
 * Identifies this installation of the app.
 */
public class InstallationManager {

	/*
	 * An id made once per installation and kept in the preferences.
	 * */
	public static synchronized String id(Context context) {
		// synchronized so two first calls in this process cannot each make and save a different
		// id.
		SharedPreferences p = context.getSharedPreferences("INSTALLATION", Context.MODE_PRIVATE);
		String id = p.getString("id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			// commit rather than apply, so the id is stored before it is returned.
			p.edit().putString("id", id).commit();
		}
		return id;
	}

	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
}
