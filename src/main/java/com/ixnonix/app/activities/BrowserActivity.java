/*
 * Lists either the user's fileservers or one folder of a fileserver, chosen by whether the
 * "parentServer" extra is present. In onCreate, a ListTask shows progress dialog 1, fetches the
 * list in the background and then installs the matching adapter. Tapping a fileserver row goes
 * through openFileserver, and tapping a file or folder row goes through open. Each deeper folder
 * or search is a new activity that showInGroup starts inside the parent ActivityGroup, so the
 * parent must be one.
 */
package com.ixnonix.app.activities;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.adapter.BrowserAdapter;
import com.ixnonix.app.adapter.BrowserAdapterScrollListener;
import com.ixnonix.app.adapter.FileserverListAdapter;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.call.Param;
import com.ixnonix.app.api.response.BasicApiResponse;
import com.ixnonix.app.api.response.FileserversResponse;
import com.ixnonix.app.api.response.ListResponse;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.FileInfo;
import com.ixnonix.app.types.Fileserver;
import com.ixnonix.app.types.tasks.DownloadTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs in the browse tab's group. Without "parentServer" it lists the user's fileservers; with it,
 * the folder "path" of that fileserver.
 */
public class BrowserActivity extends IxnonixActivity {
	/**
	 * Null means top-level mode; the search button, ListTask and open all depend on it.
	 */
	private Fileserver fileserver;
	/**
	 * Folder paths built by browse end with "/". The root is "/", and tapping "docs" there gives
	 * "/docs/".
	 */
	private String path;
	private ListView lv;
	private View ev;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser);
		lv = (ListView) findViewById(R.id.browselist);
		ev = findViewById(R.id.browseempty);
		fileserver = (Fileserver) getIntent().getSerializableExtra("parentServer");
		path = getIntent().getStringExtra("path");

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row type follows the adapter that onPostExecute installed:
				// FileserverListAdapter holds Fileserver items and BrowserAdapter holds FileInfo
				// items.
				Object item = lv.getAdapter().getItem(position);
				if (item instanceof Fileserver)
					openFileserver((Fileserver) item);
				else
					open((FileInfo) item);
			}
		});

		// Search is offered only inside a fileserver, never in the fileserver list.
		if (fileserver != null) {
			View search = findViewById(R.id.btn_search);
			search.setVisibility(View.VISIBLE);
			search.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(BrowserActivity.this, SearchActivity.class);
					i.putExtra("parent", fileserver);
					i.putExtra("path", path);
					// For a server named "fs1" at "/docs/", the id is "fs1:search:/docs/", which
					// keeps a search separate from the folder with the same path.
					showInGroup(fileserver.getName() + ":search:" + path, i);
				}
			});
		}
		new ListTask().execute();
	}

	private void showInGroup(String id, Intent i) {
		// This cast fails unless the activity runs embedded in an ActivityGroup such as the browse
		// tab.
		ActivityGroup group = (ActivityGroup) getParent();
		// The new screen's window replaces the group's whole content, so it covers the current one
		// inside the same tab.
		group.setContentView(group.getLocalActivityManager().startActivity(id, i).getDecorView());
	}

	private void browse(Fileserver server, String folder) {
		Intent i = new Intent(this, BrowserActivity.class);
		i.putExtra("path", folder);
		i.putExtra("parentServer", server);
		// The id is the name and folder, for example "fs1:/docs/". Each folder gets its own entry
		// in the group's LocalActivityManager.
		showInGroup(server.getName() + ":" + folder, i);
	}

	/*
	 * A fileserver opens once its permissions are loaded, and only when it is paid for.
	 * */
	private void openFileserver(Fileserver server) {
		// A tap does nothing until the permissions have been loaded.
		if (!server.getPermissionsWhereLoadedOnListView())
			return;
		if (server.getIsPaid()) {
			browse(server, "/");
		} else {
			errorTitle = server.getLabel();
			// The server's type fills the server_notpaid text, and dialog 5 then shows that
			// message under the server's label.
			errorMessage = String.format(getString(R.string.server_notpaid), server.getType());
			showDialog(5);
		}
	}

	private void open(FileInfo file) {
		// The path and name are simply joined, so getPath must end in a separator: "/docs/" +
		// "a.pdf" gives "/docs/a.pdf".
		String full = file.getPath() + file.getName();
		if (file.isFolder()) {
			browse(fileserver, full + "/");
		} else {
			List<Param> params = new ArrayList<Param>();
			// These params are posted in the order they are added. DownloadTask sends them to the
			// fileserver's own storage URL, not the default controller.
			params.add(new Param("Token", SessionManager.getInstance().getSessionToken()));
			params.add(new Param("Task", "FileDownload"));
			params.add(new Param("FileserverName", fileserver.getName()));
			params.add(new Param("Path", full));
			new DownloadTask(this, file, fileserver.getLabel(), fileserver.getStorageApiUrl(), params).execute(file);
		}
	}

	private class ListTask extends AsyncTask<Void, Void, BasicApiResponse> {
		protected void onPreExecute() {
			showDialog(1);
		}

		protected BasicApiResponse doInBackground(Void... params) {
			String token = SessionManager.getInstance().getSessionToken();
			// Top-level mode asks for the fileservers. A folder listing goes to the fileserver's
			// storage API URL, with the current path.
			if (fileserver == null)
				return APIController.GetFileservers(token);
			return APIController.ls(token, fileserver.getName(), fileserver.getStorageApiUrl(), path);
		}

		protected void onPostExecute(BasicApiResponse response) {
			removeDialog(1);
			// Status 1 is success. Any other status goes to showError, which ErrorUtil turns into
			// a title and message.
			if (response.getStatus() != 1) {
				showError(response.getStatus());
				return;
			}
			// The response class, not the fileserver field, picks the adapter. The two agree
			// because doInBackground chose the call from that same field.
			if (response instanceof FileserversResponse) {
				List<Fileserver> servers = ((FileserversResponse) response).getFileservers();
				lv.setAdapter(new FileserverListAdapter(BrowserActivity.this, servers, SessionManager.getInstance().getSessionEmail()));
				// The empty view replaces nothing; it is only shown beside the list when there are
				// no entries.
				ev.setVisibility(servers.isEmpty() ? View.VISIBLE : View.GONE);
			} else {
				List<FileInfo> files = ((ListResponse) response).getFileInfoList();
				BrowserAdapter adapter = new BrowserAdapter(BrowserActivity.this, files, SessionManager.getInstance().getSessionToken(), fileserver);
				lv.setAdapter(adapter);
				// The scroll listener redraws the rows each time scrolling comes to rest.
				lv.setOnScrollListener(new BrowserAdapterScrollListener(adapter));
				ev.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
			}
		}
	}
}
