/*
 * Renders a crossword grid into a cached bitmap, one cell per box of side BOX_SIZE times scale.
 * Each cell is shaded for the selected letter or word and gets its number, arrows, bar markers,
 * letter and a correct-answer image. The scale-changing methods (setScale, setLogicalScale, fitTo,
 * zoomIn, zoomOut) drop the cached bitmap, so the next draw allocates one at the new size and
 * repaints every cell. Otherwise draw can repaint only the cells of the current word and of a
 * given word. findBox maps a touch point back to a cell using the same scale, so it matches the
 * bitmap drawn at the current scale.
 */
package se.selvalor.melodikrysset;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

public class Renderer {
    /**
     * Cell side in logical pixels before scaling; at scale 1.5 a cell is (int)(30*1.5)=45 px.
     */
    private static final int BOX_SIZE = 30;
	private String TAG = "Kryss";

	/**
	 * Cached render; null means the next draw must allocate it and redraw every cell.
	 */
	private Bitmap bitmap;

    private final Paint blackBox = new Paint();
    private final Paint blackLine = new Paint();
    private final Paint currentLetterBox = new Paint();
    private final Paint currentLetterHighlight = new Paint();
    private final Paint currentWordHighlight = new Paint();
    private final Paint letterText = new Paint();
    private final Paint arrowRightText = new Paint();
    private final Paint arrowLeftText = new Paint();
    private final Paint numberText = new Paint();
    private final Paint green = new Paint();
    private final Paint white = new Paint();
    
    /**
     * Multiplier from BOX_SIZE to bitmap pixels; it starts as the screen density and is clamped to
     * 0.5..9 only inside draw and setScale.
     */
    private float scale = 1;
    /**
     * When true, draw shows each box's solution instead of the typed entry.
     */
    public boolean reveal = false;
	private Crossword board;
	private float logicalDensity;
	
	Bitmap correctBitmap;
	Rect correctSrc;
	
    public Renderer(Crossword board, float logicalDensity, Drawable correct) {
    	// Scale logical size to real screen size.
    	scale = scale * logicalDensity;
    	// Kept so a NaN scale can be reset to 1 times the density.
    	this.logicalDensity = logicalDensity;
    	
    	// Get the image we will draw as correctly filled.
    	correctBitmap = ((BitmapDrawable)correct).getBitmap();
    	// The drawable passed in must be a BitmapDrawable or the cast above throws; this source
    	// rectangle covers the whole image, which drawBox stretches over each correct cell.
    	correctSrc = new Rect(0,0,correctBitmap.getWidth(),correctBitmap.getHeight());
    	
        this.board = board;
        blackLine.setColor(Color.BLACK);		
        blackLine.setStrokeWidth(2);         

        arrowRightText.setTextAlign(Paint.Align.RIGHT);
        arrowRightText.setColor(Color.BLACK);
        arrowRightText.setAntiAlias(true);
        arrowRightText.setTypeface(Typeface.MONOSPACE);
        
        arrowLeftText.setTextAlign(Paint.Align.LEFT);
        arrowLeftText.setColor(Color.BLACK);
        arrowLeftText.setAntiAlias(true);
        arrowLeftText.setTypeface(Typeface.MONOSPACE);
        
        numberText.setTextAlign(Paint.Align.LEFT);
        numberText.setColor(Color.BLACK);
        numberText.setAntiAlias(true);
        numberText.setTypeface(Typeface.MONOSPACE);

        letterText.setTextAlign(Paint.Align.CENTER);
        letterText.setColor(Color.BLACK);
        letterText.setAntiAlias(true);
        letterText.setTypeface(Typeface.SANS_SERIF);        

        blackBox.setColor(Color.BLACK);	
        currentWordHighlight.setColor(Color.parseColor("#d8eff7"));
        currentLetterHighlight.setColor(Color.parseColor("#9ed3e5"));
        currentLetterBox.setColor(Color.parseColor("#007ac8"));
        currentLetterBox.setStrokeWidth(2);
        
        white.setTextAlign(Paint.Align.CENTER);
        white.setColor(Color.WHITE);
        white.setAntiAlias(true);
        white.setTypeface(Typeface.SANS_SERIF);
        
        green.setColor(Color.parseColor("#3cc33c"));
        green.setTextAlign(Paint.Align.CENTER);
        green.setAntiAlias(true);
        green.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
    }

