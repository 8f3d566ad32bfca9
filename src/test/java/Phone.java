import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Starts the real MIDlet in MicroEmulator without a display (its class loader is what loads the
 * game's resources) and reaches the game's state and keys the way the phone does.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static Class<?> game;

    private Phone() {
    }

    /** Starts the MIDlet once per test JVM, and goes back to the main menu. */
    static void start() throws Exception {
        // The headless MIDlet starts only once per JVM; later calls just return to the menu.
        if (game == null) {
            org.microemu.app.Headless.main(new String[] {"cMIDlet"});
            long end = System.currentTimeMillis() + 20000;
            while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            // Game comes through the MIDlet's loader, so the statics read are those of the running
            // game.
            game = midlet.getClass().getClassLoader().loadClass("Game");
            // State 8 is the main menu; start-up gets a longer wait than the usual five seconds.
            waitFor(8, 20000);
        }
        // State 29 is forced, and the game moves on to the menu (8) by itself.
        goTo(29);
        waitFor(8);
    }

    static Object get(String name) throws Exception {
        return field(game, name).get(null);
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static int num(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    /** A static field of another of the game's classes. */
    static Object of(String type, String name) throws Exception {
        return field(game.getClassLoader().loadClass(type), name).get(null);
    }

    static void setOf(String type, String name, Object value) throws Exception {
        field(game.getClassLoader().loadClass(type), name).set(null, value);
    }

    static void set(String name, Object value) throws Exception {
        field(game, name).set(null, value);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    static Object call(String name, Object... args) throws Exception {
        for (Method m : game.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                // Static methods are invoked with null, instance methods on the running canvas.
                // The first match by name and argument count wins, so same-count overloads are
                // ambiguous.
                return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : canvas(), args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object canvas() throws Exception {
        return field(game.getClassLoader().loadClass("cMIDlet"), "game").get(null);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // Walks up the superclasses so inherited fields are found too.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Presses and releases a key as the phone's keypad does, a few frames apart. */
    static void press(int keyCode) throws Exception {
        org.microemu.DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        // Waiting frames between press and release lets the game loop see the key down.
        frames(3);
        display.keyReleased(keyCode);
        frames(3);
    }

    /** Waits for the game loop to run the given number of frames. */
    static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            Object last = get("lastFrameMillis");
            // A frame is counted when lastFrameMillis changes. State -1 also ends the wait, so a
            // stopped game doesn't stall every frame.
            until("a frame", () -> !get("lastFrameMillis").equals(last) || num("gameState") == -1);
        }
    }

    static void hold(int keyCode, long millis) throws Exception {
        // Held by wall-clock time, not by frames.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    /** Waits until the game is in the given state; fails after five seconds. */
    static void waitFor(int state) throws Exception {
        waitFor(state, 5000);
    }

    /** Waits until the game is in the given state; fails after the given milliseconds. */
    static void waitFor(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (num("gameState") != state) {
            if (System.currentTimeMillis() > end) {
                // Reports the state actually reached.
                throw new AssertionError("state " + num("gameState") + ", expected " + state);
            }
            Thread.sleep(20);
        }
    }

    /** From the main menu through the map to play on table 0, as a player gets there. */
    static void playFirstTable() throws Exception {
        start();
        set("helpShown", true);
        set("levelNumber", 0);
        // Main menu to map (21), dialog (33), state 15, then play (5).
        press(FIRE);
        waitFor(21);
        press(FIRE);
        waitFor(33);
        dialogReady();
        press(FIRE);
        waitFor(15);
        press(FIRE);
        waitFor(5);
    }

    /** Waits until the dialog's character has slid in, when OK turns its lines. */
    static void dialogReady() throws Exception {
        // The dialog ignores OK until the character reaches x 75 or less.
        until("the character is in", () -> num("characterX") <= 75);
    }

    /** The first ball in play. */
    static Object ball() throws Exception {
        return ((Object[]) get("balls"))[0];
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Waits until the check holds, frame by frame; fails after five seconds. */
    static void until(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(what);
            }
            // Polls every 10 ms against one five-second deadline for the whole wait.
            Thread.sleep(10);
        }
    }

    /** Forces a state between tests, as a screen's own key handling would. */
    static void goTo(int state) throws Exception {
        set("gameState", state);
        // Confirms the game loop still shows the forced state.
        waitFor(state);
    }
}
