/*
 * Plays story sequences and checks the game's fields after each: the hideout's cutscene and fight,
 * soldiers worn down by the guide, the key door with and without its key, the balance mini-game
 * won and lost, the switch and the ladders. Shared helpers set up preconditions in a fixed order.
 * newGameWithALevel gives item 9 before anything that uses the action key, and startBalance builds
 * on it. enterTheHideout opens room 9's lock before walking in. Fields are read and written by
 * path strings, and each wait has a time limit, so a stuck sequence fails instead of hanging.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The hideout, the key door, the balance mini-game, the switch and climbing. */
public class StoryTest extends GameHarness {

    /** Through room 9's left door, its lock opened as the gathering opens it, and the cutscene skipped. */
    static void enterTheHideout() {
        set("MainCanvas.doorLinks[41][6]", 0);
        // From this spot, walking left must reach state 3, the cutscene, within 3000, with scene 0
        // and the inHideout flag set alongside it.
        place(32, 75);
        holdUntil(LEFT, "the cutscene", is("MainCanvas.gameState", 3), 3000);
        assertEquals(0, num("MainCanvas.scene"));
        assertTrue(flag("MainCanvas.inHideout"));
        // A few frames in, cutsceneTimer must be counting. The left soft key then skips ahead to
        // state 30.
        waitFrames(5);
        assertTrue(num("MainCanvas.cutsceneTimer") > 0);
        key(SOFT_LEFT);
        waitFor("MainCanvas.gameState", 30, 3000);
        // Returns only after waitForRoom(1, 10) passes, so callers start inside the hideout
        // itself.
        waitForRoom(1, 10);
    }

    @Test
    public void theHideoutPlaysItsCutsceneOnceAndIsWonByClearingIt() {
        newGame();
        enterTheHideout();
        // After the skip, the cutscene's image is expected to be null.
        assertNull(get("MainCanvas.sceneImage"));
        // The hideout holds exactly three soldiers: slots 0 to 2 are filled and slot 3 is empty.
        for (int i = 0; i < 3; i++) {
            assertNotNull("soldier " + i, get("MainCanvas.soldiers[" + i + "]"));
        }
        assertNull(get("MainCanvas.soldiers[3]"));
        // the events give the soldiers commands
        waitUntil("a soldier's command", new Condition() {
            public boolean holds() {
                for (int i = 0; i < 3; i++) {
                    // A null slot is skipped before its command is read, and any nonzero command
                    // among the three counts.
                    if (get("MainCanvas.soldiers[" + i + "]") != null && num("MainCanvas.soldiers[" + i + "].command") != 0) {
                        return true;
                    }
                }
                return false;
            }
        }, 15000);
        // worn down to nothing, the room is cleared: victory, then the title
        waitUntil("victory", new Condition() {
            // Every poll puts the player's health back to 200 and zeroes wait on all 10 soldier
            // and 20 enemy slots. This repeats until state 41, the victory.
            public boolean holds() {
                set("MainCanvas.player.health", 200);
                for (String kind : new String[] {"soldiers", "enemies"}) {
                    for (int i = 0; i < (kind.equals("soldiers") ? 10 : 20); i++) {
                        Object actor = get("MainCanvas." + kind + "[" + i + "]");
                        if (actor != null) {
                            setOn(actor, "wait", 0);
                        }
                    }
                }
                return num("MainCanvas.gameState") == 41;
            }
        }, 5000);
        // From victory the game must go on by itself to the title menu, state 10, within 10000.
        waitFor("MainCanvas.gameState", 10, 10000);
    }

