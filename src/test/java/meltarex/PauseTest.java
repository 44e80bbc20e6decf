/*
 * Plays the host's pause and resume through MicroEmulator's MIDlet access during a race and checks
 * what the game keeps. A pause must put the pause list on the display and suspend the canvas. On
 * resume the list stays until the player selects an entry, so hostResumes selects its current one.
 * The tests check that the clock and race counters stand still while paused, that the keypad image
 * is painted after resuming, and that the second list entry leads to the main menu.
 */
package meltarex;

import static meltarex.Game.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 13: the host pauses the MIDlet during a race. */
public class PauseTest {

    void hostPauses() {
        MIDletBridge.getMIDletAccess(MeltarexMidlet.instance).pauseApp();
        assertTrue(waitFor(() -> MeltarexMidlet.instance.display.getCurrent() == canvas.menuList, 1000));
        assertTrue(canvas.suspended);
    }

    /** The host resumes the MIDlet, which still shows the pause list, and the player picks 继续. */
    void hostResumes() throws Exception {
        MIDletBridge.getMIDletAccess(MeltarexMidlet.instance).startApp();
        assertSame(canvas.menuList, MeltarexMidlet.instance.display.getCurrent());
        canvas.commandAction(canvas.selectCommand, canvas.menuList); // 继续
        assertTrue(waitFor(() -> MeltarexMidlet.instance.display.getCurrent() == canvas, 1000));
    }

    /** The colour of the pixel at x, y of an image. */
    int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0];
    }

    @Test
    public void twoPausesKeepTheGameClockContinuousAndTheKeypadShows() throws Exception {
        start();
        startRace(1);
        hostPauses();
        sleep(3000);
        hostResumes();
        long gameTime = canvas.getGameTime(), now = System.currentTimeMillis();
        hostPauses();
        // Game time passed across a pause and resume may not exceed wall time, so the paused
        // period is not added to the clock.
        assertTrue(canvas.getGameTime() - gameTime <= System.currentTimeMillis() - now);
        sleep(300);
        hostResumes();
        assertTrue(canvas.getGameTime() - gameTime <= System.currentTimeMillis() - now);

        Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(screen.getGraphics());
        // The keyboard image's pixel at y 30 must appear at screen y 200, so the image is drawn
        // 170 pixels down at the same x.
        assertEquals(rgb(Image.createImage("/keyboard.png"), 120, 30), rgb(screen, 120, 200));
        toMenu();
    }

    @Test
    public void pauseShowsTheListStopsTheClockAndResumesOrLeaves() throws Exception {
        start();
        startRace(1);
        key(canvas.getKeyCode(Canvas.UP), 2);
        sleep(2500);
        hostPauses();
        // The snapshot is taken while paused after 2.5 s of riding; another 2.5 s paused must
        // leave the clock and position unchanged.
        int score = canvas.score, lap = canvas.lapCount, trackPos = canvas.trackPos;
        long timeLeft = canvas.timeLeft;
        sleep(2500);
        assertEquals(timeLeft, canvas.timeLeft);
        assertEquals(trackPos, canvas.trackPos);
        hostResumes();
        assertEquals(3, canvas.state);
        assertEquals(score, canvas.score);
        assertEquals(lap, canvas.lapCount);
        // The countdown may lose at most one unit across the resume, and the rider must move again
        // within a second.
        assertTrue(canvas.timeLeft >= timeLeft - 1);
        assertTrue(waitFor(() -> canvas.trackPos > trackPos, 1000));

        hostPauses();
        // The second list entry returns to the menu after the canvas is shown again.
        canvas.menuList.setSelectedIndex(1, true);
        canvas.commandAction(canvas.selectCommand, canvas.menuList); // 返回菜单
        assertTrue(waitFor(() -> MeltarexMidlet.instance.display.getCurrent() == canvas, 1000));
        atMenu(3000);
    }
}
