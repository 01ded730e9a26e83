/*
 * Every test class extends these helpers. start boots the game once per JVM, and all later helpers
 * reach it through the saved MIDlet and its class loader. A path such as "MainCanvas.player.posX"
 * is split on dots: the first part names a class, and later parts walk fields and array indexes.
 * set converts numbers to the type of the target field. Input goes through the emulator's
 * DisplayAccess as key presses. Timing relies on real sleeps, taking a frame as 85 ms, and every
 * wait polls a Condition every 20 ms, failing with a snapshot of the game's main state.
 */
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet Game as the phone does, in MicroEmulator without a window, in this JVM (one
 * game a test class: surefire forks a JVM per class). The game's classes are loaded by the
 * emulator's MIDlet class loader from target/classes, so tests reach them by reflection: they read
 * and set static fields by name ("MainCanvas.gameState", "MainCanvas.player.posX") and press the
 * phone's keys through the emulator's display.
 */
public class GameHarness {
    // MIDP key codes of MicroEmulator's default device
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * Digit keys use their character codes ('0' is 48, '5' is 53), '*' is 42 and '#' is 35.
     */
    static final int KEY_0 = 48, KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56, STAR = 42, POUND = 35;

    /**
     * Set once by start and never cleared, so later calls return at once and every test in the JVM
     * drives the same running game.
     */
    static MIDlet midlet;
    /**
     * Game classes are resolved through this loader so the tests see the same classes, and the
     * same static fields, that the running game uses.
     */
    static ClassLoader loader;

    /** Starts the game once and waits for "press any key" (state 7). */
    static synchronized void start() {
        if (midlet != null) {
            return;
        }
        // The property is set before Headless.main so that AWT is never asked for a display.
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclasspath", "target/classes", "--resizableDevice", "128", "128", "Game"});
        midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
        // Startup can be slow, so up to 30 seconds are allowed for the first screen.
        waitFor("MainCanvas.gameState", 7, 30000);
    }

