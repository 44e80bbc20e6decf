/*
 * Drives the real game through the ends of a race: winning each of a course's three sub-tracks,
 * the last course's ending, failing and retrying, leaving by soft key or keypad, and the pass or
 * fail rule of each objective type. Every test starts at the main menu through Game.start. The
 * @After step closes a name form left open and returns to the menu, because the MIDlet runs once
 * per JVM and the next test needs that menu. State numbers are read as the screens the tests
 * reach: 15 objective, 3 race, 14 failure, 18 retry question, 9 course select.
 */
package meltarex;

import static meltarex.Game.*;
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.TrackCanvas;

/** Jobs 10-12: success chain, failure and retry, leaving a race; the objective rules. */
public class EndingsTest {

    MeltarexMidlet midlet;

    @Before
    public void atMainMenu() {
        start();
        midlet = MeltarexMidlet.instance;
    }

    @After
    public void leave() {
        // A won course leaves the name form on the display; selecting it saves the score and shows
        // the canvas again, so toMenu can then act on the canvas state.
        if (midlet.display.getCurrent() == canvas.levelForm) {
            canvas.commandAction(canvas.selectCommand, canvas.levelForm);
        }
        toMenu();
    }

    /** 9467 in a race meets the objective: 完成, the time bonus, then the next screen. */
    Vector winSubTrack() {
        type("9467");
        assertEquals(16, canvas.state);
        assertEquals("完成", canvas.message);
        Vector seen = new Vector();
        long end = System.currentTimeMillis() + 20000;
        // Collects each distinct message, in first-seen order, while the success states 16 and 10
        // last. It stops early if the game is suspended, and gives up after 20 seconds so that a
        // stuck screen fails the later asserts instead of hanging.
        while ((canvas.state == 16 || canvas.state == 10) && !canvas.suspended && System.currentTimeMillis() < end) {
            if (canvas.message != null && !seen.contains(canvas.message)) {
                seen.addElement(canvas.message);
            }
            sleep(10);
        }
        return seen;
    }

    void raceFromObjective() {
        // FIRE leaves the objective screen; the wait also covers the course name and countdown
        // that come before race state 3.
        action(Canvas.FIRE);
        waitState(3, 10000);
    }

    void finishLap() {
        key(canvas.getKeyCode(Canvas.UP), 2);
        synchronized (canvas) {
            // Both fields change under the canvas lock so they are set together. trackPos counts
            // in 32nds, so a trackLength of 100 gives 3199, the last step before the line, which
            // the moving rider then crosses.
            canvas.lapCount = canvas.lapsTotal;
            canvas.trackPos = (canvas.trackLength << 5) - 1;
        }
    }

    @Test
    public void successChainUnlocksTheNextCourseAndTheNameFormSavesTheBest() {
        startRace(1);
        Vector seen = winSubTrack();
        // The first win shows the time bonus and opens the objective of sub-track 2, whose page
        // asks for 3,500分.
        assertTrue(seen.toString(), seen.contains("时间奖励"));
        assertEquals(15, canvas.state);
        assertEquals(2, canvas.subLevel);
        assertTrue(((String) canvas.pages.elementAt(0)).contains("3,500分"));
        int firstScore = canvas.levelScore;
        // The won score must be at least 250 × 20 = 5000.
        assertTrue(firstScore >= 250 * 20);
        raceFromObjective();
        winSubTrack();
        assertEquals(3, canvas.subLevel);
        raceFromObjective();
        winSubTrack();
        // The third win ends the course: the name form replaces the canvas and course 2 is
        // unlocked.
        assertTrue(waitFor(() -> midlet.display.getCurrent() == canvas.levelForm, 2000));
        assertEquals(2, canvas.unlockedLevels);
        canvas.nameField.setString("ACE");
        canvas.commandAction(canvas.deleteCommand, canvas.levelForm);
        assertEquals("", canvas.nameField.getString());
        canvas.nameField.setString("BEST");
        // Selecting saves the score under the name, then opens course select on the newly unlocked
        // course at index 1; scores[0] holds course 1's best as score, then name.
        canvas.commandAction(canvas.selectCommand, canvas.levelForm);
        assertEquals(9, canvas.state);
        assertEquals(1, canvas.selectedIndex);
        assertEquals(Integer.valueOf(canvas.levelScore), midlet.scores[0].elementAt(0));
        assertEquals("BEST", midlet.scores[0].elementAt(1));
        waitFor(() -> canvas.phase == 1, 2000);
        // Once that course is loaded, LEFT moves back to course 1.
        action(Canvas.LEFT);
        assertEquals(0, canvas.selectedIndex);
    }

    @Test
    public void theTimeBonusPaysFiftyForEachSecondUnderFive() {
        startRace(1);
        // With 8 seconds left and a zero score, the win must give 250 plus 50 for each of the 3
        // seconds past five: 400.
        synchronized (canvas) {
            canvas.timeLeft = 8;
            canvas.score = 0;
            type("9467");
        }
        waitState(10, 10000);
        assertEquals(250 + 3 * 50, canvas.score);
        toMenuAfterSuccess();
    }

