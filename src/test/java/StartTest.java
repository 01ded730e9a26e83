import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest extends GameHarness {

    @Test
    public void startReachesPressAnyKeyAndAKeyOpensTheTitleMenu() {
        start();
        assertEquals(7, num("MainCanvas.gameState"));
        for (int i = 0; i < 33; i++) {
            assertNotNull("image " + i, get("HudRenderer.images[" + i + "]"));
        }
        key(KEY_5);
        waitFor("MainCanvas.gameState", 10, 2000);
    }
}
