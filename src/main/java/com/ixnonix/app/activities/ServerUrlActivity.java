/*
 * Asks for a server name and saves it as "server" in the "LOGON" preferences. It then points
 * APIController at it and opens a log-on screen. The screen is LoginBasicAuthActivity when the
 * build's auth_method resource names basic authentication, and LoginActivity otherwise.
 */
package com.ixnonix.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.settings.AuthenticationMethod;
import com.ixnonix.app.types.Extra;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the server to log on to, stores it and goes on to the build's log-on screen.
 */
public class ServerUrlActivity extends IxnonixActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.server_url);
		final EditText server = (EditText) findViewById(R.id.server_input);
		// The field is prefilled with the server stored from the last log-on.
		server.setText(SessionManager.getInstance().getStoredServer());
		findViewById(R.id.server_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String name = server.getText().toString().trim();
				// An empty entry is ignored, and the screen stays open.
				if (name.isEmpty())
					return;
				List<Extra> extras = new ArrayList<Extra>();
				extras.add(new Extra("server", name));
				SessionManager.getInstance().savePreferences("LOGON", extras);
				APIController.setController(name);
				// The choice comes from a resource string, not from what the user picked, so each
				// build always goes to the same screen.
				boolean basic = getString(R.string.auth_method).equals(AuthenticationMethod.BasicAuthentication.toString());
				startActivity(new Intent(getApplicationContext(), basic ? LoginBasicAuthActivity.class : LoginActivity.class));
				// Finishing keeps Back from returning to this screen.
				finish();
			}
		});
	}
}
