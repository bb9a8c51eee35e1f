/*
 * Lets the user pick a destination folder for one file or folder and moves it there through the
 * storage API. The item, its source server and its origin folder arrive as intent extras. The
 * screen first lists fileservers; once one is chosen, BrowsingTask lists folders under path, which
 * grows on folder taps and is trimmed on back presses. BrowsingTask and MoveFileTask both read the
 * shared activeFileserver and path fields, so the destination is whatever server and folder are
 * showing when the move button is pressed.
 */
package com.ixnonix.app.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.adapter.BrowserAdapter;
import com.ixnonix.app.adapter.BrowserAdapterScrollListener;
import com.ixnonix.app.adapter.FileserverListAdapter;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.BasicApiResponse;
import com.ixnonix.app.api.response.FileserversResponse;
import com.ixnonix.app.api.response.ListResponse;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.FileInfo;
import com.ixnonix.app.types.Fileserver;
import com.ixnonix.app.utils.ErrorUtil;

import java.util.List;

public class MoveActivity extends IxnonixActivity {

	/**
	 * Folder entry last tapped through ItemSelected; it is read only there, to decide whether to
	 * descend.
	 */
	private FileInfo activeFile;
	/**
	 * Destination server being browsed; null means the fileserver list is showing, which is how
	 * BrowsingTask, onBackPressed and the move button tell the two levels apart.
	 */
	private Fileserver activeFileserver;
	/**
	 * Server the item is moved from, taken from the intent; the move call uses its name and
	 * storage URL.
	 */
	private Fileserver parentServer;
	/**
	 * Responses from earlier BrowsingTask runs stay in these two fields, so both can be non-null
	 * at once.
	 */
	private ListResponse response;
	private FileserversResponse fileserverResponse;
	private View ev;
	private List<Fileserver> listFileserver;
	private List<FileInfo> list;
	private ListView lv;
	/**
	 * Folder browsed on the destination server; after a server is picked it starts as "/" and
	 * keeps a trailing slash, e.g. "/docs/".
	 */
	private String path = "";
	private FileInfo file;
	/**
	 * Full source path of the moved item, built in onCreate from the origin folder and the item
	 * name.
	 */
	private String originPath = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.move);

		lv = (ListView) findViewById(R.id.browsemovelist);
		// View shown instead of the list when a listing comes back empty.
		ev = findViewById(R.id.browseempty);
		
		lv.setBackgroundResource(R.color.white);
	    lv.setCacheColorHint(getResources().getColor(R.color.white));
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ItemSelected(position);
			}
		});

		Button btn_move = (Button) findViewById(R.id.btn_movefile);
		btn_move.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	if (activeFileserver == null) {
            		Toast t = Toast.makeText(MoveActivity.this, getResources().getString(R.string.copy_select_vault), Toast.LENGTH_LONG);
					t.show();
            	} else {
            		try {
                		// execute() returns at once, so the dashboard is started while the move is
                		// still running; the finally also starts it if execute throws.
                		new MoveFileTask().execute();
                	} catch (Exception e) {
                		e.printStackTrace();
                	} finally {
                		startActivity(new Intent(getApplicationContext(), DashboardActivity.class));
                	}
            	}
            }
	    });

		// Needs the extras item, fileserver, path and originpath; a missing item or originpath
		// makes the lines below throw.
		file = (FileInfo)getIntent().getSerializableExtra("item");
		parentServer = (Fileserver)getIntent().getSerializableExtra("fileserver");

		path = getIntent().getExtras().getString("path");
 		// A slash is added only when the folder lacks one, e.g. "/docs" and "a.pdf" give
 		// "/docs/a.pdf", while "/" and "a.pdf" give "/a.pdf".
 		originPath = String.format("%s%s%s",
				getIntent().getExtras().getString("originpath"),
				getIntent().getExtras().getString("originpath").endsWith("/") ? "" : "/",
				file.getName());

		try {
			// activeFileserver is still null here, so the first run loads the fileserver list.
			new BrowsingTask().execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back climbs one folder, e.g. "/a/b/" becomes "/a/" and "/a/" becomes "/"; at "/" it
		// returns to the fileserver list, and from the list it cancels the screen.
		if (activeFileserver != null) {
			// At least one item on stack
			if (path.length() > 1) {
				// Calculate path for next
				path = path.substring(0,path.lastIndexOf("/",path.length()-2)+1);
			} else {
				// This was at root level
				activeFileserver = null;
			}
			// Repeat action
			new BrowsingTask().execute();
		} else {
			// No items left on stack..
			setResult(RESULT_CANCELED);
			finish();
		} 
	}
	
	private void ItemSelected(int position) {
		activeFile	= new FileInfo(list.get(position));
		// Entries with valid names that are not folders are ignored; only folders push a level
		// onto path.
		if (activeFile.isValidName()) {
			if (activeFile.isFolder()) {
             	// e.g. path "/" and folder "docs" give "/docs/".
             	path = String.format("%s%s%s/",
             			path,
             			path.endsWith("/") ? "" : "/",
             			activeFile.getName());
		    	new BrowsingTask().execute();
		    }
		} else {
			// Sets the inherited errorTitle and errorMessage fields before showing dialog 5.
			errorTitle = getString(R.string.browser_invalid_character_title);
			errorMessage = getString(R.string.browser_invalid_character_message);
			showDialog(5);
		}
	}
	
	private class MoveFileTask extends AsyncTask<Void, Integer, BasicApiResponse> {
		/**
		 * Captured when the task is created, so browsing after the button press does not change
		 * where this move goes.
		 */
		private String target = path;

		@Override
		protected BasicApiResponse doInBackground(Void... params) {
			// For a file the item name is appended to the destination folder, e.g. "/docs/"
			// becomes "/docs/report.pdf". For a folder, target stays the target folder. Only this
			// task's target changes, so a failed move leaves path at the folder being browsed,
			// and the success toast below shows the extended target.
			if (!file.isFolder()) {
				target = String.format("%s%s%s",
						 target, 
						 target.endsWith("/") ? "" : "/", 
						 file.getName());
			}
			// Moves originPath on parentServer to target on activeFileserver, using the current
			// session token and the source server's storage URL.
			return APIController.mv(
					SessionManager.getInstance().getSessionToken(),
					parentServer.getName(),
					originPath,
					target,
					parentServer.getStorageApiUrl(),
					activeFileserver.getName()
				);
		}
		@Override
		protected void onPostExecute(BasicApiResponse result) {
			// A null result ends with no message; status 1 reports success and closes the screen,
			// and any other status goes to showError.
			if (result != null) {
				if (result.getStatus() == 1) {
					if (file.isFolder()) {
						 // The shown location is the server label plus target, e.g. label "Team"
						 // and target "/docs/" give "/Team/docs/".
						 Toast t = Toast.makeText(MoveActivity.this, String.format(getResources().getString(R.string.movefolder_success), "/" + activeFileserver.getLabel() + target), Toast.LENGTH_LONG);
						 t.show();
					} else {
						 Toast t = Toast.makeText(MoveActivity.this, String.format(getResources().getString(R.string.movefile_success), "/" + activeFileserver.getLabel() + target), Toast.LENGTH_LONG);
						 t.show();
					}
					MoveActivity.this.finish();
				} else {
					showError(result.getStatus());
				}
	 		}
		}
	}
	
	/**
	 * Loads either the fileserver list or the listing of path, depending on activeFileserver, and
	 * binds the result to the list view.
	 */
	public class BrowsingTask extends AsyncTask<Void, Integer, Void> {
		
		@Override
		protected void onPreExecute() {
			showDialog(1);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			if (activeFileserver == null) {
				fileserverResponse = APIController.GetFileservers(SessionManager.getInstance().getSessionToken());
				// On status 4004 with a stored auth method, the session is restarted and the
				// request is retried once, only if restartSession returns 1; otherwise the 4004
				// response is handled in onPostExecute.
				if (fileserverResponse.getStatus() == 4004 && SessionManager.getInstance().getStoredAuthMethod() != null) {
					int resp = SessionManager.getInstance().restartSession();
					if (resp == 1)
						fileserverResponse = APIController.GetFileservers(SessionManager.getInstance().getSessionToken());
				}
			} else {
				response = APIController.ls(
						SessionManager.getInstance().getSessionToken(),
						activeFileserver.getName(),
						activeFileserver.getStorageApiUrl(),
						path);
				if (response.getStatus() == 4004 && SessionManager.getInstance().getStoredAuthMethod() != null) {
					int resp = SessionManager.getInstance().restartSession();
					if (resp == 1)
						response = APIController.ls(
								SessionManager.getInstance().getSessionToken(),
								activeFileserver.getName(),
								activeFileserver.getStorageApiUrl(),
								path);
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void status) {
			removeDialog(1);
			
			if (fileserverResponse != null || response != null) {
			
				// activeFileserver, not which field is non-null, picks the branch, since an older
				// fileserverResponse stays set while folders are browsed.
				if (activeFileserver == null && fileserverResponse != null) {
					
					if (fileserverResponse.getStatus() != 1) {
						showError(fileserverResponse.getStatus());
					} else {
						listFileserver = fileserverResponse.getFileservers();
						bindFileserverList();
						removeDialog(1);
					}
				} else if (response != null) {

					if (response.getStatus() != 1) {
						// Statuses -1 and 0 show the title and message from ErrorUtil in dialog 5;
						// other failures go through showError.
						String[] error = ErrorUtil.getError(response.getStatus());
						switch (response.getStatus()) {
							
							case -1:
								errorTitle = error[0];
								errorMessage = error[1];
								showDialog(5);
								break;
		
							case 0:
								errorTitle = error[0];
								errorMessage = error[1];
								showDialog(5);
								break;
							default:
								showError(response.getStatus());
								break;
						}
					} else {
						list = response.getFileInfoList();
						bindList();
					}
				}
			}
		}
			
	}

	/**
	 * Binds the folder listing without changing the click listener, so taps keep going to the
	 * listener set earlier.
	 */
	private void bindList() {
		// Pass the data to an adapter to get a view
		BrowserAdapter bAdapter = new BrowserAdapter(MoveActivity.this, list, SessionManager.getInstance().getSessionToken(), parentServer);
		// Get listview and set adapter
		lv.setAdapter(bAdapter);
		
		// Show or hide the empty message
		if (list.size() != 0) {
			// Empty listings hide the list and show the empty view instead.
			lv.setScrollingCacheEnabled(true);
			lv.setFastScrollEnabled(true);
			lv.setOnScrollListener(new BrowserAdapterScrollListener(bAdapter));
			lv.setVisibility(View.VISIBLE);
			ev.setVisibility(View.GONE);
		} else {
			ev.setVisibility(View.VISIBLE);
			lv.setVisibility(View.GONE);
		}
	}

	/**
	 * When the server list is not empty, replaces the click listener from onCreate with one that
	 * handles both server rows and folder rows; it stays in effect after bindList swaps the
	 * adapter.
	 */
	private void bindFileserverList() {
		// Pass the data to an adapter to get a view
		FileserverListAdapter fileserverListAdapter = new FileserverListAdapter(this, listFileserver, SessionManager.getInstance().getSessionEmail());
		// Get listview and set adapter
		lv.setAdapter(fileserverListAdapter);
		
		// Show or hide the empty message
		if (listFileserver.size() != 0) {				
			lv.setScrollingCacheEnabled(true);
			lv.setFastScrollEnabled(true);
			
			// Set the selected listener
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent,
						View view, int position, long id) {
					// The item type from the current adapter decides the branch; other rows are
					// read from list as folder entries.
					Object item = lv.getAdapter().getItem(position);
					if (item instanceof Fileserver) {
						activeFileserver = (Fileserver) item;
						// activeFileserver and path are set before the checks below, so they stay
						// set even when no browsing starts.
						path = "/";
						// Nothing happens unless permissions were loaded; unpaid servers show a
						// dialog naming the server type.
						if (activeFileserver.getPermissionsWhereLoadedOnListView()) {
							// Go one level deeper
							if (activeFileserver.getIsPaid()) {
								new BrowsingTask().execute();
							}
							else {
								errorTitle = activeFileserver.getLabel();
								errorMessage = String.format(getResources().getString(R.string.server_notpaid), activeFileserver.getType());
								showDialog(5);
							}
						}
					} else {
						FileInfo file = new FileInfo(list.get(position));
						if (file.isFolder()) {
							 // Same descent as ItemSelected, but without the name check.
							 path = String.format("%s%s%s/", 
									 path, 
									 path.endsWith("/") ? "" : "/", 
									 file.getName());
							 new BrowsingTask().execute();
						}
					}
				}
			});
			lv.setVisibility(View.VISIBLE);
			ev.setVisibility(View.GONE);
		} else {
			ev.setVisibility(View.VISIBLE);
			lv.setVisibility(View.GONE);
		}
	}
}