    /**
     * Multiplies the current scale rather than replacing it, e.g. scale 2 with argument 1.5 gives
     * 3; a NaN argument resets it to the density instead. Nothing is clamped here, draw does that.
     */
    public float setLogicalScale(float scale) {
    	this.scale = this.scale * scale;
		if(Float.isNaN(scale))
			this.scale = 1 * logicalDensity;
    	bitmap = null;
    	return this.scale;
    }
    /**
     * Sets an absolute scale clamped to 0.5..9, e.g. 12 becomes 9 and 0.2 becomes 0.5, and drops
     * the cached bitmap.
     */
    public void setScale(float scale) {
		// NaN fails both comparisons, so it reaches the NaN test and is reset to
		// logicalDensity.
		if(scale>9)
			scale = 9;
		else if(scale<0.5)
			scale = (float) 0.5;
		else if(Float.isNaN(scale))
			scale = 1 * logicalDensity;		      		
		bitmap = null;
		this.scale = scale;
	}
    
    public float getScale() {
    	return scale;
    }
    
    /**
     * Draw the whole board.
     * @param reset	If not null, don't redraw the whole board, but only this word.
     * @return	The rendered board bitmap.
     */
    public Bitmap draw(Crossword.Word reset) {
		// An OutOfMemoryError from allocating or painting is logged and swallowed, so the returned
		// value is null if allocation failed.
		try {
	        Box cells[][] = board.getBoxes();
	        
	        // A partial update needs both a word and an existing bitmap; the clamp below is
	        // repeated here because zoomIn, zoomOut, fitTo and setLogicalScale do not clamp.
	        boolean isFullUpdate = reset==null;
	        
			// Clamp the scale.
			if(scale>9)
				scale = 9;
			else if(scale<0.5)
				scale = (float) 0.5;
			else if(Float.isNaN(scale))
				scale = 1 * logicalDensity;

			// Allocate the canvas if necessary.
			if(bitmap == null) {
				// Width follows the first index and height the second, so cells[x][y] is column x,
				// row y; a 15x15 board at scale 1.5 gives 675x675 px.
				bitmap = Bitmap.createBitmap(
						(int)(cells.length*BOX_SIZE*scale), 
						(int)(cells[0].length*BOX_SIZE*scale), 
						Bitmap.Config.ARGB_8888);
				// Starts transparent; only painted cells cover it.
				bitmap.eraseColor(Color.TRANSPARENT);
				isFullUpdate = true;
			}
	        
	        Canvas canvas = new Canvas(bitmap);
	        
			// Same truncated side that drawBox computes, so the cell origins x*size line up with
			// each box.
			int size = (int)(BOX_SIZE * scale); 
	        
	        // On a partial update currentWord is dereferenced for every cell, so a word must be
	        // selected then; a full update short-circuits before using it.
	        Crossword.Word currentWord = board.getCurrentWord();
			
	        for (int x = 0; x < cells.length; x++) {
	            for (int y = 0; y < cells[x].length; y++) {	         
					// Draw this box if not a partial update, or if either the currently selected
	            	// word or the partial-update word contain this box.
	            	if(isFullUpdate 
	            		|| currentWord.checkInWord(x, y)
	            		|| reset!=null && reset.checkInWord(x, y)) {
			            // Passes y then x as j and i, so inside drawBox i is the across index and
			            // j the down index.
			            drawBox(canvas, x*size, y*size, y, x, scale, cells[x][y], currentWord);
	            	}
	            }
	        }
		} catch (OutOfMemoryError e) {
    		Log.e(TAG, "Scale: "+scale+" Out of Memory: "+e.getMessage());
		}
		return bitmap;
	}
    
    public static class Point {
    	int x, y;
    	public Point(int x, int y) {
    		this.x = x;
    		this.y = y;
    	}
		public Point() {
		}
		/**
		 * Euclidean distance rounded to the nearest int, e.g. (0,0) to (3,4) gives 5; the casts to
		 * double keep the squared terms from overflowing int.
		 */
		public int distance(Point p) {			
			double dist = 
				Math.sqrt(
					(double)(this.x-p.x)*(this.x-p.x) + (double)(this.y-p.y)*(this.y-p.y)
				);
			return (int) Math.round(dist);
		}	
    }
    
    /**
     * Returns the underlying position in the crossword matrix for some point.
     * @param point	A point in bitmap pixel coordinates.
     * @return	A position in the crossword matrix.
     */	   
    public Crossword.Position findBox(Point point){ 
		// Integer division truncates, so with side 45 the point (100,50) maps to across 2, down 1;
		// the result is not bounds-checked against the board.
		int size = (int)(BOX_SIZE * scale);
		// A scale small enough to truncate the side to 0 would divide by zero, so a fallback size
		// is used.
		if(size==0)
			size = 7;
		int x = point.x/size;
		int y = point.y/size;
 		return new Crossword.Position(x, y);  
 	}   
    
	/**
	 * Scales to fit the board in the given axis size
	 */
	public float fitTo(int size) {
		// Scales so the first board dimension fills size pixels, e.g. 600 px over 15 cells gives
		// 600/15/30, about 1.33; not clamped here.
		bitmap = null;
		Box cells[][] = board.getBoxes();
		double calc = (double)size/cells.length/BOX_SIZE;
		scale = (float)calc;
		return scale;
	}
	
