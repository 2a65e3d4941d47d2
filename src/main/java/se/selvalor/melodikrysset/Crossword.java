/*
 * Models a 10-by-9 crossword grid built from a CrossDefinition. A row-major layout string decides
 * which squares become Box objects, and blocked squares stay null. A numbers string numbers the
 * word starts, and frills mark line squares and their neighbours. One cursor (highlightLetter plus
 * the across flag) drives editing: playLetter and deleteLetter write or clear entries, then step
 * through the CursorMovement strategy, which calls back into the move methods. Word bounds are
 * never stored but rescanned from the cursor up to a blocked square, a line square or the grid
 * edge.
 */
package se.selvalor.melodikrysset;

import java.util.ArrayList;

public class Crossword {
	
	/**
	 * A word computed on demand from the cursor: its start square, direction and number of
	 * squares, with no letters.
	 */
	public static class Word {
		public boolean across;
		public Position start;
		public int length;
		
		/**
		 * Checks whether the square at x,y lies within this word.
		 */
		public boolean checkInWord(int x, int y){
			boolean retval = true;
			
			// ranging is the coordinate along the word, and offRanging says whether the square
			// lies on the word's row or column. Example: an across word starting at (2,4) with
			// length 3 covers x from 2 to 4, so (4,4) is inside and (5,4) is not.
			int ranging;
			if(across) ranging = x;
			else ranging = y;
			
			boolean offRanging;
			if(across){
				if(y == this.start.down) offRanging = true;
				else offRanging = false;
			}else{
				if(x == this.start.across) offRanging = true;
				else offRanging = false;
			}
			
			int startPos;
			if(across) startPos = this.start.across;
			else startPos = this.start.down;
			if(offRanging && startPos <= ranging && startPos+this.length > ranging){
				// We are sure in this word, here we go!
			}else{
				retval = false;
			}
				
			return retval;
		}
		
		@Override
		public boolean equals(Object obj) {
			boolean returnval = false;
			
			// Two words are equal when start, direction and length all match; ONLY_CURRENT_WORD
			// relies on this to detect leaving a word.
			if(obj != null && obj.getClass() == Word.class){
				Word that = (Word) obj;
				returnval = that.start.equals(this.start) && that.across == this.across && that.length == this.length;
			}
			
			return returnval;
			
		}
		
	}
	
	public static class Position {
		public int down;
		
		public int across;
		
		protected Position() {}
		
		public Position(int across, int down) {
			this.down = down;
			this.across = across;
		}
		
		@Override
		public boolean equals(Object obj) {
			boolean returnval = false;
			if (obj != null) {
				if (obj.getClass() == this.getClass()) {
					Position k = (Position) obj;
					if (k.down == this.down && k.across == this.across) {
						returnval = true;
					}
				}
			}
			return returnval;
		}
		
		@Override
		public String toString() {
			return "[" + across + " x " + down + "]";
		}
		
	}
	
	/**
	 * Type codes stored in Box.itemType; the two negative spill codes are written only into
	 * Box.itemType2.
	 */
	public static class Frill {
		public static final int TYPE_DOWNRIGHT = 1;
		public static final int TYPE_RIGHTDOWN = 2;
		public static final int TYPE_LINE1 = 3;
		public static final int TYPE_LINE2 = 4;
		public static final int TYPE_SMALLLINE1 = 5;
		public static final int TYPE_SMALLLINE1SPILL = -5;
		public static final int TYPE_SMALLLINE2SPILL = -6;
		public static final int TYPE_SMALLLINE2 = 6;
		public static final int TYPE_DOUBLEDOWNRIGHT = 7;
		public static final int TYPE_DOUBLERIGHTDOWN = 8;

		int x;
		int y;
		int type;

		public Frill(int x, int y, int type){
			this.x = x;
			this.y = y;
			this.type = type;
		}
	}
	
