package com.ixnonix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.widget.ListView;

import com.ixnonix.app.activities.BrowserActivity;
import com.ixnonix.app.activities.DashboardActivity;
import com.ixnonix.app.types.FileInfo;
import com.ixnonix.app.types.Fileserver;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends AppTestSupport {

	/** The screen showing in the dashboard's browse tab. */
	private static Activity current(DashboardActivity dashboard) {
		return ((ActivityGroup) dashboard.getCurrentActivity()).getCurrentActivity();
	}

	/** Waits until the browse tab shows a list with an item named name, and taps it. */
	static Activity tap(DashboardActivity dashboard, String name) throws InterruptedException {
		final int[] position = { -1 };
		waitFor(() -> {
			ListView lv = (ListView) current(dashboard).findViewById(current(dashboard) instanceof BrowserActivity ? R.id.browselist : R.id.searchresultlist);
			if (lv.getAdapter() == null)
				return false;
			for (int i = 0; i < lv.getAdapter().getCount(); i++) {
				Object item = lv.getAdapter().getItem(i);
				String label = item instanceof Fileserver ? ((Fileserver) item).getLabel() : item instanceof FileInfo ? ((FileInfo) item).getName() : "";
				boolean ready = !(item instanceof Fileserver) || ((Fileserver) item).getPermissionsWhereLoadedOnListView();
				if (label.equals(name) && ready)
					position[0] = i;
			}
			return position[0] >= 0;
		});
		Activity before = current(dashboard);
		ListView lv = (ListView) before.findViewById(before instanceof BrowserActivity ? R.id.browselist : R.id.searchresultlist);
		lv.performItemClick(null, position[0], 0);
		return before;
	}

	static DashboardActivity openDashboard() {
		return Robolectric.buildActivity(DashboardActivity.class).setup().get();
	}

	@Test
	public void browseFileserversFoldersAndDownloadAFile() throws Exception {
		service.setPaid("alice-team", true);
		logon("alice@example.com", "secret1");
		DashboardActivity dashboard = openDashboard();

		tap(dashboard, "Alice Docs");
		assertEquals("Alice Docs", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		Activity list = tap(dashboard, "Alice Team");
		waitFor(() -> current(dashboard) != list);
		tap(dashboard, "docs");
		tap(dashboard, "report.txt");
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null && Intent.ACTION_VIEW.equals(shadowOf(app).peekNextStartedActivity().getAction()));
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals("Quarterly report", new String(java.nio.file.Files.readAllBytes(new File(view.getData().getPath()).toPath())));
		assertTrue(view.getType().startsWith("text/"));
	}
}
