/*
 * Tests for SolverActivity: keyboard input, taps on the board, zoom, per-game saving, the solution
 * view, submit, share, the audio player and home. Each test builds the activity from
 * Fixtures.solverIntent with extra extras as needed. crossword() reads its private cw field so the
 * board state can be asserted directly. Tests wait half a second after setup, and press() waits
 * again before each key, because of the pause after resuming.
 */
package se.selvalor.melodikrysset;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.inputmethodservice.KeyboardView;
import android.inputmethodservice.KeyboardView.OnKeyboardActionListener;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class SolverActivityTest extends Fixtures {

	static Crossword crossword(SolverActivity activity) {
		// The field is read by name through reflection, so renaming cw breaks every test that uses
		// this helper.
		return ReflectionHelpers.getField(activity, "cw");
	}

	/** Presses keys on the on-screen keyboard, past the pause onKeyUp takes after resuming. */
	static void press(Activity activity, int... codes) throws InterruptedException {
		KeyboardView keyboard = (KeyboardView) activity.findViewById(R.id.playKeyboard);
		// The listener is taken from the KeyboardView by reflection and called directly with the
		// key code, which bypasses touch handling on the keys.
		OnKeyboardActionListener listener = ReflectionHelpers.callInstanceMethod(keyboard,
				"getOnKeyboardActionListener");
		for (int code : codes) {
			// The wait comes before every key, so each press is also spaced from the previous one.
			Thread.sleep(160);
			listener.onKey(code, new int[] { code });
		}
	}

	@Test
	public void solveTypesDeletesMovesAndKeepsLettersPerGame() throws Exception {
		ActivityController<SolverActivity> controller = Robolectric
				.buildActivity(SolverActivity.class, solverIntent("77")).setup();
		SolverActivity activity = controller.get();
		Thread.sleep(500);
		press(activity, 'a', 'b', 'c');
		Crossword cw = crossword(activity);
		assertEquals("ABC ", cw.getEntry().substring(0, 4));
		// The keys a, b and c fill (0,0) to (2,0). The next square, (3,0), is blocked, so the
		// cursor skips to (4,0).
		assertEquals(new Crossword.Position(4, 0), cw.getHighlightLetter());
		press(activity, KeyEvent.KEYCODE_DEL);
		assertEquals("AB  ", cw.getEntry().substring(0, 4));
		// DEL on the empty (4,0) steps back over the blocked (3,0) to (2,0) and clears the C.
		assertEquals(new Crossword.Position(2, 0), cw.getHighlightLetter());

		// A tap on square (5,2) moves the cursor there; the bitmap is centred in the view.
		SizeSensitiveImageView cross = (SizeSensitiveImageView) activity.findViewById(R.id.cross);
		// A square is 30 px times the renderer's scale.
		int size = (int) (30 * activity.cwr.getScale());
		// This is the centre of column 5 in bitmap pixels, minus half of how much wider the bitmap
		// is than the view, because the bitmap is drawn centred. With equal widths the offset is
		// 0, and the halving uses integer division.
		float x = 5 * size + size / 2 - (activity.cwr.draw(null).getWidth() - cross.getWidth()) / 2;
		float y = 2 * size + size / 2 - (activity.cwr.draw(null).getHeight() - cross.getHeight()) / 2;
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point make one tap.
		cross.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		cross.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		assertEquals(new Crossword.Position(5, 2), cw.getHighlightLetter());

		float scale = activity.cwr.getScale();
		activity.onKeyUp(KeyEvent.KEYCODE_ZOOM_IN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ZOOM_IN));
		// One zoom-in key multiplies the scale by 1.2.
		assertEquals(scale * 1.2f, activity.cwr.getScale(), 0.001);

		// Pausing and stopping saves the entry under the game id. A new solver for "77" gets "AB
		// " back, while "78" starts with 90 blanks.
		controller.pause().stop();
		SolverActivity again = Robolectric.buildActivity(SolverActivity.class, solverIntent("77"))
				.setup().get();
		assertEquals("AB  ", crossword(again).getEntry().substring(0, 4));
		SolverActivity other = Robolectric.buildActivity(SolverActivity.class, solverIntent("78"))
				.setup().get();
		assertEquals(" ".repeat(90), crossword(other).getEntry());
	}

	@Test
	public void layoutWithoutArrayClosesTheSolver() {
		SolverActivity activity = Robolectric.buildActivity(SolverActivity.class,
				solverIntent("1").putExtra("layout", "<crossword><numbers>" + NUMBERS
						+ "</numbers></crossword>")).setup().get();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("XML layout problem"));
		assertTrue(activity.isFinishing());
	}

	/**
	 * Ninety letters starting with Å, so the solution check also covers a letter outside A to Z.
	 */
	static final String FACIT = "ÅBCDEFGHIJ".repeat(9);

	@Test
	public void checkShowsTheSolutionUntilBack() throws Exception {
		SolverActivity activity = Robolectric.buildActivity(SolverActivity.class,
				solverIntent("9").putExtra("facit", FACIT)).setup().get();
		Thread.sleep(500);
		// With a facit extra, Skicka is absent and Rätta is offered instead.
		assertNull(select(activity, "Skicka"));
		assertNotNull(select(activity, "Rätta"));
		Crossword cw = crossword(activity);
		// While the solution is on view, the title gets " - Facit" appended and errors are shown.
		assertEquals("13 December - Facit", activity.getTitle().toString());
		assertTrue(cw.isShowErrors());
		assertEquals('Å', cw.getBoxes()[0][0].getSolution());
		// Typing is refused in the solution view, and the entry stays blank.
		press(activity, 'q');
		assertEquals("Du kan inte skriva i facit", ShadowToast.getTextOfLatestToast());
		assertEquals(" ".repeat(90), cw.getEntry());
		// Back first leaves the solution view: it returns true, restores the title, hides errors
		// and keeps the activity open.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("13 December", activity.getTitle().toString());
		assertFalse(cw.isShowErrors());
		assertFalse(activity.isFinishing());

		// A facit of 3 letters instead of 90 is toasted as broken.
		Robolectric.buildActivity(SolverActivity.class, solverIntent("9").putExtra("facit", "ABC")).setup();
		assertEquals("Trasigt facit: ABC", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void submitIsEnabledOnceEverySquareIsFilled() throws Exception {
		StringBuilder saved = new StringBuilder();
		for (int i = 0; i < 90; i++) {
			// Every open square gets A except (0,0). The blocked squares and the line square at
			// index 7 stay blank.
			saved.append(ARRAY.charAt(i) == '1' || i == 0 || i == 7 ? ' ' : 'A');
		}
		// The saved entry is keyed by "saved.game" plus the id, so the solver for 3104 starts from
		// it.
		prefs().edit().putString("saved.game3104", saved.toString()).commit();
		SolverActivity activity = Robolectric.buildActivity(SolverActivity.class,
				solverIntent("3104").putExtra("active", "true")).setup().get();
		Thread.sleep(500);
		MenuItem submit = menu(activity).findItem(SolverActivity.OPTION_SUBMIT);
		assertEquals("Skicka", submit.getTitle().toString());
		// One open square is still blank, so submit starts disabled.
		assertFalse(submit.isEnabled());
		// The key x fills (0,0), the last empty square, which brings the toast and enables submit.
		press(activity, 'x');
		assertEquals("Nu kan du skicka in om du vill.\nTryck på menyknappen.", ShadowToast.getTextOfLatestToast());
		assertTrue(menu(activity).findItem(SolverActivity.OPTION_SUBMIT).isEnabled());
		select(activity, "Skicka");
		Intent form = shadowOf(activity).getNextStartedActivity();
		assertEquals(SubmitActivity.class.getName(), form.getComponent().getClassName());
		// The form receives the full entry, now with X at index 0, plus the game id and the raw
		// date.
		assertEquals("X" + saved.substring(1), form.getStringExtra("entry"));
		assertEquals("3104", form.getStringExtra("id"));
		assertEquals("2026-12-13", form.getStringExtra("puretime"));
	}

	@Test
	public void shareTargetsTheListedApp() {
		ResolveInfo gmail = new ResolveInfo();
		gmail.activityInfo = new ActivityInfo();
		gmail.activityInfo.packageName = "com.example.mail";
		gmail.activityInfo.name = "com.example.mail.Compose";
		gmail.activityInfo.nonLocalizedLabel = "Gmail";
		SolverActivity activity = Robolectric.buildActivity(SolverActivity.class, solverIntent("3"))
				.setup().get();
		// Registered after setup but before the share item is used, so the share lookup finds this
		// one app.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType("text/plain"), gmail);
		select(activity, "Dela...");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The share goes out through a chooser. Its wrapped intent is aimed at the listed app's
		// component and has the game title as subject.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Melodikrysset 13 December", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("http://sverigesradio.se/"));
		assertEquals("com.example.mail.Compose", share.getComponent().getClassName());
	}

	@Test
	public void playerPlaysPausesAndSkipsBack() {
		String mp3 = server.base() + "/audio/2026-12-13.mp3";
		// The media lasts 185000 ms and takes 300 ms to prepare.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3),
				new ShadowMediaPlayer.MediaInfo(185000, 300));
		SolverActivity activity = Robolectric.buildActivity(SolverActivity.class,
				solverIntent("4").putExtra("mp3link", mp3)).setup().get();
		View player = activity.findViewById(R.id.Player);
		// The player stays hidden until preparation ends; 400 ms of looper time covers the 300 ms
		// delay.
		assertEquals(View.INVISIBLE, player.getVisibility());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(View.VISIBLE, player.getVisibility());
		TextView start = (TextView) activity.findViewById(R.id.start);
		TextView end = (TextView) activity.findViewById(R.id.end);
		// All 185 s remain, which shows as -3:05.
		assertEquals("-3:05", end.getText().toString());
		ImageButton play = (ImageButton) activity.findViewById(R.id.ButtonTestPlayPause);
		play.performClick();
		assertEquals(R.drawable.button_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
		// After 20.5 s of playing, elapsed time shows 0:20 and the remaining 185 - 20 = 165 s show
		// as -2:45.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(20500));
		assertEquals("0:20", start.getText().toString());
		assertEquals("-2:45", end.getText().toString());
		MediaPlayer mediaPlayer = ReflectionHelpers.getField(activity, "mediaPlayer");
		int before = mediaPlayer.getCurrentPosition();
		activity.findViewById(R.id.ButtonSkipback).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Skip back rewinds 15000 ms, from about 20500 to about 5500.
		assertEquals(before - 15000, mediaPlayer.getCurrentPosition());
		play.performClick();
		assertEquals(R.drawable.button_play, shadowOf(play.getDrawable()).getCreatedFromResId());
		activity.findViewById(R.id.ButtonSkipback).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Paused at about 5500 ms, a second skip back stops at 0 rather than going negative.
		assertEquals(0, mediaPlayer.getCurrentPosition());

		Robolectric.buildActivity(SolverActivity.class,
				solverIntent("4").putExtra("mp3link", server.base() + "/audio/none.mp3")).setup();
		// An address with no media info ends in an Initieringsproblem toast.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Initieringsproblem"));
	}

	@Test
	public void homeClosesTheSolver() {
		SolverActivity activity = Robolectric.buildActivity(SolverActivity.class, solverIntent("2"))
				.setup().get();
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		// Home finishes the solver, whereas on the start list it only toasts.
		assertTrue(activity.isFinishing());
	}
}