	/**
	 * boxes and numbers are row-major strings indexed x + y*10, where '1' marks a blocked square
	 * and a numbered square respectively.
	 */
	public static class CrossDefinition {
		String boxes;
		String numbers;
		ArrayList<Frill> items;
		public CrossDefinition(String boxes, String numbers, ArrayList<Frill> items) {
			super();
			this.boxes = boxes;
			this.numbers = numbers;
			this.items = items;
		}
		
	}
	
	CrossDefinition crossdef;
	String solution;
	private Boolean showErrors = false;
	private Box[][] boxes;
	/**
	 * Cursor square; it stays null when the layout has no numbered square.
	 */
	private Position highlightLetter;
	private Boolean across = true;
	private final int X_SIZE = 10;
	private final int Y_SIZE = 9;

	private CursorMovement cursorMovement = CursorMovement.FOLLOW_LINE;

	public Crossword(CrossDefinition crossdefp, String solutionp) {
		this.crossdef = crossdefp;
		this.solution = solutionp;
		int numBoxes = 0;
		
		boxes = new Box[X_SIZE][Y_SIZE];
		int x, y, number;

		/**
		 * Line frills sit in squares that must be open boxes
		 */
		StringBuilder tmpBoxes = new StringBuilder(crossdefp.boxes);
		// Forces each line-frill square open so it gets a Box that can carry the frill type; the
		// patched string is written back into the caller's definition. A frill at x=3, y=2 patches
		// character 23.
		for (int i = 0; i < crossdefp.items.size(); i++) {
			Frill it = crossdefp.items.get(i);
			if (it.type == Frill.TYPE_LINE1 || it.type == Frill.TYPE_LINE2) {
				tmpBoxes.setCharAt(it.y * X_SIZE + it.x, '0');
			}				
		}
		crossdefp.boxes = tmpBoxes.toString();

		if(crossdef != null && crossdef.boxes != null && crossdef.boxes.length() >= X_SIZE*Y_SIZE) {
			for (y = 0; y < Y_SIZE; y++) {
				for (x = 0; x < X_SIZE; x++) {
					number = x + y * X_SIZE;
					if (crossdefp.boxes.substring(number, number+1).equals("1")) {
						boxes[x][y] = null;
					} else {
						Box b = new Box();
						if (crossdefp.numbers.substring(number, number+1).equals("1")) {
							numBoxes++;
							// The first numbered square in row-major order becomes the cursor, and
							// it starts down when it sits on the right edge or its right neighbour
							// is blocked, e.g. x=9 gives across=false.
							if(numBoxes == 1) {
									// First! Also need to figure out if across or down word...
								if(x == X_SIZE-1 || crossdefp.boxes.substring(number+1, number+2).equals("1")) {
									this.across = false;
								}
								this.highlightLetter = new Position(x, y);
							}
							b.number = numBoxes;
							b.across = true;
							b.down = true;
						}
						boxes[x][y] = b;
					}
				}
	
			}
	
			// A small line also marks the square to its right (type 5) or below (type 6) with a
			// spill code; at the grid edge that index is out of range and the exception is
			// swallowed.
			for (int i = 0; i < crossdefp.items.size(); i++) {
				Frill it = crossdefp.items.get(i);
				if(boxes[it.x][it.y] != null) boxes[it.x][it.y].itemType = it.type;
				try {
					if (it.type == Frill.TYPE_SMALLLINE1 && boxes[it.x + 1][it.y] != null) {
						boxes[it.x + 1][it.y].itemType2 = Frill.TYPE_SMALLLINE1SPILL;
					}
					if (it.type == Frill.TYPE_SMALLLINE2 && boxes[it.x][it.y + 1] != null) {
						boxes[it.x][it.y + 1].itemType2 = Frill.TYPE_SMALLLINE2SPILL;
					}
				} catch(ArrayIndexOutOfBoundsException e){
					// Oh my, this wasn't such a smart definition :(
				}
			}
		}

	}