    /**
     * The way the README gives: on the left energy tile, facing up with 5 held, the guide sprite
     * covers the corner of the player's quarter, where the soldiers stand. Called to the walls,
     * their helpers walk back into it and are cut down; each costs its soldier 5 of its 250, and
     * only under 200, after two such rounds, does the guide hurt the soldier.
     */
    @Test
    public void helpersCutDownOnTheirWayBackLeaveTheirSoldiersOpenToTheGuide() {
        newGameWithALevel();
        enterTheHideout();
        // On the left energy tile, one frame of up turns the player to action 5, and 5 is then
        // held for the whole test.
        place(41, 66);
        hold(UP, 1);
        assertEquals(5, num("MainCanvas.player.action"));
        press(KEY_5);
        // The finally releases 5 even when an assertion fails, so no later step starts with it
        // held.
        try {
            callToTheWalls();
            // From 250 at 5 a helper, 215 is seven helpers cut down for soldiers 0 and 2, and 220
            // is six for soldier 1. Still at or over 200, soldier 0 must show action 0, not yet
            // hurt.
            assertEquals(215, num("MainCanvas.soldiers[0].wait"));
            assertEquals(220, num("MainCanvas.soldiers[1].wait"));
            assertEquals(215, num("MainCanvas.soldiers[2].wait"));
            assertEquals(0, num("MainCanvas.soldiers[0].action"));
            // The second round takes them under 200, where the guide can reach them.
            callToTheWalls();
            waitUntil("soldier 0 worn by the guide", new Condition() {
                // Each poll pins soldier 0 at (46, 30), shifted left by 8 like every position,
                // until it shows action 4 and a wait under 170.
                public boolean holds() {
                    set("MainCanvas.soldiers[0].posX", 46 << 8);
                    set("MainCanvas.soldiers[0].posY", 30 << 8);
                    return num("MainCanvas.soldiers[0].action") == 4 && num("MainCanvas.soldiers[0].wait") < 170;
                }
            }, 5000);
        } finally {
            release(KEY_5);
        }
    }

    /** Sends the soldiers, at the corner of the player's quarter, to the walls and waits until their helpers are gone. */
    static void callToTheWalls() {
        // Soldier i is put at its pair in commandTargets[3], x at index 2i and y at 2i + 1,
        // shifted by 8 like other positions, and given command 9.
        for (int i = 0; i < 3; i++) {
            set("MainCanvas.soldiers[" + i + "].posX", num("MainCanvas.commandTargets[3][" + 2 * i + "]") << 8);
            set("MainCanvas.soldiers[" + i + "].posY", num("MainCanvas.commandTargets[3][" + (2 * i + 1) + "]") << 8);
            set("MainCanvas.soldiers[" + i + "].command", 9);
        }
        // Done when no soldier's command is 9 or more, the sign here that its helpers are gone.
        // The player's health is held at 200 meanwhile, for up to 20000.
        waitUntil("the helpers cut down", new Condition() {
            public boolean holds() {
                set("MainCanvas.player.health", 200);
                for (int i = 0; i < 3; i++) {
                    if (num("MainCanvas.soldiers[" + i + "].command") >= 9) {
                        return false;
                    }
                }
                return true;
            }
        }, 20000);
    }

    @Test
    public void theKeyInHandUnlocksItsDoor() {
        newGame();
        // At floor 1 room 1, holding 8 must set player flag 8, the key's item number.
        enterRoom(1, 1, 72, 45);
        holdUntil(KEY_8, "the key", new Condition() {
            public boolean holds() {
                return flag("MainCanvas.player.flags[8]");
            }
        }, 3000);
        // The pickup shows item 8's popup, and 5 then brings up dialog 50.
        assertEquals(8, num("MainCanvas.itemPopup"));
        key(KEY_5);
        assertTrue(dialogText(), dialogText().startsWith("Dialog 50"));
        closeDialog();
        enterRoom(0, 3, 56, 95);
        // aiMode reaching 8 is the sign of the key in hand at the door. The room must still be 3,
        // with the door's link locked at 1.
        holdUntil(KEY_8, "the key in hand", is("MainCanvas.player.aiMode", 8), 3000);
        assertEquals(3, num("MainCanvas.roomNum"));
        assertEquals(1, num("MainCanvas.doorLinks[14][6]"));
        // One press of 5 clears link 14 and link 16 together.
        key(KEY_5);
        assertEquals(0, num("MainCanvas.doorLinks[14][6]"));
        assertEquals(0, num("MainCanvas.doorLinks[16][6]"));
        assertTrue(dialogText(), dialogText().startsWith("Dialog 26"));
        closeDialog();
        // With the door open, holding 8 must carry the player through to floor 0 room 6.
        walkInto(KEY_8, 0, 6);
    }

