/*
 * Tests for the start list, Melodikrysset. It fetches the games from the server, lists up to four
 * of them between spacer and footer rows, and opens a solver or a web page for a tapped row.
 * start() builds the activity and runs its queued fetch. Tests append to or cut games.txt, add
 * layout files, seed the preference cache or stop the server to reach the reload, fallback and
 * error paths.
 */
package se.selvalor.melodikrysset;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MelodikryssetTest extends Fixtures {

	/**
	 * Rows in display order: a blank row, the four games newest first, a blank, Instruktioner,
	 * Supportforum and a closing blank.
	 */
	static final List<String> FOUR_GAMES = Arrays.asList("", "Melodikrysset 13 December",
			"Melodikrysset 6 December", "Melodikrysset 29 November", "Melodikrysset 22 November", "",
			"Instruktioner", "Supportforum", "");

	Melodikrysset start() {
		Melodikrysset activity = Robolectric.buildActivity(Melodikrysset.class).setup().get();
		runTasks();
		return activity;
	}

	@Test
	public void startListShowsTheFourGamesWithTheirEpisodes() {
		Melodikrysset activity = start();
		assertEquals(FOUR_GAMES, rows(activity.getListView()));
		// Each game's row map holds an mp3link built from the server address and the game's date.
		assertEquals(server.base() + "/audio/2026-12-13.mp3", activity.m_list.get(1).get("mp3link"));
		// A successful fetch also leaves a dialog about a new app showing.
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(update.isShowing());
		assertEquals("Ny app för Melodikrysset", shadowOf(update).getTitle());
	}

	@Test
	public void failedFetchShowsTheProblemOrTheSavedList() {
		server.stop();
		Melodikrysset activity = start();
		AlertDialog problem = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Problem", shadowOf(problem).getTitle());
		assertTrue(shadowOf(problem).getMessage().toString().contains("Detaljer: Exception: "));
		// With no saved list to fall back on, OK on the problem dialog closes the activity.
		pressOk(problem);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void failedReloadFallsBackToTheSavedList() throws Exception {
		Melodikrysset activity = start();
		server.stop();
		// Item -42 makes onOptionsItemSelected fetch again, and with the server down that fetch
		// fails.
		activity.onOptionsItemSelected(new RoboMenuItem(-42));
		runTasks();
		AlertDialog problem = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(problem).getMessage().toString().startsWith("På grund av nätverksproblem"));
		// Clearing m_list before OK shows that the rows come back from saved data, not from the
		// list still in memory.
		activity.m_list.clear();
		pressOk(problem);
		assertEquals(FOUR_GAMES, rows(activity.getListView()));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void reloadFetchesAGameAddedMeanwhile() throws Exception {
		Melodikrysset activity = start();
		// A games.txt line holds the id, the date, a number and the 90-letter answer, separated by
		// tabs. The new game also needs its own layout file, copied here from game 3104.
		Files.writeString(data.resolve("games.txt"), "3105\t2026-12-20\t51\t" + "A".repeat(90) + "\n",
				StandardCharsets.UTF_8, StandardOpenOption.APPEND);
		Files.copy(data.resolve("games/3104.xml"), data.resolve("games/3105.xml"));
		assertNotNull(select(activity, "Hämta igen"));
		runTasks();
		// The new game tops the list and the oldest of the previous four drops off, so row 4 now
		// holds what was row 3.
		assertEquals("Melodikrysset 20 December", rows(activity.getListView()).get(1));
		assertEquals("Melodikrysset 29 November", rows(activity.getListView()).get(4));
	}

	@Test
	public void gameRowsOpenTheSolver() {
		Melodikrysset activity = start();
		ListView list = activity.getListView();
		// Row 1, the newest game, opens the solver with its id, both date forms, layout, audio
		// link and active set to "true", but no solution.
		shadowOf(list).performItemClick(1);
		Intent solver = shadowOf(activity).getNextStartedActivity();
		assertEquals(SolverActivity.class.getName(), solver.getComponent().getClassName());
		assertEquals("3104", solver.getStringExtra("id"));
		assertEquals("13 December", solver.getStringExtra("time"));
		assertEquals("2026-12-13", solver.getStringExtra("puretime"));
		assertTrue(solver.getStringExtra("layout").contains("<array>"));
		assertEquals(server.base() + "/audio/2026-12-13.mp3", solver.getStringExtra("mp3link"));
		assertEquals("true", solver.getStringExtra("active"));
		assertFalse(solver.hasExtra("facit"));
		shadowOf(list).performItemClick(2);
		Intent earlier = shadowOf(activity).getNextStartedActivity();
		// An earlier game instead carries its 90-letter solution as facit and is not marked
		// active.
		assertEquals(90, earlier.getStringExtra("facit").length());
		assertFalse(earlier.hasExtra("active"));
	}

	@Test
	public void instructionAndSupportRowsOpenWebPages() {
		Melodikrysset activity = start();
		// Rows 6 and 7 open web pages with ACTION_VIEW.
		shadowOf(activity.getListView()).performItemClick(6);
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertTrue(page.getDataString().contains("sverigesradio.se/sida/artikel.aspx"));
		shadowOf(activity.getListView()).performItemClick(7);
		assertEquals("http://kundo.se/org/sverigesradio",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void fewerThanFourGamesKeepTheRowsBelowThemWorking() throws Exception {
		// Keeps only the third and fourth lines of games.txt, so two games are listed and every
		// row below moves up by two.
		Files.write(data.resolve("games.txt"), Files.readAllLines(data.resolve("games.txt")).subList(2, 4));
		Melodikrysset activity = start();
		assertEquals(Arrays.asList("", "Melodikrysset 13 December", "Melodikrysset 6 December", "",
				"Instruktioner", "Supportforum", ""), rows(activity.getListView()));
		// Row 3 is now the blank spacer, which starts nothing. Rows 4 and 5 take over what rows 6
		// and 7 did with four games.
		shadowOf(activity.getListView()).performItemClick(3);
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(activity.getListView()).performItemClick(4);
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString()
				.contains("sverigesradio.se/sida/artikel.aspx"));
		shadowOf(activity.getListView()).performItemClick(5);
		assertEquals("http://kundo.se/org/sverigesradio",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void homeOnTheListToasts() {
		Melodikrysset activity = start();
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		// Home on the start list shows a toast and keeps the list open.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Kryssa lugnt!"));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void nonNumericDateFailsTheWholeFetch() throws Exception {
		// One unparsable date in an appended line fails the whole fetch with the Problem dialog,
		// rather than only skipping that game.
		Files.writeString(data.resolve("games.txt"), "3106\t2026-1x-27\t52\t" + "A".repeat(90) + "\n",
				StandardCharsets.UTF_8, StandardOpenOption.APPEND);
		start();
		AlertDialog problem = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Problem", shadowOf(problem).getTitle());
		assertTrue(shadowOf(problem).getMessage().toString().contains("Detaljer"));
	}

	@Test
	public void cacheSlotsWithThreeAttributesOrFewerAreIgnored() {
		android.content.SharedPreferences.Editor cache = prefs().edit();
		for (int i = 0; i < 5; i++) {
			// Every slot i gets time, id and layout. Slots 0 to 3 also get prettydate; slot 4 does
			// not.
			cache.putString("cache." + i + ".time", "2026-01-0" + (i + 1))
					.putString("cache." + i + ".id", "" + i).putString("cache." + i + ".layout", "x");
			if (i < 4) {
				cache.putString("cache." + i + ".prettydate", (i + 1) + " January");
			}
		}
		cache.commit();
		// Stopping the server forces the cache path, and OK on the problem dialog loads the saved
		// slots.
		server.stop();
		Melodikrysset activity = start();
		pressOk(ShadowAlertDialog.getLatestAlertDialog());
		// Only slots 3 down to 0 are listed. Slot 4, missing prettydate, is left out.
		assertEquals(Arrays.asList("", "Melodikrysset 4 January", "Melodikrysset 3 January",
				"Melodikrysset 2 January", "Melodikrysset 1 January", "", "Instruktioner",
				"Supportforum", ""), rows(activity.getListView()));
	}
}
