/*
 * Takes an address, which may be prefilled, and sends a forgotten-password request off the main
 * thread with progress dialog 1. On status 1 it shows a toast and closes; otherwise it shows the
 * mapped error.
 */
package com.ixnonix.app.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.BasicApiResponse;

/**
 * Asks the service to mail a new password to the address ("emailforgot" fills it in).
 */
public class ForgotPasswordActivity extends IxnonixActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_password);
		final EditText email = (EditText) findViewById(R.id.forgot_email);
		email.setText(getIntent().getStringExtra("emailforgot"));
		findViewById(R.id.forgot_send).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideKeyboard(v);
				// The address is trimmed, so spaces around it are not sent.
				new ForgotTask().execute(email.getText().toString().trim());
			}
		});
	}

	private class ForgotTask extends AsyncTask<String, Void, BasicApiResponse> {
		protected void onPreExecute() {
			showDialog(1);
		}

		protected BasicApiResponse doInBackground(String... email) {
			APIController.setController("");
			return APIController.ForgotPassword(email[0]);
		}

		protected void onPostExecute(BasicApiResponse response) {
			removeDialog(1);
			if (response.getStatus() == 1) {
				// The application context keeps the toast showing after finish() closes this
				// screen.
				Toast.makeText(getApplicationContext(), getString(R.string.forgot_sent), Toast.LENGTH_LONG).show();
				finish();
			} else {
				// The screen stays open after a failure, so the user can correct the address and
				// retry.
				showError(response.getStatus());
			}
		}
	}
}