	/**
	 * Uses the same row-major index as the layout; '_' leaves a solution unchanged and blocked
	 * squares are skipped. The string needs at least 90 characters.
	 */
	public void setSolution(String solution) {
		for (int y = 0; y < Y_SIZE; y++) {
			for (int x = 0; x < X_SIZE; x++) {
				int number = x + y * X_SIZE;
				String solved = solution.substring(number, number + 1);
				if (!solved.equals("_") && boxes[x][y] != null) {
					boxes[x][y].setSolution((solved.toCharArray())[0]);
				}
			}
		}

	}

	public Box[][] getBoxes() {
		return boxes;
	}

	public Position getHighlightLetter() {
		return highlightLetter;
	}

	public void setShowErrors(Boolean showErrors) {
		this.showErrors = showErrors;
	}

	public boolean isShowErrors() {
		return showErrors;
	}

	/**
	 * Moves the highlight to h, or toggles the direction if h is
	 * already highlighted.
	 * 
	 * @param h
	 * @return the word that was current before the change
	 */
	public Word setHighlightLetter(Position h) {
		Word returnval;
		returnval = this.getCurrentWord();
		if (h.equals(this.highlightLetter)) {
			this.toggleDirection();
		} else {
			// Moves onto a square off the grid, a blocked square or a line square are silently
			// ignored.
			if (this.boxes.length > h.across && h.across >= 0
					&& this.boxes[h.across].length > h.down && h.down >= 0
					&& this.boxes[h.across][h.down] != null && this.boxes[h.across][h.down].itemType != Frill.TYPE_LINE1 && this.boxes[h.across][h.down].itemType != Frill.TYPE_LINE2 ){
				this.highlightLetter = h;
			}
		}
		return returnval;
	}

	public Word toggleDirection() {
		Word returnval;
		returnval = this.getCurrentWord();
		this.across = !this.across;
		return returnval;
	}

	/**
	 * Recurses past blocked and line squares. If the recursion runs off the grid, the caught
	 * exception returns the last skipped square, which setHighlightLetter then rejects, so the
	 * cursor stays put; from (2,7) with (2,8) blocked, the result is (2,8). moveLeft, moveUp and
	 * moveRight follow the same pattern.
	 */
	public Position moveDown(Position pos) {
		Position returnval = new Position(pos.across, pos.down + 1);
		Box down = this.getBoxes()[returnval.across][returnval.down];
		if (down == null || skipPopulatedBox(down)) {
			try {
				returnval = moveDown(returnval);
			} catch (java.lang.ArrayIndexOutOfBoundsException e) {
				// At bottom
			}
		}
		return returnval;
	}

	/**
	 * An off-grid first step throws from moveDown(Position) and is caught here, leaving the cursor
	 * unchanged.
	 */
	public Word moveDown() {
		Word returnval;
		returnval = this.getCurrentWord();
		Position pos;
		try {
			pos = this.moveDown(this.getHighlightLetter());
			this.setHighlightLetter(pos);
		} catch (java.lang.ArrayIndexOutOfBoundsException e) {
			// At bottom
		}
		return returnval;
	}

	public Position moveLeft(Position pos) {
		Position returnval = new Position(pos.across - 1, pos.down);
		Box left = this.getBoxes()[returnval.across][returnval.down];
		if (left == null || skipPopulatedBox(left)) {
			try {
			returnval = moveLeft(returnval);
			} catch (java.lang.ArrayIndexOutOfBoundsException e) {
				// At left edge
			}
		}
		return returnval;
	}

	public Word moveLeft() {
		Word returnval;
		returnval = this.getCurrentWord();
		Position pos;
		try {
			pos = this.moveLeft(this.getHighlightLetter());
			this.setHighlightLetter(pos);
		} catch (java.lang.ArrayIndexOutOfBoundsException e) {
			// At left edge
		}
		return returnval;
	}

