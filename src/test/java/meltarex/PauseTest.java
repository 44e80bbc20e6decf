package meltarex;

import static meltarex.Game.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 13: the host pauses the MIDlet during a race. */
public class PauseTest {

    void hostPauses() {
        MIDletBridge.getMIDletAccess(MeltarexMidlet.instance).pauseApp();
        assertTrue(waitFor(() -> MeltarexMidlet.instance.display.getCurrent() == canvas.menuList, 1000));
        assertTrue(canvas.suspended);
    }

    @Test
    public void pauseShowsTheListStopsTheClockAndResumesOrLeaves() throws Exception {
        start();
        startRace(1);
        key(canvas.getKeyCode(Canvas.UP), 2);
        sleep(2500);
        hostPauses();
        int score = canvas.score, lap = canvas.lapCount, trackPos = canvas.trackPos;
        long timeLeft = canvas.timeLeft;
        sleep(2500);
        assertEquals(timeLeft, canvas.timeLeft);
        assertEquals(trackPos, canvas.trackPos);
        MIDletBridge.getMIDletAccess(MeltarexMidlet.instance).startApp();
        assertSame(canvas.menuList, MeltarexMidlet.instance.display.getCurrent());

        canvas.commandAction(canvas.selectCommand, canvas.menuList); // 继续
        assertTrue(waitFor(() -> MeltarexMidlet.instance.display.getCurrent() == canvas, 1000));
        assertEquals(3, canvas.state);
        assertEquals(score, canvas.score);
        assertEquals(lap, canvas.lapCount);
        assertTrue(canvas.timeLeft >= timeLeft - 1);
        assertTrue(waitFor(() -> canvas.trackPos > trackPos, 1000));

        hostPauses();
        canvas.menuList.setSelectedIndex(1, true);
        canvas.commandAction(canvas.selectCommand, canvas.menuList); // 返回菜单
        assertTrue(waitFor(() -> MeltarexMidlet.instance.display.getCurrent() == canvas, 1000));
        atMenu(3000);
    }
}
