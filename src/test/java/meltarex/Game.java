package meltarex;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

import unnamed.TrackCanvas;

/** Starts the real MIDlet in MicroEmulator's headless host and drives its canvas as the host does. */
public class Game {

    public static TrackCanvas canvas;

    public interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet once per JVM and waits for the main menu. */
    public static TrackCanvas start(String... hostArgs) {
        // The host is started only once per JVM. Every later test drives the same game, so each
        // must end at the main menu.
        if (MeltarexMidlet.instance == null) {
            // The caller's host options go first, then the fixed ones, with the MIDlet class last.
            String[] args = new String[hostArgs.length + 4];
            System.arraycopy(hostArgs, 0, args, 0, hostArgs.length);
            args[hostArgs.length] = "--usesystemclassloader";
            args[hostArgs.length + 1] = "--device";
            args[hostArgs.length + 2] = "microemu/device.xml";
            args[hostArgs.length + 3] = "meltarex.MeltarexMidlet";
            Headless.main(args);
        }
        canvas = MeltarexMidlet.instance.canvas;
        atMenu(15000);
        return canvas;
    }

    /** Waits for the main menu, set up and ready for keys. */
    public static void atMenu(long millis) {
        // Phase 1 is checked as well as state 2, because keys sent before the menu is set up would
        // be lost.
        if (!waitFor(() -> canvas.state == 2 && canvas.phase == 1, millis)) {
            throw new AssertionError("no main menu, state is " + canvas.state);
        }
    }

    /** Leaves a race or a sub-screen the way a player would, and waits for the main menu. */
    public static void toMenu() {
        if (canvas.state == 3) {
            // 42 is Canvas.KEY_STAR, which leaves a race.
            canvas.keyPressed(42);
        } else if (canvas.state != 2) {
            waitFor(() -> canvas.phase != 0, 2000); // course select loading its course
            canvas.commandAction(canvas.backCommand, canvas);
        }
        atMenu(5000);
    }

    public static boolean waitFor(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            // A timeout returns false instead of throwing. A condition that already holds returns
            // at once; otherwise it is checked every 20 ms.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(20);
        }
        return true;
    }

    public static void waitState(int state, long millis) {
        if (!waitFor(() -> canvas.state == state, millis)) {
            throw new AssertionError("state " + state + " not reached, state is " + canvas.state);
        }
    }

    /** Presses a key code, holds it for the given frames of the game loop, and releases it. */
    public static void key(int keyCode, int frames) {
        canvas.keyPressed(keyCode);
        // The hold lasts frames × frameInterval ms; for example, 2 frames at 50 ms is 100 ms. The
        // extra frame after release lets the loop see the release before the next key.
        sleep(frames * canvas.frameInterval);
        canvas.keyReleased(keyCode);
        sleep(canvas.frameInterval);
    }

    /** Presses the key of a game action (Canvas.UP, FIRE, ...) for one frame. */
    public static void action(int gameAction) {
        key(canvas.getKeyCode(gameAction), 1);
    }

    /** Types a number on the keypad, as during a race. */
    public static void type(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            // A digit's MIDP key code is its character code ('0' is 48), so the char is passed as
            // it is. Press and release come back to back, with no frame between them.
            canvas.keyPressed(digits.charAt(i));
            canvas.keyReleased(digits.charAt(i));
        }
    }

    public static void tap(int x, int y) {
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
        sleep(canvas.frameInterval);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrown unchecked so that callers and lambdas need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /** From the main menu: course select, OK on the selected course, then a key past the objective screen. */
    public static void startRace(int course) {
        action(Canvas.FIRE);
        waitState(9, 3000);
        // Course n is reached with n − 1 RIGHTs and then FIRE, and each step waits for the shown
        // course to load.
        for (int i = 0; i < course; i++) {
            waitFor(() -> canvas.phase == 1, 3000); // the course is loaded
            action(i + 1 < course ? Canvas.RIGHT : Canvas.FIRE);
        }
        waitState(15, 3000);
        action(Canvas.FIRE);
        waitState(3, 10000);
    }
}
