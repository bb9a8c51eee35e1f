/*
 * Shows the user's fileservers by label with one icon. Creating the adapter starts a
 * PermissionTask for each fileserver, which fetches the permissions for "/" in the background. On
 * status 1 the task stores them on that fileserver and redraws the list. BrowserActivity reads the
 * loaded state when a row is tapped.
 */
package com.ixnonix.app.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnonix.app.R;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.PermissionResponse;
import com.ixnonix.app.types.Fileserver;

import java.util.List;

/**
 * The user's fileservers. Each one's permissions are loaded off the main thread; until then the
 * fileserver does not open.
 */
public class FileserverListAdapter extends BaseAdapter {
	private Context context;
	private List<Fileserver> fileservers;

	public FileserverListAdapter(Context context, List<Fileserver> fileservers, String email) {
		this.context = context;
		this.fileservers = fileservers;
		// One task is started per fileserver, all at construction. AsyncTask.execute must be
		// called on the main thread, as it is from BrowserActivity's onPostExecute.
		for (Fileserver f : fileservers)
			new PermissionTask(f).execute();
	}

	public int getCount() {
		return fileservers.size();
	}

	public Object getItem(int position) {
		return fileservers.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);
		Fileserver f = fileservers.get(position);
		((TextView) view.findViewById(R.id.item_name)).setText(f.getLabel());
		((ImageView) view.findViewById(R.id.item_icon)).setImageResource(R.drawable.ic_fileserver);
		return view;
	}

	private class PermissionTask extends AsyncTask<Void, Void, PermissionResponse> {
		private Fileserver fileserver;

		PermissionTask(Fileserver fileserver) {
			this.fileserver = fileserver;
		}

		protected PermissionResponse doInBackground(Void... params) {
			// Only the root path "/" is asked for, using the fileserver's name.
			return APIController.GetPermissions(fileserver.getName(), "/");
		}

		protected void onPostExecute(PermissionResponse response) {
			// On any other status the fileserver is left unchanged and the list is not redrawn.
			if (response.getStatus() == 1) {
				fileserver.setPermissions(response.getPermissions());
				notifyDataSetChanged();
			}
		}
	}
}
