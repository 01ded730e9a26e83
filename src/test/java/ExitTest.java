/*
 * Taps up from the title menu's first row, which wraps to row 4, selects that row, and waits up to
 * three seconds until the emulator no longer holds a context for the running MIDlet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit is the title menu's last row; it ends the MIDlet, so it has a game of its own. */
public class ExitTest extends GameHarness {

    @Test
    public void exitFromTheTitleMenuEndsTheMidlet() {
        toTitle();
        key(UP);
        assertEquals(4, num("Game.canvas.menuIndex"));
        press(SELECT);
        waitUntil("the MIDlet ended", new Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext(midlet) == null;
            }
        }, 3000);
    }
}
