/*
 * Shows the message with the address filled in. When the user confirms, it finishes with RESULT_OK
 * and returns the address to the calling screen.
 */
package com.ixnonix.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;

/**
 * Tells that the "email" address already has an account, and returns to the log-on screen with it.
 */
public class ExistingAccountWizardActivity extends IxnonixActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_wizard_existing);
		// Final so the click listener can use it. A missing extra is formatted as "null".
		final String email = getIntent().getStringExtra("email");
		((TextView) findViewById(R.id.existing_text)).setText(String.format(getString(R.string.existing_message), email));
		findViewById(R.id.existing_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent data = new Intent();
				// The result key is "EMAIL", upper case, unlike the "email" extra that was read.
				data.putExtra("EMAIL", email);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
