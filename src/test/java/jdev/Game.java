package jdev;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts CatMID the way the README does, through MicroEmulator without a window, in the test's
 * own JVM (one game a JVM: surefire forks one for each test class), and plays it by feeding keys
 * and taps to its canvas.
 */
class Game {
    static final int FIRE = SpriteMenuCanvas.KEY_FIRE, UP = SpriteMenuCanvas.KEY_UP, DOWN = SpriteMenuCanvas.KEY_DOWN,
        LEFT = SpriteMenuCanvas.KEY_LEFT, RIGHT = SpriteMenuCanvas.KEY_RIGHT, SOFT_LEFT = SpriteMenuCanvas.KEY_SOFT_LEFT,
        SOFT_RIGHT = SpriteMenuCanvas.KEY_SOFT_RIGHT;
    static SpriteMenuCanvas canvas;

    static SpriteMenuCanvas start() {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "jdev.CatMID"});
            waitFor("the canvas to be current", () -> current() instanceof SpriteMenuCanvas);
            canvas = (SpriteMenuCanvas) current();
        }
        return canvas;
    }

    static Displayable current() {
        return MIDletBridge.getMIDletAccess() == null || MIDletBridge.getMIDletAccess().getDisplayAccess() == null
            ? null : MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Starts the game and passes the splash to the title menu. */
    static SpriteMenuCanvas title() {
        start();
        tap(1, 1);
        waitFor("the title menu", () -> (Byte) get(canvas, "screenState") == 100 && get(canvas, "currentOptions") != null);
        return canvas;
    }

    /** New game from the title menu, with the opening message passed. */
    static MapManager newGame() {
        title();
        key(SpriteMenuCanvas.KEY_FIRE);
        waitFor("the opening message", () -> get(canvas, "wrappedLines") != null);
        key(SpriteMenuCanvas.KEY_FIRE);
        return newGameDone();
    }

    /** Waits for play to start after a new game. */
    static MapManager newGameDone() {
        waitFor("play", () -> (Byte) get(canvas, "screenState") == 101 && board().packedField(0, 0, false) == 4
            && !board().isIdle() && get(canvas, "wrappedLines") == null);
        return board();
    }

    static MapManager board() {
        return (MapManager) get(canvas, "board");
    }

    /** A press and release, held over a few polls of the game loop. */
    static void key(int code) {
        canvas.keyPressed(code);
        sleep(80);
        canvas.keyReleased(code);
        sleep(250);
    }

    /** Holds a key down for the given time. */
    static void hold(int code, int millis) {
        canvas.keyPressed(code);
        sleep(millis);
        canvas.keyReleased(code);
        sleep(250);
    }

    /** Holds an arrow key until the hero has walked far enough, then waits for it to stop. */
    static void walk(int code, BooleanSupplier far) {
        canvas.keyPressed(code);
        waitFor("the hero to walk", far);
        canvas.keyReleased(code);
        waitFor("the hero to stop", () -> board().cursor.values[14] != 1);
        sleep(200);
    }

    /** Answers an open dialog with fire (the left button or OK) and waits for it to close. */
    static String answer() {
        String text = waitForDialog("a message");
        key(SpriteMenuCanvas.KEY_FIRE);
        waitFor("the message to close", () -> get(canvas, "wrappedLines") == null || !text.equals(dialogText()));
        sleep(100);
        return text;
    }

    static void tap(int x, int y) {
        canvas.pointerPressed(x, y);
        sleep(60);
        canvas.pointerReleased(x, y);
        sleep(250);
    }

    /** The text of the open dialog, or null. */
    static String dialogText() {
        String[] lines = (String[]) get(canvas, "wrappedLines");
        return lines == null ? null : String.join("", lines);
    }

    static String waitForDialog(String what) {
        waitFor(what, () -> get(canvas, "wrappedLines") != null);
        return dialogText();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            sleep(30);
        }
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Paints the whole screen into an image and returns the colour at (x, y). */
    static int pixel(int x, int y) {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(176, 176);
        board().dirtyFlags = 127;
        canvas.paint(image.getGraphics());
        board().dirtyFlags = 127;
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static Object get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
