/*
 * Static drawing and utility helpers for a 176x204 screen. Most methods draw through the shared
 * static graphics field, so it must be set before they run; drawOutlinedText, drawArrow and
 * drawWrappedText take the Graphics as a parameter instead. Images are cached in a 35-slot array
 * filled by loadImage and emptied by clearImages, and the draw methods address them by slot index.
 * drawWrappedText splits text into pages, writes the last page index to GameCanvas.pageCount and
 * draws the page chosen by pageIndex. The file also holds frame-rate and free-memory counters and
 * two 14-entry byte arrays that are reset together.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsUtil {
	/**
	 * Null until initRandom runs, so randomRange needs initRandom first.
	 */
	static Random random;
	static Font font;
	static short timer;
	static Image[] images = new Image[35];
	static Image imageNew;
	static Image imageInt;
	static boolean nullFlag = false;
	static Graphics graphics;
	/**
	 * Page drawn by drawWrappedText; it indexes that method's 15-entry page-start table.
	 */
	static int pageIndex;
	static int scratch;
	/**
	 * Read through getStateByte; it is cleared together with flagBytes by the clearStates methods.
	 */
	static byte[] stateBytes = new byte[14];
	static byte[] flagBytes = new byte[14];
	static long lastTime = -1;
	static long lastTick = -1;
	static int[] pageStarts = new int[3];
	
	static long lastFpsTime, now, frameCount, fps;
	static String fpsText, memText;
	
	static void initRandom() {
		try {
			random = new Random();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void drawText(String text, int x, int y, int color) {
		try {
			graphics.setFont(font);
			graphics.setColor(color);
			// Other helpers narrow the clip, so it is widened back to the full screen before
			// drawing.
			graphics.setClip(0, 0, 176, 204);
			// Anchor 20 is TOP|LEFT, so (x, y) is the text's top-left corner.
			graphics.drawString(text, x, y, 20);
		} catch (Exception e) {}
	}

	/**
	 * Loads only into an empty slot, so a filled slot is never reloaded until clearImages. A
	 * missing resource leaves the slot null, and a failure prints the name.
	 */
	static void loadImage(byte index, String resourceName) { 
		try {
			if(images[index] == null) {
				// The stream opened to test that the resource exists is closed again.
				InputStream in = resourceName.getClass().getResourceAsStream(resourceName);
				if(in != null) {
					in.close();
					images[index] = Image.createImage(resourceName);
				}
			}
		} catch (Exception e) {
			System.out.println("loadImage error! imgName = " + resourceName);
		}
	}

	/**
	 * Alignment 0 anchors left, 1 centre and 2 right, always at the top; any other value centres.
	 * Eight copies drawn one pixel away in every direction form the outline, and the text goes on
	 * top.
	 */
	static void drawOutlinedText(Graphics graphics, String text, int x, int y, int alignment, int outlineColor, int textColor) {
		int anchor = 0;
		switch (alignment) {
		case 0:
			anchor |= 0x10|4;
			break;
		case 1:
			anchor |= 0x10|1;
			break;
		case 2:
			anchor |= 0x10|8;
			break;
		default:
			anchor |= 0x10|1;
			break;
		}
		
		graphics.setColor(outlineColor);
		graphics.drawString(text, x, y - 1, anchor);
		graphics.drawString(text, x, y + 1, anchor);
		graphics.drawString(text, x - 1, y, anchor);
		graphics.drawString(text, x + 1, y, anchor);
		graphics.drawString(text, x - 1, y - 1, anchor);
		graphics.drawString(text, x - 1, y + 1, anchor);
		graphics.drawString(text, x + 1, y - 1, anchor);
		graphics.drawString(text, x + 1, y + 1, anchor);
		
		graphics.setColor(textColor);
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * Direction 0 fills a 4-pixel-wide triangle with its tip 5 pixels above (x, y). Direction 1
	 * puts the tip 5 pixels below, and other values draw nothing.
	 */
	static void drawArrow(Graphics graphics, int x, int y, int direction, int color) {
		int dummy = 0;
		
		graphics.setColor(color);
		graphics.setClip(0, 0, 176, 204);
		
		switch (direction) {
		case 0:
			graphics.fillTriangle(x, y, x + 2, y - 5, x + 4, y);
			break;
		case 1:
			graphics.fillTriangle(x, y, x + 2, y + 5, x + 4, y);
		}
	}

	/**
	 * Blanks the screen, frames the box and draws the title, then runs two passes over the text.
	 * Every character counts as the width of one CJK glyph, so a line holds maxWidth / charWidth
	 * characters. For example, a width of 160 with 12-pixel glyphs gives 13 characters. A height
	 * of 150 with 12-pixel lines gives 150 / 14 = 10 lines per page.
	 */
	static void drawWrappedText(Graphics graphics, String text, int x, int y, int maxWidth, int maxHeight, int color, boolean dummy) {
		graphics.setClip(0, 0, 176, 204);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 204);
		graphics.setColor(0xffffff);
		graphics.drawRect(x - 1, y - 1, maxWidth + 2, maxHeight + 2);

		int[] lineStarts = new int[15];
		int charIndex = 0;
		int lineCount = 0;
		int charWidth = graphics.getFont().charWidth('\u662F');
		int fontHeight = graphics.getFont().getHeight();
		int maxCharsPerLine = maxWidth / charWidth;
		int maxLinesPerPage = maxHeight / (fontHeight + 2);
		int currentCharCount = 0;
		int currentLine = 0;
		int lineStartIndex = 0;
		char currentChar = ' ';
		
		graphics.drawString(GameCanvas.title, 88, 30, 1 | 0x10);
		
		// Calculate line breaks and the first character of each page
		while (charIndex < text.length()) {
			int punctuationOffset = 0;
			int nextCharCount = maxCharsPerLine;
			// A line holds a full line's worth only if more than that remains. If the character
			// just after it is punctuation, the line takes it too, so a line never starts with a
			// comma or stop.
			if (nextCharCount + charIndex + 1 < text.length()) {
				// Keep trailing punctuation on this line
				currentChar = text.charAt(nextCharCount + charIndex);
				if (currentChar == ',' || currentChar == '\uFF0C' || currentChar == '\u3002' || currentChar == '!' || currentChar == '\uFF01' || currentChar == '\u2026' || currentChar == '-' || currentChar == '\uFF0D') {
					punctuationOffset = 1;
				}
			} else {
				nextCharCount = text.length() - charIndex;
			}
			
			if (lineCount >= maxLinesPerPage * lineStartIndex) {
				lineStarts[lineStartIndex] = charIndex;
				lineStartIndex++;
			}
			
			charIndex += nextCharCount + punctuationOffset;
			lineCount++;
		}
		
		// Stores the index of the last page, not the count. Twenty lines give 20 / 10 - 1 = 1
		// (pages 0 and 1), while 21 lines give 2.
		GameCanvas.pageCount = (byte)(lineCount / maxLinesPerPage - ((lineCount % maxLinesPerPage == 0) ? 1 : 0));
		graphics.setClip(0, 0, 176, 204);
		
		// Draw lines for current page
		charIndex = lineStarts[pageIndex];
		lineCount = 0;
		graphics.setColor(color);
		
		while (charIndex < text.length() && lineCount < maxLinesPerPage) {
			int punctuationOffset = 0;
			int nextCharCount = maxCharsPerLine;
			if (nextCharCount + charIndex + 1 < text.length()) {
				char nextChar = text.charAt(nextCharCount + charIndex);
				if (nextChar == ',' || nextChar == '\uFF0C' || nextChar == '\u3002' || nextChar == '!' || nextChar == '\uFF01' || nextChar == '\u2026' || nextChar == '-' || nextChar == '\uFF0D') {
					punctuationOffset = 1;
				}
			} else {
				nextCharCount = text.length() - charIndex;
			}
			
			// Draws character by character at fixed columns. Each ASCII character is drawn on its
			// own. A run of non-ASCII characters keeps growing substringLength until an ASCII
			// character ends it, and the run plus that character is drawn as one string at the
			// run's first column.
			int substringIndex = 0;
			int substringLength = 1;
			while (substringIndex + substringLength <= nextCharCount + punctuationOffset) {
				char currentDrawChar = text.charAt(charIndex + substringIndex + substringLength - 1);
				// '&' ends the line early: the line length is cut to just after it, and the '&'
				// itself is not drawn.
				if (currentDrawChar == '&') {
					nextCharCount = substringIndex + substringLength;
					break;
				}
				if (currentDrawChar < '\u0080') {
					graphics.drawSubstring(text, charIndex + substringIndex, substringLength,
							x + substringIndex * charWidth,
							y + lineCount * (fontHeight + 1),
							20);
					substringIndex += substringLength;
					substringLength = 1;
				} else {
					substringLength++;
				}
			}

			// After the loop, substringLength is one past a pending non-ASCII run that reached the
			// line end. That run is drawn here without the extra count, and the step is skipped
			// when nothing is pending.
			if ((substringIndex != 0 || substringLength != 1) && substringIndex != nextCharCount + punctuationOffset) {
				graphics.drawSubstring(text, charIndex + substringIndex, substringLength - 1,
						x + substringIndex * charWidth,
						y + lineCount * (fontHeight + 1), 20);
			}
			lineCount++;
			charIndex += nextCharCount + punctuationOffset;
		}
		
		// Red down arrow while later pages exist, and red up arrow on any page after the first.
		if (pageIndex < GameCanvas.pageCount) {
			drawArrow(graphics, 167, 197, 1, -65536); // Down arrow
		}
		if (pageIndex != 0) {
			drawArrow(graphics, 167, 16, 0, -65536); // Up arrow
		}
	}

	/**
	 * Both bounds are inclusive: randomRange(3, 5) takes a remainder in 0..2 and returns 3, 4 or
	 * 5.
	 */
	static int randomRange(int minValue, int maxValue) {
		return minValue + Math.abs(random.nextInt()) % (maxValue - minValue + 1);
	}

	/**
	 * Edges are inclusive, so rectangles that only touch count as overlapping. For example,
	 * (0,0,10,10) and (10,0,5,5) overlap.
	 */
	static boolean rectsOverlap(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
		return x1 <= x2 + width2 && x1 + width1 >= x2 && y1 <= y2 + height2 && y1 + height1 >= y2;
	}

	/**
	 * Sprite coordinates carry 8 fraction bits, so >> 8 gives pixels (0x1280 becomes 18). Only the
	 * sprite's single point is tested against the rectangle.
	 */
	static boolean spriteOverlaps(int x, int y, int width, int height, Sprite sprite) {
		return rectsOverlap(x, y, width, height, sprite.x >> 8, sprite.y >> 8, 0, 0);
	}

	/**
	 * Octagonal distance estimate: the sum of the absolute values less about 0.69 times the
	 * smaller one. For (30, 40) it gives 70 - 15 - 7 + 1 = 49, against a true 50.
	 */
	static int approxDistance(int x, int y) {
		int absX = Math.abs(x);
		int absY = Math.abs(y);
		int minVal = Math.min(absX, absY);
		return absX + absY - (minVal >> 1) - (minVal >> 2) + (minVal >> 4);
	}

	/**
	 * Emptied slots make loadImage load again, and the gc request lets the old images be
	 * reclaimed.
	 */
	static void clearImages() {
		for (int i = 0; i < images.length; i++) {
			images[i] = null;
		}
		System.gc();
	}

	/**
	 * Shows the texts last built by updateStats. Before that they are null, and drawText swallows
	 * the resulting exception.
	 */
	static void drawStats() {
		drawText("FPS:", 5, 5, 0xffffff);
		drawText(fpsText, 40, 5, 0xff0000);
		drawText("freeMem:", 60, 5, 0xffffff);
		drawText(memText, 120, 5, 0xff0000);
	}

	/**
	 * Returns -1 when the slot holds no image.
	 */
	static int getImageWidth(byte index) {
		if (images[index] != null) return images[index].getWidth();
		return -1;
	}

	static int getImageHeight(byte index) {
		if (images[index] != null) return images[index].getHeight();
		return -1;
	}

	/**
	 * Directions 0 to 3 are transforms without a quarter turn, so the on-screen size stays width
	 * by height. Higher values rotate by 90 degrees and swap the two sizes.
	 */
	static void drawImageClipped(int x, int y, int srcX, int srcY, int width, int height, int direction, byte imageIndex) {
		int imageWidth = getImageWidth(imageIndex);
		int imageHeight = getImageHeight(imageIndex);
		int clipWidth = width;
		int clipHeight = height;
		int displayWidth, displayHeight;

		switch (direction) {
		default:
			displayWidth = height;
			displayHeight = width;
			break;
		case 0:
		case 1:
		case 2:
		case 3:
			displayWidth = width;
			displayHeight = height;
		}

		// Trims the source region so it does not run past the right or bottom edge of the image.
		if (srcX + width > imageWidth) clipWidth = imageWidth - srcX;
		if (srcY + height > imageHeight) clipHeight = imageHeight - srcY;
		// Skips drawing when the size is empty or the target lies wholly off the 176x204 screen.
		if (width <= 0 || height <= 0 || y + displayHeight < 0 || y > 204 || x + displayWidth < 0 || x > 176) {
			return;
		}

		// Clips to the part of the target that is on screen. For example, x = -10 with a display
		// width of 30 clips to 20 pixels starting at x 0. clipRect intersects with the same
		// rectangle, so it leaves the clip unchanged.
		if (y < 0) {
			if (x < 0) {
				graphics.setClip(0, 0, displayWidth + x, displayHeight + y);
				graphics.clipRect(0, 0, displayWidth + x, displayHeight + y);
			} else if (x + displayWidth > 176) {
				graphics.setClip(x, 0, 176 - x, displayHeight + y);
				graphics.clipRect(x, 0, 176 - x, displayHeight + y);
			} else {
				graphics.setClip(x, 0, displayWidth, displayHeight + y);
				graphics.clipRect(x, 0, displayWidth, displayHeight + y);
			}
		} else if (y + displayHeight > 204) {
			if (x < 0) {
				graphics.setClip(0, y, displayWidth + x, 204 - y);
				graphics.clipRect(0, y, displayWidth + x, 204 - y);
			} else if (x + displayWidth > 176) {
				graphics.setClip(x, y, 176 - x, 204 - y);
				graphics.clipRect(x, y, 176 - x, 204 - y);
			} else {
				graphics.setClip(x, y, displayWidth, 204 - y);
				graphics.clipRect(x, y, displayWidth, 204 - y);
			}
		} else {
			if (x < 0) {
				graphics.setClip(0, y, displayWidth + x, displayHeight);
				graphics.clipRect(0, y, displayWidth + x, displayHeight);
			} else if (x + displayWidth > 176) {
				graphics.setClip(x, y, 176 - x, displayHeight);
				graphics.clipRect(x, y, 176 - x, displayHeight);
			} else {
				graphics.setClip(x, y, displayWidth, displayHeight);
				graphics.clipRect(x, y, displayWidth, displayHeight);
			}
		}

		try {
			// A failure such as an empty slot or an out-of-range region only prints the slot
			// index.
			drawRegionFrame(graphics, images[imageIndex], srcX, srcY, clipWidth, clipHeight, (byte)direction, x, y, 20);
		} catch (Exception e) {
			System.out.println("error imageID = " + imageIndex);
		}
	}

	/**
	 * Passes frames 0 to 7 through as drawRegion transforms and turns any other value into 0,
	 * which draws without a transform.
	 */
	private static void drawRegionFrame(Graphics graphics, Image image, int x, int y, int width, int height, byte frame, int destX, int destY, int anchor) {
		int direction;
		switch (frame) {
		case 0:
			direction = 0;
			break;
		case 1:
			direction = 1;
			break;
		case 2:
			direction = 2;
			break;
		case 3:
			direction = 3;
			break;
		case 4:
			direction = 4;
			break;
		case 5:
			direction = 5;
			break;
		case 6:
			direction = 6;
			break;
		case 7:
			direction = 7;
			break;
		default:
			direction = 0;
		}
		graphics.drawRegion(image, x, y, width, height, direction, destX, destY, anchor);
	}

	/**
	 * Shows one cell of a sprite sheet. The clip is the on-screen part of the width-by-height box
	 * at (x, y), and the sheet is shifted by the offset so that only the cell at (offsetX,
	 * offsetY) falls inside the clip.
	 */
	static void drawImageAt(byte index, int x, int y, int offsetX, int offsetY, int width, int height) {
		try {
			int displayWidth = width;
			int displayHeight = height;

			if (width <= 0 || height <= 0 || y + displayHeight < 0 || y > 204 || x + displayWidth < 0 || x > 176) {
				return;
			}

			if (y < 0) {
				if (x < 0) {
					graphics.setClip(0, 0, displayWidth + x, displayHeight + y);
				} else if (x + displayWidth > 176) {
					graphics.setClip(x, 0, 176 - x, displayHeight + y);
				} else {
					graphics.setClip(x, 0, displayWidth, displayHeight + y);
				}
			} else if (y + displayHeight > 204) {
				if (x < 0) {
					graphics.setClip(0, y, displayWidth + x, 204 - y);
				} else if (x + displayWidth > 176) {
					graphics.setClip(x, y, 176 - x, 204 - y);
				} else {
					graphics.setClip(x, y, displayWidth, 204 - y);
				}
			} else {
				if (x < 0) {
					graphics.setClip(0, y, displayWidth + x, displayHeight);
				} else if (x + displayWidth > 176) {
					graphics.setClip(x, y, 176 - x, displayHeight);
				} else {
					graphics.setClip(x, y, displayWidth, displayHeight);
				}
			}

			graphics.drawImage(images[index], x - offsetX, y - offsetY, 20);
		} catch (Exception e) {}
	}

	/**
	 * The box width follows the name length: a 4-character name gives (4+2)*17+10 = 112, so the
	 * box starts at 88 - 56 = 32 and is centred on the screen. Item 9 takes the other prefix when
	 * the hero has more than one charge and slot 0 is selected.
	 */
	static void drawItemReward(int itemIndex) {
		int boxWidth = (GameCanvas.itemNames[itemIndex].length() + 2) * 17 + 10;
		graphics.setClip(0, 0, 176, 204);
		graphics.setColor(0);
		graphics.fillRoundRect(88 - boxWidth / 2, 64, boxWidth, 50, 8, 8);
		graphics.setColor(0xffccff);
		graphics.drawRoundRect(88 - boxWidth / 2 + 1, 65, boxWidth - 3, 47, 8, 8);
		String itemName = "\u83B7\u5F97";
		if (itemIndex == 9 && GameCanvas.hero.charges > 1 && GameCanvas.selectedIndex == 0) {
			itemName = "\u5347\u7EA7";
		}
		graphics.drawString(itemName + GameCanvas.itemNames[itemIndex], 88 - boxWidth / 2 + 9, 64 + 29, 0);
		// Icons are 22-pixel cells of image 7. Items 0 to 2 use the first three cells of the top
		// row and items 4 to 8 share one cell; other indices get no icon.
		if (itemIndex >= 0 && itemIndex <= 2) {
			drawImageAt((byte)7, 77, 69, itemIndex * 22, 0, 22, 22);
		} else if (itemIndex == 3) {
			drawImageAt((byte)7, 77, 69, 44, 22, 22, 22);
		} else if (itemIndex >= 4 && itemIndex <= 8) {
			drawImageAt((byte)7, 77, 69, 66, 88, 22, 22);
		} else if (itemIndex == 9) {
			drawImageAt((byte)7, 77, 69, 44, 88, 22, 22);
		}
	}

	/**
	 * Two-choice box. dialogMode 1 or 2 picks the question, and other modes show none. The red
	 * right-pointing cursor moves 27 pixels per menuChoice, so choice 0 spans x 43 to 47 and
	 * choice 1 spans x 70 to 74.
	 */
	static void drawConfirmDialog() {
		graphics.setClip(0, 0, 176, 204);
		graphics.setColor(0);
		graphics.fillRoundRect(18 + 21, 64 + 6, 98, 50, 8, 8);
		graphics.setColor(0xffccff);
		graphics.drawRoundRect(18 + 22, 64 + 7, 95, 47, 8, 8);
		graphics.drawString("\u662F    \u5426", 18 + 31, 64 + 34, 0);
		graphics.setColor(0xffffff);

		if (GameCanvas.dialogMode == 1) {
			graphics.drawString("\u662F\u5426 \u7EC4\u961F\uFF1F", 18 + 31, 64 + 14, 0);
		} else if (GameCanvas.dialogMode == 2) {
			graphics.drawString("\u662F\u5426 \u89E3\u6563\uFF1F", 18 + 31, 64 + 14, 0);
		}

		graphics.setColor(-65536);
		graphics.fillTriangle(47 + GameCanvas.menuChoice * 27, 105, 43 + GameCanvas.menuChoice * 27, 101, 43 + GameCanvas.menuChoice * 27, 109);
	}

	static byte getStateByte(byte index) {
		return stateBytes[index];
	}
	
	/**
	 * Call once per frame. When more than 1000 ms of GameCanvas.tickTime have passed, fps takes
	 * the number of frames counted in that window and the count restarts.
	 */
	static void updateFps() {
        now = GameCanvas.tickTime;
        frameCount++;
        if (now - lastFpsTime > 1000) {
        	lastFpsTime = now;
            fps = frameCount;
            frameCount = 0;
        }
    }
	
    static long currentMillis() {
        return System.currentTimeMillis();
    }
    
    /**
     * Builds the strings that drawStats shows, from the latest fps and the runtime's free memory.
     */
    static void updateStats() {
    	fpsText = String.valueOf(fps);
    	memText = String.valueOf(Runtime.getRuntime().freeMemory());
    }
    
	static void clearStates() {
		for (int i = 0; i < 14; i++) {
			stateBytes[i] = 0;
			flagBytes[i] = 0;
		}
	}
	
	/**
	 * Keeps entries 4, 6, 8, 10 and 11 in both arrays and zeroes the rest.
	 */
	static void clearStatesExceptFew() {
		for (int i = 0; i < 14; i++) {
			if (i != 8 && i != 4 && i != 6 && i != 10 && i != 11) {
				stateBytes[i] = 0;
				flagBytes[i] = 0;
			}
		}
	}
	
	/**
	 * Like clearStatesExceptFew, but keeps entry 5 instead of entry 8.
	 */
	static void clearStatesExceptSome() {
		for (int i = 0; i < 14; i++) {
			if (i != 6 && i != 4 && i != 5 && i != 10 && i != 11) {
				stateBytes[i] = 0;
				flagBytes[i] = 0;
			}
		}
	}

	/**
	 * Arrows blink, hidden when animTick % 3 is 2, and bob by 0 or 2 pixels. They sit around the
	 * hero when slot 0 is selected, otherwise around party[selectedIndex - 1], shifted 2 pixels
	 * right.
	 */
	static void drawCursorArrows() {
		int dummy1 = 0;
		int dummy2 = 0;
		graphics.setClip(0, 0, 176, 204);

		if (GameCanvas.animTick % 3 != 2) {
			int baseX, baseY;
			if (GameCanvas.selectedIndex == 0) {
				baseX = GameCanvas.hero.x >> 8;
				baseY = GameCanvas.hero.y >> 8;
			} else {
				baseX = (GameCanvas.party[GameCanvas.selectedIndex - 1].x >> 8) + 2;
				baseY = GameCanvas.party[GameCanvas.selectedIndex - 1].y >> 8;
			}

			// Each zone value is read as bits: 8 for up, 4 for down, 2 for left and 1 for right,
			// and a direction shows if either zone has its bit. For example, 10 (binary 1010)
			// shows up and left. The up test matches only values 8 to 15.
			if (GameCanvas.zoneFlagsA / 8 == 1 || GameCanvas.zoneFlagsB / 8 == 1) {
				graphics.setColor(-16711936); // Up arrow
				graphics.fillTriangle(baseX - 18, baseY - 13 - GameCanvas.animTick % 3 * 2, baseX - 23, baseY - 7 - GameCanvas.animTick % 3 * 2, baseX - 13, baseY - 7 - GameCanvas.animTick % 3 * 2);
			}
			
			if (GameCanvas.zoneFlagsA % 8 / 4 == 1 || GameCanvas.zoneFlagsB % 8 / 4 == 1) {
				graphics.setColor(-16711936); // Down arrow
				graphics.fillTriangle(baseX - 18, baseY + 13 + GameCanvas.animTick % 3 * 2, baseX - 23, baseY + 8 + GameCanvas.animTick % 3 * 2, baseX - 13, baseY + 8 + GameCanvas.animTick % 3 * 2);
			}
			
			if (GameCanvas.zoneFlagsA % 4 / 2 == 1 || GameCanvas.zoneFlagsB % 4 / 2 == 1) {
				graphics.setColor(-16711936); // Left arrow
				graphics.fillTriangle(baseX - 27 - GameCanvas.animTick % 3 * 2, baseY, baseX - 22 - GameCanvas.animTick % 3 * 2, baseY + 5, baseX - 22 - GameCanvas.animTick % 3 * 2, baseY - 5);
			}
			
			if (GameCanvas.zoneFlagsA % 2 == 1 || GameCanvas.zoneFlagsB % 2 == 1) {
				graphics.setColor(-16711936); // Right arrow
				graphics.fillTriangle(baseX - 9 + GameCanvas.animTick % 3 * 2, baseY, baseX - 14 + GameCanvas.animTick % 3 * 2, baseY + 5, baseX - 14 + GameCanvas.animTick % 3 * 2, baseY - 5);
			}
		}
	}
	
	/**
	 * Turn 0 and positive turns use different box, border and text colours. The pointer triangle
	 * sits at the left when slot 0 is selected on turn 0, or a party slot on a positive turn;
	 * otherwise it sits at the right.
	 */
	static void drawInputBox() {
		graphics.setClip(0, 0, 176, 204);
		if (GameCanvas.turn == 0) {
			graphics.setColor(0);
		} else {
			graphics.setColor(0x2C3192);
		}
		
		graphics.fillRoundRect(18, 128, 139, 44, 8, 8);
		if (GameCanvas.turn == 0) {
			graphics.setColor(0x88F44E);
		} else if (GameCanvas.turn > 0) {
			graphics.setColor(0x00FFFF);
		}
		
		graphics.drawRoundRect(19, 129, 136, 41, 8, 8);
		if (GameCanvas.selectedIndex == 0 && GameCanvas.turn == 0 || GameCanvas.selectedIndex > 0 && GameCanvas.turn > 0) {
			if (GameCanvas.turn == 0) {
				graphics.setColor(-7801778);
				graphics.fillTriangle(33, 186, 40, 172, 60, 172);
			} else if (GameCanvas.turn > 0) {
				graphics.setColor(-16711681);
				graphics.fillTriangle(33, 186, 40, 172, 60, 172);
			}
		} else {
			if (GameCanvas.turn == 0) {
				graphics.setColor(-7801778);
				graphics.fillTriangle(143, 186, 136, 172, 116, 172);
			} else if (GameCanvas.turn > 0) {
				graphics.setColor(-16711681);
				graphics.fillTriangle(143, 186, 136, 172, 116, 172);
			}
		}
		
		if (GameCanvas.turn == 0) {
			graphics.setColor(0x88F44E);
		} else if (GameCanvas.turn > 0) {
			graphics.setColor(0xCCCCCC);
		}
		
		// Shows at most 16 characters from inputStart, 8 per row. With inputStart 0 and inputEnd
		// 12, characters 0 to 7 go on the first row and 8 to 11 on the second.
		if (GameCanvas.inputEnd - GameCanvas.inputStart > 16) {
			graphics.drawString(GameCanvas.inputBuffer.toString().substring(GameCanvas.inputStart, GameCanvas.inputStart + 8), 24, 131, 0);
			graphics.drawString(GameCanvas.inputBuffer.toString().substring(GameCanvas.inputStart + 8, GameCanvas.inputStart + 16), 24, 150, 0);
		} else if (GameCanvas.inputEnd - GameCanvas.inputStart > 8) {
			graphics.drawString(GameCanvas.inputBuffer.toString().substring(GameCanvas.inputStart, GameCanvas.inputStart + 8), 24, 131, 0);
			graphics.drawString(GameCanvas.inputBuffer.toString().substring(GameCanvas.inputStart + 8, GameCanvas.inputEnd), 24, 150, 0);
		} else {
			graphics.drawString(GameCanvas.inputBuffer.toString().substring(GameCanvas.inputStart, GameCanvas.inputEnd), 24, 131, 0);
		}
	}

}
