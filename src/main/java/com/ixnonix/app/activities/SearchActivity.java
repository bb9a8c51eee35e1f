/*
 * Searches one fileserver under a starting path and acts on the results. Each edit of the search
 * field starts a SearchTask, and onSearchComplete shows the results through a BrowserAdapter only
 * when their pattern matches the latest one typed. The shared field list holds those results, and
 * item clicks and context menus index into it. Tapping a folder opens a BrowserActivity inside the
 * parent ActivityGroup, and tapping a file starts a DownloadTask. Long-pressing an item offers
 * actions filtered by the path's Permission: rename and delete run as AsyncTasks that end in
 * doActionDone, while move, copy and link sharing open other activities.
 */
package com.ixnonix.app.activities;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.adapter.BrowserAdapter;
import com.ixnonix.app.adapter.BrowserAdapterScrollListener;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.call.Param;
import com.ixnonix.app.api.response.BasicApiResponse;
import com.ixnonix.app.api.response.ListResponse;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.FileInfo;
import com.ixnonix.app.types.Fileserver;
import com.ixnonix.app.types.Permission;
import com.ixnonix.app.types.tasks.DownloadTask;
import com.ixnonix.app.utils.ErrorUtil;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends IxnonixActivity
{
	/**
	 * Backs the placeholder ArrayAdapter that initValues installs until the first search result
	 * replaces it.
	 */
	static ArrayList<String> objs = new ArrayList<String>();

	private Fileserver fileserver;
	private EditText searchedit;
	private ListView searchResult;
	private ProgressBar loading;
	/**
	 * Directory the search runs under, taken from the "path" extra and sent as the first
	 * SearchTask argument.
	 */
	private String path;
	/**
	 * Resolved once for the starting path and used for every result's context menu, including
	 * items in subfolders.
	 */
	private Permission permission;
	private String searchPattern;
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search);
		// Must run before setListeners, which dereferences searchedit and searchResult.
		initValues();
		setListeners();
		
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Returning false keeps the options menu from being shown.
		return false;
	}
	
	

	private void setListeners() 
	{
		searchedit.addTextChangedListener(new TextWatcher() 
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				// Every keystroke starts a new SearchTask, so several searches can be in flight at
				// once. searchPattern records the latest pattern sent so onSearchComplete can drop
				// stale answers.
				loading.setVisibility(ProgressBar.VISIBLE);
			    searchPattern = s.toString().trim();
				// The untrimmed length is tested, so text of only spaces still starts a search,
				// with an empty pattern.
				if (s.length() > 0) 
				{
						
					// The pattern sent is the trimmed text, the same as searchPattern.
					new SearchTask().execute(path, searchedit.getText().toString().trim());

				} else 
				{
					// After clearing, searchPattern is empty, so a late answer for an earlier
					// pattern such as "ab" fails the match in onSearchComplete and is dropped.
					loading.setVisibility(ProgressBar.INVISIBLE);

					BrowserAdapter bAdapter = new BrowserAdapter(SearchActivity.this, new ArrayList<FileInfo>(), SessionManager.getInstance().getSessionToken(), fileserver);
					searchResult.setAdapter(bAdapter);
					searchResult.setEmptyView(searchResult);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		

		searchResult.setBackgroundResource(R.color.white);
		searchResult.setCacheColorHint(getResources().getColor(R.color.white));

		searchResult.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
			{
				ItemSelected(position);
			}
		});
	}


	private void ItemSelected(int position) 
	{
		// Positions match list because the adapter on screen was built from that same list in
		// onSearchComplete.
		FileInfo activeFile = new FileInfo(list.get(position));

		if (activeFile.isFolder()) 
		{
			Intent i = new Intent(getApplicationContext(), BrowserActivity.class);
			// The folder path always ends in one slash, e.g. path "/docs" and name "a" give
			// "/docs/a/", while path "/" gives "/a/".
			i.putExtra("path", String.format("%s%s%s/", activeFile.getPath(), activeFile.getPath().endsWith("/") ? "" : "/", activeFile.getName()));
			
			i.putExtra("parentServer", fileserver);

			ActivityGroup group = ((ActivityGroup)getParent());

			// The id "server:/docs/a/" names the child activity, and its decor view replaces the
			// group's current content.
			group.setContentView(group.getLocalActivityManager()
					.startActivity(String.format("%s:%s%s%s/", fileserver.getName(), activeFile.getPath(), activeFile.getPath().endsWith("/") ? "" : "/", activeFile.getName()), i)
					.getDecorView());
		} 
		else 
		{
		    try 
		    {
				List<Param> params = new ArrayList<Param>();
				params.add(new Param("Token", SessionManager.getInstance().getSessionToken()));
				params.add(new Param("Task", "FileDownload"));
				params.add(new Param("FileserverName", fileserver.getName()));  
				// Unlike a folder path, the file path has no trailing slash, e.g.
				// "/docs/report.pdf".
				params.add(new Param("Path", String.format("%s%s%s", activeFile.getPath(), activeFile.getPath().endsWith("/") ? "" : "/", activeFile.getName())));					
				
				DownloadTask dt = new DownloadTask(this, activeFile, fileserver.getLabel(), fileserver.getStorageApiUrl(), params);
				dt.execute(activeFile);
			} 
		    catch (Exception e) 
		    {
				e.printStackTrace();
			}
		}
	}

 
	private void initValues() 
	{
		try 
		{
			// Any exception here is only printed, leaving every field assigned after the failing
			// step null.
			fileserver = (Fileserver)this.getIntent().getSerializableExtra("parent");
		    path = this.getIntent().getExtras().getString("path");
			searchResult = (ListView) findViewById(R.id.searchresultlist);
			searchResult.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, objs));
			searchedit = (EditText) findViewById(R.id.action_searchfor);
			loading = (ProgressBar) findViewById(R.id.progress_search);
			permission = fileserver.getPermissionForPath(path);
			
		} catch (Exception e) 
		{
           e.printStackTrace();
		}
	}

	/**
	 * Null until a search result is accepted, then replaced by each accepted result.
	 */
	private List<FileInfo> list = null;


	public void onSearchComplete(ListResponse ls)
	{
		// Status 1 means success; failures skip the pattern check, so an error from an outdated
		// search is still shown.
		if(ls.getStatus() == 1)
		{
			// Ignore results of searches for a pattern that is no longer current
			if(ls.getPattern().equals(searchPattern))
			{
				loading.setVisibility(ProgressBar.INVISIBLE);
				list = ls.getFileInfoList();
				BrowserAdapter bAdapter = new BrowserAdapter(SearchActivity.this, list, SessionManager.getInstance().getSessionToken(), fileserver);
				searchResult.setAdapter(bAdapter);
				
				// The scroll listener and context menu are attached only when there are results to
				// act on.
				if (list.size() != 0) 
				{
					searchResult.setScrollingCacheEnabled(true);
					searchResult.setFastScrollEnabled(true);
					searchResult.setOnScrollListener(new BrowserAdapterScrollListener(bAdapter));
					registerForContextMenu(searchResult);
				}
				else
				{
					searchResult.setEmptyView(searchResult);
				}
			}
		}
		else
		{
			loading.setVisibility(ProgressBar.INVISIBLE);
			showError(ls.getStatus());
		}
	}
	
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{	  
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		FileInfo currFile = list.get(info.position);
		menu.setHeaderTitle(currFile.getName());

		if(currFile.isFolder()) 
		{
			// Rename, delete, move and copy need ReadWrite access; a folder link also needs
			// isAllowFolderLink, while a file link is always offered.
			if(permission.getAccess().equals(Permission.Access.ReadWrite)) 
			{
				menu.add(getResources().getString(R.string.context_renameFolder));
				menu.add(getResources().getString(R.string.context_deleteFolder));
				menu.add(getResources().getString(R.string.context_moveFolder));
				menu.add(getResources().getString(R.string.context_copyFolder));
			}
            
			if(permission.isAllowFolderLink()) 
			{
			    menu.add(getResources().getString(R.string.context_sendFolderLink)); 
			}
		}
		else 
		{
			if(permission.getAccess().equals(Permission.Access.ReadWrite)) 
			{
                menu.add(getResources().getString(R.string.context_renameFile));
                menu.add(getResources().getString(R.string.context_deleteFile));
                menu.add(getResources().getString(R.string.context_moveFile));
                menu.add(getResources().getString(R.string.context_copyFile));
			}
            menu.add(getResources().getString(R.string.context_sendFileLink));
		}
	}
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		FileInfo currfile = list.get(info.position);

		String action = item.getTitle().toString();

		// The chosen item is matched by comparing its title, case-insensitively, with the same
		// string resources used to build the menu; an unmatched title does nothing but still
		// returns true.
		if (action.equalsIgnoreCase(getResources().getString(R.string.context_deleteFile)))
		{
			fileDeleting(currfile);
		} 
		else if (action.equalsIgnoreCase(getResources().getString(R.string.context_deleteFolder)))
		{
			fileDeleting(currfile);
		} 
		else if (action.equalsIgnoreCase(getResources().getString(R.string.context_renameFile)))
		{
			fileRenaming(currfile);
		} 
		else if (action.equalsIgnoreCase(getResources().getString(R.string.context_renameFolder)))
		{
			fileRenaming(currfile);
		} 
		else if (action.equalsIgnoreCase(getResources().getString(R.string.context_sendFileLink))) 
		{
			sendLink(currfile);
		} 
		else if (action.equalsIgnoreCase(getResources().getString(R.string.context_sendFolderLink))) 
		{
			sendLink(currfile);
		} 
		else if (action.equalsIgnoreCase(getResources().getString(R.string.context_moveFolder)))
		{
			moveFileFolder(currfile);
		} 
		else if (action.equalsIgnoreCase(getResources().getString(R.string.context_moveFile))) 
		{
			moveFileFolder(currfile);
		} 
		else if (action.equalsIgnoreCase(getResources().getString(R.string.context_copyFolder))) 
		{
			copyFileFolder(currfile);
		} 
		else if (action.equalsIgnoreCase(getResources().getString(R.string.context_copyFile))) 
		{
			copyFileFolder(currfile);
		}

		return true;
	}

	
	
	private void sendLink(FileInfo currfile) 
	{
		Intent i = new Intent(this, SendLinkActivity.class);
		i.putExtra("fileserver", fileserver);
		i.putExtra("item", currfile);
		startActivity(i);
	}
	

	private void moveFileFolder(FileInfo currfile) 
	{
		Intent i = new Intent(this, MoveActivity.class);
		
		i.putExtra("fileserver", fileserver);
		i.putExtra("item", currfile);
		i.putExtra("originpath", currfile.getPath());
		// The destination picker starts at the root "/", while "originpath" carries the item's
		// current directory.
		i.putExtra("path", "/");
		
		
		startActivity(i);
	}


    private void copyFileFolder(FileInfo currfile) 
	{
		Intent i = new Intent(this, CopyActivity.class);
		
		i.putExtra("fileserver", fileserver);
		i.putExtra("item", currfile);
		i.putExtra("originpath", currfile.getPath());
		i.putExtra("path", "/");
		
		startActivity(i);
	}
	
 
	  
	private void fileRenaming(final FileInfo currfile) 
	{
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		
		final EditText input = new EditText(this);
		layout.setPadding(10, 0, 10, 0);
		
		input.setHint(currfile.getName());
		input.setText(currfile.getName());
		layout.addView(input);
		
		// The parent activity is used as the dialog's context rather than this child activity.
		AlertDialog.Builder alert = new AlertDialog.Builder(getParent());
		
		alert.setTitle(String.format(getResources().getString(R.string.file_renamename), currfile.getName()));
		
		alert.setView(layout);

		alert.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				hideKeyboard(input);
				String value = input.getText().toString().trim();
				
				RenameTask renameTask = new RenameTask(currfile, value);					 

				// The argument is ignored; doInBackground reads currfile and newName from the
				// fields.
				renameTask.execute(new String[]{""}); 
			}

		});

		alert.setNegativeButton(
				getResources().getString(R.string.dialog_cancel),
				new DialogInterface.OnClickListener() 
		{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.cancel();
					}
		});
	  alert.show();
	}
	  

	private DashboardActivity getDashboard()
	{
		return ((DashboardActivity)this.getParent().getParent());
	}

	private class RenameTask extends AsyncTask<String, Integer, Long> 
	{
		BasicApiResponse resp;
		private FileInfo currfile;
		private String newName;
		
		public RenameTask(FileInfo currfile, String newName)
		{
			this.currfile = currfile;
			this.newName = newName;
		}
		
		protected void onPreExecute() 
		{
			super.onPreExecute();
			showDialog(1);
		}

		protected Long doInBackground(String... params) 
		{
			// Renames by moving within the same directory, e.g. "/docs/a.txt" to "/docs/b.txt".
			resp =  APIController.mv(SessionManager.getInstance().getSessionToken(), fileserver.getName(), String.format("%s%s%s", currfile.getPath(), currfile.getPath().endsWith("/") ? "" : "/", currfile.getName()), String.format("%s%s%s", currfile.getPath(), currfile.getPath().endsWith("/") ? "" : "/", newName), fileserver.getStorageApiUrl(), null);					
			return null;
		}

		protected void onPostExecute(Long result) 
		{
			removeDialog(1);
			
			// With no response the progress dialog is still removed, but no error or refresh
			// follows.
			if (resp != null) {

				if (resp.getStatus() != 1) 
				{
					String[] error = ErrorUtil.getError(resp.getStatus()); 

					// Statuses -1 and 0 show dialog 5 with the title and message from ErrorUtil;
					// any other failure code only shows its message as a toast.
					switch(resp.getStatus())
					{
						case -1: {
							errorTitle = error[0];
							errorMessage = error[1];
							showDialog(5);
							break;
						}
						
						case 0: {
							errorTitle = error[0];
							errorMessage = error[1];
							showDialog(5);
							break;
						}
						
						default: {
							Toast.makeText(getApplicationContext(), error[1], Toast.LENGTH_SHORT).show();
							break;
						}
					}		
				}
				else
				{
					SearchActivity.this.doActionDone();
				}
			}
		}
	}


  
	private void fileDeleting(final FileInfo currfile) 
	{
		String alertTitle = String.format(getResources().getString(R.string.file_deletename), currfile.getName());
		
		AlertDialog.Builder alert = new AlertDialog.Builder(getParent());
		
		alert.setTitle(alertTitle);
		alert.setMessage(getResources().getString(R.string.file_delete_sure));
		
		alert.setPositiveButton(getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				DeleteTask deleteTask = new DeleteTask(currfile);					 

				deleteTask.execute(); 
			}
		});

		alert.setNegativeButton(getResources().getString(R.string.dialog_no),
				new DialogInterface.OnClickListener() 
		{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.cancel();
					}
		});
	  
		alert.show();
	}

	
    private class DeleteTask extends AsyncTask<Void, Integer, Void> 
    {
		BasicApiResponse resp;
		private FileInfo currfile;
		
		public DeleteTask(FileInfo currfile)
		{
			this.currfile = currfile;
		}
		
        protected void onPreExecute() 
        {
                super.onPreExecute();
                showDialog(1);
        }

        protected Void doInBackground(Void... params) 
        {
        	// The full path is built the same way as in RenameTask, e.g. "/docs" and "a.txt" give
        	// "/docs/a.txt".
        	resp = APIController.rm(SessionManager.getInstance().getSessionToken(), fileserver.getName(), String.format("%s%s%s", currfile.getPath(),  currfile.getPath().endsWith("/") ? "" : "/", currfile.getName()), fileserver.getStorageApiUrl());        	
        	return null;
        }

        protected void onPostExecute(Void result) 
        {
                removeDialog(1);
                
    			if (resp != null) {
            		if (resp.getStatus() != 1) 
            		{
            		    // Failures go through showError for every status, unlike RenameTask's
            		    // split between dialog and toast.
            		    SearchActivity.this.showError(resp.getStatus());
            		}
            		else
            		{
            			SearchActivity.this.doActionDone();
            		}
    		    } 
                
        }
	}
	
 	
	private class SearchTask extends AsyncTask<String, Void, ListResponse>
	{

		@Override
		protected ListResponse doInBackground(String... params) 
		{
		    // params[0] is the search path and params[1] the trimmed pattern; the response's
		    // pattern is what onSearchComplete compares against searchPattern.
		    return APIController.Search(SessionManager.getInstance().getSessionToken(), fileserver.getName(), fileserver.getStorageApiUrl(), params[0], params[1]);
		}			
		
		@Override
		public void onPostExecute(ListResponse ls)
		{
			// onPostExecute runs on the UI thread, so onSearchComplete can update the views
			// directly.
			onSearchComplete(ls);
		}

	}
	
	
	public void doActionDone()
	{
		// After a rename or delete, the group's content is replaced by a BrowserActivity at the
		// root "/" under the id "server:/", discarding the search screen.
		setResult(RESULT_OK);
		
		Intent i = new Intent(this, BrowserActivity.class);
		
		i.putExtra("path", "/");
		i.putExtra("parentServer", fileserver);
		
		ActivityGroup group = ((ActivityGroup)getParent());
		
		group.setContentView(group.getLocalActivityManager()
				.startActivity(fileserver.getName() + ":/", i)
				.getDecorView());
	}


}
