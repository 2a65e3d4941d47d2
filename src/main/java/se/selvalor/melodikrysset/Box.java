package se.selvalor.melodikrysset;

/**
 * One grid square that can hold a letter. It keeps the solution letter, the player's entry and,
 * for numbered squares, the clue number.
 */
public class Box {
	
	/**
	 * Frill type placed in this box, see Crossword.Frill.
	 * Types 3 and 4 (lines) are not letter boxes.
	 */
	public int itemType = 0;
	/**
	 * Spill marker from a neighbouring small line:
	 * -5 - spill from the box to the left (small line 1)
	 * -6 - spill from the box above (small line 2)
	 */
	public int itemType2 = 0;
	private char solution;
	public boolean across;
	public boolean down;
	public int number;
	/**
	 * A space marks an empty square. Crossword treats ' ' as "not filled in" when checking
	 * completion and deleting.
	 */
	private char entry = ' ';
	
	public Box() {
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean returnval = true;
		if (this != obj) {
			if (obj == null) {
				returnval = false;
			} else if (getClass() != obj.getClass()) {
				returnval = false;
			} else {
				Box that = (Box) obj;
				// isAcross and isDown box to Boolean.TRUE or Boolean.FALSE, so != here compares
				// values. itemType and itemType2 are not part of equality.
				if (isAcross() != that.isAcross()) {
					returnval = false;
				} else if (getNumber()!= that.getNumber()) {
					returnval = false;
				} else if (isDown() != that.isDown()) {
					returnval = false;
				} else if (getEntry() != that.getEntry()) {
					returnval = false;
				} else if (getSolution() != that.getSolution()) {
					returnval = false;
				}
			}
		}
		return returnval;
	}
	
	@Override
	public String toString() {
		return (this.getNumber() + "" + this.getSolution() + " ");
	}

	public char getEntry() {
		return entry;
	}
	
	public char getSolution() {
		return solution;
	}
	
	public Boolean isAcross(){
		return across;
	}
	
	public Boolean isDown() {
		return down;
	}

	public int getNumber() {
		return number;
	}
	
	public void setSolution(char solution) {
		// Line squares (types 3 and 4) never take a solution letter, so they keep the default
		// char.
		if (this.itemType != Crossword.Frill.TYPE_LINE1 && this.itemType != Crossword.Frill.TYPE_LINE2) {
			this.solution = solution;
		}
	}
	
	public void setEntry(char entry) {
		this.entry = entry;
	}
	
}
