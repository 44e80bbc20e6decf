/*
 * Rides the shipped course data through the real game loop: course select, the objective screen
 * with its countdown, and the race rules for jumps, tricks, crashes, turbo and the buoy alert. The
 * rider field is the canvas's player, whose state the tests poll: 1 after a ramp, 3 during a
 * trick, 4 and 7 after a held-trick crash, 10 after leaving the buoys, 0 when riding again. Each
 * test leaves through toMenu.
 */
package meltarex;

import static meltarex.Game.*;
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.Rider;

/** Jobs 7-9: course select, objective and countdown, the race on the shipped course data. */
public class RaceTest {

    Rider rider;

    @Before
    public void atMainMenu() {
        start();
        rider = canvas.player;
    }

    @After
    public void leave() {
        toMenu();
    }

    @Test
    public void courseSelectShowsCourseOneAndKeepsLockedCoursesClosed() {
        action(Canvas.FIRE);
        waitState(9, 1000);
        // Phase 1 marks the selected course as loaded and ready for keys.
        waitFor(() -> canvas.phase == 1, 2000);
        assertEquals(0, canvas.selectedIndex);
        assertEquals("钻石之岛", canvas.levelName);
        assertNotNull(canvas.rowColors);
        assertTrue(MeltarexMidlet.instance.scores[0].isEmpty());
        action(Canvas.RIGHT);
        waitFor(() -> canvas.phase == 1, 2000);
        assertEquals(1, canvas.selectedIndex);
        // Course 2 is still locked, so FIRE stays on course select.
        action(Canvas.FIRE);
        assertEquals(9, canvas.state);
        // Two LEFTs from index 1 wrap past 0 to 5, the last of six courses.
        action(Canvas.LEFT);
        action(Canvas.LEFT);
        assertEquals(5, canvas.selectedIndex);
        canvas.commandAction(canvas.backCommand, canvas);
        assertEquals(2, canvas.state);
    }

    @Test
    public void objectiveScreenThenCourseNameAndCountdown() {
        action(Canvas.FIRE);
        waitFor(() -> canvas.state == 9 && canvas.phase == 1, 2000);
        action(Canvas.FIRE);
        waitState(15, 2000);
        assertTrue(((String) canvas.pages.elementAt(0)).contains("完成1圈"));
        assertEquals(1, canvas.lapsTotal);
        action(Canvas.FIRE);
        Vector seen = new Vector();
        long end = System.currentTimeMillis() + 8000;
        // Records each distinct message, in first-seen order, until the race state starts, for at
        // most 8 seconds.
        while (canvas.state != 3 && System.currentTimeMillis() < end) {
            String message = canvas.message;
            if (message != null && !seen.contains(message)) {
                seen.addElement(message);
            }
            sleep(10);
        }
        assertEquals(3, canvas.state);
        assertEquals("开始!", canvas.message);
        // The course name must come before 3..., 2... and 1..., in that order.
        assertTrue(seen.toString(), seen.indexOf("钻石之岛") < seen.indexOf("3...")
                && seen.indexOf("3...") < seen.indexOf("2...") && seen.indexOf("2...") < seen.indexOf("1..."));
    }

    /** Full speed, no steering: the ramp on the centre line of track 1 launches a jump. */
    void rideToFirstJump() {
        startRace(1);
        // Three UP taps raise the rider's level to 3; with no steering the rider stays on the
        // centre line, and the test waits up to 10 seconds for state 1.
        for (int i = 0; i < 3; i++) {
            key(canvas.getKeyCode(Canvas.UP), 2);
        }
        assertEquals(3, rider.level);
        assertTrue("no jump", waitFor(() -> rider.state == 1, 10000));
    }

    @Test
    public void rampLaunchesAJumpAndTwoKeysMakeATrickThatScoresDoubleTheFirstTime() {
        rideToFirstJump();
        assertTrue(rider.velocityY < 0);
        // An UP tap followed by a held RIGHT starts a trick worth 50, doubled the first time.
        key(canvas.getKeyCode(Canvas.UP), 1);
        canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        assertTrue(waitFor(() -> rider.state == 3, 1000));
        assertEquals(100, rider.trickScore); // 50, doubled the first time
        assertTrue(rider.newTrick);
        assertEquals("云中漫步: 100", canvas.message);
        sleep(500);
        // Holding the keys grows the trick score; after release and landing, the canvas score
        // holds at least that much and the objective counts one trick.
        int grown = rider.trickScore;
        assertTrue(grown > 100);
        canvas.keyReleased(canvas.getKeyCode(Canvas.RIGHT));
        assertTrue(waitFor(() -> rider.state == 0, 5000));
        assertTrue(canvas.score >= grown);
        assertEquals(1, canvas.objectiveProgress);
    }

    @Test
    public void raceRules() {
        // a trick still held at landing crashes, then the rider is put back on the track
        rideToFirstJump();
        // Keeping RIGHT held at landing crashes the rider: state 4, then 7, then riding again
        // after release.
        key(canvas.getKeyCode(Canvas.RIGHT), 1);
        canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        assertTrue(waitFor(() -> rider.state == 4, 1000));
        assertTrue(waitFor(() -> rider.state == 7, 5000));
        canvas.keyReleased(canvas.getKeyCode(Canvas.RIGHT));
        assertTrue(waitFor(() -> rider.state == 0, 8000));

        // a turbo can on the line is picked up (one at most), and fire spends it on turbo speed
        synchronized (canvas) {
            // Places the rider at track position 38 × 32 = 1216 with camera and heading reset,
            // where UP carries it onto a turbo can.
            canvas.trackPos = 38 << 5;
            canvas.cameraY = 30;
            canvas.heading = 0;
        }
        key(canvas.getKeyCode(Canvas.UP), 2);
        assertTrue("no turbo can", waitFor(() -> canvas.turboCount == 1, 8000));
        action(Canvas.FIRE);
        // FIRE spends the can and sets the speed to 25.
        assertEquals(0, canvas.turboCount);
        assertEquals(25, rider.speed);

        // leaving the buoys raises the alert; not back in time, the rider crashes and is reset
        key(canvas.getKeyCode(Canvas.LEFT), 6);
        assertTrue("no alert", waitFor(() -> canvas.markerPos != 0 && canvas.alertEnd != 0, 8000));
        assertTrue(waitFor(() -> canvas.alertShown, 2000));
        assertTrue(waitFor(() -> rider.state == 10, 8000));
        assertTrue(waitFor(() -> rider.state == 0, 8000));
        sleep(500);
        assertFalse(canvas.alertShown);
        assertTrue(canvas.leftEdge < rider.centerX && rider.centerX < canvas.rightEdge);
    }
}
