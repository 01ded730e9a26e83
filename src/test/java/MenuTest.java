/*
 * Checks the title menu, pause, the pause menu, save and continue, the floor map and sound, by
 * tapping keys and reading fields of MainCanvas and Game.canvas. One save goes through a proxy
 * emulator whose record store manager reports no free space, and the real emulator is restored in
 * a finally. The continue test deletes the game's record store first, so it starts with no save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** Title menu, pause, pause menu, save and continue, floor map and sound. */
public class MenuTest extends GameHarness {

    @Test
    public void titleMenuRowsWrapAndDoWhatTheySay() {
        toTitle();
        // From row 0, up wraps to row 4 and down wraps back to 0.
        key(UP);
        assertEquals(4, num("Game.canvas.menuIndex"));
        key(DOWN);
        assertEquals(0, num("Game.canvas.menuIndex"));
        // the sound row toggles, and its label with it
        for (int i = 0; i < 3; i++) {
            // Three downs reach row 3, the sound row. Select turns sound off and puts the cursor
            // back on row 0, and the left soft key then acts on that row the same way select does.
            key(DOWN);
        }
        key(SELECT);
        assertFalse(flag("MainCanvas.soundOn"));
        assertEquals(0, num("Game.canvas.menuIndex"));
        for (int i = 0; i < 3; i++) {
            key(DOWN);
        }
        key(SOFT_LEFT);
        assertTrue(flag("MainCanvas.soundOn"));
        // help opens and returns to the title
        key(DOWN);
        // With the cursor back on row 0, two downs reach row 2, which opens help (state 13). The
        // right soft key then returns to the title, state 10.
        key(DOWN);
        key(SELECT);
        assertEquals(13, num("MainCanvas.gameState"));
        key(SOFT_RIGHT);
        assertEquals(10, num("MainCanvas.gameState"));
        // new game starts play
        key(SELECT);
        assertEquals(30, num("MainCanvas.gameState"));
    }

    @Test
    public void pauseFreezesThePlayAndResumesIt() {
        newGame();
        // The right soft key pauses (state 9), and frameCounter staying unchanged over five frames
        // shows that play is frozen. The left soft key and 5 do not leave the pause; only the
        // right soft key does.
        key(SOFT_RIGHT);
        assertEquals(9, num("MainCanvas.gameState"));
        int frame = num("MainCanvas.frameCounter");
        waitFrames(5);
        assertEquals(frame, num("MainCanvas.frameCounter"));
        key(SOFT_LEFT);
        key(KEY_5);
        assertEquals(9, num("MainCanvas.gameState"));
        key(SOFT_RIGHT);
        assertEquals(30, num("MainCanvas.gameState"));
        // hiding the canvas pauses the same way
        Displayable canvas = (Displayable) get("Game.canvas");
        // Showing another Displayable hides the canvas, which pauses the game. Showing the canvas
        // again leaves it paused until the right soft key is pressed.
        display().setCurrent(new Form("phone call"));
        waitFor("MainCanvas.gameState", 9, 2000);
        display().setCurrent(canvas);
        waitFrames(3);
        assertEquals(9, num("MainCanvas.gameState"));
        key(SOFT_RIGHT);
        assertEquals(30, num("MainCanvas.gameState"));
    }

