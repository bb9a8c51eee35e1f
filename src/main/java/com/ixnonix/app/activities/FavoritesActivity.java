/*
 * Lists the file cache's files by name in a plain list view. A tap hands the file at the same
 * position to OfflineBrowserActivity.open.
 */
package com.ixnonix.app.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.caching.FileCache;

import java.io.File;
import java.util.List;

/**
 * The offline dashboard's list of the files kept while online; a tap opens the file.
 */
public class FavoritesActivity extends IxnonixActivity {
	private List<File> files;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		setContentView(list);
		// The list is read once in onCreate, so files added later appear only when the screen is
		// created again.
		files = FileCache.getFiles();
		// Names are filled by index, so position i in the list always means files.get(i).
		String[] names = new String[files.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = files.get(i).getName();
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Open failures are caught there and shown as error dialog 5.
				OfflineBrowserActivity.open(FavoritesActivity.this, files.get(position));
			}
		});
	}
}