    @Test
    public void withoutItsKeyTheDoorOnlySaysSo() {
        newGame();
        enterRoom(0, 3, 56, 95);
        // Without the key, the same approach only opens dialog 31, and the room stays 3.
        holdUntil(KEY_8, "dialog 31", new Condition() {
            public boolean holds() {
                return flag("MainCanvas.dialogOpen");
            }
        }, 3000);
        assertTrue(dialogText(), dialogText().startsWith("Dialog 31"));
        assertEquals(3, num("MainCanvas.roomNum"));
    }

    /**
     * The action key works on switches and the balance spot only once the player has a level
     * (item 9): without one it shows dialog 29 first.
     */
    static void newGameWithALevel() {
        newGame();
        // applyItem is called directly with item 9 and the player, and 5 is then pressed once, as
        // after the key's pickup popup.
        call("MainCanvas", "applyItem", 9, get("MainCanvas.player"));
        key(KEY_5);
    }

    /** Starts the balance mini-game at its spot in floor 0 room 7, holding item 3. */
    static void startBalance() {
        newGameWithALevel();
        set("MainCanvas.player.flags[3]", true);
        // Item 3 is held before entering floor 0 room 7 at the balance spot. aiMode 3 marks the
        // spot in reach, and 5 must start state 4.
        enterRoom(0, 7, 40, 60);
        waitFor("MainCanvas.player.aiMode", 3, 2000);
        key(KEY_5);
        assertEquals(4, num("MainCanvas.gameState"));
    }

    @Test
    public void theBalanceHeldToTick420UnlocksItsDoors() {
        startBalance();
        boolean down = false;
        boolean up = false;
        int downKey = KEY_4;
        int upKey = KEY_6;
        // The loop polls every 15 for as long as the mini-game, state 4, lasts.
        while (num("MainCanvas.gameState") == 4) {
            int phase = num("MainCanvas.phase");
            // At phase 2 the controls move from 4 and 6 to 2 and 8. Both old keys are released
            // first, so none stays held across the change.
            if (phase == 2 && downKey == KEY_4) {
                release(KEY_4);
                release(KEY_6);
                down = up = false;
                downKey = KEY_2;
                upKey = KEY_8;
            }
            int balance = num("MainCanvas.balance");
            int tilt = num("MainCanvas.tilt");
            // where the balance ends up if the tilt is walked back to level from here
            int predicted = balance;
            // Steps tilt one at a time back to 0, adding 3 for each step above 9, 2 above 4 and 1
            // otherwise, mirrored below 0. From balance 10 and tilt 6, steps 6 and 5 add 2 each
            // and 4 to 1 add 1 each, so predicted is 18.
            for (int s = tilt; s != 0; s += s > 0 ? -1 : 1) {
                predicted += s > 9 ? 3 : s > 4 ? 2 : s >= 0 ? 1 : s < -10 ? -3 : s < -5 ? -2 : -1;
            }
            // Down is held only while the balance would end above 0 and tilt is not negative. Up
            // is held only while it would end at or below 0 and tilt is negative. In the mixed
            // cases both keys are let go.
            boolean wantDown = predicted > 0 && tilt >= 0;
            boolean wantUp = predicted <= 0 && tilt < 0;
            // Keys change only when the wanted state differs, so a held key is not pressed again
            // each poll.
            if (wantDown != down) {
                if (wantDown) press(downKey); else release(downKey);
                down = wantDown;
            }
            if (wantUp != up) {
                if (wantUp) press(upKey); else release(upKey);
                up = wantUp;
            }
            sleep(15);
        }
        release(downKey);
        release(upKey);
        // The failure message shows introTimer, since the balance must be held to tick 420.
        assertTrue("held to the end: " + num("MainCanvas.introTimer"), flag("MainCanvas.endingUnlocked[0]"));
        // Winning clears links 15 and 17, sets aiMode to -1 and opens dialog 27.
        assertEquals(0, num("MainCanvas.doorLinks[15][6]"));
        assertEquals(0, num("MainCanvas.doorLinks[17][6]"));
        assertEquals(-1, num("MainCanvas.player.aiMode"));
        assertTrue(dialogText(), dialogText().startsWith("Dialog 27"));
    }

