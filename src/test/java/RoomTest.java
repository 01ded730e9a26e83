/*
 * Checks the start of a new game and movement within a room: walls, hazards and the room-edge
 * clamp, doors to linked rooms and a locked door, item pickups with their popups and lasting map
 * changes, the health tile, and a pushed block. Most tests use enterRoom to reload a room, which
 * shows that changes to tileMap and objectStates survive the reload.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game, walking, walls and hazards, doors, pickups and the pushable block. */
public class RoomTest extends GameHarness {

    @Test
    public void newGameStartsOutsideTheMainDoorWithItsOpeningDialog() {
        toTitle();
        key(SELECT);
        waitFor("MainCanvas.gameState", 30, 2000);
        assertEquals(1, num("MainCanvas.floorNum"));
        assertEquals(9, num("MainCanvas.roomNum"));
        assertEquals(125, x());
        assertEquals(106, y());
        assertEquals(200, num("MainCanvas.player.health"));
        assertTrue(flag("MainCanvas.dialogOpen"));
        assertTrue(dialogText(), dialogText().startsWith("Dialog 43"));
        assertEquals(43 - 1, num("MainCanvas.dialogLength"));
        // Each of the 11 followers starts at the floor and room in followerStarts entries 0 and 1,
        // at pixel 16 * entry 2 + 24 across and 16 * entry 3 + 10 down. Entries 2 and 3 equal to 2
        // and 3 give (56, 58).
        for (int i = 0; i < 11; i++) {
            String f = "MainCanvas.monsters[" + i + "]";
            String start = "MainCanvas.followerStarts[" + i + "]";
            assertEquals(num(start + "[0]"), num(f + ".cellRow"));
            assertEquals(num(start + "[1]"), num(f + ".cellCol"));
            assertEquals(16 * num(start + "[2]") + 24, num(f + ".posX") >> 8);
            assertEquals(16 * num(start + "[3]") + 10, num(f + ".posY") >> 8);
        }
        assertEquals(9, num("MainCanvas.monsters[0].cellCol"));
        assertEquals(1, num("MainCanvas.musicTrack"));
        assertNotNull("the room is baked", get("HudRenderer.bufferImage"));
        // the speeds are zeroed while the dialog shows, so a held key does not move the player
        hold(UP, 4);
        assertEquals(106, y());
    }

    @Test
    public void wallsBlockAndHazardsHurt() {
        newGame();
        // a ladder's wall is left of column 2 in row 3
        place(52, 40);
        hold(LEFT, 8);
        assertTrue("stopped at the wall: " + x(), x() >= 49 && x() <= 52);
        assertEquals(200, num("MainCanvas.player.health"));
        // the start cell has a hazard to its right
        place(125, 106);
        // Three frames to the right of x 125 stay below 129 and cost health, so the hazard both
        // blocks the player and hurts it.
        hold(RIGHT, 3);
        assertTrue("stopped before the hazard: " + x(), x() < 129);
        assertTrue(num("MainCanvas.player.health") < 200);
        // the room edge clamps
        place(120, 60);
        // Twenty frames up from y 60 end at exactly y 16, the top limit of the room.
        hold(UP, 20);
        assertEquals(16, y());
    }