	public Position moveUp(Position pos) {
		Position returnval = new Position(pos.across, pos.down - 1);
		Box up = this.getBoxes()[returnval.across][returnval.down];
		if (up == null || skipPopulatedBox(up)) {
			try {
				returnval = moveUp(returnval);
			} catch (java.lang.ArrayIndexOutOfBoundsException e) {
				// At top
			}
		}
		return returnval;
	}

	public Word moveUp() {
		Word returnval;
		returnval = this.getCurrentWord();
		Position pos;
		try {
			pos = this.moveUp(this.getHighlightLetter());
			this.setHighlightLetter(pos);
		} catch (java.lang.ArrayIndexOutOfBoundsException e) {
			// At top
		}
		return returnval;
	}

	public Word moveRight() {
		Word returnval;
		returnval = this.getCurrentWord();
		Position pos;
		try{
			pos = this.moveRight(this.getHighlightLetter());
			this.setHighlightLetter(pos);
		} catch (java.lang.ArrayIndexOutOfBoundsException e) {
			// At right edge
		}

		return returnval;
	}

	public Position moveRight(Position pos) {
		Position returnval = new Position(pos.across + 1, pos.down);
		Box right = this.getBoxes()[returnval.across][returnval.down];
		if (right == null || skipPopulatedBox(right)) {
			try {
			returnval = moveRight(returnval);
			} catch (java.lang.ArrayIndexOutOfBoundsException e) {
				// At right edge
			}
		}
		return returnval;
	}

	/**
	 * Line squares hold no letter, so cursor moves pass over them and word scans stop at them.
	 */
	public boolean skipPopulatedBox(Box b) {
		boolean returnval = false;
		switch (b.itemType){
		case Frill.TYPE_LINE1:
		case Frill.TYPE_LINE2:
			returnval = true;
			break;
		}
		return returnval;
	}

	/**
	 * Backspace behaviour: an already empty square makes the cursor step back first, and the
	 * square reached is cleared instead. The returned word is the one before that step.
	 */
	public Word deleteLetter() {
		Word returnval;
		if (this.highlightLetter == null) {
			returnval = null;
		} else {
			Box currentBox = this.boxes[this.highlightLetter.across][this.highlightLetter.down];
			returnval = this.getCurrentWord();
			if (currentBox.getEntry() == ' ') {
				returnval = previousLetter();
				currentBox = this.boxes[this.highlightLetter.across][this.highlightLetter.down];
			}
			currentBox.setEntry(' ');
		}
		return returnval;
	}

	public Word previousLetter() {
		return cursorMovement.back(this);
	}

	public Word playLetter(char c) {
		Word returnval = null;
		if (this.highlightLetter != null) {
			Box b = this.boxes[this.highlightLetter.across][this.highlightLetter.down];
			if (b != null) {
				b.setEntry(c);
				returnval = nextLetter();
			}
		}
		return returnval;
	}

	/**
	 * Line squares are ignored, and entries are not compared with the solution.
	 */
	public Boolean isCompleted() {
		for (int y = 0; y < Y_SIZE; y++) {
			for (int x = 0; x < X_SIZE; x++) {
				Box b = this.boxes[x][y];
				if (b != null) {
					switch(b.itemType) {
					case Frill.TYPE_LINE1:
					case Frill.TYPE_LINE2:
						break;
					default:
						if (' ' == b.getEntry()) return false;
						break;
					}
				}
			}
		}
		return true;
	}

	public Word nextLetter() {
		return cursorMovement.move(this);
	}

	public boolean isAcross() {
		return across;
	}

	public Word getCurrentWord() {
		Word returnval;
		if (highlightLetter == null) {
			returnval = null;
		} else {
			returnval = new Word();
			returnval.start = this.getCurrentWordStart();
			returnval.across = this.across;
			returnval.length = this.getWordRange();
		}
		return returnval;
	}

