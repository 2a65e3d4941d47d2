/*
 * Unit checks for Crossword and Renderer on the board from Fixtures. Each test builds a fresh
 * Crossword through crossword(), moves the cursor with at() and asserts the cursor, the current
 * word, the entry string or the drawing. Boxes are indexed [x][y], so boxes[3][0] is column 3 of
 * the top row.
 */
package se.selvalor.melodikrysset;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.selvalor.melodikrysset.Crossword.Frill;
import se.selvalor.melodikrysset.Crossword.Position;
import se.selvalor.melodikrysset.Crossword.Word;

@RunWith(RobolectricTestRunner.class)
public class CrosswordTest {

	/**
	 * Wraps ARRAY, the given numbers row and a single line frill at (7,0) in a CrossDefinition.
	 * The second constructor argument is null.
	 */
	static Crossword crossword(String numbers) {
		return new Crossword(new Crossword.CrossDefinition(Fixtures.ARRAY, numbers,
				new ArrayList<Frill>(Arrays.asList(new Frill(7, 0, Frill.TYPE_LINE1)))), null);
	}

	static void at(Crossword cw, int x, int y) {
		cw.setHighlightLetter(new Position(x, y));
	}

	@Test
	public void numbersCluesInOrderAndPicksTheFirstDirection() {
		Crossword cw = crossword(Fixtures.NUMBERS);
		Box[][] boxes = cw.getBoxes();
		// With NUMBERS the marks at x = 0, 4 and 8 of row 0 become clues 1, 2 and 3. The blocked
		// (3,0) gets no Box at all.
		assertNull(boxes[3][0]);
		assertEquals(1, boxes[0][0].getNumber());
		assertEquals(2, boxes[4][0].getNumber());
		assertEquals(3, boxes[8][0].getNumber());
		assertEquals(new Position(0, 0), cw.getHighlightLetter());
		assertTrue(cw.isAcross());
		// The first numbered square has a blocked square on its right: the cursor starts down.
		Crossword down = crossword("0010000000" + "0".repeat(80));
		assertEquals(new Position(2, 0), down.getHighlightLetter());
		assertFalse(down.isAcross());
	}

	@Test
	public void wordsEndAtBlockedSquaresLinesAndEdges() {
		Crossword cw = crossword(Fixtures.NUMBERS);
		// From (5,0) across, the word starts at clue 2 on (4,0) and ends before the line square
		// (7,0). That leaves squares 4, 5 and 6, length 3.
		at(cw, 5, 0);
		Word word = cw.getCurrentWord();
		assertEquals(new Position(4, 0), word.start);
		assertEquals(3, word.length);
		at(cw, 9, 0);
		assertEquals(new Position(8, 0), cw.getCurrentWord().start);
		assertEquals(2, cw.getCurrentWord().length);
		// Going down from (0,6), the word starts just below the blocked (0,4) and runs to the
		// bottom edge. That covers rows 5 to 8, length 4.
		at(cw, 0, 6);
		cw.toggleDirection();
		assertEquals(new Position(0, 5), cw.getCurrentWord().start);
		assertEquals(4, cw.getCurrentWord().length);
	}

	@Test
	public void movesSkipLineSquaresAndStopAtTheEdge() {
		Crossword cw = crossword(Fixtures.NUMBERS);
		at(cw, 6, 0);
		// The line square (7,0) is skipped, so one step right from (6,0) lands on (8,0).
		cw.moveRight();
		assertEquals(new Position(8, 0), cw.getHighlightLetter());
		at(cw, 9, 0);
		cw.moveRight();
		assertEquals(new Position(9, 0), cw.getHighlightLetter());
		cw.moveUp();
		assertEquals(new Position(9, 0), cw.getHighlightLetter());
		at(cw, 9, 5);
		// Going up from (9,5) skips the blocked (9,4) and stops at (9,3).
		cw.moveUp();
		assertEquals(new Position(9, 3), cw.getHighlightLetter());
		// A tap on a line square leaves the cursor where it was.
		at(cw, 7, 0);
		assertEquals(new Position(9, 3), cw.getHighlightLetter());
	}

	@Test
	public void deleteOnAnEmptySquareStepsBackAndClearsThat() {
		Crossword cw = crossword(Fixtures.NUMBERS);
		// Typing at (0,0) advances the cursor to (1,0). Deleting there finds that square empty, so
		// the cursor steps back and clears the A.
		cw.playLetter('A');
		assertEquals(new Position(1, 0), cw.getHighlightLetter());
		cw.deleteLetter();
		assertEquals(new Position(0, 0), cw.getHighlightLetter());
		assertEquals(' ', cw.getBoxes()[0][0].getEntry());
	}

	@Test
	public void entriesRoundTripAndCompletionSkipsLineSquares() {
		Crossword cw = crossword(Fixtures.NUMBERS);
		StringBuilder entry = new StringBuilder();
		for (int i = 0; i < 90; i++) {
			// Blocked squares and index 7, the line square, stay blank. Every other square gets A
			// to Z by index, wrapping after 26.
			entry.append(Fixtures.ARRAY.charAt(i) == '1' || i == 7 ? ' ' : (char) ('A' + i % 26));
		}
		cw.setEntry(entry.toString());
		assertEquals(entry.toString(), cw.getEntry());
		assertTrue(cw.isCompleted());
		// Index 8 is the open square (8,0), so blanking it makes the grid incomplete.
		entry.setCharAt(8, ' ');
		cw.setEntry(entry.toString());
		assertFalse(cw.isCompleted());
		// Shorter input is ignored.
		cw.setEntry("ZZZ");
		assertEquals(entry.toString(), cw.getEntry());
	}

	@Test
	public void rendererFitsTheWidthAndFindsTheTappedBox() {
		Renderer renderer = new Renderer(crossword(Fixtures.NUMBERS), 1,
				new BitmapDrawable(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
		// At scale 1 a square is 30 px, so ten columns take 300 px and a 600 px width gives scale
		// 2.
		assertEquals(2.0f, renderer.fitTo(600), 0.0001);
		// At scale 2 squares are 60 px: 130/60 gives column 2 and 190/60 gives row 3. At scale 1,
		// 130/30 and 190/30 give (4,6).
		assertEquals(new Position(2, 3), renderer.findBox(new Renderer.Point(130, 190)));
		renderer.fitTo(300);
		assertEquals(new Position(4, 6), renderer.findBox(new Renderer.Point(130, 190)));
		Bitmap bitmap = renderer.draw(null);
		assertEquals(300, bitmap.getWidth());
		// Nine rows of 30 px give the 270 px height.
		assertEquals(270, bitmap.getHeight());
		// A zoom factor that is not a number resets the scale to the screen's density.
		assertEquals(1.0f, renderer.setLogicalScale(Float.NaN), 0.0001);
		assertEquals(300, renderer.draw(null).getWidth());
	}
}
