/*
 * Exercises the main menu and its screens on the running MIDlet: cursor wrap, the help and about
 * pages, the options screen with its reset question and saved progress, and touch input on menu
 * rows and keypad zones. Each test begins at the main menu with the cursor on item 0, so every key
 * path counts from there. The five items are reached as 0 course select, 1 options, 2 help, 3
 * about, 4 exit.
 */
package meltarex;

import static meltarex.Game.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Jobs 1-5 and 15: start, main menu, help, about, options, touch. */
public class MenuTest {

    @Before
    public void atMainMenu() {
        start();
        atMenu(3000);
    }

    @Test
    public void startReachesTheMainMenuOnTheCanvas() {
        assertSame(canvas, MeltarexMidlet.instance.display.getCurrent());
        assertEquals(1, canvas.unlockedLevels);
        assertNotNull(canvas.rampTable);
        // The ramp table is loaded at start; its first row's second value is 60.
        assertEquals(60, canvas.rampTable[0][1]);
    }

    @Test
    public void cursorMovesWrapsAndSelectsByKeyAndByOkCommand() {
        action(Canvas.UP);
        // UP from 0 wraps to the last item, 4, and DOWN wraps back to 0.
        assertEquals(4, canvas.selectedIndex);
        action(Canvas.DOWN);
        assertEquals(0, canvas.selectedIndex);
        action(Canvas.DOWN);
        action(Canvas.DOWN);
        assertEquals(2, canvas.selectedIndex);
        canvas.commandAction(canvas.okCommand, canvas);
        assertEquals(4, canvas.state);
        assertEquals(7, canvas.pages.size());
        canvas.commandAction(canvas.backCommand, canvas);
        atMenu(1000);
        // Back from help puts the cursor on item 0 again, so one DOWN reaches options.
        action(Canvas.DOWN);
        action(Canvas.FIRE);
        assertEquals(11, canvas.state);
        canvas.commandAction(canvas.backCommand, canvas);
        assertEquals(2, canvas.state);
    }

    @Test
    public void helpHasSevenPagesThatStopAtBothEnds() {
        action(Canvas.DOWN);
        action(Canvas.DOWN);
        action(Canvas.FIRE);
        assertEquals(4, canvas.state);
        assertEquals(7, canvas.pages.size());
        // The pages stop at both ends: LEFT on page 0 stays there, and eight RIGHTs stop at page 6
        // of 7.
        action(Canvas.LEFT);
        assertEquals(0, canvas.menuIndex);
        for (int i = 0; i < 8; i++) {
            action(Canvas.RIGHT);
        }
        assertEquals(6, canvas.menuIndex);
        assertTrue(((String) canvas.pages.elementAt(6)).startsWith("反转技巧"));
        action(Canvas.LEFT);
        assertEquals(5, canvas.menuIndex);
        action(Canvas.FIRE);
        assertEquals(2, canvas.state);
    }

    @Test
    public void aboutShowsOnePageAndBackReturns() {
        action(Canvas.UP);
        action(Canvas.UP);
        action(Canvas.FIRE);
        assertEquals(4, canvas.state);
        assertEquals(1, canvas.pages.size());
        assertTrue(((String) canvas.pages.elementAt(0)).startsWith("设计& 开发"));
        canvas.commandAction(canvas.backCommand, canvas);
        assertEquals(2, canvas.state);
    }

    @Test
    public void optionsResetAsksThenRelocksAndClearsScoresAndBackSaves() throws Exception {
        // Three unlocked courses and a course 1 best give the reset something to clear.
        canvas.unlockedLevels = 3;
        MeltarexMidlet.instance.saveScore(1, "ACE", 5000);
        action(Canvas.DOWN);
        action(Canvas.FIRE);
        assertEquals(11, canvas.state);
        action(Canvas.FIRE);
        assertEquals(17, canvas.state);
        // The question opens on its first answer, 否, which keeps everything.
        action(Canvas.FIRE); // 否
        assertEquals(11, canvas.state);
        assertEquals(3, canvas.unlockedLevels);
        assertFalse(MeltarexMidlet.instance.scores[0].isEmpty());

        action(Canvas.FIRE);
        action(Canvas.DOWN);
        // DOWN moves to 是, which goes back to one unlocked course and empties the scores.
        action(Canvas.FIRE); // 是
        assertEquals(11, canvas.state);
        assertEquals(1, canvas.unlockedLevels);
        assertTrue(MeltarexMidlet.instance.scores[0].isEmpty());

        canvas.unlockedLevels = 2;
        action(Canvas.DOWN);
        // Leaving options writes progress: record 1 of the status store starts with the unlocked
        // count, 2.
        action(Canvas.FIRE); // 返回菜单
        assertEquals(2, canvas.state);
        RecordStore store = RecordStore.openRecordStore("meltarex.status", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals(2, in.readInt());
        // The MIDlet lives for the whole JVM, so the count goes back to 1 for the other tests.
        canvas.unlockedLevels = 1;
    }

    @Test
    public void tapsSelectMenuItemsAndKeypadZonesActAsKeys() {
        sleep(300);
        int h = canvas.menuItemHeight;
        // Taps the middle of the third row, help. The later taps hit fixed keypad zones that act
        // as RIGHT, LEFT, FIRE, DOWN and UP.
        tap(canvas.menuX + 5, canvas.menuY + 2 * h + h / 2);
        assertEquals(4, canvas.state);
        tap(180, 200); // right zone
        assertEquals(1, canvas.menuIndex);
        tap(60, 200); // left zone
        assertEquals(0, canvas.menuIndex);
        tap(120, 200); // fire zone
        atMenu(1000);
        tap(120, 228); // down zone
        assertEquals(1, canvas.selectedIndex);
        tap(120, 178); // up zone
        assertEquals(0, canvas.selectedIndex);
    }
}
