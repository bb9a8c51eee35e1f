/*
 * Lets the user pick a destination vault and folder, then copies a file or folder there from its
 * source server. One ListView serves as a two-level browser: while activeFileserver is null,
 * BrowsingTask fetches and binds the server list, and once a server is chosen it lists the current
 * path on that server. Item clicks, Back and the browse task all share path and activeFileserver,
 * so each navigation step updates them and then runs BrowsingTask again. The move button runs
 * MoveFileTask, which copies from originPath on parentServer to the current path on the chosen
 * server.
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

public class CopyActivity extends IxnonixActivity {
	
	/**
	 * Hold the latest result of each kind of listing; neither is cleared once set, so
	 * onPostExecute checks activeFileserver to decide which one applies.
	 */
	private FileserversResponse fileserverResponse;
	private ListResponse response;	
	private List<FileInfo> list;
	private List<Fileserver> listFileserver;
	private Fileserver activeFileserver;
	private Fileserver parentServer;
	private FileInfo activeFile;
	private FileInfo file;
	/**
	 * Shows either servers or folder contents; ev is the empty-state view shown in its place when
	 * the bound list has no entries.
	 */
	private ListView lv;
	private View ev;
	/**
	 * Current folder on the chosen server; each folder entered is appended with a trailing slash,
	 * e.g. '/' then '/docs/' then '/docs/img/'.
	 */
	private String path = "";
	private String originPath = "";
	
	
	
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.copy);
		lv = (ListView) findViewById(R.id.browsecopylist);
		ev = findViewById(R.id.browseempty);
		lv.setBackgroundResource(R.color.white);
		lv.setCacheColorHint(getResources().getColor(R.color.white));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				ItemSelected(position);
			}
		});

		Button btn_move = (Button) findViewById(R.id.btn_movefile);
		btn_move.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				// Copying needs a destination server; without one, only a toast is shown.
				if(activeFileserver == null)
				{
					Toast t = Toast.makeText(CopyActivity.this, getResources().getString(R.string.copy_select_vault), Toast.LENGTH_LONG);
					t.show();
				}
				else
				{
					try {
						new MoveFileTask().execute();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// The dashboard is started in finally as soon as the task is queued, not
						// when the copy completes; the task's toast and finish still run later.
						startActivity(new Intent(getApplicationContext(), DashboardActivity.class));
					}
				}
				
			
			}
		});
		
		file = (FileInfo)getIntent().getSerializableExtra("item");
		parentServer = (Fileserver)getIntent().getSerializableExtra("fileserver");
		path = getIntent().getExtras().getString("path");
		
		// The source path is the folder extra plus the item name, e.g. '/photos/' + 'a.jpg' gives
		// '/photos/a.jpg', so the extra is expected to end with a slash.
		originPath = getIntent().getExtras().getString("originpath") + file.getName();
		
		try {
			new BrowsingTask().execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void onBackPressed() {
		// While a server is chosen, Back climbs one folder: for '/docs/img/' the search for '/'
		// starts before the trailing slash, finds index 5 and keeps '/docs/'. At '/' the length is
		// 1, so the server is cleared and the next browse shows the server list; only with no
		// server chosen does Back cancel the activity.
		if(activeFileserver != null) {	
			if(path.length()>1)
			{
				path = path.substring(0, path.lastIndexOf("/", path.length() - 2)+1);
			}
			else
			{
				activeFileserver = null;
			}
			
			new BrowsingTask().execute();
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	
	private class MoveFileTask extends AsyncTask<Void, Integer, BasicApiResponse>{
		/**
		 * The destination is captured from path when the task object is created, so later
		 * navigation does not change where this copy goes.
		 */
		private String target = path;
		
		protected BasicApiResponse doInBackground(Void... params) {
			// Only this task's target takes the file name, so a failed copy leaves path as it was
			if(!file.isFolder())
				target = String.format("%s%s%s", target, target.endsWith("/") ? "" : "/", file.getName());
			// Copies from originPath on parentServer, through that server's storage API URL, to
			// target on activeFileserver.
			return APIController.cp(SessionManager.getInstance().getSessionToken(), parentServer.getName(), originPath, target, parentServer.getStorageApiUrl(), activeFileserver.getName());
		}
		
		protected void onPostExecute(BasicApiResponse result) {
			
			if(result != null)
			{
				
				if(result.getStatus() == 1) {
					if(file.isFolder()) {
						// The success message shows the destination as '/' plus the vault label
						// plus target.
						Toast t = Toast.makeText(CopyActivity.this, String.format(getResources().getString(R.string.copyfolder_success), "/" + activeFileserver.getLabel() + target), Toast.LENGTH_LONG);
						t.show();
					} else {
						Toast t = Toast.makeText(CopyActivity.this, String.format(getResources().getString(R.string.copyfile_success), "/" + activeFileserver.getLabel() + target), Toast.LENGTH_LONG);
						t.show();
					}
										
					finish();
					
				} else {
					showError(result.getStatus());
				}
			}
		}
	}
	
	
	/**
	 * Only folders with valid names are entered; picking a plain file does nothing, and an invalid
	 * name shows dialog 5 with the invalid-character text.
	 */
	private void ItemSelected(int position) {

		activeFile = new FileInfo(list.get(position));
		if(activeFile.isValidName()) {
			
			if (activeFile.isFolder()) {
				path = String.format("%s%s%s/", path,
						path.endsWith("/") ? "" : "/", activeFile.getName());
				new BrowsingTask().execute();
			} 	
		} else {
			errorTitle = getString(R.string.browser_invalid_character_title);
			errorMessage = getString(R.string.browser_invalid_character_message);
			showDialog(5);
			
		}
	
	}
	
	public class BrowsingTask extends AsyncTask<Void, Integer, Void> {

		protected void onPreExecute() {
			showDialog(1);
		}

		/**
		 * Lists servers when none is chosen, otherwise the current path. A 4004 status with a
		 * stored auth method triggers one session restart and, if that returns 1, one retry with
		 * the new token.
		 */
		protected Void doInBackground(Void... params) {
			if(activeFileserver == null){
				fileserverResponse = APIController.GetFileservers(SessionManager.getInstance().getSessionToken());
				if (fileserverResponse.getStatus() == 4004 && SessionManager.getInstance().getStoredAuthMethod() != null) {						
					int status = SessionManager.getInstance().restartSession();
					if(status == 1) {
						fileserverResponse = APIController.GetFileservers(SessionManager.getInstance().getSessionToken());
					}				
				}
			} else {
				response = APIController.ls(SessionManager.getInstance().getSessionToken(), activeFileserver.getName(), activeFileserver.getStorageApiUrl(), path);
				if (response.getStatus() == 4004 && SessionManager.getInstance().getStoredAuthMethod() != null) {					
					int status = SessionManager.getInstance().restartSession();
					if(status == 1) {
						response = APIController.ls(SessionManager.getInstance().getSessionToken(), activeFileserver.getName(), activeFileserver.getStorageApiUrl(), path);
					}				
				}
			}
			return null;
		}

		// After the task
		protected void onPostExecute(Void status) {

			removeDialog(1);

			// The server-list branch applies only while activeFileserver is null; otherwise the
			// folder listing in response is used.
			if (fileserverResponse != null || response != null) {
				if(activeFileserver == null && fileserverResponse != null) {
					if (fileserverResponse.getStatus() != 1) {
						showError(fileserverResponse.getStatus());
					} else {
						listFileserver = fileserverResponse.getFileservers();
						bindFileserverList();
						removeDialog(1);
					}
				} else if(response != null) {
					if (response.getStatus() != 1) {
						String[] error = ErrorUtil.getError(response.getStatus());
						// Statuses -1 and 0 take their title and message from ErrorUtil and show
						// them in dialog 5; any other failure goes to showError.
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
	 * Rebinds lv to the current folder; for an empty folder the empty view is shown instead.
	 */
	private void bindList()
	{
		BrowserAdapter bAdapter = new BrowserAdapter(this, list, SessionManager.getInstance().getSessionToken(), parentServer);
		lv.setAdapter(bAdapter);
		if (list.size() != 0) {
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
	
	private void bindFileserverList() {
		FileserverListAdapter fileserverListAdapter = new FileserverListAdapter(this, listFileserver, SessionManager.getInstance().getSessionEmail());
		lv.setAdapter(fileserverListAdapter);
		if (listFileserver.size() != 0) {
			lv.setScrollingCacheEnabled(true);
			lv.setFastScrollEnabled(true);
			// This listener replaces the one set in onCreate and stays after lv switches to folder
			// contents, so it serves both: a Fileserver item selects that server at '/', and
			// anything else is read from list as a folder entry.
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Object item = lv.getAdapter().getItem(position);
					if(item instanceof Fileserver){
						activeFileserver = (Fileserver)item;
						path = "/";
						// A server is browsed only if its permissions were loaded and it is paid;
						// an unpaid server shows dialog 5 naming its type.
						if(activeFileserver.getPermissionsWhereLoadedOnListView()) {
							if(activeFileserver.getIsPaid() ) {
								new BrowsingTask().execute();
							} else {
								errorTitle = activeFileserver.getLabel();
								errorMessage = String.format(getResources()
										.getString(R.string.server_notpaid), activeFileserver.getType());
								showDialog(5);
							}
						}
					} else {
						FileInfo file = new FileInfo(list.get(position));
						if(file.isFolder() ){
							path = String.format("%s%s%s/", path,
									path.endsWith("/") ? "" : "/", file.getName());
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