    static Class<?> type(String name) {
        try {
            // Passing true initialises the class, so its static fields are set up before any is
            // read.
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Resolves "Class.field.field[3].field" from a static field. */
    static Object get(String path) {
        // For "MainCanvas.player.posX" the parts are MainCanvas, player and posX. The first part
        // is loaded as a class, player is read as a static field with a null target, and posX is
        // then read from that object. A null on the way makes owner null, so any later part fails
        // in field with an AssertionError.
        String[] parts = path.split("\\.");
        Object value = null;
        Class<?> owner = type(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            value = read(owner, value, parts[i]);
            owner = value == null ? null : value.getClass();
        }
        return value;
    }

    private static Object read(Class<?> owner, Object target, String part) {
        // For "soldiers[0]" the name is soldiers and the rest is "[0]". Splitting on runs of
        // brackets gives "" and "0", and the empty piece is skipped. "tileMap[4][2][2]" gives 4, 2
        // and 2, applied in turn to the nested arrays.
        String name = part.replaceAll("\\[.*", "");
        Object value = fieldValue(owner, target, name);
        for (String index : part.replaceFirst("^[^\\[]*", "").split("[\\[\\]]+")) {
            if (!index.isEmpty()) {
                value = Array.get(value, Integer.parseInt(index));
            }
        }
        return value;
    }

    private static Field field(Class<?> owner, String name) {
        // The search walks up the superclasses so that inherited fields resolve too, and
        // setAccessible lets private fields be read and written.
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name + " in " + owner);
    }

    /** Reads a field of one of the game's objects (target), or a static one (target null). */
    static Object fieldValue(Class<?> owner, Object target, String name) {
        try {
            return field(owner, name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int num(String path) {
        Object v = get(path);
        // Booleans read as 1 or 0 so num also works for flags. Any other value that is not a
        // Number throws ClassCastException, and null throws NullPointerException.
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    static boolean flag(String path) {
        return (Boolean) get(path);
    }

    /** Sets the last field of the path, converting the number to the field's type. */
    static void set(String path, Object value) {
        // An indexed last part is written with Array.set into the array read from the prefix, so
        // "player.flags[1]" writes element 1 of flags, converted to the array's component type.
        if (path.endsWith("]")) {
            int open = path.lastIndexOf('[');
            Object array = get(path.substring(0, open));
            Class<?> t = array.getClass().getComponentType();
            Array.set(array, Integer.parseInt(path.substring(open + 1, path.length() - 1)), convert(t, value));
            return;
        }
        int dot = path.lastIndexOf('.');
        String ownerPath = path.substring(0, dot);
        // A one-part owner path is a class, so the field is static and is set with a null target.
        // Otherwise the owner object is read first and its own class is searched.
        if (ownerPath.indexOf('.') < 0) {
            setField(type(ownerPath), null, path.substring(dot + 1), value);
        } else {
            setOn(get(ownerPath), path.substring(dot + 1), value);
        }
    }

    /** Sets a field of one of the game's objects. */
    static void setOn(Object target, String name, Object value) {
        setField(target.getClass(), target, name, value);
    }

    private static void setField(Class<?> owner, Object target, String name, Object value) {
        Field f = field(owner, name);
        try {
            f.set(target, convert(f.getType(), value));
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Object convert(Class<?> t, Object value) {
        if (!(value instanceof Number)) {
            return value;
        }
        Number n = (Number) value;
        // Numbers are narrowed for byte, short and long fields, and every other type receives an
        // int, so set(..., 6) on a byte field stores (byte) 6. Values that are not numbers, such
        // as booleans, pass through unchanged.
        return t == byte.class ? (Object) n.byteValue() : t == short.class ? (Object) n.shortValue()
                : t == long.class ? (Object) n.longValue() : (Object) n.intValue();
    }

    /** Calls a static method of the game by name, for setting up a room. */
    static Object call(String cls, String method, Object... args) {
        // The first declared method with the given name and argument count is taken, so overloads
        // with the same count are not told apart, and the arguments must already match the
        // parameter types.
        for (Method m : type(cls).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + method);
    }

    /** Whether the tone player of music track index is playing. */
    static boolean playing(int index) {
        try {
            // The state of the Sound object at this index is compared with SOUND_PLAYING, read
            // from com.nokia.mid.sound.Sound as the game's loader sees it.
            return num("MainCanvas.sounds[" + index + "].state") == type("com.nokia.mid.sound.Sound").getField("SOUND_PLAYING").getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static DisplayAccess display() {
        // The display access is looked up on every call, so key events always go to the MIDlet's
        // current display.
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static void press(int code) {
        display().keyPressed(code);
    }

    static void release(int code) {
        display().keyReleased(code);
    }

    /** A tap: held for a little more than one frame, so the game sees it pressed. */
    static void key(int code) {
        press(code);
        // Held for 120 ms, the press outlasts one 85 ms frame. The 150 ms after the release lets
        // the game act on the key before the next step reads its state.
        sleep(120);
        release(code);
        sleep(150);
    }

    /** Holds a key until the condition holds. */
    static void holdUntil(int code, String what, Condition c, long timeoutMs) {
        press(code);
        try {
            waitUntil(what, c, timeoutMs);
        } finally {
            // The key is released even when the wait times out, so a failure does not leave it
            // held for the next test.
            release(code);
            sleep(150);
        }
    }

    /** Holds a key for a number of frames. */
    static void hold(int code, int frames) {
        press(code);
        waitFrames(frames);
        release(code);
        // Two frames after the release let the last movement settle before positions are read.
        waitFrames(2);
    }

    /** From whatever screen, back to the title menu and into a new game; its opening dialog is read through. */
    static void newGame() {
        toTitle();
        key(SELECT);
        // State 30 is play. Closing the opening dialog lets later keys move the player at once.
        waitFor("MainCanvas.gameState", 30, 2000);
        closeDialog();
    }

    /** From whatever screen, back to the title menu with its cursor on the first row. */
    static void toTitle() {
        start();
        // State 7 is the start-up prompt, which a tap of 5 leaves first. After that the state is
        // forced to 10 and the cursor to row 0, whatever screen was showing.
        if (num("MainCanvas.gameState") == 7) {
            key(KEY_5);
        }
        set("MainCanvas.gameState", 10);
        set("Game.canvas.menuIndex", 0);
        waitFor("MainCanvas.gameState", 10, 2000);
    }

    /** Presses 5 until the open dialog has been paged through and closed. */
    static void closeDialog() {
        // At most eight taps page through a dialog, and the wait then gives the game up to two
        // seconds to report it closed.
        for (int i = 0; i < 8 && flag("MainCanvas.dialogOpen"); i++) {
            key(KEY_5);
        }
        waitUntil("dialog closed", new Condition() {
            public boolean holds() {
                return !flag("MainCanvas.dialogOpen");
            }
        }, 2000);
    }

    static String dialogText() {
        Object text = get("MainCanvas.dialogBuffer");
        // Returns null when no dialog buffer is set.
        return text == null ? null : text.toString();
    }

    /** Puts the player at pixel (x, y) of this floor and room and reloads the room, as after a door. */
    static void enterRoom(int floor, int room, int x, int y) {
        // The open dialog is reset before the room changes, and the player's cell row and column
        // are set to match the floor and room. Setting mapReload asks the game to rebuild the
        // room. The wait for mapReload to clear, followed by roomTimer reaching 0, means the room
        // is loaded and active.
        call("MainCanvas", "resetDialog");
        set("MainCanvas.floorNum", floor);
        set("MainCanvas.roomNum", room);
        set("MainCanvas.player.cellRow", floor);
        set("MainCanvas.player.cellCol", room);
        place(x, y);
        set("MainCanvas.mapReload", true);
        waitUntil("room loaded", new Condition() {
            public boolean holds() {
                return !flag("MainCanvas.mapReload");
            }
        }, 2000);
        waitFor("MainCanvas.roomTimer", 0, 3000);
    }

    /**
     * Positions are fixed-point with 8 fraction bits, so pixel 120 is stored as 120 << 8 = 30720.
     */
    static void place(int x, int y) {
        set("MainCanvas.player.posX", x << 8);
        set("MainCanvas.player.posY", y << 8);
    }

    static int x() {
        return num("MainCanvas.player.posX") >> 8;
    }

    static int y() {
        return num("MainCanvas.player.posY") >> 8;
    }

    static Condition is(final String path, final int value) {
        return new Condition() {
            public boolean holds() {
                return num(path) == value;
            }
        };
    }

    /** Holds a direction until a door has taken the player into this room, then waits for it to load. */
    static void walkInto(int key, int floor, int room) {
        // The key is held for up to 8 seconds until the room number changes, then the new room is
        // waited on until it is fully loaded.
        holdUntil(key, "room " + room, is("MainCanvas.roomNum", room), 8000);
        waitForRoom(floor, room);
    }

    static void waitForRoom(final int floor, final int room) {
        waitUntil("room " + floor + "," + room, new Condition() {
            public boolean holds() {
                // All four conditions must hold, so a room number that has changed before its
                // reload finished does not count as arrival.
                return num("MainCanvas.floorNum") == floor && num("MainCanvas.roomNum") == room
                        && !flag("MainCanvas.mapReload") && num("MainCanvas.roomTimer") == 0;
            }
        }, 5000);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the game's frame counter to move on by this many frames. */
    static void waitFrames(int frames) {
        // No frames are counted here. 85 ms a frame is assumed, so waitFrames(10) sleeps 850 ms.
        sleep(frames * 85L);
    }

    interface Condition {
        boolean holds();
    }

    static void waitUntil(String what, Condition c, long timeoutMs) {
        // The condition is checked before any sleep, so one that already holds returns at once,
        // and the deadline is checked only after a failed poll.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " in " + snapshot());
            }
            sleep(20);
        }
    }

    /** The game's main state, for failure messages. */
    static String snapshot() {
        String[] paths = {"gameState", "floorNum", "roomNum", "player.posX", "player.posY", "player.action",
            "player.health", "dialogOpen", "itemPopup", "promptState", "companion", "activeFollower"};
        StringBuilder b = new StringBuilder();
        for (String p : paths) {
            // Each read is guarded, so a missing player or field shows "?" rather than throwing
            // over the failure being reported.
            try {
                Object v = get("MainCanvas." + p);
                // Position fields are shifted down to pixels, and every other value prints as it
                // is.
                b.append(p).append('=').append(p.startsWith("player.pos") ? ((Integer) v >> 8) : v).append(' ');
            } catch (RuntimeException | Error e) {
                b.append(p).append("=? ");
            }
        }
        return b.append("dialog=").append(dialogText()).toString();
    }

    static void waitFor(final String path, final int value, long timeoutMs) {
        waitUntil(path + " == " + value, new Condition() {
            public boolean holds() {
                return num(path) == value;
            }
        }, timeoutMs);
    }
}
