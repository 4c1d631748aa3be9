/*
 * Draws text on a MIDP Graphics by cutting glyphs out of bitmap strips. For each character it sets
 * a clip box one glyph in size at the pen, draws the whole strip shifted so only that glyph falls
 * inside the box, then moves the pen right. drawCapsText and measureWidth share the parallel
 * glyphWidths/glyphOffsets tables for variable-width strips the caller passes in, while
 * drawGameText uses fixed 6-pixel cells in gameTextImage. loadFontImages must run first, because
 * it sets spaceWidth, glyphHeight and letterSpacing, which stay 0 until then. Each draw call ends
 * by resetting the clip to 176 by 208 from the origin.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont{
	/**
	 * drawCapsText passes its anchor straight to drawImage; 20 is Graphics.TOP | Graphics.LEFT and
	 * MIDP reads an anchor of 0 the same way, so glyphs are placed by their top-left corner either
	 * way.
	 */
	static final int CENTER_ALIGN = 20;
	static final int LEFT_ALIGN = 0;
	/**
	 * Every gameTextImage cell is charWidth wide: drawGameText multiplies a letter or digit index
	 * by it to find the cell's column, and most characters advance the pen by it.
	 */
	static final int charWidth = 6;
	static final int blankWidth = 5;
	/**
	 * Height of one gameTextImage row and of every drawGameText clip: letters sit at offset 0,
	 * digits one lineHeight down, punctuation two lineHeights down.
	 */
	static final int lineHeight = 5;
	static final int byteWidth = 6;
	static final int caseWidth = 7;
	static final int gotoWidth = 8;
	static final int elseWidth = 12;
	
	static final int digitHeight = 3;
	/**
	 * drawGameText advances by this after an apostrophe or a period, instead of a full charWidth.
	 */
	static final int pairSpacing = 2;
	static final int symbolWidth = 5;
	/**
	 * spaceWidth, glyphHeight and letterSpacing stay 0 until loadFontImages sets them to 6, 7 and
	 * 1; with glyphHeight 0, every drawCapsText clip is empty and nothing appears.
	 */
	static int spaceWidth = 0;
	static int glyphHeight = 0;
	static int letterSpacing = 0;

	/**
	 * Fixed-cell strip drawn by drawGameText; it stays null if loading fails or never runs.
	 */
	public static Image gameTextImage;
	
	/**
	 * glyphWidths and glyphOffsets are parallel. Entry i holds a glyph's pixel width and its left
	 * column in the strip: 0-25 are A-Z, 26-35 are digits (offsets restart at 0 on the digit row),
	 * 36 is %, and 38-42 are . + - ? ! after it.
	 */
	static final int glyphWidths[] ={6,6,6,6,6,6,6,6,5,3,5,5,7,5,6,6,6,6,6,5,6,6,
		7,7,7,7,5,1,5,5,5,5,5,5,5,5,5,5,2,5,5,5,1};
	
	/**
	 * Left pixel column of each glyph in its strip; drawCapsText subtracts it from the pen x so
	 * that column lands on x. For '9' (index 35) the strip is drawn at x-41, and the 5-pixel clip
	 * shows columns 41 to 45.
	 */
	static final int glyphOffsets[] = {0,6,12,18,24,30,36,42,48,53,56,61,66,73,78,84,
		90,96,102,108,113,119,125,132,139,146,0,5,6,11,16,21,26,31,36,41,84,78,89,91,96,101,106};
	
	//Load all font images
	static void loadFontImages(){
		// The metrics are set before the try, so they hold even if an image fails to load.
		spaceWidth = 6;
		glyphHeight = 7;
		letterSpacing = 1;
		try{
		// Images load in this order; if one throws, the later ones are not tried and stay null,
		// and the exception is only printed.
		pinkCapsImage = Image.createImage("/text/pinkcaps.png");
		greenCapsImage = Image.createImage("/text/greencaps.png");
		gameTextImage = Image.createImage("/text/gametext.png");
		}catch(Exception e){System.out.println("Exception while loading font images...");}
	}
	
	public static Image greenCapsImage;
	public static Image pinkCapsImage;
	
	/**
	 * Draws text from a variable-width strip chosen by the caller, where capsHeight is how far
	 * down the strip the letter row starts. text must not be null, and lower case is drawn with
	 * the capital glyphs.
	 */
	static void drawCapsText(Graphics g, String text, int _x, int _y, int _anchor,
	int capsHeight, Image image){
		int x = _x;
		int y = _y;
		// Centering moves the start left by half the measured width: "AB" measures 6+6+1 = 13, so
		// x moves 6 left after integer division.
		if(_anchor == CENTER_ALIGN) x -=measureWidth(text)/2;
		text = text.toUpperCase();
		for(int s = 0; s < text.length(); ++s){
			char key = text.charAt(s);
			if(key >= 'A' && key <= 'Z'){
				//Draw uppercase characters
				int index = key - 65;
				// Clip to the glyph's box at the pen, then draw the strip shifted left by the
				// glyph's column and up by capsHeight. 'M' (index 12) is 7 pixels wide starting at
				// column 66.
				g.setClip(x,y,glyphWidths[index],glyphHeight);
				g.drawImage(image,x-glyphOffsets[index],y-capsHeight,_anchor);
				x += glyphWidths[index] + letterSpacing;
			}else if(key > 47 && key < 58){
				//Draw numeral characters
				int index = key - 22;
				// key - 22 maps '0' (48) to 26, the first digit entry; digits lie 8 pixels down
				// the strip, so they use digitTop rather than capsHeight.
				int digitTop = 8;
				g.setClip(x,y,glyphWidths[index],glyphHeight);
				g.drawImage(image,x-glyphOffsets[index],y-digitTop,_anchor);
				// Since capsHeight is cleared after a digit, any letter or symbol after it in the
				// same call is drawn with no vertical shift.
				x += glyphWidths[index] + letterSpacing;
				//Characters after a numeral use no vertical offset
				capsHeight = 0;
			}
			else if(key == 37){ //%
				// % and the five symbols that follow use fixed table entries (36 and 38-42) with
				// the same capsHeight shift as letters.
				int index = 36;
				g.setClip(x,y,glyphWidths[index],glyphHeight);
				g.drawImage(image,x-glyphOffsets[index],y-capsHeight,_anchor);
				x += glyphWidths[index] + letterSpacing;
			}
			else if(key == 46){ //period
				int index = 38;
				g.setClip(x,y,glyphWidths[index],glyphHeight);
				g.drawImage(image,x-glyphOffsets[index],y-capsHeight,_anchor);
				x += glyphWidths[index] + letterSpacing;
			}
			else if(key == 43){ //+
				int index = 39;
				g.setClip(x,y,glyphWidths[index],glyphHeight);
				g.drawImage(image,x-glyphOffsets[index],y-capsHeight,_anchor);
				x += glyphWidths[index] + letterSpacing;
			}
			else if(key == 45){ //-
				int index = 40;
				g.setClip(x,y,glyphWidths[index],glyphHeight);
				g.drawImage(image,x-glyphOffsets[index],y-capsHeight,_anchor);
				x += glyphWidths[index] + letterSpacing;
			}
			else if(key == 63){ //?
				int index = 41;
				g.setClip(x,y,glyphWidths[index],glyphHeight);
				g.drawImage(image,x-glyphOffsets[index],y-capsHeight,_anchor);
				x += glyphWidths[index] + letterSpacing;
			}
			else if(key == 33){ //!
				int index =42;
				g.setClip(x,y,glyphWidths[index],glyphHeight);
				g.drawImage(image,x-glyphOffsets[index],y-capsHeight,_anchor);
				x += glyphWidths[index] + letterSpacing;
			}else{
				//Any other character is skipped as a space
				x += spaceWidth + letterSpacing;
			}
		}
		
		// Without this reset, later drawing would stay limited to the last glyph's box.
		g.setClip(0,0,176,208);
	}
	
	//Measure the width of a caps string
	static int measureWidth(String s){
		// Adds the same widths drawCapsText advances by, then letterSpacing for each gap between
		// characters: "1.5" gives 1+2+5 = 8, plus 2 gaps = 10. An empty string returns
		// -letterSpacing.
		int result = 0;
		s = s.toUpperCase();
		for(int i = 0; i < s.length(); ++i){
			char key = s.charAt(i);
			if(key >= 'A' && key <= 'Z'){
				int index = s.charAt(i)-65;
				result += glyphWidths[index];
			}else if(key > 47 && key < 58){
				// Digits, % and . + - ? ! take their own glyph widths, as drawCapsText draws them.
				result += glyphWidths[key - 22];
			}else if(key == 37){
				result += glyphWidths[36];
			}else if(".+-?!".indexOf(key) != -1){
				// The symbol's position in ".+-?!" picks entries 38-42 in the same order
				// drawCapsText uses: '?' is at position 3, so index 41, width 5.
				result += glyphWidths[38 + ".+-?!".indexOf(key)];
			}else{
				result += spaceWidth;
			}
		}
		//Add space between characters
		return result + ((s.length()-1) * letterSpacing);
	}
	
	/**
	 * Draws text from gameTextImage in 6-pixel cells; text must not be null and is uppercased
	 * first. Letters and digits find their cell as index times charWidth, while each punctuation
	 * case gives a raw pixel column in the third row.
	 */
	static void drawGameText(Graphics g, String _text, int _x, int _y, int _align){
		String text = _text.toUpperCase();		
		int x = _x;
		int y = _y;
		if(_align == CENTER_ALIGN){
			// Centering counts every character as charWidth wide (length*6/2, so "HI" starts 6
			// pixels left), leaving out the smaller advances of apostrophes, periods and unmapped
			// characters.
			x-=text.length() * charWidth/2;
		}
		int index;
		
		for(int s = 0; s < text.length(); ++s){
			char key = text.charAt(s);
			if(key < 58 && key > 47){
				//Draw numeral characters
				index = key - 48;
				g.setClip(x,y,charWidth,lineHeight);
				// Digits are in the second row: '7' draws the strip at x-42, y-5.
				g.drawImage(gameTextImage,x-(index * charWidth),y-lineHeight,0);
				x+=charWidth;
			}else if(key > 64 && key < 91){
				//Draw uppercase characters
				index = key - 65;
				g.setClip(x,y,charWidth,lineHeight);
				// Letters are in the top row with no vertical shift: 'C' draws the strip at x-12.
				g.drawImage(gameTextImage,x-(index * charWidth),y,0);
				x+=charWidth;
			}else{
				switch(key){
				//Draw punctuations
				case 33: //!
					index = 18;
					g.setClip(x,y,charWidth,lineHeight);
					// Punctuation comes from the third row, lineHeight*2 = 10 pixels down.
					g.drawImage(gameTextImage,x-index,y-lineHeight*2,0);
					x+=charWidth;
					break;
				case 35: //#
					index = 96;
					g.setClip(x,y,charWidth,lineHeight);
					g.drawImage(gameTextImage,x-index,y-lineHeight*2,0);
					x+=charWidth;
					break;
				case 36: //$
					index = 132;
					g.setClip(x,y,charWidth,lineHeight);
					g.drawImage(gameTextImage,x-index,y-lineHeight*2,0);
					x+=charWidth;
					break;
				case 37: //%
					index = 84;
					g.setClip(x,y,charWidth,lineHeight);
					g.drawImage(gameTextImage,x-index,y-lineHeight*2,0);
					x+=charWidth;
					break;
				case 38: //&
					index = 138;
					g.setClip(x,y,charWidth,lineHeight);
					g.drawImage(gameTextImage,x-index,y-lineHeight*2,0);
					x+=charWidth;
					break;
				case 39: //'
					index = 36;
					g.setClip(x,y,charWidth,lineHeight);
					g.drawImage(gameTextImage,x-index,y-lineHeight*2,0);
					// The apostrophe clips a full cell but advances only pairSpacing (2).
					x+=pairSpacing;
					break;	
				case 42: //*
					index = 90;
					g.setClip(x,y,charWidth,lineHeight);
					g.drawImage(gameTextImage,x-index,y-lineHeight*2,0);
					x+=charWidth;
					break;
				case 45: //-
					index = 42;
					g.setClip(x,y,charWidth,lineHeight);
					g.drawImage(gameTextImage,x-index,y-lineHeight*2,0);
					x+=charWidth;
					break;	
				case 63: //?
					index = 12;
					g.setClip(x,y,charWidth,lineHeight);
					g.drawImage(gameTextImage,x-index,y-lineHeight*2,0);
					x+=charWidth;
					break;
				case 64: //@
					index = 24;
					g.setClip(x,y,charWidth,lineHeight);
					g.drawImage(gameTextImage,x-index,y-lineHeight*2,0);
					x+=charWidth;
					break;
				case 47: // forward slash
					index = 78;
					g.setClip(x,y,charWidth,lineHeight);
					g.drawImage(gameTextImage,x-index,y-lineHeight*2,0);
					x+=charWidth;
					break;
				case 59: // semicolon
					index = 72;
					g.setClip(x,y,charWidth,lineHeight);
					g.drawImage(gameTextImage,x-index,y-lineHeight*2,0);
					x+=charWidth;
					break;
				case 58: // colon
					index = 66;
					g.setClip(x,y,charWidth,lineHeight);
					g.drawImage(gameTextImage,x-index,y-lineHeight*2,0);
					x+=charWidth;
					break;
				case 44: // comma
					index = 6;
					g.setClip(x,y,charWidth,lineHeight);
					g.drawImage(gameTextImage,x-index,y-lineHeight*2,0);
					x+=charWidth;
					break;
				case 40: // open parenthesis
					index = 53;
					g.setClip(x,y,charWidth,lineHeight);
					g.drawImage(gameTextImage,x-index,y-lineHeight*2,0);
					x+=charWidth;
					break;	
				case 41: // close parenthesis
					index = 58;
					g.setClip(x,y,charWidth,lineHeight);
					g.drawImage(gameTextImage,x-index,y-lineHeight*2,0);
					x+=charWidth;
					break;
				case 43: //  plus sign
					index = 102;
					g.setClip(x,y,charWidth,lineHeight);
					g.drawImage(gameTextImage,x-index,y-lineHeight*2,0);
					x+=charWidth;
					break;
				case 62: //  greater than sign
					index = 120;
					g.setClip(x,y,charWidth,lineHeight);
					g.drawImage(gameTextImage,x-index,y-lineHeight*2,0);
					x+=charWidth;
					break;
				case 61: //  equals sign
					index = 114;
					g.setClip(x,y,charWidth,lineHeight);
					g.drawImage(gameTextImage,x-index,y-lineHeight*2,0);
					x+=charWidth;
					break;
				case 60: // less than sign
					index = 108;
					g.setClip(x,y,charWidth,lineHeight);
					g.drawImage(gameTextImage,x-index,y-lineHeight*2,0);
					x+=charWidth;
					break;
				case 46: // period
					index = 0;
					g.setClip(x,y,charWidth,lineHeight);
					g.drawImage(gameTextImage,x-index,y-lineHeight*2,0);
					x+=pairSpacing;
					break;
				case 124: // vertical bar
					index = 144;
					g.setClip(x,y,charWidth,lineHeight);
					g.drawImage(gameTextImage,x-index,y-lineHeight*2,0);
					x+=charWidth;
					break;
				case 95: // underscore
					index = 42;
					g.setClip(x,y,charWidth,lineHeight);
					g.drawImage(gameTextImage,x-index,y-lineHeight*2,0);
					x+=charWidth;
					break;
				case 125: // closing brace
					index = 149;
					// Both braces clip 8 pixels wide from column 149 but advance only charWidth;
					// '}' takes the row one lineHeight down and '{' the row two lineHeights down.
					g.setClip(x,y,8,lineHeight);
					g.drawImage(gameTextImage,x-index,y-lineHeight,0);
					x+=charWidth;
					break;
				case 123: // opening brace
					index = 149;
					g.setClip(x,y,8,lineHeight);
					g.drawImage(gameTextImage,x-index,y-lineHeight*2,0);
					x+=charWidth;
					break;
									
				default: 
					// Space and every unmapped character advance blankWidth (5), one less than a
					// cell.
					x+=blankWidth;
				}				
			}
		}
		g.setClip(0,0,176,208);
	}
}
