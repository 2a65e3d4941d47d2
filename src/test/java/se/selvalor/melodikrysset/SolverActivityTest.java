package se.selvalor.melodikrysset;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.inputmethodservice.KeyboardView;
import android.inputmethodservice.KeyboardView.OnKeyboardActionListener;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class SolverActivityTest extends Fixtures {

	static Crossword crossword(SolverActivity activity) {
		return ReflectionHelpers.getField(activity, "cw");
	}

	/** Presses keys on the on-screen keyboard, past the pause onKeyUp takes after resuming. */
	static void press(Activity activity, int... codes) throws InterruptedException {
		KeyboardView keyboard = (KeyboardView) activity.findViewById(R.id.playKeyboard);
		OnKeyboardActionListener listener = ReflectionHelpers.callInstanceMethod(keyboard,
				"getOnKeyboardActionListener");
		for (int code : codes) {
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
		assertEquals(new Crossword.Position(4, 0), cw.getHighlightLetter());
		press(activity, KeyEvent.KEYCODE_DEL);
		assertEquals("AB  ", cw.getEntry().substring(0, 4));
		assertEquals(new Crossword.Position(2, 0), cw.getHighlightLetter());

		// A tap on square (5,2) moves the cursor there; the bitmap is centred in the view.
		SizeSensitiveImageView cross = (SizeSensitiveImageView) activity.findViewById(R.id.cross);
		int size = (int) (30 * activity.cwr.getScale());
		float x = 5 * size + size / 2 - (activity.cwr.draw(null).getWidth() - cross.getWidth()) / 2;
		float y = 2 * size + size / 2 - (activity.cwr.draw(null).getHeight() - cross.getHeight()) / 2;
		long now = SystemClock.uptimeMillis();
		cross.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		cross.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		assertEquals(new Crossword.Position(5, 2), cw.getHighlightLetter());

		float scale = activity.cwr.getScale();
		activity.onKeyUp(KeyEvent.KEYCODE_ZOOM_IN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ZOOM_IN));
		assertEquals(scale * 1.2f, activity.cwr.getScale(), 0.001);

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
}