	/**
	 * Zooms in by 20%.
	 */
	public float zoomIn() {
		// The old bitmap is recycled, so a bitmap returned by an earlier draw must not be drawn
		// after zooming; zoomOut divides by the same 1.2.
		scale = (float) (scale * 1.2);
		if(bitmap!=null)
			bitmap.recycle();
		bitmap = null;
    	return scale;
	}
	public float zoomOut() {
		scale = (float) (scale / 1.2);
		if(bitmap!=null)
			bitmap.recycle();
		bitmap = null;
    	return scale;
	}
		
	private void drawBox(Canvas canvas, int x, int y,
			int j, int i,
			float scale, Box b,
			Crossword.Word currentWord) {

		// All sizes derive from one scale; at scale 1 the side is 30, number text 8 and letter
		// text 20.
		int side = (int)(BOX_SIZE * scale);
		int margin = (int)(8 * scale);
		int letterSize = (int)(20 * scale);
		numberText.setTextSize(8 * scale);
		letterText.setTextSize(20 * scale);
		
		green.setTextSize(20 * scale);
		white.setTextSize(20 * scale);

		arrowRightText.setTextSize(8 * scale);
		arrowLeftText.setTextSize(8 * scale);
		        
		// Read once per box; across is compared with i and down with j.
		Crossword.Position letterHighlightPosition = board.getHighlightLetter();
		
		// Inset one pixel on each side so the fill leaves room for the edge lines drawn at x, y,
		// x+side and y+side.
		Rect boxRect = 
			new Rect(x+1, y+1, 
			x+side-1, y+side-1); 
		// A null box is a blocked cell and gets only a black fill and its edges.
		if(b==null) {
	        canvas.drawRect(boxRect, blackBox);
	    } else {   
			// The letter highlight wins over the word highlight, which wins over plain white.
			if(letterHighlightPosition!=null && 
					letterHighlightPosition.across==i && 
					letterHighlightPosition.down==j) {
				canvas.drawRect(boxRect, currentLetterHighlight); // current letter - highlight
			} else if(currentWord!=null && currentWord.checkInWord(i,j)){
	        	canvas.drawRect(boxRect, currentWordHighlight);	// current word - highlight
	        } else {
				canvas.drawRect(boxRect, white);	// normal white
	        }
	         
			// If solution showing is enabled, and this box is right, then 
			// draw the correctBitmap over it.
			if(board.isShowErrors() && 
				b.getSolution()==b.getEntry()) {
				// The image is stretched from correctSrc onto the inset cell rectangle, over the
				// fill but under the number and letter drawn next.
				canvas.drawBitmap(correctBitmap, correctSrc, 
						new RectF(boxRect), green);
			}
			
			// The number is drawn when either flag is set; the single | evaluates both calls. Its
			// baseline is at y+margin+2, 10 px below the top at scale 1.
			if (b.isAcross() | b.isDown())
			canvas.drawText(Integer.toString(b.getNumber()), 
					x+2, 
					y+margin+2, 
					numberText);

			// Both item slots are drawn, so a box can carry two markers.
			DrawBoxItem(canvas, x, y, b.itemType, side, margin);
			DrawBoxItem(canvas, x, y, b.itemType2, side, margin);
			
			// Revealing or showing errors displays the solution in every box, not the typed entry.
			char theText = reveal || board.isShowErrors() ? 
					b.getSolution() : 
					b.getEntry();
			// Only the first item type suppresses the letter; a line type held only in itemType2
			// still gets its letter drawn.
			switch(b.itemType) {
			case Crossword.Frill.TYPE_LINE1:
			case Crossword.Frill.TYPE_LINE2:
				// No letter for these types.
				break;
			default:
				// Centred horizontally, with the baseline at 1.25 times the letter size: 25 px
				// down a 30 px box at scale 1.
				canvas.drawText(Character.toString(theText), 
						side /2 + x, 
						(int)(letterSize*1.25) + y, letterText);
			}
	    }
		
	    // Figure out the color to outline that box. Default is black,
		// but if this box contains the currently edited letter then blue.
		Paint whichPaint;
		// The blue edge needs both a highlight position and a current word.
		if(letterHighlightPosition!=null && 
			letterHighlightPosition.across==i && 
			letterHighlightPosition.down==j 
			&& currentWord!=null) {
	        whichPaint = currentLetterBox;
	    } else {
			whichPaint = blackLine;
	    }
	    
	    // If the highlight position is set and this box is adjacent to it in 
	    // one direction we don't draw the lines at all to make the highlighted
	    // box stand out more.
	    if(letterHighlightPosition==null || 
	    			i != letterHighlightPosition.across+1 ||
	    			j != letterHighlightPosition.down   ) {
			// Left edge, skipped for the cell right of the highlight, which is drawn later and
			// would otherwise paint over the highlighted cell's right edge.
			canvas.drawLine(x, y, 
				x, y+side, whichPaint);
		}
		
	    if(letterHighlightPosition==null || 
    			j != letterHighlightPosition.down+1 ||
    			i != letterHighlightPosition.across   ) {
			// Top edge, skipped for the cell below the highlight for the same reason with its
			// bottom edge.
			canvas.drawLine(x, y, 
				x+side, y, whichPaint);
		}
		
	    if(letterHighlightPosition==null || 
    			i != letterHighlightPosition.across-1 ||
    			j != letterHighlightPosition.down   ) {
			// Right edge, skipped for the cell left of the highlight.
			canvas.drawLine(x+side, y, 
				x+side, y+side, whichPaint);
		}
		
	    if(letterHighlightPosition==null || 
    			j != letterHighlightPosition.down-1 ||
    			i != letterHighlightPosition.across   ) {
			// Bottom edge, skipped for the cell above the highlight.
			canvas.drawLine(x, y+side, 
				x+side, y+side, whichPaint);
  		}
	}
	
