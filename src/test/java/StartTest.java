import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start as the phone does it, the loaded resources and help. */
public class StartTest extends GameHarness {

    @Test
    public void startReachesPressAnyKeyAndAKeyOpensTheTitleMenu() {
        start();
        assertEquals(7, num("MainCanvas.gameState"));
        for (int i = 0; i < 33; i++) {
            assertNotNull("image " + i, get("HudRenderer.images[" + i + "]"));
        }
        // actor.bin: one sheet per actor kind, each with every action its code sets
        int[] actions = {13, 8, 6, 1, 17, 1};
        assertEquals(actions.length, ((Object[]) get("MainCanvas.actorData")).length);
        for (int kind = 0; kind < actions.length; kind++) {
            assertEquals("kind " + kind, actions[kind], ((byte[]) get("MainCanvas.actorData[" + kind + "].counts")).length);
        }
        assertNotNull(get("MainCanvas.sounds[1]"));
        assertEquals(92, ((Object[]) get("MainCanvas.doorLinks")).length);
        key(KEY_5);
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
}
