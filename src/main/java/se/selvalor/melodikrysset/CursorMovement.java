/*
 * Strategies for how the Crossword cursor advances after a letter is typed and steps back after a
 * deletion; each call returns the word that was current before the step.
 */
package se.selvalor.melodikrysset;

public interface CursorMovement {

	public static final CursorMovement FOLLOW_LINE = new CursorMovement() {

		@Override
		public Crossword.Word move(Crossword board) {
			return ( board.isAcross() ? board.moveRight() : board.moveDown() );
		}

		@Override
		public Crossword.Word back(Crossword board) {
			return ( board.isAcross() ? board.moveLeft() : board.moveUp() );
		}
	};

	/**
	 * Keeps the cursor inside the current word: move does nothing on the word's last square and
	 * otherwise undoes any step that lands in a different word, and back does nothing on the
	 * word's first square.
	 */
	public static final CursorMovement ONLY_CURRENT_WORD = new CursorMovement() {

		@Override
		public Crossword.Word move(Crossword board) {
			Crossword.Position position = board.getHighlightLetter();
			Crossword.Word word = board.getCurrentWord();
			if (!(word.across && position.across == (word.start.across + word.length - 1))
					&& !(!word.across && position.down == (word.start.down + word.length - 1))) {
				FOLLOW_LINE.move(board);
				Crossword.Word newWord = board.getCurrentWord();
				if (!newWord.equals(word)) {
					board.setHighlightLetter(position);
				}
			}
			return word;
		}

		@Override
		public Crossword.Word back(Crossword board) {
			Crossword.Word word = board.getCurrentWord();
			Crossword.Position position = board.getHighlightLetter();
			if (!position.equals(word.start)) {
				FOLLOW_LINE.back(board);
			}
			return word;
		}
	};

	public Crossword.Word move(Crossword board);

	public Crossword.Word back(Crossword board);
}