	/**
	 * Draw an item in a box.
	 */
	private void DrawBoxItem(Canvas canvas, int x, int y, 
			int boxType, int side, int margin) {
		String arr;
		// There is no default case, so any type not listed draws nothing.
		switch(boxType) {
			// Arrow left-aligned in the bottom-left corner, with its baseline 5 px above the
			// bottom edge.
			case Crossword.Frill.TYPE_DOWNRIGHT: {				
				arr = "\u21B3";
				canvas.drawText(arr, x + 1, y - 5 + side, arrowLeftText);
				break;
			}
			// Arrow right-aligned in the top-right corner, with its baseline margin+1 below the
			// top.
			case Crossword.Frill.TYPE_RIGHTDOWN: {
				arr = "\u21B4";
				canvas.drawText(arr, x - 1 + side, y + 1 + margin, arrowRightText);
				break;
			}
			// Both double types draw one glyph in both corners.
			case Crossword.Frill.TYPE_DOUBLEDOWNRIGHT: {
				arr = "\u21B3";				
				canvas.drawText(arr, x + 1, y - 5 + side, arrowLeftText);
				canvas.drawText(arr, x - 1 + side, y + 1 + margin, arrowRightText);
				break;
			}
			case Crossword.Frill.TYPE_DOUBLERIGHTDOWN: {
				arr = "\u21B4";				
				canvas.drawText(arr, x + 1, y - 5 + side, arrowLeftText);
				canvas.drawText(arr, x - 1 + side, y + 1 + margin, arrowRightText);
				break;
			}
			// margin is reused as half the side. The offsets are fixed pixels, not scaled, so this
			// vertical bar stays 4x14 px at every zoom.
			case Crossword.Frill.TYPE_LINE2: {
				margin = side/2;
				canvas.drawRect(
					x - 2 + margin, y - 7 + margin, 
					x + 2 + margin, y + 7 + margin,
					letterText);
				break;
			}
			// Horizontal 14x4 bar centred in the cell.
			case Crossword.Frill.TYPE_LINE1: {
				margin = side/2;
				canvas.drawRect(
					x - 7 + margin, y - 2 + margin, 
					x + 7 + margin, y +2 + margin,
					letterText);
				break;
			}
			// A 10x4 bar centred on the right edge at mid-height, half in the next cell; the SPILL
			// variant below sits on the left edge.
			case Crossword.Frill.TYPE_SMALLLINE1: {
				margin = side/2;
				canvas.drawRect(
					x - 5 + side, y - 2 + margin, 
					x + 5 + side, y + 2 + margin,
					letterText);
				break;
			}
			case Crossword.Frill.TYPE_SMALLLINE1SPILL: {
				margin = side/2;
				canvas.drawRect(
					x - 5, y - 2 + margin, 
					x + 5, y + 2 + margin,
					letterText);
				break;
			}
			// A 4x10 bar centred on the top edge; SMALLLINE2 below puts it on the bottom edge.
			case Crossword.Frill.TYPE_SMALLLINE2SPILL: {
				margin = side/2;
				canvas.drawRect(
					x - 2 + margin, y - 5, 
					x + 2 + margin, y + 5,
					letterText);
				break;
			}
			case Crossword.Frill.TYPE_SMALLLINE2: {
				margin = side/2;
				canvas.drawRect(
					x - 2 + margin, y - 5 + side, 
					x + 2 + margin, y + 5 + side,
					letterText);
				break;
			}				
		}
	}

}