    @Test
    public void pauseMenuRowsDoWhatTheySay() {
        newGame();
        // not while an item popup shows
        set("MainCanvas.itemPopup", 1);
        key(SOFT_LEFT);
        assertEquals(30, num("MainCanvas.gameState"));
        set("MainCanvas.itemPopup", -1);
        key(SOFT_LEFT);
        // The left soft key opens the pause menu, state 8, whose first row resumes play.
        assertEquals(8, num("MainCanvas.gameState"));
        key(SELECT);
        assertEquals(30, num("MainCanvas.gameState"));
        // save, refused in the hideout
        key(SOFT_LEFT);
        key(DOWN);
        key(SELECT);
        // Row 1 saves. saveResult 1 reports a saved game and 2 a refused one, here because
        // inHideout is set.
        assertEquals(1, num("MainCanvas.saveResult"));
        set("MainCanvas.inHideout", true);
        key(DOWN);
        key(SELECT);
        assertEquals(2, num("MainCanvas.saveResult"));
        set("MainCanvas.inHideout", false);
        // and a save the phone's storage has no room for is not reported as saved
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        // This manager reports no free space for any store.
        final MemoryRecordStoreManager full = new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                return 0;
            }
        };
        // A proxy stands in for MicroEmulator. It answers getRecordStoreManager with the full
        // manager and passes every other call to the real emulator.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {MicroEmulator.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                    return m.getName().equals("getRecordStoreManager") ? full : m.invoke(emulator, args);
                }
            }));
        try {
            key(DOWN);
            key(SELECT);
            assertEquals(2, num("MainCanvas.saveResult"));
        } finally {
            MIDletBridge.setMicroEmulator(emulator);
        }
        // help comes back to the menu
        key(DOWN);
        // Two downs reach row 2, help, and its right soft key returns to the pause menu, state 8.
        key(DOWN);
        key(SELECT);
        assertEquals(13, num("MainCanvas.gameState"));
        key(SOFT_RIGHT);
        assertEquals(8, num("MainCanvas.gameState"));
        // sound off stops the track
        waitUntil("track 1 playing", new Condition() {
            public boolean holds() {
                return playing(0);
            }
        }, 2000);
        for (int i = 0; i < 3; i++) {
            key(DOWN);
        }
        key(SELECT);
        assertFalse(flag("MainCanvas.soundOn"));
        assertFalse(playing(0));
        key(SOFT_RIGHT);
        waitFrames(5);
        assertFalse(playing(0));
        key(SOFT_LEFT);
        for (int i = 0; i < 3; i++) {
            key(DOWN);
        }
        // The first select turns sound back on, and the second selects row 0 to resume play;
        // within three frames the track plays again.
        key(SELECT);
        key(SELECT);
        waitFrames(3);
        assertTrue(playing(0));
        // the last row goes back to the title
        key(SOFT_LEFT);
        // Up from row 0 wraps to the last row, which returns to the title and leaves the track
        // stopped.
        key(UP);
        key(SELECT);
        assertEquals(10, num("MainCanvas.gameState"));
        assertFalse(playing(0));
    }

    @Test
    public void aSavedGameComesBackFromContinue() throws Exception {
        try {
            RecordStore.deleteRecordStore("shenfa_netkill");
        } catch (Exception e) {
            // no save yet
        }
        // With no save, continue (row 1) leaves the game on the title in state 10, with the cursor
        // on row 0.
        toTitle();
        key(DOWN);
        key(SELECT);
        assertEquals(10, num("MainCanvas.gameState"));
        assertEquals(0, num("Game.canvas.menuIndex"));

        newGame();
        FollowerTest.recruitFollowerOne();
        place(120, 75);
        waitFrames(15);
        walkInto(RIGHT, 1, 8);
        set("MainCanvas.player.flags[1]", true);
        set("MainCanvas.doorLinks[14][6]", 0);
        set("MainCanvas.player.health", 150);
        key(SOFT_LEFT);
        key(DOWN);
        key(SELECT);
        assertEquals(1, num("MainCanvas.saveResult"));
        key(SOFT_RIGHT);
        int savedX = x();
        int savedY = y();
        int followerX = num("MainCanvas.monsters[0].posX") >> 8;

        // A new game clears the companion, so the values checked after continue can only come from
        // the save.
        newGame();
        assertEquals(-1, num("MainCanvas.companion"));
        toTitle();
        key(DOWN);
        key(SELECT);
        waitFor("MainCanvas.gameState", 30, 2000);
        assertEquals(1, num("MainCanvas.floorNum"));
        assertEquals(8, num("MainCanvas.roomNum"));
        assertEquals(savedX, x());
        assertEquals(savedY, y());
        assertEquals(150, num("MainCanvas.player.health"));
        assertTrue(flag("MainCanvas.player.flags[1]"));
        assertEquals(1, num("MainCanvas.companion"));
        assertEquals(8, num("MainCanvas.monsters[0].cellCol"));
        assertEquals(followerX, num("MainCanvas.monsters[0].posX") >> 8);
        assertEquals(0, num("MainCanvas.doorLinks[14][6]"));
        assertEquals(1, num("MainCanvas.doorLinks[15][6]"));
        // visited[1][7] and slotStates[0][0] were set by the walk into room 8 and by the
        // recruitment before the save.
        assertTrue(flag("MainCanvas.visited[1][7]"));
        assertEquals(2, num("MainCanvas.slotStates[0][0]"));
    }

    @Test
    public void theFloorMapOpensChangesFloorAndReturns() {
        newGame();
        // 0 opens the floor map, state 31, on floor 1. Right and up each go one floor up, left and
        // down one floor down. The second up stays on 3 and the third down on 0, so the floor
        // stays within 0 to 3.
        key(KEY_0);
        assertEquals(31, num("MainCanvas.gameState"));
        assertEquals(1, num("MainCanvas.mapFloor"));
        key(RIGHT);
        assertEquals(2, num("MainCanvas.mapFloor"));
        key(UP);
        key(UP);
        assertEquals(3, num("MainCanvas.mapFloor"));
        key(LEFT);
        key(DOWN);
        key(DOWN);
        key(DOWN);
        assertEquals(0, num("MainCanvas.mapFloor"));
        key(KEY_0);
        assertEquals(30, num("MainCanvas.gameState"));
    }
}