    @Test
    public void doorsMoveToTheLinkedRoomAndALockedOneRefuses() {
        newGame();
        // right edge: door 4 to room 8's door 3
        place(130, 75);
        holdUntil(RIGHT, "room 8", is("MainCanvas.roomNum", 8), 3000);
        // flashTimer is checked as soon as the room number changes, before waitForRoom, while the
        // banner is still showing.
        assertTrue("room name banner", num("MainCanvas.flashTimer") > 0);
        waitForRoom(1, 8);
        // Coming through room 8's door puts the player at x 32.
        assertEquals(32, x());
        assertEquals(8, num("MainCanvas.player.cellCol"));
        assertTrue(flag("MainCanvas.visited[1][7]"));
        // main door: up through door 1 to room 11's bottom door, and back down
        enterRoom(1, 9, 105, 104);
        walkInto(UP, 1, 11);
        assertTrue("arrived at y 105, then one step: " + y(), y() >= 99 && y() <= 105);
        walkInto(DOWN, 1, 9);
        assertTrue("arrived at y 104, then one step: " + y(), y() >= 104 && y() <= 107);
        // the left door is row 41, locked until the followers gather
        place(32, 75);
        // Row 41's door stays shut: the room number stays 9 and dialog 40 opens instead.
        hold(LEFT, 6);
        assertEquals(9, num("MainCanvas.roomNum"));
        assertTrue(flag("MainCanvas.dialogOpen"));
        assertTrue(dialogText().startsWith("Dialog 40"));
    }

    @Test
    public void pickupsSetTheirFlagShowThePopupAndStayPickedUp() {
        newGame();
        enterRoom(1, 8, 56, 45);
        // Walking down from (56, 45) reaches item 1. It sets flag 1, shows popup 1, and clears
        // both the item's object state and its tile. After 5 closes the popup, reloading the room
        // keeps the tile gone.
        holdUntil(DOWN, "item 1", new Condition() {
            public boolean holds() {
                return flag("MainCanvas.player.flags[1]");
            }
        }, 3000);
        assertEquals(1, num("MainCanvas.itemPopup"));
        assertEquals(0, num("MainCanvas.objectStates[1][5]"));
        assertEquals(-1, num("MainCanvas.tileMap[4][2][2]"));
        key(KEY_5);
        assertEquals(-1, num("MainCanvas.itemPopup"));
        enterRoom(1, 8, 56, 45);
        assertEquals(-1, num("MainCanvas.tileMap[4][2][2]"));
        assertEquals(16, num("MainCanvas.tileMap[4][1][2]"));

        // floor 12 hurts and blocks without item 0
        place(90, 25);
        // Without flag 0 the player stays left of x 97 and loses health. With the flag set, the
        // same hold gets past x 100.
        hold(RIGHT, 6);
        assertTrue(x() < 97);
        assertTrue(num("MainCanvas.player.health") < 200);
        set("MainCanvas.player.flags[0]", true);
        hold(RIGHT, 6);
        assertTrue(x() > 100);

        // item 9 raises the level and fills the energy
        place(132, 20);
        // Just standing on the item picks it up, with no key pressed.
        waitUntil("item 9", is("MainCanvas.itemPopup", 9), 2000);
        assertEquals(1, num("MainCanvas.player.charges"));
        assertEquals(200, num("MainCanvas.player.energy"));
        key(KEY_5);

        // the health tile heals 60 and is used up
        set("MainCanvas.player.health", 100);
        place(40, 78);
        // 100 plus the tile's 60 gives exactly 160, and objectStates[5][5] going to 0 shows the
        // tile is used up.
        waitUntil("healed", is("MainCanvas.player.health", 160), 2000);
        assertEquals(0, num("MainCanvas.objectStates[5][5]"));
    }

    @Test
    public void aPushedBlockMovesOneCell() {
        newGame();
        enterRoom(1, 8, 114, 40);
        // Block 23 sits at tileMap[3][5][1]. One tap left from (114, 40) moves it to [3][4][1],
        // leaves -1 behind and sets objectStates[27][3] to 4. Reloading the room from another spot
        // keeps the block in its new cell.
        assertEquals(23, num("MainCanvas.tileMap[3][5][1]"));
        key(LEFT);
        assertEquals(23, num("MainCanvas.tileMap[3][4][1]"));
        assertEquals(-1, num("MainCanvas.tileMap[3][5][1]"));
        assertEquals(4, num("MainCanvas.objectStates[27][3]"));
        enterRoom(1, 8, 120, 90);
        assertEquals(23, num("MainCanvas.tileMap[3][4][1]"));
    }
}
