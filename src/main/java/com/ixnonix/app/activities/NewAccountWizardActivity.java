/*
 * Collects a password and both names on the first page and a team name on the second, then submits
 * them as a new account. Next and Prev move through the ViewFlipper, and each move calls update(),
 * which relabels Next and checks the page now shown to decide whether Next is enabled. On the last
 * page Next runs CreateAccountTask off the UI thread; on status 1 that task downloads a
 * certificate and sets up FileCache before returnResult sends the values back.
 */
package com.ixnonix.app.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.CreateAccountResponse;
import com.ixnonix.app.caching.FileCache;
import com.ixnonix.app.utils.LocalAuthHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Two-page wizard that creates an account with one team fileserver and returns email, names,
 * password and token to the caller.
 */
public class NewAccountWizardActivity extends IxnonixActivity {
	/**
	 * Fields found in the inflated pages; new_team is the only one checked on the second page.
	 */
	private EditText new_firstname, new_lastname, new_password, new_passwordConfirm, new_team;
	private Button next, prev;
	/**
	 * email comes from the intent; the names are set, trimmed, only when the account is submitted.
	 */
	private String email, firstname, lastname;

	/**
	 * Holds the two pages tagged "step1" and "step2", which updateCurrentView uses to tell them
	 * apart.
	 */
	protected ViewFlipper flipper = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.account_wizard_new);

		flipper = (ViewFlipper) findViewById(R.id.wizard_flipper);
		LayoutInflater inflater = LayoutInflater.from(this);
		
		// Pages are added before initialViews because findViewById finds their fields only once
		// they are attached to the content view.
		View page = inflater.inflate(R.layout.wiz_new_1, flipper, false);
		page.setTag("step1");
		flipper.addView(page);
		page = inflater.inflate(R.layout.wiz_new_2, flipper, false);
		page.setTag("step2");
		flipper.addView(page);

		initialViews();
		// Needs an "email" extra; with no extras at all, getExtras() returns null and this throws.
		retrieveEmail();
		
		// We add the glue for the wizard button behaviour.
		// On click, activate each step 
		next = (Button) findViewById(R.id.action_next);
		
		next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideKeyboard(v);
				
				// On the last page Next submits instead of advancing.
				if (isLastDisplayed()) {
					createNewAccount();
				} else {
					flipper.showNext();
					update();
				}
			}
		});
		
		prev = (Button) findViewById(R.id.action_prev);
		
		prev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideKeyboard(v);
				
				// Prev on the first page cancels the wizard.
				if (isFirstDisplayed()) {
					setResult(RESULT_CANCELED);
					finish();
				} else {
					flipper.showPrevious();
					update();
				}
				
			}
		});
		// Sets the first page's button label and enabled state.
		update();
	}
	
	private void initialViews() {
		TextView wiz1title = (TextView) findViewById(R.id.wiz1_title);
		wiz1title.setText(String.format(getResources()
				.getString(R.string.edit_wiz_create_title_long), getResources()
				.getString(R.string.app_name)));

		TextView wiz2title = (TextView) findViewById(R.id.wiz2_title);
		wiz2title.setText(String.format(
				getResources().getString(R.string.edit_wiz_create_title),
				getResources().getString(R.string.app_name)));

		new_firstname =  (EditText) findViewById(R.id.edit_wiz_firstname);
		new_lastname = (EditText) findViewById(R.id.edit_wiz_lastname);
		new_password = (EditText) findViewById(R.id.edit_wiz_password);
		new_passwordConfirm = (EditText) findViewById(R.id.edit_wiz_passwordconfirm);

		new_team = (EditText) findViewById(R.id.edit_new_team);
	}

	private void retrieveEmail() {
		email = getIntent().getExtras().getString("email");
		TextView emailtv = (TextView) findViewById(R.id.txt_wiz_email);
		emailtv.setText(email);
	}

	protected boolean isFirstDisplayed() {
		return (flipper.getDisplayedChild() == 0);
	}

	protected boolean isLastDisplayed() {
		// With two pages, the last index is 1.
		return (flipper.getDisplayedChild() == flipper.getChildCount() - 1);
	}

	protected void update() {
		updateButtons();
		updateCurrentView();
	}

	private void updateButtons() {
		if (isLastDisplayed()) {
			next.setText(getResources().getString(R.string.dialog_finish));
		} else {
			next.setText(getResources().getString(R.string.dialog_next));
		}
	}

	/**
	 * Each call adds new TextWatchers without removing earlier ones, so going back to a page
	 * leaves several watchers that all compute the same enabled state.
	 */
	private void updateCurrentView() {
		if (flipper.getCurrentView() != null) {

			if (flipper.getCurrentView().getTag().equals("step1")) {

				// Validate the presence of data, if any, enable the next button.
				next.setEnabled(false);

				// Before any typing, only the password fields decide the state; the full rules
				// below apply from the next change in any watched field.
				if (TextUtils.isEmpty(new_password.getText())
						|| TextUtils.isEmpty(new_passwordConfirm.getText())
						|| TextUtils.isEmpty(new_password.getText())
						|| TextUtils.isEmpty(new_passwordConfirm.getText())) {
					next.setEnabled(false);
				} else {
					next.setEnabled(true);
				}

				//this text block takes all the fields from the 
				//first window of the wizard and if activates is the next button if
				// all conditions are OK (tests are in private boolean  functions
				TextWatcher fieldValidatorTextWatcher = new TextWatcher() {
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						// Next is enabled only when both names are non-empty and both passwords
						// have at least 6 characters and match, e.g. "secret1" twice enables it,
						// while "abc12" does not.
						next.setEnabled(firstnameEditTextFieldIsValid()
								&& lastnameEditTextFieldIsValid()
								&& passwordEditTextFieldIsValid()
								&& passwordConfirmEditTextFieldIsValid()
								&& passwordMatches());
					}

					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					public void afterTextChanged(Editable s) {
					}

					private boolean firstnameEditTextFieldIsValid() {
						return !TextUtils.isEmpty(new_firstname.getText());
					}
					

					private boolean lastnameEditTextFieldIsValid() {
						return !TextUtils.isEmpty(new_lastname.getText());
					}
					

					private boolean passwordEditTextFieldIsValid() {
						return new_password.getText().length() >= 6;
					}
					
					private boolean passwordConfirmEditTextFieldIsValid() {
						return new_passwordConfirm.getText().length() >= 6;
					}
					
					private boolean passwordMatches() {
						return new_password.getText().toString()
								.equals(new_passwordConfirm.getText().toString());
					}

				};
				new_password.addTextChangedListener(fieldValidatorTextWatcher);
				new_passwordConfirm
						.addTextChangedListener(fieldValidatorTextWatcher);
				new_firstname.addTextChangedListener(fieldValidatorTextWatcher);
				new_lastname.addTextChangedListener(fieldValidatorTextWatcher);
			} else if (flipper.getCurrentView().getTag().equals("step2")) {
				//validating the second page to activate the "Finish button"
				next.setEnabled(!TextUtils.isEmpty(new_team.getText()));
				new_team.addTextChangedListener(new TextWatcher() {

					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						next.setEnabled(teamEditTextFieldIsValid());						
					}

					public void afterTextChanged(Editable s) {
					}

					private boolean teamEditTextFieldIsValid() {
						return !TextUtils.isEmpty(new_team.getText());
					}
					

				});
			}
		}
	}
	


	private void createNewAccount() {
		// The password is used as typed, while the names and team name are trimmed, so spaces
		// around the password become part of it.
		String password = new_password.getText().toString();
		firstname = new_firstname.getText().toString().trim();
		lastname = new_lastname.getText().toString().trim();
		// labels and types are parallel lists: index 0 pairs the team name with the type "Team
		// Fileserver".
		List<String> labels = new ArrayList<String>();
		List<String> types = new ArrayList<String>();
		labels.add(new_team.getText().toString().trim());
		types.add("Team Fileserver");

		CreateAccountTask task = new CreateAccountTask(labels, types);
		// Argument order must match params[0] to params[3] in doInBackground: email, password,
		// first name, last name.
		task.execute(email, password, firstname, lastname);
	}

	private class CreateAccountTask extends
			AsyncTask<String, Void, CreateAccountResponse> {

		List<String> labels, types;

		public CreateAccountTask(List<String> labels, List<String> types) {
			this.labels = labels;
			this.types = types;
		}

		@Override
		protected void onPreExecute() {
			showDialog(1);
		}

		@Override
		protected CreateAccountResponse doInBackground(String... params) {
			CreateAccountResponse resp = APIController.CreateAccount(params[0],
					params[1], params[2], params[3], labels, types);
			// The certificate download and the FileCache setup run on the background thread and
			// only for status 1, with params[0] as the email and params[1] as the password.
			if (resp.getStatus() == 1) {
				// success
				LocalAuthHelper.downloadCertificate(params[0], resp.getToken(),
						getApplicationContext());
				// If we got this far, we can go ahead and initialize the 
				// filesystem. Also, we can cache the password because we got a
				// 1 from the server
				FileCache.initialize(params[0], params[1]);
			}
			return resp;
		}

		@Override
		protected void onPostExecute(CreateAccountResponse response) {
			removeDialog(1);

			// On success the caller receives the entered email, names and password plus the new
			// token; any other status stays on the wizard with an error.
			if (response.getStatus() == 1) {
				// return the values to the activity who called this one
				returnResult(response.getToken());
			} else {
				showError(response.getStatus());
			}
		}

	}

	/**
	 * The password is read from the field again, untrimmed, so it matches what was sent.
	 */
	private void returnResult(String token) {
		Intent data = new Intent();
		data.putExtra("email", email);
		data.putExtra("firstname", firstname);
		data.putExtra("lastname", lastname);
		data.putExtra("password", new_password.getText().toString());
		data.putExtra("token", token);

		setResult(RESULT_OK, data);
		finish();
	}
}
