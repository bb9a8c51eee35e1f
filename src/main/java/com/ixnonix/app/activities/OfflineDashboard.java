/*
 * Builds a two-tab dashboard where each tab runs its own activity, one for the offline files list
 * and one for the offline browser. onCreate sets the layout, prepares the TabHost and then adds
 * each tab through setupTab. setupTab calls createTabView, which inflates an indicator holding a
 * label and an icon and records both views in the two shared lists. On a configuration change
 * those lists are walked so that landscape shows only the labels and any other orientation shows
 * only the icons.
 */
package com.ixnonix.app.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixnonix.app.R;

import java.util.ArrayList;
import java.util.List;

public class OfflineDashboard extends AbstractDashboardActivity 
{

	/**
	 * Assigned by setupTabHost; setupTab dereferences it, so setupTabHost must run before any tab
	 * is added.
	 */
	private TabHost mTabHost;
	/**
	 * createTabView appends one icon here and one label to textTabs per tab, so both lists stay in
	 * tab order with two entries after onCreate.
	 */
	private List<ImageView> imageTabs = new ArrayList<ImageView>();
	private List<TextView> textTabs = new ArrayList<TextView>();
		
	
	private void setupTabHost() {
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// A TabHost found by id must have setup() called before addTab, or adding tabs fails.
		mTabHost.setup();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu_browse_offline, menu);
	    return true;
	}	
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    // Handle item selection
	    if (item.getItemId() == R.id.menu_logout) {
	        logout();
	        return true;
	    } else {
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void onConfigurationChanged (Configuration config)
	{
		// Only landscape is checked, so portrait and undefined orientations both take the
		// icons-visible branch.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			for (int i = 0; i < imageTabs.size(); i++)
				imageTabs.get(i).setVisibility(View.GONE);
			
			for (int i = 0; i < textTabs.size(); i++)
				textTabs.get(i).setVisibility(View.VISIBLE);
			
		}
		else
		{
			for (int i = 0; i < imageTabs.size(); i++)
				imageTabs.get(i).setVisibility(View.VISIBLE);
				
			for (int i = 0; i < textTabs.size(); i++)
				textTabs.get(i).setVisibility(View.GONE);
		}
		
		super.onConfigurationChanged(config);
	}
		

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dashboard);
		 
		setupTabHost();
			
	
		Intent favorites = new Intent().setClass(this, FavoritesActivity.class);
	    // The string is both the tab's tag and the text shown on its indicator.
	    setupTab(new TextView(this), getResources().getString(R.string.title_btn_offline_files_list), R.drawable.ic_menu_offline, favorites);
	    
	    Intent browse = new Intent().setClass(this, OfflineBrowserActivity.class);
	    setupTab(new TextView(this), getResources().getString(R.string.title_btn_offline_files_browse), R.drawable.ic_menu_browse, browse);	
	}
		
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	
	private void setupTab(final View view, final String tag, final int image, final Intent intent)
	{
	  View tabview = createTabView(mTabHost.getContext(), tag, image);
	  // setContent with an Intent makes the tab launch that activity inside the tab's content
	  // area.
	  TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(intent);
	  mTabHost.addTab(tabSpec);
	}
	

	
	
	private View createTabView(final Context context, final String text, final int image) 
	{
	  View view = LayoutInflater.from(context).inflate(R.layout.dashboard_tabs_bg, null);
	  
	  TextView tv = (TextView) view.findViewById(R.id.tabsText);
	  tv.setText(text);
	  textTabs.add(tv);
	  
	  ImageView iv = (ImageView) view.findViewById(R.id.tabsImage);
	  iv.setImageResource(image);
	  imageTabs.add(iv);
	  
	  return view;
	}
	
	
	
		
}
