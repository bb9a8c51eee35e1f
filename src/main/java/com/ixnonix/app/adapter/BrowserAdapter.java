/*
 * Shows a folder's FileInfo entries in list_item rows, each with the name and a folder or file
 * icon. Item ids are list positions. Rows are reused when the list offers a recycled view.
 */
package com.ixnonix.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnonix.app.R;
import com.ixnonix.app.types.FileInfo;
import com.ixnonix.app.types.Fileserver;

import java.util.List;

/**
 * The files and folders of a folder, each name with a folder or file mark.
 */
public class BrowserAdapter extends BaseAdapter {
	private Context context;
	private List<FileInfo> files;

	public BrowserAdapter(Context context, List<FileInfo> files, String token, Fileserver fileserver) {
		this.context = context;
		// The list is kept as given, so a later change to it shows on the next redraw.
		this.files = files;
	}

	public int getCount() {
		return files.size();
	}

	public Object getItem(int position) {
		return files.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable if the list changes.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is; both the name and icon are reset below, so no old values
		// remain.
		View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);
		FileInfo file = files.get(position);
		((TextView) view.findViewById(R.id.item_name)).setText(file.getName());
		((ImageView) view.findViewById(R.id.item_icon)).setImageResource(file.isFolder() ? R.drawable.ic_folder : R.drawable.ic_file);
		return view;
	}
}
