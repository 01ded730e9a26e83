/*
 * Checks the followers: touching follower 1 in the start room and paging its script to a yes/no
 * prompt, recruiting it as companion, bringing it through doors, releasing it with '#', handing
 * control over with '*', and the gathering in room 11. recruitFollowerOne is also used by
 * MenuTest's save test, and each test begins from newGame. monsters[0] is the one recruited as
 * companion 1, and its cellCol tracks the room it is in.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Talking, recruiting, the companion through doors, '#', '*' and the gathering in room 11. */
public class FollowerTest extends GameHarness {

    /** Touches follower 1 in the start room and talks through its script to the yes/no prompt. */
    static void recruitFollowerOne() {
        // (120, 90) is close enough to follower 1 that nearbyFollower becomes 1 within two
        // seconds.
        place(120, 90);
        waitFor("MainCanvas.nearbyFollower", 1, 2000);
        key(KEY_5);
        assertTrue(dialogText(), dialogText().startsWith("Dialog 11"));
        // Each tap of 5 moves the script on. The second tap reaches dialog index 16, the third
        // opens prompt 1, and the fourth confirms the default choice, which the companion value
        // shows to be yes.
        key(KEY_5);
        assertEquals(16, num("MainCanvas.dialogIndex"));
        key(KEY_5);
        assertEquals(1, num("MainCanvas.promptState"));
        key(KEY_5);
        assertEquals(0, num("MainCanvas.promptState"));
        assertEquals(1, num("MainCanvas.companion"));
    }

    @Test
    public void talkingReachesThePromptAndYesMakesACompanionThatFollowsThroughDoors() {
        newGame();
        recruitFollowerOne();
        // the companion walks after the player, then comes along through the right door
        place(120, 75);
        waitFrames(15);
        walkInto(RIGHT, 1, 8);
        // cellCol 8 shows that the follower crossed into room 8 with the player.
        assertEquals(8, num("MainCanvas.monsters[0].cellCol"));
        // '#' offers to release it; yes marks it released, and it goes home once left behind
        key(POUND);
        assertEquals(2, num("MainCanvas.promptState"));
        key(KEY_5);
        // Release sets companion back to -1 and marks the follower with charges 1. Once the player
        // leaves it behind, charges drops to 0 and the follower is back in room 9 at x 120.
        assertEquals(-1, num("MainCanvas.companion"));
        assertEquals(1, num("MainCanvas.monsters[0].charges"));
        place(132, 75);
        walkInto(RIGHT, 1, 7);
        assertEquals(9, num("MainCanvas.monsters[0].cellCol"));
        assertEquals(0, num("MainCanvas.monsters[0].charges"));
        assertEquals(120, num("MainCanvas.monsters[0].posX") >> 8);
    }

    @Test
    public void noAnswersThePromptWithoutRecruiting() {
        newGame();
        place(120, 90);
        waitFor("MainCanvas.nearbyFollower", 1, 2000);
        key(KEY_5);
        key(KEY_5);
        key(KEY_5);
        assertEquals(1, num("MainCanvas.promptState"));
        // Key 6 moves the choice from 0 to 1, the no row, and 5 then confirms it.
        key(KEY_6);
        assertEquals(1, num("MainCanvas.promptChoice"));
        key(KEY_5);
        assertEquals(-1, num("MainCanvas.companion"));
        // the script has moved on to its closing entry
        assertEquals(2, num("MainCanvas.slotStates[0][0]"));
    }

    @Test
    public void starHandsControlToTheCompanionAndBack() {
        newGame();
        recruitFollowerOne();
        waitFrames(10);
        // While '*' gives control to follower 1, holding 4 moves only the follower left, and the
        // player's x stays where it was.
        key(STAR);
        assertEquals(1, num("MainCanvas.activeFollower"));
        int playerX = x();
        int followerX = num("MainCanvas.monsters[0].posX") >> 8;
        hold(KEY_4, 8);
        assertEquals(playerX, x());
        assertTrue(num("MainCanvas.monsters[0].posX") >> 8 < followerX);
        key(STAR);
        assertEquals(0, num("MainCanvas.activeFollower"));
    }

    @Test
    public void theCompanionGathersInRoom11AndWithEveryoneThereRow41Opens() {
        newGame();
        recruitFollowerOne();
        // From (105, 104) a held up passes the main door into room 11, as RoomTest's door test
        // also shows.
        place(105, 104);
        waitFrames(15);
        holdUntil(UP, "room 11", is("MainCanvas.roomNum", 11), 3000);
        assertEquals(11, num("MainCanvas.monsters[0].cellCol"));
        assertEquals(1, num("MainCanvas.monsters[0].escapeCount"));
        // companion returning to -1 marks the follower as settled at (28, 78). With every follower
        // there, ready is set and doorLinks[41][6] drops from 1 to 0.
        waitFor("MainCanvas.companion", -1, 10000);
        assertEquals(28, num("MainCanvas.monsters[0].posX") >> 8);
        assertEquals(78, num("MainCanvas.monsters[0].posY") >> 8);
        assertTrue(flag("MainCanvas.ready"));
        assertEquals(0, num("MainCanvas.doorLinks[41][6]"));
        assertTrue(dialogText(), dialogText().startsWith("Dialog 42"));
    }

    @Test
    public void aCompanionAloneInRoom11DoesNotOpenRow41() {
        newGame();
        set("MainCanvas.monsters[10].cellCol", 8);
        recruitFollowerOne();
        place(105, 104);
        waitFrames(15);
        hold(UP, 8);
        waitFor("MainCanvas.companion", -1, 10000);
        assertTrue(!flag("MainCanvas.ready"));
        assertEquals(1, num("MainCanvas.doorLinks[41][6]"));
        // All the digits in the dialog text are read as one number, which must fall between 36 and
        // 38.
        int dialog = Integer.parseInt(dialogText().replaceAll("[^0-9]", ""));
        assertTrue("dialog " + dialog, dialog >= 36 && dialog <= 38);
        // in room 11 the followers only say dialog 19
        closeDialog();
        // The player is put 16 pixels below monsters[2], which nearbyFollower reports as 3 once it
        // is close.
        place(num("MainCanvas.monsters[2].posX") >> 8, (num("MainCanvas.monsters[2].posY") >> 8) + 16);
        waitFor("MainCanvas.nearbyFollower", 3, 2000);
        key(KEY_5);
        assertTrue(dialogText(), dialogText().startsWith("Dialog 19"));
    }
}
