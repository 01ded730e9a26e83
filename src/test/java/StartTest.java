/*
 * Drives the game from its start and checks, by reading its fields, what start-up loads and how
 * the title menu's help screen behaves. Help is opened two steps down the title menu, and its
 * paging and its line breaks are checked. One test feeds FrameData's reader a stream whose bulk
 * reads return one byte each. Fields are read and set by path strings such as
 * MainCanvas.gameState.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** The start as the phone does it, the loaded resources and help. */
public class StartTest extends GameHarness {

    @Test
    public void startReachesPressAnyKeyAndAKeyOpensTheTitleMenu() {
        start();
        // State 7 is the state the test's name calls press any key, and start-up must rest there
        // until a key comes.
        assertEquals(7, num("MainCanvas.gameState"));
        for (int i = 0; i < 33; i++) {
            assertNotNull("image " + i, get("HudRenderer.images[" + i + "]"));
        }
        // actor.bin: one sheet per actor kind, each with every action its code sets
        int[] actions = {13, 8, 6, 1, 17, 1};
        // The sheet count must equal the table's length, so a new actor kind needs both a sheet in
        // actor.bin and an entry in actions.
        assertEquals(actions.length, ((Object[]) get("MainCanvas.actorData")).length);
        for (int kind = 0; kind < actions.length; kind++) {
            assertEquals("kind " + kind, actions[kind], ((byte[]) get("MainCanvas.actorData[" + kind + "].counts")).length);
        }
        assertNotNull(get("MainCanvas.sounds[1]"));
        assertEquals(92, ((Object[]) get("MainCanvas.doorLinks")).length);
        key(KEY_5);
        // The title menu, state 10, is waited for with a limit of 2000 rather than asserted at
        // once, so a change a few frames late still passes.
        waitFor("MainCanvas.gameState", 10, 2000);
    }

    @Test
    public void helpOpensFromTheTitleAndPagesWithinItsPages() {
        toTitle();
        key(DOWN);
        key(DOWN);
        key(SELECT);
        assertEquals(13, num("MainCanvas.gameState"));
        assertTrue(String.valueOf(get("MainCanvas.helpText")), String.valueOf(get("MainCanvas.helpText")).startsWith("2/4/6/8"));
        int last = num("MainCanvas.helpPageMax");
        assertTrue("more than one page", last >= 1);
        // Up on the first page leaves helpScroll at 0, and last + 1 downs, one more than needed,
        // leave it at last. With last 2 the downs go 0, 1, 2, 2, so both ends must clamp rather
        // than wrap.
        key(UP);
        assertEquals(0, num("MainCanvas.helpScroll"));
        for (int i = 0; i <= last; i++) {
            key(DOWN);
        }
        assertEquals(last, num("MainCanvas.helpScroll"));
        key(UP);
        assertEquals(last - 1, num("MainCanvas.helpScroll"));
        key(SOFT_RIGHT);
        assertEquals(10, num("MainCanvas.gameState"));
    }

    /** A stream that hands over one byte a read, as a phone's resource stream may. */
    static class OneByteAtATime extends FilterInputStream {
        OneByteAtATime(byte[] data) {
            super(new ByteArrayInputStream(data));
        }

        /**
         * The single-byte read() is not overridden, so only array reads come back short. A reader
         * that takes one read(byte[]) as a whole field would get a single byte, and every later
         * field would shift.
         */
        public int read(byte[] b, int off, int len) throws java.io.IOException {
            return super.read(b, off, Math.min(len, 1));
        }
    }

    @Test
    public void frameDataReadsWholeFieldsFromAStreamOfShortReads() throws Exception {
        start();
        // The assertions below pin which bytes each field must end up with, so any field read
        // short shows as shifted values.
        byte[] sheet = {
            0, 0, 1, 0, 1, 0, 2, 0, 3, 0, 4, // image id, one rectangle
            0, 1, 1, 3, 0, 0, 5, 6, 1, 2, 3, 4, 5, 6, 7, 8, // one frame: a part and both blocks
            0, 2, 2, 9, 10, 11, 12, 1, 0, 40, // entry 0: two pairs, the short of bit 1
            1, 13, 14, 0}; // entry 1: one pair
        Object data = type("FrameData").newInstance();
        data.getClass().getMethod("read", DataInputStream.class).invoke(data, new DataInputStream(new OneByteAtATime(sheet)));
        assertEquals("[0, 0, 5, 6]", Arrays.toString((byte[]) ((Object[]) fieldValue(data.getClass(), data, "commands"))[0]));
        assertEquals("[1, 2, 3, 4, 5, 6, 7, 8]", Arrays.toString((byte[]) fieldValue(data.getClass(), data, "offsets")));
        assertEquals("[9, 10, 11, 12]", Arrays.toString((byte[]) ((Object[]) fieldValue(data.getClass(), data, "pairs"))[0]));
        // extras is expected to hold eight shorts, with only the first set, to 40.
        assertEquals("[40, 0, 0, 0, 0, 0, 0, 0]", Arrays.toString((short[]) fieldValue(data.getClass(), data, "extras")));
        assertEquals("[13, 14]", Arrays.toString((byte[]) ((Object[]) fieldValue(data.getClass(), data, "pairs"))[1]));
    }

    /** Records each piece of text the help page draws, with its y. */
    static class TextRecorder extends Graphics {
        /**
         * Each entry is the drawn text, an @ and its y, so the whole drawing compares as one list
         * of strings.
         */
        final List<String> drawn = new ArrayList<String>();
        Font font = Font.getDefaultFont();

        public void drawSubstring(String s, int offset, int len, int x, int y, int anchor) {
            // Empty pieces are skipped, so a zero-length draw at a line break adds nothing the
            // expected list would have to name.
            if (len > 0) {
                drawn.add(s.substring(offset, offset + len) + "@" + y);
            }
        }

        public void drawString(String s, int x, int y, int anchor) {
        }

        public Font getFont() {
            return font;
        }

        public void setFont(Font f) {
            font = f;
        }

        public void setColor(int rgb) {
        }

        public void setClip(int x, int y, int w, int h) {
        }

        public void fillRect(int x, int y, int w, int h) {
        }

        public void drawRect(int x, int y, int w, int h) {
        }

        public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        }
    }

    @Test
    public void aHelpLineBreakAfterAPlainCharacterStartsTheNextLineCleanly() {
        toTitle();
        key(DOWN);
        key(DOWN);
        key(SELECT);
        set("MainCanvas.helpText", "a&b");
        TextRecorder g = new TextRecorder();
        // The second line's y is the first's plus the font height plus 2. With a font 13 high, b
        // is expected at 41.
        int next = 26 + Font.getDefaultFont().getHeight() + 2;
        call("HudRenderer", "drawWrappedText", g, 13, 26, 100, 100, 0);
        // Exactly two pieces are expected: the & is drawn in neither, and nothing of a or b spills
        // onto the other line.
        assertEquals(Arrays.asList("a@26", "b@" + next), g.drawn);
        key(SOFT_RIGHT);
    }
}
