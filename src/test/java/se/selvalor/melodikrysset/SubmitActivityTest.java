/*
 * Drives the submit form in Robolectric against the server that Fixtures provides. form() saves a
 * first name and an e-mail to prefs and opens the activity for game 3104. send() taps submit, runs
 * the pending tasks and returns the title of the latest dialog. Each test then checks the shown
 * texts, the grids the server holds for the address, and the prefs.
 */
package se.selvalor.melodikrysset;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SubmitActivityTest extends Fixtures {

	/**
	 * 5 + 85 = 90 characters; the first test expects the server to receive it with the space
	 * turned into an underscore.
	 */
	static final String ENTRY = "AB CD" + "E".repeat(85);

	SubmitActivity form() {
		prefs().edit().putString("userinfo.firstname", "Anna").putString("userinfo.email", "anna@example.se")
				.commit();
		return Robolectric.buildActivity(SubmitActivity.class, new Intent().putExtra("id", "3104")
				.putExtra("entry", ENTRY).putExtra("puretime", "2026-12-13")).setup().get();
	}

	String send(SubmitActivity activity) {
		activity.findViewById(R.id.submit).performClick();
		runTasks();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void formPostsTheGridUntilTheAllowedNumber() {
		SubmitActivity activity = form();
		assertEquals("Anna", ((EditText) activity.findViewById(R.id.firstName)).getText().toString());
		// form() never sets a country in prefs, so this value comes from the activity itself.
		assertEquals("Sverige", ((EditText) activity.findViewById(R.id.country)).getText().toString());
		assertEquals("Krysset inskickat", send(activity));
		assertEquals(Arrays.asList("AB_CD" + "E".repeat(85)), server.solutions("3104", "anna@example.se"));
		pressOk(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(activity.isFinishing());
		// Two more accepted sends make three stored grids; the fourth send is refused, and the
		// count stays at 3.
		send(form());
		send(form());
		assertEquals("Misslyckades skicka lösningen", send(form()));
		assertEquals("Du har redan skickat in tillåtet antal lösningar för detta kryss.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(3, server.solutions("3104", "anna@example.se").size());
	}

	@Test
	public void emailWithoutAtIsRefused() {
		SubmitActivity activity = form();
		((EditText) activity.findViewById(R.id.email)).setText("anna");
		activity.findViewById(R.id.submit).performClick();
		runTasks();
		assertEquals("E-post måste innehålla ett @-tecken!", ShadowToast.getTextOfLatestToast());
		assertTrue(server.solutions("3104", "anna").isEmpty());
		// The refused address is still saved to prefs.
		assertEquals("anna", prefs().getString("userinfo.email", null));
	}

	@Test
	public void stoppedServerShowsTheFailure() {
		server.stop();
		assertEquals("Misslyckades skicka lösningen", send(form()));
		assertEquals("Du verkar inte ha någon uppkoppling mot internet.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
