/*
 * Builds a link from the form and sends it by email for the "item" of the "fileserver" passed in.
 * A click fills a FileFolderLink from the form, and SendTask posts it with the session token and
 * fileserver name, using progress dialog 1. On status 1 it shows a toast and closes; otherwise it
 * shows the mapped error and stays open.
 */
package com.ixnonix.app.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.BasicApiResponse;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.FileFolderLink;
import com.ixnonix.app.types.FileInfo;
import com.ixnonix.app.types.Fileserver;

/**
 * Sends a link to the "item" of the "fileserver" by email; folder links also carry their access.
 */
public class SendLinkActivity extends IxnonixActivity {
	private Fileserver fileserver;
	private FileInfo item;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_link);
		fileserver = (Fileserver) getIntent().getSerializableExtra("fileserver");
		item = (FileInfo) getIntent().getSerializableExtra("item");

		final CheckBox readWrite = (CheckBox) findViewById(R.id.link_readwrite);
		final CheckBox subfolders = (CheckBox) findViewById(R.id.link_subfolders);
		// For a file the two checkboxes stay hidden, but their checked state is still copied into
		// the link.
		if (item.isFolder()) {
			readWrite.setVisibility(View.VISIBLE);
			subfolders.setVisibility(View.VISIBLE);
		}

		findViewById(R.id.link_send).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideKeyboard(v);
				FileFolderLink link = new FileFolderLink();
				link.setEmail(text(R.id.link_email));
				link.setMessage(text(R.id.link_message));
				// An empty days field gives 0. Other text must be a whole number, because
				// Integer.parseInt throws NumberFormatException otherwise, for example on "3.5".
				link.setDays(text(R.id.link_days).isEmpty() ? 0 : Integer.parseInt(text(R.id.link_days)));
				link.setReadWrite(readWrite.isChecked());
				link.setShowSubfolders(subfolders.isChecked());
				new SendTask().execute(link);
			}
		});
	}

	/**
	 * Reads and trims the EditText with the given id.
	 */
	private String text(int id) {
		return ((EditText) findViewById(id)).getText().toString().trim();
	}

	private class SendTask extends AsyncTask<FileFolderLink, Void, BasicApiResponse> {
		protected void onPreExecute() {
			showDialog(1);
		}

		protected BasicApiResponse doInBackground(FileFolderLink... link) {
			// The item and fileserver come from the extras read in onCreate, so both extras must
			// be present.
			return APIController.SendFileFolderLink(SessionManager.getInstance().getSessionToken(), fileserver.getName(), link[0], item);
		}

		protected void onPostExecute(BasicApiResponse response) {
			removeDialog(1);
			if (response.getStatus() == 1) {
				Toast.makeText(getApplicationContext(), getString(R.string.link_sent), Toast.LENGTH_LONG).show();
				finish();
			} else {
				showError(response.getStatus());
			}
		}
	}
}
