/*
 * Asks for an email address, asks the server which state the account for it is in, and routes the
 * user from there. The start button is enabled only while the field holds a valid address.
 * Pressing it runs AccountStatusTask, whose result sets wizardType and then drives doPickWizard.
 * New, existing and invited accounts go to a sub-wizard started for a result, and onActivityResult
 * either stores a session and opens the dashboard or hands the email back to the caller. Pending
 * and expired-confirmation accounts get a dialog that can resend mail through ResendInviteMail,
 * which reads the same wizardType to choose its call.
 */
package com.ixnonix.app.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.BasicApiResponse;
import com.ixnonix.app.api.response.CheckAccountStatusResponse;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.Extra;
import com.ixnonix.app.utils.ValidatorUtil;

import java.util.ArrayList;
import java.util.List;

public class AccountWizardActivity extends IxnonixActivity {
	private EditText ETemail;
	private Button wizardAction;
	/**
	 * Set only by AccountStatusTask from the server's status text, and read later by doPickWizard
	 * and ResendInviteMail; it stays null until a status check succeeds with one of the five known
	 * names.
	 */
	private Account wizardType;
	
	/**
	 * Request codes for the two sub-wizards; onActivityResult switches on them, and invited
	 * accounts reuse WIZARD_EXIST.
	 */
	private static final int WIZARD_NEW = 30;
	private static final int WIZARD_EXIST = 31;
	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.account_wizard_start);
		
		ETemail = (EditText) findViewById(R.id.edit_wiz_email);

		TextView title = (TextView) findViewById(R.id.create_acc_title);
		title.setText(String.format(getResources().getString(R.string.edit_wiz_create_title_long), getResources().getString(R.string.app_name)));
		TextView subtitle = (TextView) findViewById(R.id.create_acc_subtitle);
		subtitle.setText(String.format(getResources().getString(R.string.edit_wiz_create_title_long), getResources().getString(R.string.app_name)));
	
		// The starting intent must carry an extras bundle; if the key is absent or empty, the
		// field starts blank.
		String alreadyEmail = getIntent().getExtras().getString("emailwiz");
		
		if(!TextUtils.isEmpty(alreadyEmail) && !alreadyEmail.equals("")) {
			ETemail.setText(alreadyEmail);
		}

		wizardAction = (Button) findViewById(R.id.action_start_email);
		// The button starts disabled and is enabled here only when a prefilled address already
		// validates, because the text watcher is added after setText and never sees the prefilled
		// value.
		wizardAction.setEnabled(false);
		
		if(!TextUtils.isEmpty(ETemail.getText().toString()) && ValidatorUtil.isValidEmail(ETemail.getText().toString())) {
			wizardAction.setEnabled(true);
		}

		wizardAction.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				hideKeyboard(v);
				// The server checks the trimmed address, and the sub-wizards are given it trimmed
				// as well.
				new AccountStatusTask().execute(ETemail.getText().toString().trim());

			}
		});
		
		TextWatcher fieldValidatorTextWatcher = new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Re-evaluated on every edit, so the button turns off as soon as the text stops
				// being a valid address, for example after the '@' is deleted.
				wizardAction.setEnabled(emailEditTextFieldIsValid() && ValidatorUtil.isValidEmail(s.toString()));
			}

			private boolean emailEditTextFieldIsValid() {
				return !TextUtils.isEmpty(ETemail.getText());
			}
		};
		
		ETemail.addTextChangedListener(fieldValidatorTextWatcher);
	}	
	
	
	/**
	 * Runs the status lookup off the UI thread and keeps the response in a field, so that
	 * onPostExecute on the UI thread can read it.
	 */
	private class AccountStatusTask extends AsyncTask<String, Void, Void> {

		CheckAccountStatusResponse response;

		@Override
		protected void onPreExecute() {
			// Dialog id 1 is shown here and removed by the same id in onPostExecute, so it spans
			// the network call.
			showDialog(1);
		}

		@Override
		protected Void doInBackground(String... params) {
			response = APIController.CheckAccountStatus(params[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			removeDialog(1);
			// Status 1 means success; any other code goes to showError. Matching ignores case, so
			// 'pending' and 'PENDING' both map to Pending; a name outside the five leaves
			// wizardType at its previous value.
			if (response.getStatus() == 1) {
				String status = response.getAccountstatus();
				if (status.equalsIgnoreCase("Pending")) {
					wizardType = Account.Pending;
				} else if (status.equalsIgnoreCase("New")) {
					wizardType = Account.New;
				} else if (status.equalsIgnoreCase("Existing")) {
					wizardType = Account.Existing;
				} else if (status.equalsIgnoreCase("ConfirmationExpired")) {
					wizardType = Account.ConfirmationExpired;
				}  else if (status.equalsIgnoreCase("Invited")) {
					wizardType = Account.Invited;
				}
				doPickWizard();
			} else {
				showError(response.getStatus());
			}
		}
	}
	
	/**
	 * Maps the account state to the next step: dialogs for Pending and ConfirmationExpired,
	 * NewAccountWizardActivity for New, and ExistingAccountWizardActivity for both Existing and
	 * Invited, each started for a result with the trimmed email.
	 */
	private void doPickWizard() {
		
		switch (wizardType) {	
			case Pending:
				createAlertDialog(getResources().getString(R.string.pending_message)).show();
				break;
			case New:
				Intent newIntent = new Intent(getApplicationContext(), NewAccountWizardActivity.class);
				newIntent.putExtra("email",  ETemail.getText().toString().trim());				
				startActivityForResult(newIntent, WIZARD_NEW);
				break;
			case Existing:
				Intent exIntent = new Intent(getApplicationContext(), ExistingAccountWizardActivity.class);
				exIntent.putExtra("email",  ETemail.getText().toString().trim());				
				startActivityForResult(exIntent, WIZARD_EXIST);
				break;
			case ConfirmationExpired:
				createAlertDialog(getResources().getString(R.string.confirmedExp_message)).show();
				break;
			case Invited:
				Intent invIntent = new Intent(getApplicationContext(), ExistingAccountWizardActivity.class);
				invIntent.putExtra("email",  ETemail.getText().toString().trim());				
				startActivityForResult(invIntent, WIZARD_EXIST);
				break;
		}
	}
	
	/**
	 * Builds a non-cancelable dialog whose positive button resends mail for the current wizardType
	 * and whose negative button only closes it; the email sent from here is not trimmed.
	 */
	private AlertDialog createAlertDialog(String text) {
		final AlertDialog.Builder builderConfirm = new AlertDialog.Builder(this);
		builderConfirm.setMessage(text).setCancelable(false).setPositiveButton(getResources().getString(R.string.dialog_resend), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				new ResendInviteMail().execute(ETemail.getText().toString());
			}
		}).setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		return builderConfirm.create();
	}
	
	private enum Account {
		Pending, New, Existing, ConfirmationExpired, Invited
	}
	
	/**
	 * Chooses the resend call from wizardType: ConfirmationExpired resends the confirmation email,
	 * Pending resends the invite, and any other state returns null, so onPostExecute only removes
	 * the progress dialog.
	 */
	private class ResendInviteMail extends AsyncTask<String, Void, BasicApiResponse> {

		
		protected void onPreExecute() {
			showDialog(1);
		}
		
		protected BasicApiResponse doInBackground(String... param) {
			if(wizardType.equals(Account.ConfirmationExpired)) {
				return APIController.ResendConfirmationEmail(param[0]);
			} else if(wizardType.equals(Account.Pending)) {
				return APIController.ResendInviteMail(param[0]);
			}
			return null;
		}

		// After the task
		protected void onPostExecute(BasicApiResponse response) {
			removeDialog(1);

			if(response != null) {
				// On success the matching toast is shown and the activity finishes with RESULT_OK
				// and the email under 'EMAIL', which returns control to whatever started this
				// wizard.
				if (response.getStatus() == 1) {
					if(wizardType.equals(Account.ConfirmationExpired)) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.confirmed_mail), Toast.LENGTH_LONG).show();
					} else if(wizardType.equals(Account.Pending)) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.pending_mail), Toast.LENGTH_LONG).show();

					}
					Intent data = new Intent();
					data.putExtra("EMAIL", ETemail.getText().toString());
					setResult(RESULT_OK, data);
					finish();
					
				} else {
					showError(response.getStatus());
				}
			}
			
		}
	}


	
	 @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		 switch (requestCode) {
	     // Only a successful new-account wizard creates a session: the returned fields are saved
	     // under 'SESSION', the connection status is set to 1, and the dashboard replaces this
	     // activity. Any other result code leaves the user on this screen.
	     case WIZARD_NEW:
	         if (resultCode == RESULT_OK) {
	     	String email = data.getExtras().getString("email");
				String firstname = data.getExtras().getString("firstname");
				String lastname = data.getExtras().getString("lastname");
				String offlinepassword = data.getExtras().getString("password");
				String token = data.getExtras().getString("token");
				
				List<Extra> list = new ArrayList<Extra>();
				
				list.add(new Extra("email", email));
				list.add(new Extra("firstname", firstname));
				list.add(new Extra("lastname", lastname));
				list.add(new Extra("offlinepassword", offlinepassword));
				list.add(new Extra("token", token));
				
				SessionManager.getInstance().savePreferences("SESSION", list);				
				SessionManager.getInstance().setConnectionStatus(1);
				startDashActivity();

	     }
	         break;
	     // This path does not check the result code; it finishes with RESULT_OK and the entered
	     // email whatever the sub-wizard returned.
	     case WIZARD_EXIST:

	    	 Intent datas = new Intent();					
	    	 datas.putExtra("EMAIL", ETemail.getText().toString());
	    	 setResult(RESULT_OK, datas);

		        finish();
		        break;
	     }
	 }
	 
	 	/**
	 	 * Finishing right after starting the dashboard takes the wizard off the back stack, so
	 	 * Back from the dashboard does not lead here.
	 	 */
	 	private void startDashActivity() {
			startActivity(new Intent(getApplicationContext(), DashboardActivity.class));
			finish();
		}
}
