/*
 * Tests for InfoActivity, which shows the items of the server's info.xml as views inside
 * infoparent. open() builds the activity and runs its queued fetch, so the content or the error is
 * in place on return; shown() collects the views it added. Tests rewrite info.xml in the data copy
 * or stop the server to reach the empty and failing cases.
 */
package se.selvalor.melodikrysset;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class InfoActivityTest extends Fixtures {

	InfoActivity open(Intent intent) {
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
		// Without this the fetch would stay queued on the paused executor, and infoparent would
		// still be empty.
		runTasks();
		return info;
	}

	static List<View> shown(InfoActivity info) {
		LinearLayout parent = (LinearLayout) info.findViewById(R.id.infoparent);
		List<View> views = new ArrayList<View>();
		for (int i = 0; i < parent.getChildCount(); i++) {
			views.add(parent.getChildAt(i));
		}
		return views;
	}

	@Test
	public void menusOpenInstructionsAndLinks() {
		// Instructions are opened from the start list's menu and Links from the solver's. Each
		// passes a filter extra that picks which item type InfoActivity shows.
		Melodikrysset list = Robolectric.buildActivity(Melodikrysset.class).setup().get();
		select(list, "Instruktioner");
		Intent instructions = shadowOf(list).getNextStartedActivity();
		assertEquals(InfoActivity.NODE_INFO, instructions.getIntExtra("filter", 0));
		InfoActivity info = open(instructions);
		assertEquals("Instruktioner", info.getTitle().toString());
		List<View> views = shown(info);
		assertEquals(4, views.size());
		assertEquals("Så löser du krysset", ((TextView) views.get(0)).getText().toString());
		assertTrue(((TextView) views.get(1)).getText().toString().startsWith("Tryck på en ruta"));
		// Info items show as plain text, never as buttons.
		for (View v : views) {
			assertFalse(v instanceof Button);
		}

		SolverActivity solver = Robolectric.buildActivity(SolverActivity.class, solverIntent("5"))
				.setup().get();
		select(solver, "Länkar");
		Intent links = shadowOf(solver).getNextStartedActivity();
		assertEquals(InfoActivity.NODE_LINK, links.getIntExtra("filter", 0));
		info = open(links);
		assertEquals("Länkar", info.getTitle().toString());
		views = shown(info);
		assertEquals(2, views.size());
		// Link items become buttons, and a click opens the address with ACTION_VIEW.
		assertEquals("Melodikrysset på webben", ((Button) views.get(0)).getText().toString());
		views.get(0).performClick();
		Intent page = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://sverigesradio.se/melodikrysset", page.getDataString());
	}

	@Test
	public void playerLinkWithoutPlayerOrMarketToasts() {
		InfoActivity info = open(new Intent().putExtra("filter", InfoActivity.NODE_LINK));
		// With neither a player nor a market app to open, the second link only toasts and starts
		// nothing.
		shown(info).get(1).performClick();
		assertEquals("Din mobil verkar sakna Market??", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(info).getNextStartedActivity());
	}

	@Test
	public void emptyElementsAndALinkWithoutAddressShowAndToast() throws Exception {
		Files.writeString(data.resolve("info.xml"), "<info><item><type>info</type><title/>"
				+ "<body>Text</body></item><item><type>link</type><title>Ingen adress</title></item></info>");
		// With activity checking on, starting an intent that no activity resolves fails, which is
		// how this link reaches its toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		InfoActivity info = open(new Intent());
		List<View> views = shown(info);
		// An empty title element shows as empty text. The link item without an address still gets
		// a view, and its click toasts without closing the screen.
		assertEquals("", ((TextView) views.get(0)).getText().toString());
		assertEquals("Text", ((TextView) views.get(1)).getText().toString());
		views.get(2).performClick();
		assertEquals("Hittar ingen app som kan öppna länken", ShadowToast.getTextOfLatestToast());
		assertFalse(info.isFinishing());
	}

	@Test
	public void infoWithoutItemsToastsAndCloses() throws Exception {
		Files.writeString(data.resolve("info.xml"), "<info></info>");
		InfoActivity info = open(new Intent());
		assertEquals("Hittar ingen info...", ShadowToast.getTextOfLatestToast());
		// An info file with no items toasts and finishes rather than leaving a blank screen.
		assertTrue(info.isFinishing());
	}

	@Test
	public void serverErrorToastsAndCloses() {
		// Stopping the server first makes the fetch fail. Its exception text is toasted and the
		// activity finishes.
		server.stop();
		InfoActivity info = open(new Intent());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Exception: "));
		assertTrue(info.isFinishing());
	}
}
