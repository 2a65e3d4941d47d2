/*
 * Base class for the Robolectric tests. Before each test it copies the server data to a temporary
 * directory and starts a CrosswordServer there. It stores the server's base address under the
 * "server" preference and routes AsyncTasks to a paused executor; after the test it stops both.
 * Tests may rewrite files under data, since only the copy changes. The static helpers drive
 * dialogs, menus and list rows the way the UI does.
 */
package se.selvalor.melodikrysset;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.CrosswordServer;

/**
 * Starts the replacement server on a copy of stubs/server/data and points the app at it; runs the
 * app's AsyncTasks on demand.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Fixtures {
	/** 10x9: (3,0) and (0,4), (9,4) blocked; a line frill (type 3) at (7,0). */
	static final String ARRAY = "0001000000" + "0000000000" + "0000000000" + "0000000000"
			+ "1000000001" + "0000000000" + "0000000000" + "0000000000" + "0000000000";
	/**
	 * Only squares 0, 4 and 8 of the top row carry clue numbers; the other 80 squares carry none.
	 */
	static final String NUMBERS = "1000100010" + "0".repeat(80);
	/**
	 * The same board as an XML layout, in the form SolverActivity receives in its "layout" extra.
	 */
	static final String LAYOUT = "<crossword><array>" + ARRAY + "</array><numbers>" + NUMBERS
			+ "</numbers><item x=\"7\" y=\"0\" type=\"3\"/></crossword>";

	protected Path data;
	protected CrosswordServer server;
	private PausedExecutorService executor;

	@Before
	public void startServer() throws IOException {
		data = Files.createTempDirectory("data");
		Path from = Paths.get("stubs/server/data");
		try (Stream<Path> files = Files.walk(from)) {
			// Files.walk lists a directory before its contents, so each directory exists before
			// its files are copied into it. The source root itself maps onto data, which already
			// exists.
			for (Path f : (Iterable<Path>) files::iterator) {
				Path to = data.resolve(from.relativize(f).toString());
				if (Files.isDirectory(f)) {
					Files.createDirectories(to);
				} else {
					Files.copy(f, to);
				}
			}
		}
		// Port 0 lets the server pick a free port, so the address must come from base() after
		// construction.
		server = new CrosswordServer(data, 0);
		prefs().edit().putString("server", server.base()).commit();
		executor = new PausedExecutorService();
		// From here on, AsyncTasks queue on this executor and run only when runTasks is called.
		ShadowPausedAsyncTask.overrideExecutor(executor);
	}

	@After
	public void stopServer() {
		server.stop();
		executor.shutdownNow();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Runs the queued background work, then what it posted back to the main thread. */
	void runTasks() {
		// Background work runs first so that the results it posts reach the main looper, which the
		// idle then drains. In the other order the posted results would stay queued.
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void pressOk(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the click handler posted to the main thread before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent solverIntent(String id) {
		return new Intent(RuntimeEnvironment.getApplication(), SolverActivity.class)
				.putExtra("id", id).putExtra("time", "13 December").putExtra("puretime", "2026-12-13")
				.putExtra("layout", LAYOUT);
	}

	/** Builds and prepares the activity's options menu as the action bar does. */
	static Menu menu(Activity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Selects the menu item with that title; null when the menu has none. */
	static MenuItem select(Activity activity, String title) {
		Menu menu = menu(activity);
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				// Going through onMenuItemSelected, as the framework does, runs the activity's own
				// option handling.
				activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
				return menu.getItem(i);
			}
		}
		return null;
	}

	/** The text of each list row, "" for rows without text. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row gets a fresh view with no recycled one passed in. A row lacking a text1
			// view counts as "".
			TextView text = (TextView) adapter.getView(i, null, list).findViewById(R.id.text1);
			rows.add(text == null ? "" : text.getText().toString());
		}
		return rows;
	}
}
