/*
 * Checks the fight room, floor 1 room 7, through the harness: the soldiers and enemies its markers
 * spawn, the guide sprite that item 9 makes available on key 5, contact damage down to game over,
 * and the return to the title. Every test begins from newGame, so the tests share the one running
 * MIDlet but not its play state. Positions are fixed-point with eight fraction bits, so each read
 * is shifted right by 8 to get pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The fight room: spawning, the guide sprite, contact damage and game over. */
public class FightTest extends GameHarness {

    /** Item 9 through the game's own pickup, then into the fight room facing right. */
    static void armedInTheFightRoom(int x, int y) {
        newGame();
        // applyItem is called with the player as its argument, as a pickup would call it, and the
        // tap of 5 answers the popup it raises before the charge count is checked.
        call("MainCanvas", "applyItem", 9, get("MainCanvas.player"));
        key(KEY_5);
        assertEquals(1, num("MainCanvas.player.charges"));
        enterRoom(1, 7, x, y);
        hold(KEY_6, 1);
    }

    @Test
    public void markersSpawnSoldiersAndEnemiesThatDrift() {
        newGame();
        enterRoom(1, 7, 40, 90);
        assertNotNull(get("MainCanvas.soldiers[0]"));
        assertNotNull(get("MainCanvas.soldierIcons[0]"));
        assertNotNull(get("MainCanvas.enemies[0]"));
        assertNotNull(get("MainCanvas.enemyIcons[0]"));
        assertNotNull(get("MainCanvas.enemies[1]"));
        assertNull(get("MainCanvas.enemyIcons[1]"));
        assertTrue(flag("MainCanvas.enemiesAlive"));
        // an item cannot be taken while enemies are about
        waitFrames(10);
        // Ten frames after the room loads, soldier 0 must still lie within 12 pixels of (95, 32)
        // on both axes, so it moves only a little.
        int soldierX = num("MainCanvas.soldiers[0].posX") >> 8;
        int soldierY = num("MainCanvas.soldiers[0].posY") >> 8;
        assertTrue(Math.abs(soldierX - 95) <= 12 && Math.abs(soldierY - 32) <= 12);
    }

    @Test
    public void theGuideSpriteWearsASoldierDownUntilItIsDropped() {
        armedInTheFightRoom(62, 32);
        final Object soldier = get("MainCanvas.soldiers[0]");
        // Key 5 is pressed and held, not tapped, and the finally releases it so that a failed wait
        // does not leave the key down for the next test in this class.
        press(KEY_5);
        try {
            waitUntil("the guide sprite", new Condition() {
                public boolean holds() {
                    return get("MainCanvas.guideSprite") != null;
                }
            }, 2000);
            waitFrames(6);
            assertEquals(2, num("MainCanvas.guideSprite.action"));
            waitUntil("the soldier worn down", new Condition() {
                public boolean holds() {
                    // The player is put back each time the condition is polled, so it stays in
                    // place. The soldier counts as worn down once slot 0 no longer holds the same
                    // object, whether the slot became null or now holds a new one.
                    place(62, 32);
                    return get("MainCanvas.soldiers[0]") != soldier;
                }
            }, 15000);
        } finally {
            release(KEY_5);
        }
        assertNull("its icon goes with it", get("MainCanvas.soldierIcons[0]"));
        // Energy below the full 200 that item 9 gives shows the sprite spent some of it while it
        // worked.
        assertTrue(num("MainCanvas.player.energy") < 200);
        waitUntil("the guide sprite gone", new Condition() {
            public boolean holds() {
                return get("MainCanvas.guideSprite") == null;
            }
        }, 2000);
    }

    @Test
    public void withoutTheLevelTheActionKeyOnlyTalks() {
        newGame();
        enterRoom(1, 8, 40, 90);
        key(KEY_5);
        assertNull(get("MainCanvas.guideSprite"));
        // The dialog text is also the failure message, so a wrong result shows which dialog opened
        // instead.
        assertTrue(dialogText(), dialogText().startsWith("Dialog 29"));
    }

    @Test
    public void contactDamageEndsInGameOverAndTheTitle() {
        newGame();
        enterRoom(1, 7, 40, 90);
        set("MainCanvas.player.health", 6);
        waitUntil("game over", new Condition() {
            public boolean holds() {
                Object soldier = get("MainCanvas.soldiers[0]");
                // While play lasts (state 30) the player is moved onto soldier 0 on every poll, so
                // contact keeps happening until state 40 is reached.
                if (soldier != null && num("MainCanvas.gameState") == 30) {
                    place(num("MainCanvas.soldiers[0].posX") >> 8, num("MainCanvas.soldiers[0].posY") >> 8);
                }
                return num("MainCanvas.gameState") == 40;
            }
        }, 5000);
        assertTrue(num("MainCanvas.player.health") <= 0);
        // the death effect freezes the player, then the title menu returns
        waitFor("MainCanvas.player.pauseTimer", 6, 3000);
        waitFor("MainCanvas.gameState", 10, 8000);
        assertNull(get("MainCanvas.player"));
    }
}
