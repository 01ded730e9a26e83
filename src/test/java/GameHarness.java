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
    static final int KEY_0 = 48, KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56, STAR = 42, POUND = 35;

    static MIDlet midlet;
    static ClassLoader loader;

    /** Starts the game once and waits for "press any key" (state 7). */
    static synchronized void start() {
        if (midlet != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclasspath", "target/classes", "--resizableDevice", "128", "128", "Game"});
        midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
        waitFor("MainCanvas.gameState", 7, 30000);
    }

    static Class<?> type(String name) {
        try {
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Resolves "Class.field.field[3].field" from a static field. */
    static Object get(String path) {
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

    private static Object fieldValue(Class<?> owner, Object target, String name) {
        try {
            return field(owner, name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int num(String path) {
        Object v = get(path);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    static boolean flag(String path) {
        return (Boolean) get(path);
    }

    /** Sets the last field of the path, converting the number to the field's type. */
    static void set(String path, Object value) {
        int dot = path.lastIndexOf('.');
        String ownerPath = path.substring(0, dot);
        Object target = ownerPath.indexOf('.') < 0 ? null : get(ownerPath);
        Class<?> owner = target == null ? type(ownerPath) : target.getClass();
        Field f = field(owner, path.substring(dot + 1));
        try {
            Class<?> t = f.getType();
            if (value instanceof Number) {
                Number n = (Number) value;
                value = t == byte.class ? (Object) n.byteValue() : t == short.class ? (Object) n.shortValue()
                        : t == long.class ? (Object) n.longValue() : (Object) n.intValue();
            }
            f.set(target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a static method of the game by name, for setting up a room. */
    static Object call(String cls, String method, Object... args) {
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

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static void press(int code) {
        display().keyPressed(code);
    }

    static void release(int code) {
        display().keyReleased(code);
    }

    /** A short tap: the game sees one frame of the press. */
    static void key(int code) {
        press(code);
        sleep(30);
        release(code);
        sleep(200);
    }

    /** Holds a key for a number of frames. */
    static void hold(int code, int frames) {
        press(code);
        waitFrames(frames);
        release(code);
        waitFrames(2);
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
        sleep(frames * 85L);
    }

    interface Condition {
        boolean holds();
    }

    static void waitUntil(String what, Condition c, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void waitFor(final String path, final int value, long timeoutMs) {
        waitUntil(path + " == " + value, new Condition() {
            public boolean holds() {
                return num(path) == value;
            }
        }, timeoutMs);
    }
}