	/**
	 * The index exception leaves b null, so the grid edge ends a word like a blocked square.
	 * Example: across from x=3 with x=4 and x=5 open and x=6 blocked, i ends at 6 and the length
	 * is 3.
	 */
	public int getWordRange(Position start, boolean across) {
		int i;
		if (across) {
			i = start.across;
			Box b;
			do {
				b = null;
				try {
					b = this.getBoxes()[++i][start.down];	
				}catch(RuntimeException e){
				}
			} while(b != null && b.itemType != Frill.TYPE_LINE1 && b.itemType != Frill.TYPE_LINE2);
			i = i - start.across;
		} else {
			i = start.down;
			Box b;
			do {
				b = null;
				try {
					b = this.getBoxes()[start.across][++i];
				}catch(RuntimeException e){
				}
			} while(b != null && b.itemType != Frill.TYPE_LINE1 && b.itemType != Frill.TYPE_LINE2);
			i = i - start.down;
		}
		return i;
	}

	public int getWordRange() {
		return this.getWordRange(this.getCurrentWordStart(),
				this.isAcross());
	}

	/**
	 * Walks back while the previous square is an open non-line box; running past the edge breaks
	 * with i at 0. A cursor at x=5 with x=4 and x=3 open and x=2 blocked gives a start at x=3.
	 */
	public Position getCurrentWordStart() {
		Position t;
		if (this.isAcross()) {
			int i = this.highlightLetter.across;
			Box b = null;
			do {
				try {
					if (this.boxes[i - 1][this.highlightLetter.down] != null && this.boxes[i - 1][this.highlightLetter.down].itemType != Frill.TYPE_LINE1 && this.boxes[i - 1][this.highlightLetter.down].itemType != Frill.TYPE_LINE2) {
						i--;
					} else {
						b = this.boxes[i][this.highlightLetter.down];
					}
				} catch (Exception e) {
					break;
				}
			} while (b == null || b.itemType == Frill.TYPE_LINE1 || b.itemType == Frill.TYPE_LINE2);
			t = new Position(i, this.highlightLetter.down);
		} else {
			int i = this.highlightLetter.down;
			Box b = null;
			do {
				try {
					if (this.boxes[this.highlightLetter.across][i - 1] != null && this.boxes[this.highlightLetter.across][i - 1].itemType != Frill.TYPE_LINE1 && this.boxes[this.highlightLetter.across][i - 1].itemType != Frill.TYPE_LINE2) {
						i--;
					} else {
						b = this.boxes[this.highlightLetter.across][i];
					}
				} catch (Exception e) {
					break;
				}
			} while (b == null || b.itemType == Frill.TYPE_LINE1 || b.itemType == Frill.TYPE_LINE2);
			t = new Position(this.highlightLetter.across, i);
		}

		return t;
	}


	public String getEntry() {
		return getEntry(false);
	}

	/**
	 * Plain mode gives exactly 90 characters with blocked squares as spaces, the layout setEntry
	 * reads back; pretty mode adds a header line, full blocks and one newline per row.
	 */
	public String getEntry(Boolean pretty) {
		String result = "";
		if (pretty) {
			result = "Visa detta i monospace eller Courier:\n";
		}
		for (int y = 0; y < Y_SIZE; y++) {
			for (int x = 0; x < X_SIZE; x++) {
				Box b = boxes[x][y];
				if (b == null) {
					result += (pretty ? "\u2588" : " ");
				} else {
					result += b.getEntry();
				}
			}
			if (pretty) result += "\n";
		}
		return result;
	}

	/**
	 * c runs over every square, blocked ones included, so their characters are consumed but
	 * dropped; strings shorter than 90 characters are ignored.
	 */
	public void setEntry(String entry) {
		int c = 0;
		if(entry.length() >= X_SIZE*Y_SIZE) {
			for (int y = 0; y < Y_SIZE; y++) {
				for (int x = 0; x < X_SIZE; x++, c++) {
					try {
						char character = entry.charAt(c);
						Box b = boxes[x][y];
						if (b != null) {
							b.setEntry(character);
						}
					} catch (Exception e) { }
				}
			}
		}
	}
	
	
}
