/*
 * Checks that choosing the last main-menu item, reached by UP from the first, stops the game
 * thread, marks the canvas finished and makes the MIDlet no longer current in MicroEmulator.
 */
package meltarex;

import static meltarex.Game.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 6: 退出 stops the game thread and destroys the MIDlet. */
public class ExitTest {

    @Test
    public void exitStopsTheGameThreadAndDestroysTheMidlet() {
        start();
        assertSame(MeltarexMidlet.instance, MIDletBridge.getCurrentMIDlet());
        action(Canvas.UP);
        action(Canvas.FIRE);
        assertNull(canvas.gameThread);
        assertTrue(canvas.finished);
        assertNotSame(MeltarexMidlet.instance, MIDletBridge.getCurrentMIDlet());
    }
}
