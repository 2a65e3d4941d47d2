/*
 * Runs the app's real launcher activity under Robolectric against a CrosswordServer on
 * stubs/server/data, then prints the list rows and any alerts still open. The server address is
 * written to the default preferences before the activity is built, so the first fetch already uses
 * it. The rows are read only after the main looper has been idled until no progress dialog
 * remains.
 */
package se.selvalor.melodikrysset;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.CrosswordServer;

/**
 * Starts the app as the phone does, under Robolectric, against the replacement server on a free
 * loopback port, and prints what the start screen shows once its fetch has ended. Run it with
 * mvn -B test -Dtest=Start (surefire does not pick it up otherwise).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		CrosswordServer server = new CrosswordServer(Paths.get("stubs/server/data"), 0);
		Context app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server", server.base()).commit();
		// The launcher activity is found through the package's launch intent, so the run follows
		// whatever the manifest declares rather than a fixed class.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends android.app.Activity> launcher = Class
				.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class);
		android.app.Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Polls at most 300 times with a 100 ms sleep each, so roughly 30 s. It stops as soon as
		// no ProgressDialog is showing.
		for (int i = 0; i < 300 && fetching(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		System.out.println("Started " + launcher.getSimpleName() + " against " + server.base());
		// The cast means the launcher activity has to be a ListActivity.
		List<String> rows = Fixtures.rows(((android.app.ListActivity) activity).getListView());
		for (int i = 0; i < rows.size(); i++) {
			System.out.println("row " + i + ": " + rows.get(i));
		}
		// Dialogs shown earlier may have been dismissed since, so only those still showing are
		// printed.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof AlertDialog) {
				System.out.println("dialog: " + ((ShadowAlertDialog) shadowOf(d)).getTitle());
			}
		}
		server.stop();
	}

	private static boolean fetching() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog && d.isShowing()) {
				return true;
			}
		}
		return false;
	}
}
