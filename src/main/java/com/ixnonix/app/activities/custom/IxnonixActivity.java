/*
 * Base activity for the screens. Its subclasses set errorTitle and errorMessage, or call showError
 * with an API status, and then show dialog 5. They wrap background calls in showDialog(1) and
 * removeDialog(1). The activity's dialog cache builds each dialog once, so later showings of
 * dialog 5 are refreshed with the current text.
 */
package com.ixnonix.app.activities.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ixnonix.app.R;
import com.ixnonix.app.utils.ErrorUtil;

/**
 * Base of every screen: dialog 1 is the progress dialog, dialog 5 shows errorTitle and
 * errorMessage.
 */
public class IxnonixActivity extends Activity {
	/**
	 * Both start empty, so dialog 5 shown before any error has no title or message.
	 */
	protected String errorTitle = "";
	protected String errorMessage = "";

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 1:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.dialog_wait));
				progress.setIndeterminate(true);
				// The progress dialog cannot be cancelled, so each showDialog(1) needs a matching
				// removeDialog(1), as the tasks do in onPostExecute.
				progress.setCancelable(false);
				return progress;
			case 5:
				return new AlertDialog.Builder(this).setTitle(errorTitle).setMessage(errorMessage)
						.setPositiveButton(getString(R.string.dialog_ok), null).create();
			default:
				return super.onCreateDialog(id);
		}
	}

	/*
	 * A dialog shown again takes the current title and message.
	 * */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == 5) {
			dialog.setTitle(errorTitle);
			((AlertDialog) dialog).setMessage(errorMessage);
		}
		super.onPrepareDialog(id, dialog);
	}

	public void showError(int status) {
		// ErrorUtil returns a pair: index 0 is the title and index 1 is the message.
		String[] error = ErrorUtil.getError(status);
		errorTitle = error[0];
		errorMessage = error[1];
		showDialog(5);
	}

	public void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flag 0 hides the keyboard with no extra conditions.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