    @Test
    public void aLostBalanceEndsTheMiniGameWithoutUnlocking() {
        startBalance();
        // With no input, the mini-game must end in state 30 within 10000, with the balance past 50
        // either way and link 15 still locked.
        waitFor("MainCanvas.gameState", 30, 10000);
        assertTrue(Math.abs(num("MainCanvas.balance")) > 50);
        assertFalse(flag("MainCanvas.endingUnlocked[0]"));
        assertEquals(1, num("MainCanvas.doorLinks[15][6]"));
    }

    @Test
    public void theSwitchFlipsItsRowsForTheHolderOfItem1() {
        newGameWithALevel();
        // At floor 1 room 8's switch without item 1, holding 2 only brings dialog 32.
        enterRoom(1, 8, 120, 95);
        hold(KEY_2, 2);
        assertTrue(dialogText(), dialogText().startsWith("Dialog 32"));
        closeDialog();
        set("MainCanvas.player.flags[1]", true);
        // With item 1, aiMode 1 marks the switch in reach. Pressing 5 then sets field 4 of
        // objectStates rows 18 and 19, and tileMap[6][6][2], to 99, with dialog 25.
        waitFor("MainCanvas.player.aiMode", 1, 2000);
        key(KEY_5);
        assertEquals(99, num("MainCanvas.objectStates[18][4]"));
        assertEquals(99, num("MainCanvas.objectStates[19][4]"));
        assertEquals(99, num("MainCanvas.tileMap[6][6][2]"));
        assertTrue(dialogText(), dialogText().startsWith("Dialog 25"));
    }

    @Test
    public void ladderTilesLetTheGlovedPlayerClimb() {
        newGame();
        // at the foot of the ladder without the gloves: no arrows, and a dialog says why
        place(40, 90);
        // After three frames climbDirs must be 0: no arrows without flag 2, the gloves.
        waitFrames(3);
        assertEquals(0, num("MainCanvas.climbDirs"));
        hold(KEY_2, 2);
        assertTrue(dialogText(), dialogText().startsWith("Dialog 30"));
        closeDialog();
        set("MainCanvas.player.flags[2]", true);
        place(40, 90);
        // Placed again with the gloves, climbDirs must reach 8.
        waitFor("MainCanvas.climbDirs", 8, 2000);
        // up the ladder, then right along the bar to the second ladder and down it
        holdUntil(KEY_2, "climbing up", is("MainCanvas.player.action", 9), 3000);
        // 2 is held until y is 36 or less. On release the player settles to action 8, with x at 43
        // rather than the 40 it was placed at.
        press(KEY_2);
        waitUntil("high enough", new Condition() {
            public boolean holds() {
                return y() <= 36;
            }
        }, 5000);
        release(KEY_2);
        waitFor("MainCanvas.player.action", 8, 2000);
        assertEquals(43, x());
        // Holding 6 moves right until x is 81 or more and action is 8 again. Holding 8 must then
        // start the climb down, action 10, and end it off the ladder, action 5.
        holdUntil(KEY_6, "at the second ladder", new Condition() {
            public boolean holds() {
                return x() >= 81 && num("MainCanvas.player.action") == 8;
            }
        }, 5000);
        holdUntil(KEY_8, "climbing down", is("MainCanvas.player.action", 10), 2000);
        holdUntil(KEY_8, "off the ladder", is("MainCanvas.player.action", 5), 5000);
        // the other ladder's top is the climbing door to room 3
        place(40, 90);
        // From the same foot, holding 2 must pass through the top door into floor 1 room 3,
        // arriving in action 8 at x 107.
        walkInto(KEY_2, 1, 3);
        assertEquals(8, num("MainCanvas.player.action"));
        assertEquals(107, x());
    }
}
