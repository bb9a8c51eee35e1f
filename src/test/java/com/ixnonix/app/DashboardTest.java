/*
 * Drives the dashboard screens through Robolectric against the local service: browsing fileservers
 * and folders, opening a file, searching, and renaming, deleting, moving, copying or sending a
 * link to a search result. The helpers act as a user would. current() reads the screen inside the
 * browse tab's activity group, tap() waits for a list row and clicks it, and open() taps and waits
 * for the tab to switch screens. Move, copy and send-link screens are started as separate
 * activities, so each is built from the recorded intent. Work finishes off the main thread, so
 * every check waits with waitFor.
 */
package com.ixnonix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.ixnonix.app.activities.BrowserActivity;
import com.ixnonix.app.activities.CopyActivity;
import com.ixnonix.app.activities.DashboardActivity;
import com.ixnonix.app.activities.LoginActivity;
import com.ixnonix.app.activities.MoveActivity;
import com.ixnonix.app.activities.SearchActivity;
import com.ixnonix.app.activities.SendLinkActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.FileInfo;
import com.ixnonix.app.types.Fileserver;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends AppTestSupport {

	/** The screen showing in the dashboard's browse tab. */
	private static Activity current(DashboardActivity dashboard) {
		// The dashboard's current activity is the browse tab's group, and that group's current
		// activity is the screen shown in the tab. Both lookups depend on the shadows that
		// AppTestSupport registers.
		return ((ActivityGroup) dashboard.getCurrentActivity()).getCurrentActivity();
	}

	private static ListView list(Activity screen) {
		// Each screen kind has its own list id. The first id found on the screen is used, and a
		// screen with none fails the test.
		for (int id : new int[] { R.id.browselist, R.id.searchresultlist, R.id.browsemovelist, R.id.browsecopylist }) {
			if (screen.findViewById(id) != null)
				return (ListView) screen.findViewById(id);
		}
		throw new AssertionError("no list on " + screen);
	}

	/** Waits until the screen lists an item named name (a fileserver once it may open), and taps it. */
	static void tap(Activity screen, String name) throws InterruptedException {
		// A one-element array lets the lambda record the position, with -1 meaning not found yet.
		// If several rows match, the last one is used.
		final int[] position = { -1 };
		waitFor(() -> {
			ListView lv = list(screen);
			for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
				Object item = lv.getAdapter().getItem(i);
				// A fileserver row counts only once its permissions are loaded. Any other row is a
				// FileInfo and matches by name alone.
				boolean named = item instanceof Fileserver ? ((Fileserver) item).getLabel().equals(name) && ((Fileserver) item).getPermissionsWhereLoadedOnListView()
						: ((FileInfo) item).getName().equals(name);
				if (named)
					position[0] = i;
			}
			return position[0] >= 0;
		});
		// The view argument is null; only the position reaches the click handler.
		list(screen).performItemClick(null, position[0], 0);
	}

	/** Taps name in the browse tab and waits for the screen it opens there. */
	private static Activity open(DashboardActivity dashboard, String name) throws InterruptedException {
		// The screen is kept from before the tap, so the wait can tell when the group switches to
		// a new one.
		Activity before = current(dashboard);
		tap(before, name);
		waitFor(() -> current(dashboard) != before);
		return current(dashboard);
	}

	private DashboardActivity dashboard() {
		// Only the team fileserver is paid. Tapping the unpaid docs fileserver shows a dialog
		// titled with its label instead of opening it, as the first test checks.
		service.setPaid("alice-team", true);
		logon("alice@example.com", "secret1");
		return Robolectric.buildActivity(DashboardActivity.class).setup().get();
	}

	/** Searches /docs/ of Alice Team for pattern from the dashboard, as a user would. */
	private SearchActivity search(String pattern) throws InterruptedException {
		DashboardActivity dashboard = dashboard();
		open(dashboard, "Alice Team");
		Activity docs = open(dashboard, "docs");
		// The search screen replaces the folder screen in the same tab. Typing starts the search,
		// and the wait holds until the first row is a FileInfo and not some other row type.
		docs.findViewById(R.id.btn_search).performClick();
		SearchActivity search = (SearchActivity) current(dashboard);
		((EditText) search.findViewById(R.id.action_searchfor)).setText(pattern);
		waitFor(() -> list(search).getAdapter().getCount() > 0 && list(search).getAdapter().getItem(0) instanceof FileInfo);
		return search;
	}

	/** Chooses a context-menu action on a search result. */
	private static void act(SearchActivity search, int action, int position) {
		// The menu info is overridden so the item points at the given result, as a long press
		// would. The action is given by its title string.
		RoboMenuItem item = new RoboMenuItem() {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
		item.setTitle(search.getString(action));
		search.onContextItemSelected(item);
	}

	private Intent started() throws InterruptedException {
		// peek waits without consuming the intent. get then removes it, so each started activity
		// is read once.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	/** Picks a destination in a move or copy screen and confirms it there. */
	private static void pickDestination(Activity screen, String fileserver, String folder) throws InterruptedException {
		tap(screen, fileserver);
		tap(screen, folder);
		// The wait accepts either an empty folder or a listing whose first entry sits under
		// /folder/, meaning the folder's contents are shown. Only then does it confirm. The copy
		// screen uses the same btn_movefile button.
		waitFor(() -> list(screen).getAdapter().getCount() == 0 || ((FileInfo) list(screen).getAdapter().getItem(0)).getPath().equals("/" + folder + "/"));
		screen.findViewById(R.id.btn_movefile).performClick();
	}

	@Test
	public void browseFileserversFoldersAndDownloadAFile() throws Exception {
		DashboardActivity dashboard = dashboard();
		tap(current(dashboard), "Alice Docs");
		// Because the docs fileserver is unpaid, tapping it opens a dialog titled with its label
		// instead of browsing it.
		assertEquals("Alice Docs", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		Activity root = open(dashboard, "Alice Team");
		// The file is deleted after it was listed, so tapping it gets 5002 and the error dialog's
		// message contains that number.
		APIController.rm(logon("alice@example.com", "secret1"), "alice-team", "/notes.txt", STORAGE);
		tap(root, "notes.txt");
		waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("5002"));

		tap(open(dashboard, "docs"), "report.txt");
		// Opening a file starts a view intent with the text type. Its data path points at a
		// downloaded copy whose bytes match the stored file.
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertEquals("Quarterly report", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath())));

		// The token is read before logout so the test can check afterwards that the service
		// refuses it with 4004 and that the log-on screen was started.
		String token = SessionManager.getInstance().getSessionToken();
		dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.menu_logout));
		waitFor(dashboard::isFinishing);
		assertEquals(4004, APIController.GetFileservers(token).getStatus());
		assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void searchFindsItemsInSubfoldersThenRenameAndDelete() throws Exception {
		SearchActivity search = search("report");
		// The search under /docs/ finds two results, with the archive file first. Typing the
		// pattern with surrounding spaces gives the same two.
		assertEquals(2, list(search).getAdapter().getCount());
		assertEquals("report-2020.txt", ((FileInfo) list(search).getAdapter().getItem(0)).getName());
		((EditText) search.findViewById(R.id.action_searchfor)).setText(" report ");
		waitFor(() -> search.findViewById(R.id.progress_search).getVisibility() != android.view.View.VISIBLE);
		assertEquals(2, list(search).getAdapter().getCount());

		// Renames result 1, the file directly in /docs. The rename dialog's first child view is
		// the name field.
		act(search, R.string.context_renameFile, 1);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) shadowOf(rename).getView()).getChildAt(0)).setText("renamed.txt");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> service.exists("alice-team", "/docs/renamed.txt"));
		assertFalse(service.exists("alice-team", "/docs/report.txt"));

		// Deletes result 0, the archive file. Afterwards the group the search ran in shows a
		// BrowserActivity again.
		act(search, R.string.context_deleteFile, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !service.exists("alice-team", "/docs/archive/report-2020.txt"));
		waitFor(() -> search.getParent() instanceof ActivityGroup && ((ActivityGroup) search.getParent()).getCurrentActivity() instanceof BrowserActivity);

		((EditText) search.findViewById(R.id.action_searchfor)).setText("");
		// Clearing the field empties the list at once, without a wait.
		assertEquals(0, list(search).getAdapter().getCount());
	}

	@Test
	public void moveAResultOfASubfolderToAnotherFileserver() throws Exception {
		// The docs fileserver is also made paid here so it can be chosen as the move destination.
		service.setPaid("alice-docs", true);
		SearchActivity search = search("2020");
		act(search, R.string.context_moveFile, 0);
		// A session that ended meanwhile is restarted with the stored log-on
		save("LOGON", "email", "alice@example.com", "offlinepassword", "secret1");
		// "ended" is not a token the service knows, so the move screen has to log on again with
		// the LOGON values saved above.
		save("SESSION", "token", "ended");
		MoveActivity move = Robolectric.buildActivity(MoveActivity.class, started()).setup().get();
		// A first try that fails, as the name is taken, leaves the destination as it was
		String token = APIController.Logon("alice@example.com", "secret1").getToken();
		// A folder named like the moved file blocks the destination, so the first move fails with
		// 5001. The dialog then shows err_default with that number.
		APIController.mkdir(token, "alice-docs", "/inbox/report-2020.txt", STORAGE);
		pickDestination(move, "Alice Docs", "inbox");
		String taken = String.format(app.getString(R.string.err_default), 5001);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && taken.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		APIController.rm(token, "alice-docs", "/inbox/report-2020.txt", STORAGE);
		// The blocking folder is removed and move is pressed again on the same screen. The file
		// must land at that path itself, not inside a folder of that name, and its source must be
		// gone.
		move.findViewById(R.id.btn_movefile).performClick();
		waitFor(() -> service.exists("alice-docs", "/inbox/report-2020.txt"));
		assertFalse(service.exists("alice-docs", "/inbox/report-2020.txt/report-2020.txt"));
		assertFalse(service.exists("alice-team", "/docs/archive/report-2020.txt"));
		waitFor(move::isFinishing);
		// The toast names the destination by fileserver label and path.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("/Alice Docs/inbox/report-2020.txt"));
	}

	@Test
	public void copyAFolderToAnotherFileserver() throws Exception {
		service.setPaid("alice-docs", true);
		SearchActivity search = search("arch");
		// "arch" matches the archive folder as result 0. The copy leaves the source in place, as
		// the last check shows.
		act(search, R.string.context_copyFolder, 0);
		CopyActivity copy = Robolectric.buildActivity(CopyActivity.class, started()).setup().get();
		pickDestination(copy, "Alice Docs", "inbox");
		waitFor(() -> service.exists("alice-docs", "/inbox/archive/report-2020.txt"));
		assertTrue(service.exists("alice-team", "/docs/archive/report-2020.txt"));
	}

	@Test
	public void sendALinkToAResult() throws Exception {
		SearchActivity search = search("report.txt");
		act(search, R.string.context_sendFileLink, 0);
		SendLinkActivity send = Robolectric.buildActivity(SendLinkActivity.class, started()).setup().get();
		((EditText) send.findViewById(R.id.link_email)).setText("carol@example.com");
		send.findViewById(R.id.link_send).performClick();
		waitFor(send::isFinishing);
		// The recorded mail names the link's target as label plus path, and its validity of 7
		// days.
		assertEquals("carol@example.com: link to Alice Team/docs/report.txt for 7 days", service.mails().get(0));
	}
}