    @Test
    public void lastCourseEndsWithCongratulationsThenTheNameForm() {
        // Unlocking all six courses lets the race start on the last one; subLevel 3 makes the next
        // win end the course.
        canvas.unlockedLevels = 6;
        startRace(6);
        canvas.subLevel = 3;
        type("9467");
        assertTrue(waitFor(() -> canvas.state == 13, 30000));
        // State 13 lasts for a while, with its deadline still ahead of the game clock, and the
        // unlock count goes one past the last course, to 7.
        assertTrue(canvas.stateDeadline > canvas.getGameTime());
        assertEquals(7, canvas.unlockedLevels);
        assertTrue(waitFor(() -> midlet.display.getCurrent() == canvas.levelForm, 5000));
        canvas.commandAction(canvas.selectCommand, canvas.levelForm);
        assertEquals(9, canvas.state);
        // Course select stays on the last course, index 5.
        assertEquals(5, canvas.selectedIndex);
        assertFalse(midlet.scores[5].isEmpty());
    }

    @Test
    public void aScoreThatDoesNotBeatTheBestShowsNoNameForm() throws Exception {
        // A best of 999999 on course 1 cannot be beaten, so the win skips the name form and goes
        // straight to course select with the old name kept.
        midlet.saveScore(1, "TOP", 999999);
        startRace(1);
        canvas.subLevel = 3;
        type("9467");
        assertTrue(waitFor(() -> canvas.state == 9, 30000));
        assertSame(canvas, midlet.display.getCurrent());
        assertEquals("TOP", midlet.scores[0].elementAt(1));
    }

    @Test
    public void failureOffersRetryThatReplaysTheSubTrackOrReturnsToTheMenu() {
        startRace(1);
        // Zeroing the clock fails the sub-track at once: state 14 with the failure message, then
        // the retry question.
        canvas.timeLeft = 0;
        waitState(14, 2000);
        assertEquals("失败", canvas.message);
        waitState(18, 5000);
        action(Canvas.FIRE); // 是
        waitState(15, 2000);
        assertEquals(1, canvas.subLevel);
        assertTrue(((String) canvas.pages.elementAt(0)).contains("完成1圈"));
        raceFromObjective();
        // An unreachable required score turns the finished lap into a failure; DOWN then FIRE then
        // picks the second answer, which leads back to the menu.
        canvas.requiredScore = 1000000;
        finishLap(); // the lap done short of the score
        waitState(14, 2000);
        waitState(18, 5000);
        action(Canvas.DOWN);
        action(Canvas.FIRE); // 否
        atMenu(2000);
    }

    @Test
    public void theBackSoftKeyStarAndPoundLeaveARace() {
        // Round 0 uses the back command, round 1 the star key and round 2 the pound key. Each
        // round must reach the menu, drop the top image and leave /back1.png no longer returned by
        // getImage.
        for (int i = 0; i < 3; i++) {
            startRace(1);
            assertNotNull(TrackCanvas.getImage("/back1.png"));
            if (i == 0) {
                canvas.commandAction(canvas.backCommand, canvas);
            } else {
                canvas.keyPressed(i == 1 ? Canvas.KEY_STAR : Canvas.KEY_POUND);
            }
            assertEquals(2, canvas.state);
            assertNull(canvas.topImage);
            assertNull(TrackCanvas.getImage("/back1.png"));
            atMenu(2000);
        }
    }

    /** Ends the lap with the objective counters set, and returns the state it leads to. */
    int lapEnd(int type, int target, int limit, int counter, int progress) {
        // Sets the counters under the canvas lock, finishes the lap and waits for the race state
        // to end. State 14 is answered with the second choice; any other state is taken through
        // the next objective screen and out by the back command, so each call ends at the main
        // menu.
        startRace(1);
        synchronized (canvas) {
            canvas.objectiveType = type;
            canvas.objectiveTarget = target;
            canvas.objectiveLimit = limit;
            canvas.objectiveCounter = counter;
            canvas.objectiveProgress = progress;
            canvas.objectiveMet = false;
        }
        finishLap();
        waitFor(() -> canvas.state != 3, 2000);
        int state = canvas.state;
        if (state == 14) {
            waitState(18, 5000);
            action(Canvas.DOWN);
            action(Canvas.FIRE);
        } else {
            toMenuAfterSuccess();
        }
        atMenu(10000);
        return state;
    }

    void toMenuAfterSuccess() {
        // Waits for the next objective screen, then backs out to the menu.
        waitState(15, 15000);
        canvas.commandAction(canvas.backCommand, canvas);
    }

    @Test
    public void objectiveTypesPassAndFail() {
        // The arguments are type, target, limit, counter and progress. Type 0 with target -1
        // passes; type 5 fails once its counter is 1; type 6 passes with progress 6 of limit 6 and
        // fails with 5; type 8 needs progress 10 of limit 10 and fails with counter 1.
        assertEquals(16, lapEnd(0, -1, 0, 0, 0));
        assertEquals(16, lapEnd(5, 1, 0, 0, 0));
        assertEquals(14, lapEnd(5, 1, 0, 1, 0)); // left the buoys
        assertEquals(16, lapEnd(6, 0, 6, 0, 6));
        assertEquals(14, lapEnd(6, 0, 6, 0, 5)); // too few different tricks
        assertEquals(16, lapEnd(8, 1, 10, 0, 10));
        assertEquals(14, lapEnd(8, 1, 10, 0, 9));
        assertEquals(14, lapEnd(8, 1, 10, 1, 10));
    }
}
