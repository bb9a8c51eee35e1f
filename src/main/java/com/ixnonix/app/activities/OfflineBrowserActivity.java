package com.ixnonix.app.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.caching.FileCache;

import java.io.File;
import java.util.Arrays;

/**
 * The offline dashboard's browser: the kept files by fileserver and folder; a tap opens a folder
 * or the file.
 */
public class OfflineBrowserActivity extends IxnonixActivity {
	private ListView list;
	private File folder;
	private File[] entries;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		list = new ListView(this);
		setContentView(list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (entries[position].isDirectory())
					show(entries[position]);
				else
					open(OfflineBrowserActivity.this, entries[position]);
			}
		});
		show(FileCache.getRoot());
	}

	private void show(File dir) {
		folder = dir;
		// A null folder, or one that listFiles cannot read, shows as an empty list.
		entries = dir == null || dir.listFiles() == null ? new File[0] : dir.listFiles();
		// Sorted by pathname, so a position always indexes the entries that the click listener
		// reads.
		Arrays.sort(entries);
		String[] names = new String[entries.length];
		// A trailing "/" marks folders. Example: folder "docs" shows as "docs/".
		for (int i = 0; i < names.length; i++)
			names[i] = entries[i].getName() + (entries[i].isDirectory() ? "/" : "");
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	/*
	 * Back goes up a folder, and leaves from the cache's top.
	 * */
	@Override
	public void onBackPressed() {
		if (folder != null && !folder.equals(FileCache.getRoot()))
			show(folder.getParentFile());
		else
			super.onBackPressed();
	}

	/*
	 * Opens a kept file as a download does.
	 * */
	static void open(IxnonixActivity activity, File file) {
		try {
			FileCache.open(activity, file);
		} catch (Exception e) {
			e.printStackTrace();
			// -1 goes to ErrorUtil like a service status. A failure of any type while opening ends
			// here.
			activity.showError(-1);
		}
	}
}
