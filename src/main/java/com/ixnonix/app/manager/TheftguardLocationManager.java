package com.ixnonix.app.manager;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.ixnonix.app.IxnonixApplication;

/**
 * Where the device is, as sent with the SAML logon.
 */
public class TheftguardLocationManager {
	private static TheftguardLocationManager instance;

	public static synchronized TheftguardLocationManager getInstance() {
		if (instance == null)
			instance = new TheftguardLocationManager();
		return instance;
	}

	/*
	 * The last known location of any provider, or null.
	 * */
	public Location getLocation() {
		// Looks only at last known fixes and starts no new request.
		LocationManager lm = (LocationManager) IxnonixApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
		try {
			// Only enabled providers, in the order listed; the first with a known fix is returned,
			// however old it is.
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null)
					return l;
			}
		} catch (SecurityException e) {
			// Without location permission the exception is logged and null is returned.
			e.printStackTrace();
		}
		return null;
	}
}
