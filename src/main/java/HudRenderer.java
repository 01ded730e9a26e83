/*
 * Static drawing and input helpers for a 128×128 screen, all sharing one Graphics target, a
 * 34-slot image cache and per-frame counters held in static fields. Images are loaded into
 * numbered slots by loadImage and then drawn by slot through the clipping routines, which crop to
 * the screen and, for flips and rotations, go through Nokia DirectGraphics. The HUD routines for
 * help pages, chat boxes, popups, the yes/no prompt and movement arrows read their content from
 * MainCanvas fields. The graphics field must be set before any draw call. updateFrameCounter runs
 * every frame and feeds fps, and updateMemoryStats turns fps and free memory into the strings that
 * drawStats prints.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HudRenderer {
   /**
    * Created by initRandom, so that call must come before randomInRange, which dereferences it.
    */
   static Random random;
   static Font font;
   static short state;
   /**
    * Slots are indexed by byte image ids. A null slot means not loaded, and getImageWidth and
    * getImageHeight report -1 for it.
    */
   static Image[] images = new Image[34];
   static Image bufferImage;
   static Graphics graphics;
   static int frameCounter;
   static int titleText;
   /**
    * Both arrays hold 14 entries and are cleared together by the reset methods. getKeyState reads
    * only keyStates.
    */
   static byte[] keyStates = new byte[14];
   static byte[] pendingKeyStates = new byte[14];

   static long lastKeyTime = -1;
   static long keyInterval = -1;
   static int[] keySequence = new int[3];
   /**
    * Start of the current one-second measuring window. updateFrameCounter compares it against
    * MainCanvas.frameTime.
    */
   static long fpsWindowStart;
   static long currentTime;
   static long frameCount;
   static long fps;   
   /**
    * These stay null until updateMemoryStats first runs. drawText swallows the resulting
    * drawString exception, so drawStats shows nothing before then.
    */
   static String fpsText;
   static String memText;
   // hud constants
   static int HUD_FPS_X = 5;
   static int HUD_MEM_X = 60;
   static int HUD_Y = 5;

   static void initRandom() {
      try {
         random = new Random();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /*
     Renders text to the screen at specified coords
   */
   static void drawText(String str, int x, int y,  int color) {
      // Every exception is caught and ignored, so a null string or unset font draws nothing
      // instead of failing. The clip is reset to the full screen because the image routines leave
      // it narrowed to their last sprite. Anchor 20 is TOP|LEFT.
      try {
         graphics.setFont(HudRenderer.font);
         graphics.setColor(color);
         graphics.setClip(0, 0, 128, 128);
         graphics.drawString(str, x, y, 20);
      } catch (Exception e) {
      }
   }

   static void loadImage(byte index, String imgName) {
      try {
         // Loading happens only into an empty slot, so repeated calls are cheap. A resource that
         // cannot be found leaves the slot null without a message, and only other failures are
         // printed.
         if (HudRenderer.images[index] == null) {
            // The stream opened to test that the resource exists is closed again.
            InputStream in = imgName.getClass().getResourceAsStream(imgName);
            if (in != null) {
               in.close();
               // Only reached after the test stream was non-null, so createImage is attempted just
               // for a resource that opened.
               HudRenderer.images[index] = Image.createImage(imgName);
            }
         }
      } catch (Exception e) {
         System.out.println("loadImage error! imgName = " + imgName);
      }

   }

   /**
    * Alignment 0 is left, 1 is centred and 2 is right-anchored; any other value falls back to
    * centred. The string is stamped in the outline colour at all eight one-pixel neighbours before
    * the text colour is drawn on top, giving a one-pixel border. The caller's font and clip are
    * used as they stand.
    */
   static void drawOutlinedText(Graphics g, String str, int x, int y, int alignment, int outlineColor, int textColor) {
      int anchor = 0;
      switch (alignment) {
         case 0:
            anchor = Graphics.TOP | Graphics.LEFT;
            break;
         case 1:
            anchor = Graphics.TOP | Graphics.HCENTER;
            break;
         case 2:
            anchor = Graphics.TOP | Graphics.RIGHT;
            break;
         default:
            anchor = Graphics.TOP | Graphics.HCENTER;
            break;
      }
      g.setColor(outlineColor);
      g.drawString(str, x, y - 1, anchor);
      g.drawString(str, x, y + 1, anchor);
      g.drawString(str, x - 1, y, anchor);
      g.drawString(str, x + 1, y, anchor);
      g.drawString(str, x - 1, y - 1, anchor);
      g.drawString(str, x - 1, y + 1, anchor);
      g.drawString(str, x + 1, y - 1, anchor);
      g.drawString(str, x + 1, y + 1, anchor);
      g.setColor(textColor);
      g.drawString(str, x, y, anchor);

   }

   static void drawArrow(Graphics g, int startX, int startY, int direction, int color) {
      // Direction 0 draws an upward triangle with its apex 5 px above the base, and 1 draws a
      // downward one. Any other value draws nothing. The base spans startX to startX+4 with the
      // apex at startX+2. The colour is ARGB, so -65536 (0xFFFF0000) is opaque red.
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
      g.setClip(0, 0, 128, 128);
      switch (direction) {
         case 0:
            directGraphics.fillTriangle(startX, startY, startX + 2, startY - 5, startX + 4, startY, color);
            break;
         case 1:
            directGraphics.fillTriangle(startX, startY, startX + 2, startY + 5, startX + 4, startY, color);
            break;
      }

   }
   /*
     Draws one page of the help text inside a bordered box, wrapping it into
     lines that fit the given area, with scroll arrows for further pages.
   */
   static void drawWrappedText(Graphics g, int startX, int startY, int maxWidth, int maxHeight, int page) {
      // The page picks the starting character from MainCanvas.lineOffsets and decides which
      // scroll arrows appear.
      int charIndex = MainCanvas.lineOffsets[page];
      int lineCount = 0;
      // Every character is laid out on a fixed grid as wide as this full-width glyph. For example,
      // maxWidth 110 with a 12 px cell gives 9 characters per line. Each line then advances
      // lineHeight+2 pixels.
      int cellWidth = g.getFont().charWidth('是');
      int lineHeight = g.getFont().getHeight();
      int maxCharsPerLine = maxWidth / cellWidth;
      int maxLinesPerPage = maxHeight / (lineHeight + 2);
      int currentX = 0;
      int currentY = 0;
      // Clears the whole screen to black and draws a white frame before the title and text are
      // written.
      g.setColor(0);
      g.fillRect(0, 0, 128, 128);
      g.setColor(16777215);
      g.drawRect(5, 20, 120, 100);
      g.setFont(Font.getFont(0, 0, 8));
      g.drawString(MainCanvas.helpTitle, 64, 5, Graphics.TOP | Graphics.HCENTER);

      try {
         // A line is produced per pass until the text ends or the page is full. Index errors
         // inside are swallowed by the surrounding catch.
         while (charIndex < MainCanvas.helpText.length() && lineCount < maxLinesPerPage) {
            boolean hasSpecialChar = false;
            int remainingChars = maxCharsPerLine;
            // Peeks at the character just past a full line. If it is a comma, full stop,
            // exclamation mark, ellipsis or dash, in ASCII or full-width form, the line takes one
            // extra character so that punctuation does not start the next line. Near the end of
            // the text, the else branch makes the line hold whatever remains.
            if (charIndex + maxCharsPerLine + 1 < MainCanvas.helpText.length()) {
               char currentChar = MainCanvas.helpText.charAt(charIndex + maxCharsPerLine);
               if (currentChar == 44 || currentChar == '，' || currentChar == '。' || currentChar == 33 || currentChar == '！' || currentChar == '…' || currentChar == 45 || currentChar == '－') {
                  hasSpecialChar = true;
               }
            } else {
               remainingChars = MainCanvas.helpText.length() - charIndex;
            }

            int wrapPosition = 0;

            int charCount = 1;
            char newChar;
            // Characters at 176 or above build up a run in charCount. A lower character flushes
            // the run, together with itself, at grid column wrapPosition. For example, two high
            // characters followed by one low one push charCount from 1 to 3 and draw 3 characters
            // at column 0, leaving wrapPosition at 3.
            while (wrapPosition + charCount <= remainingChars + (hasSpecialChar ? 1 : 0)) {
               // '&' ends the line early; characters below 0xB0 are drawn as they are reached
               newChar = MainCanvas.helpText.charAt(charIndex + charCount + wrapPosition - 1);
               // '&' forces a line break. remainingChars shrinks to the characters consumed, '&'
               // included, so charIndex later skips past it, and the pending run before it is
               // drawn by the block after the loop.
               if (newChar == 38) {
                  remainingChars = wrapPosition + charCount;
                  break;
               }
               if (newChar >= 176) {
                  ++charCount;
               } else {
                  g.drawSubstring(MainCanvas.helpText, charIndex + wrapPosition, charCount, startX + wrapPosition * cellWidth, startY + lineCount * (lineHeight + 2), 20);
                  wrapPosition += charCount;
                  charCount = 1;
               }
            }
            // draw the remaining segment of the line
            if ((wrapPosition != 0 || charCount != 1) && wrapPosition != remainingChars + (hasSpecialChar ? 1 : 0)) {
               int segmentLength = charCount - 1;
               g.drawSubstring(MainCanvas.helpText, charIndex + wrapPosition, segmentLength, startX + wrapPosition * cellWidth, startY + lineCount * (lineHeight + 2), 20);
            }

            // Advances by the line's character count plus the borrowed punctuation slot, so the
            // next line starts right after it.
            charIndex += remainingChars + (hasSpecialChar ? 1 : 0);
            ++lineCount;
         }
      } catch (Exception e) {
      }

      // helpPageMax is treated as the last page index. A down arrow at the bottom right means more
      // pages follow, and the up arrow at the top appears on every page after the first.
      if (page < MainCanvas.helpPageMax) {
         drawArrow(g, 119, 121, 1, -65536);
      }

      if (page != 0) {
         drawArrow(g, 119, 16, 0, -65536);
      }

   }


   static int randomInRange(int min, int max) {
      // Both ends are inclusive. For example, (3,5) yields 3 plus a value in 0..2, so 3 to 5.
      // Requires max >= min.
      return min + Math.abs(random.nextInt()) % (max - min + 1);
   }

   /**
    * Actor coordinates carry 8 fractional bits, so >> 8 gives pixels. The actor is tested as a
    * point.
    */
   static boolean spriteOverlaps(int x, int y, int width, int height, Actor actor) {
      return rectsOverlap(x, y, width, height, actor.posX >> 8, actor.posY >> 8, 0, 0);
   }

   static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      // Edges count as touching, and a width or height of 0 makes a rectangle act as a point. For
      // example, (0,0,10,10) against point (10,5) returns true because 0<=10 and 10>=10.
      return x1 <= x2 + w2 && x1 + w1 >= x2 && y1 <= y2 + h2 && y1 + h1 >= y2;
   }

   static int approxDistance(int x, int y) {
      // Approximates the length of the vector (x,y) without a square root, as the larger axis plus
      // about 0.31 of the smaller one, using shifts only. For example, (30,40) gives 70-15-7+1 =
      // 49 against a true length of 50.
      int absX = Math.abs(x);
      int absY = Math.abs(y);
      int c = Math.min(absX, absY);
      return absX + absY - (c >> 1) - (c >> 2) + (c >> 4);
   }

   static void clearImageCache() {
      // Nulls every slot so that later loadImage calls reload from resources, then hints the VM to
      // free the released images.
      for(int i = 0; i < HudRenderer.images.length; ++i) {
         HudRenderer.images[i] = null;
      }

      System.gc();
   }

   static void drawStats() {
      // Labels are drawn in white and values in red, with each value offset right of its label on
      // the same row.
      drawText("FPS:", HUD_FPS_X, HUD_Y, 0xFFFFFF);
      drawText(fpsText, HUD_FPS_X + 35, HUD_Y, 0xFF0000);
      drawText("freeMem:", HUD_MEM_X, HUD_Y, 0xFFFFFF);
      drawText(memText, HUD_MEM_X + 60, HUD_Y, 0xFF0000);
   }

   static int getImageWidth(byte imageID) {
      // Returns -1 for an empty slot. drawImageClipped then computes negative draw sizes, and the
      // draw fails inside its try block.
      return HudRenderer.images[imageID] != null ? HudRenderer.images[imageID].getWidth() : -1;
   }

   static int getImageHeight(byte imageID) {
      return HudRenderer.images[imageID] != null ? HudRenderer.images[imageID].getHeight() : -1;
   }

   static void drawImageClipped(int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, int transform, byte imageID) {
      // Transforms 0–3 keep the region's width and height on screen, while 4–7 are quarter turns,
      // so the on-screen footprint swaps them. The source region is trimmed to the image bounds.
      // The clip is set to the part of the footprint inside the 128×128 screen; for example, x=-5
      // with width 20 clips to x 0, width 15. Footprints lying entirely off-screen draw nothing.
      int imgWidth = getImageWidth(imageID);
      int imgHeight = getImageHeight(imageID);
      int drawWidth = clipWidth;
      int drawHeight = clipHeight;
      int translateWidth = clipWidth;
      int translateHeight = clipHeight;
      switch (transform) {
         case 0:
         case 1:
         case 2:
         case 3:
            translateWidth = clipWidth;
            translateHeight = clipHeight;
            break;
         default:
            translateWidth = clipHeight;
            translateHeight = clipWidth;
      }

      if (clipX + clipWidth > imgWidth) {
         drawWidth = imgWidth - clipX;
      }

      if (clipY + clipHeight > imgHeight) {
         drawHeight = imgHeight - clipY;
      }

      if (clipWidth > 0 && clipHeight > 0) {
         if (y + translateHeight >= 0 && y <= 128) {
            if (x + translateWidth >= 0 && x <= 128) {
               if (y < 0) {
                  if (x < 0) {
                     graphics.setClip(0, 0, translateWidth + x, translateHeight + y);
                     graphics.clipRect(0, 0, translateWidth + x, translateHeight + y);
                  } else if (x + translateWidth > 128) {
                     graphics.setClip(x, 0, 128 - x, translateHeight + y);
                     graphics.clipRect(x, 0, 128 - x, translateHeight + y);
                  } else {
                     graphics.setClip(x, 0, translateWidth, translateHeight + y);
                     graphics.clipRect(x, 0, translateWidth, translateHeight + y);
                  }
               } else if (y + translateHeight > 128) {
                  if (x < 0) {
                     graphics.setClip(0, y, translateWidth + x, 128 - y);
                     graphics.clipRect(0, y, translateWidth + x, 128 - y);
                  } else if (x + translateWidth > 128) {
                     graphics.setClip(x, y, 128 - x, 128 - y);
                     graphics.clipRect(x, y, 128 - x, 128 - y);
                  } else {
                     graphics.setClip(x, y, translateWidth, 128 - y);
                     graphics.clipRect(x, y, translateWidth, 128 - y);
                  }
               } else if (x < 0) {
                  graphics.setClip(0, y, translateWidth + x, translateHeight);
                  graphics.clipRect(0, y, translateWidth + x, translateHeight);
               } else if (x + translateWidth > 128) {
                  graphics.setClip(x, y, 128 - x, translateHeight);
                  graphics.clipRect(x, y, 128 - x, translateHeight);
               } else {
                  graphics.setClip(x, y, translateWidth, translateHeight);
                  graphics.clipRect(x, y, translateWidth, translateHeight);
               }

               try {
                  // An empty slot or other draw failure is logged with the image id instead of
                  // being propagated.
                  drawTransformedImage(graphics, HudRenderer.images[imageID], clipX, clipY, drawWidth, drawHeight, transform, x, y, 20);
               } catch (Exception e) {
                  System.out.println("error imageID = " + imageID);
               }

            }
         }
      }
   }
   /*
      Draws a region of an image with one of eight flip/rotation transforms through DirectGraphics.
   */
   private static void drawTransformedImage(Graphics g, Image image, int startX, int startY, int clipWidth, int clipHeight, int transform, int destX, int destY, int anchor) {
      // Each rotate value is a horizontal flip, a rotation in degrees, or their sum.
      int rotate = 0;
      // The whole image is drawn transformed and shifted so that the wanted region lands at the
      // destination, while the caller's clip hides the rest. Flipping or rotating moves where the
      // region's top-left corner falls in the transformed image, so startX and startY are remapped
      // per case. For example, in case 2 with a 64 px wide image, a region at x 16 and width 16
      // mirrors to x 32. Cases 4–7 swap axes because a rotated image's width is the original
      // height.
      int previous;
      switch (transform) {
         case 0:
            rotate = 0;
            break;
         case 1:
            rotate = GameConstants.FLIP_HORIZONTAL + GameConstants.ROTATE_180;
            startY = image.getHeight() - (startY + clipHeight);
            break;
         case 2:
            rotate = GameConstants.FLIP_HORIZONTAL;
            startX = image.getWidth() - (startX + clipWidth);
            break;
         case 3:
            rotate = GameConstants.ROTATE_180;
            startX = image.getWidth() - (startX + clipWidth);
            startY = image.getHeight() - (startY + clipHeight);
            break;
         case 4:
            rotate = GameConstants.FLIP_HORIZONTAL + GameConstants.ROTATE_90;
            previous = startX;
            startX = image.getHeight() - (startY + clipHeight);
            startY = image.getWidth() - (previous + clipWidth);
            break;
         case 5:
            rotate = GameConstants.ROTATE_270;
            previous = startY;
            startY = startX;
            startX = image.getHeight() - (previous + clipHeight);
            break;
         case 6:
            rotate = GameConstants.ROTATE_90;
            previous = startX;
            startX = startY;
            startY = image.getWidth() - (previous + clipWidth);
            break;
         case 7:
            rotate = GameConstants.FLIP_HORIZONTAL + GameConstants.ROTATE_270;
            previous = startX;
            startX = startY;
            startY = previous;
      }

      // Placing the image at destination minus region offset puts the region's corner exactly on
      // (destX, destY).
      DirectUtils.getDirectGraphics(g).drawImage(image, destX - startX, destY - startY, anchor, rotate);
   }

   static void drawImageRegion(byte imgID, int x, int y, int clipX, int clipY, int w, int h) {
      // Like drawImageClipped but untransformed and without trimming to the image size. The clip
      // is cut to the on-screen part of a w×h box, and the full image is drawn shifted by (clipX,
      // clipY) so that only that region shows. For example, clipX 32 draws the sheet 32 px to the
      // left of x.
      try {
         int translateWidth = w;
         int translateHeight = h;
         if (w > 0 && h > 0) {
            if (y + translateHeight >= 0 && y <= 128) {
               if (x + w >= 0 && x <= 128) {
                  if (y < 0) {
                     if (x < 0) {
                        graphics.setClip(0, 0, translateWidth + x, translateHeight + y);
                     } else if (x + translateWidth > 128) {
                        graphics.setClip(x, 0, 128 - x, translateHeight + y);
                     } else {
                        graphics.setClip(x, 0, translateWidth, translateHeight + y);
                     }
                  } else if (y + translateHeight > 128) {
                     if (x < 0) {
                        graphics.setClip(0, y, translateWidth + x, 128 - y);
                     } else if (x + translateWidth > 128) {
                        graphics.setClip(x, y, 128 - x, 128 - y);
                     } else {
                        graphics.setClip(x, y, translateWidth, 128 - y);
                     }
                  } else if (x < 0) {
                     graphics.setClip(0, y, translateWidth + x, translateHeight);
                  } else if (x + translateWidth > 128) {
                     graphics.setClip(x, y, 128 - x, translateHeight);
                  } else {
                     graphics.setClip(x, y, translateWidth, translateHeight);
                  }

                  graphics.drawImage(HudRenderer.images[imgID], x - clipX, y - clipY, 20);
               }
            }
         }
      } catch (Exception e) {
         //if everything is ok we should never get here
      }
   }

   static byte getKeyState(byte index) {
    // Index must lie in 0..13; there is no range check.
    return keyStates[index];
   }

   static void updateFrameCounter() {
      // Counts calls and, once more than 1000 ms of MainCanvas.frameTime have passed since the
      // window opened, publishes the count as fps and starts a new window. For example, 30 calls
      // in a 1001 ms window give fps 30. frameTime must be advanced by the caller each frame.
      currentTime = MainCanvas.frameTime;
      HudRenderer.frameCount++;
      if (currentTime - fpsWindowStart > 1000L) {
         fpsWindowStart = currentTime;
         fps = HudRenderer.frameCount;
         HudRenderer.frameCount = 0L;
      }
   }

   static long getTimeMillis() {
      return System.currentTimeMillis();
   }

   // Refresh the FPS and free memory strings
   static void updateMemoryStats() {
      // Runs separately from updateFrameCounter, so the text shows the last published fps until
      // this is called again.
      fpsText = String.valueOf(fps);
      memText = String.valueOf(Runtime.getRuntime().freeMemory());
   }

   static void resetKeyStates() {
      int i;
     // Clears all 14 entries in both the current and pending arrays.
     for (i = 0; i < 14; i++){
       keyStates[i] = 0;
       pendingKeyStates[i] = 0;
     }
   }

   static void resetKeyStatesExceptSome() {
   // Entries 4, 6, 8, 10 and 11 keep their state in both arrays, and all others are cleared.
   int[] excludeIndices = {8, 4, 6, 10, 11};
     for (int i = 0; i < 14; i++) {
      boolean shouldReset = true;
      for (int index : excludeIndices) {
        if (i == index) {
          shouldReset = false;
          break;
        }
      }
      if (shouldReset) {
        keyStates[i] = 0;
        pendingKeyStates[i] = 0;
      }
    }
   }

   static void resetKeyStatesExceptOthers() {
    // Same as resetKeyStatesExceptSome but keeps entries 4, 5, 6, 10 and 11, so entry 5 survives
    // here while entry 8 is cleared.
    int[] excludeIndices = {6, 4, 5, 10, 11};
    for (int i = 0; i < 14; i++) {
      boolean shouldReset = true;
      for (int index : excludeIndices) {
        if (i == index) {
          shouldReset = false;
          break;
        }
      }
      if (shouldReset) {
        keyStates[i] = 0;
        pendingKeyStates[i] = 0;
      }
    }
  }

  static void drawDirectionArrows() {
      graphics.setClip(0, 0, 128, 128);
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
      // Arrows blink and bob: nothing is drawn when frameCounter % 3 is 2, and on the other two
      // frames each arrow moves 0 or 2 px outward.
      if (MainCanvas.frameCounter % 3 != 2) {
         int screenX = 0;
         int screenY = 0;
         // Anchors on the player, or on follower monsters[activeFollower-1] shifted 2 px right.
         // Positions drop 8 fractional bits to get pixels.
         if (MainCanvas.activeFollower == 0) {
            screenX = MainCanvas.player.posX >> 8;
            screenY = MainCanvas.player.posY >> 8;
         } else {
            screenX = (MainCanvas.monsters[MainCanvas.activeFollower - 1].posX >> 8) + 2;
            screenY = MainCanvas.monsters[MainCanvas.activeFollower - 1].posY >> 8;
         }

         // Either bit set selects arrows: up only for values 8 to 15, down for bit 2, left for bit 1
         // and right for bit 0.
         if (MainCanvas.climbDirs / 8 == 1 || MainCanvas.exitDirs / 8 == 1) {
            // Up arrow: apex 13 px above the anchor and 18 px left of it, drawn in opaque green
            // (0xFF00FF00). All four arrows are grouped around screenX-18.
            directGraphics.fillTriangle(
               screenX - 18, 
               screenY - 13 - MainCanvas.frameCounter % 3 * 2, 
               screenX - 23, 
               screenY - 7 - MainCanvas.frameCounter % 3 * 2, 
               screenX - 13, 
               screenY - 7 - MainCanvas.frameCounter % 3 * 2, 
               -16711936);
         }

         if (MainCanvas.climbDirs % 8 / 4 == 1 || MainCanvas.exitDirs % 8 / 4 == 1) {
            // Down arrow, mirroring the up arrow below the anchor.
            directGraphics.fillTriangle(
               screenX - 18, 
               screenY + 13 + MainCanvas.frameCounter % 3 * 2, 
               screenX - 23, 
               screenY + 8 + MainCanvas.frameCounter % 3 * 2, 
               screenX - 13, 
               screenY + 8 + MainCanvas.frameCounter % 3 * 2, 
               -16711936);
         }

         if (MainCanvas.climbDirs % 4 / 2 == 1 || MainCanvas.exitDirs % 4 / 2 == 1) {
            // Left arrow, with its apex 27 px left of the anchor and its base 5 px to the right of
            // that.
            directGraphics.fillTriangle(
               screenX - 27 - MainCanvas.frameCounter % 3 * 2, 
               screenY, 
               screenX - 22 - MainCanvas.frameCounter % 3 * 2, 
               screenY + 5, 
               screenX - 22 - MainCanvas.frameCounter % 3 * 2, 
               screenY - 5, 
               -16711936);
         }

         if (MainCanvas.climbDirs % 2 == 1 || MainCanvas.exitDirs % 2 == 1) {
            // Right arrow, with its apex 9 px left of the anchor, moving right as it bobs.
            directGraphics.fillTriangle(
               screenX - 9 + MainCanvas.frameCounter % 3 * 2, 
               screenY, 
               screenX - 14 + MainCanvas.frameCounter % 3 * 2, 
               screenY + 5, 
               screenX - 14 + MainCanvas.frameCounter % 3 * 2, 
               screenY - 5, 
               -16711936);
         }
      }
   }

   /**
    * The pointer sits on the left when the speaker matches the active side (activeFollower 0 with
    * dialogId 0, or both positive), and on the right otherwise.
    */
   static void drawChatBox() {
    graphics.setClip(0, 0, 128, 128);
    // The box occupies the bottom strip (y 92–127). It is filled black when dialogId is 0 and
    // filled with a second colour for any other value.
    if (MainCanvas.dialogId == 0) {
        graphics.setColor(0);
    } else {
        graphics.setColor(2896274);
    }
    graphics.fillRoundRect(1, 92, 125, 35, 8, 8);
    if (MainCanvas.dialogId == 0) {
        graphics.setColor(8975438);
    } else if (MainCanvas.dialogId > 0) {
        graphics.setColor(65535);
    }
    graphics.drawRoundRect(2, 93, 122, 32, 8, 8);
    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
    if ((MainCanvas.activeFollower == 0 && MainCanvas.dialogId == 0) || (MainCanvas.activeFollower > 0 && MainCanvas.dialogId > 0)) {
        if (MainCanvas.dialogId == 0) {
            directGraphics.fillTriangle(40, 85, 49, 93, 58, 93, -7801778);
        } else if (MainCanvas.dialogId > 0) {
            directGraphics.fillTriangle(40, 85, 49, 93, 58, 93, -16711681);
        }
    } else if (MainCanvas.dialogId == 0) {
        directGraphics.fillTriangle(88, 85, 79, 93, 70, 93, -7801778);
    } else if (MainCanvas.dialogId > 0) {
        directGraphics.fillTriangle(88, 85, 79, 93, 70, 93, -16711681);
    }
   if (MainCanvas.dialogId == 0) {
      graphics.setColor(8975438);
  } else if (MainCanvas.dialogId > 0) {
      graphics.setColor(13421772);
   }
   // Shows up to two lines of 8 characters each, starting at dialogIndex. For example, with
   // dialogLength 20, index 0 leaves 20 > 16 and shows characters 0–7 and 8–15, while index 4
   // leaves exactly 16 and shows 4–11 and 12–19.
   if (MainCanvas.dialogLength - MainCanvas.dialogIndex > 16) {
      graphics.drawString(MainCanvas.dialogBuffer.toString().substring(MainCanvas.dialogIndex, MainCanvas.dialogIndex + 8), 15, 96, 0);
      graphics.drawString(MainCanvas.dialogBuffer.toString().substring(MainCanvas.dialogIndex + 8, MainCanvas.dialogIndex + 16), 15, 111, 0);
   } else if (MainCanvas.dialogLength - MainCanvas.dialogIndex > 8) {
      graphics.drawString(MainCanvas.dialogBuffer.toString().substring(MainCanvas.dialogIndex, MainCanvas.dialogIndex + 8), 15, 96, 0);
      graphics.drawString(MainCanvas.dialogBuffer.toString().substring(MainCanvas.dialogIndex + 8, MainCanvas.dialogLength), 15, 111, 0);
  } else {
      graphics.drawString(MainCanvas.dialogBuffer.toString().substring(MainCanvas.dialogIndex, MainCanvas.dialogLength), 15, 96, 0);
  }
  // Draw the speaker portrait
  if (MainCanvas.dialogId == 0) {
      if (MainCanvas.activeFollower == 0) {
          HudRenderer.drawImageRegion((byte)21, 8, 68, 0, 0, 26, 26);
      } else if (MainCanvas.activeFollower > 0) {
          HudRenderer.drawImageRegion((byte)21, 94, 68, 0, 0, 26, 26);
      }
  } else if (MainCanvas.dialogId > 0) {
      if (MainCanvas.activeFollower > 0) {
          HudRenderer.drawImageRegion((byte)21, 8, 68, 26, 0, 26, 26);
      } else if (MainCanvas.activeFollower == 0) {
          HudRenderer.drawImageRegion((byte)21, 94, 68, 26, 0, 26, 26);
      }
  }
}
    //
    // Item pickup popup 
    //
    static void drawItemPopup(int itemId) {
    // The box width grows with the item name: 10 px plus 12 per character, with 2 extra characters
    // for the prefix. For example, a 3-character name gives 70 px, starting at x 29 so that it is
    // centred on 64.
    String prefix = "获得";
    int boxWidth = 10 + (12 * (MainCanvas.itemNames[itemId].length() + 2));
    int centerX = 64;
    int iconX = 56;
    int topPadding = 35;
    graphics.setClip(0, 0, 128, 128);
    graphics.setColor(0);  
    graphics.fillRoundRect(centerX - (boxWidth / 2), topPadding, boxWidth, 40, 8, 8);
    graphics.setColor(0xFFCCFF);  
    graphics.drawRoundRect(centerX - (boxWidth / 2) + 1, topPadding + 1, boxWidth - 3, 37, 8, 8);
    // For item 9, the upgrade prefix replaces the default when the player already has more than
    // one charge and no follower is active.
    if (itemId == 9 && MainCanvas.player.charges > 1 && MainCanvas.activeFollower == 0) {
        prefix = "升级";
    }
    graphics.drawString(prefix + MainCanvas.itemNames[itemId], centerX - (boxWidth / 2) + 5, topPadding + 23, 0);
    // Icons are 16×16 cells from sheet 7. Items 0–2 take columns 0–2 of the top row, items 4–8
    // share one cell and items 9 and 3 have their own. Any other id gets no icon.
    if (itemId <= 2 && itemId >= 0) {
        HudRenderer.drawImageRegion((byte)7, iconX, 40, itemId * 16, 0, 16, 16);
    } else if (itemId == 3) {
        HudRenderer.drawImageRegion((byte)7, iconX, 40, 32, 16, 16, 16);
    } else if (itemId >= 4 && itemId <= 8) {
        HudRenderer.drawImageRegion((byte)7, iconX, 40, 48, 64, 16, 16);
    } else if (itemId == 9) {
        HudRenderer.drawImageRegion((byte)7, iconX, 40, 32, 64, 16, 16);
    }
   }

   //
   // Yes/no confirmation dialog
   //
static void drawYesNoDialog() {
   // promptState 1 and 2 select the question text. Any other value draws the box and choices with
   // no question.
   graphics.setClip(0, 0, 128, 128);
   graphics.setColor(0);  // Black fill
   graphics.fillRoundRect(15, 42, 98, 47, 8, 8);
   graphics.setColor(0xFFCCFF);  // Border color
   graphics.drawRoundRect(16, 43, 95, 44, 8, 8);
   graphics.drawString("是    否", 25, 70, 0);
   graphics.setColor(0xFFFFFF);  // White text
   if (MainCanvas.promptState == 1) {
       graphics.drawString("是否 组队？", 25, 50, 0);
   } else if (MainCanvas.promptState == 2) {
       graphics.drawString("是否 解散？", 25, 50, 0);
   }
    // Draw cursor
    DirectUtils.getDirectGraphics(graphics).fillTriangle(
        23 + MainCanvas.promptChoice * 25, 77,
        19 + MainCanvas.promptChoice * 25, 73,
        19 + MainCanvas.promptChoice * 25, 81,
        0xFFFF0000  
    );
}

   static int abs(int value) {
      // Like Math.abs, Integer.MIN_VALUE comes back unchanged because its negation overflows.
      return value < 0 ? -value : value;
   }
}
