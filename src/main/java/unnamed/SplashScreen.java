/*
 * Shows a logo centred on a white 240 by 240 area, swaps to a second image partway through, then
 * returns control to the midlet. run() ticks every 200 ms and repaints, while any key press or tap
 * clears the shared running flag so the loop ends early.
 */
package unnamed;

import meltarex.MeltarexMidlet;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends Canvas implements Runnable {
    private boolean running;
    private Image logo;
    private int frameCount;

    public SplashScreen() {
        this.running = true;
        this.frameCount = 0;
        try {
            this.logo = Image.createImage("/cmcc.png");
        } catch (IOException ex) {
        }
    }

    @Override
    public void run() {
        try {
            while (this.running) {
                ++this.frameCount;
                // Switch to the second logo halfway through the splash sequence
                if (this.frameCount == 5) {
                    try {
                        this.logo = Image.createImage("/bbx.png");
                    } catch (IOException ex) {
                    }
                }
                // At 200 ms per tick, ten ticks last about two seconds; the logo is then dropped
                // and no further repaint is requested.
                if (this.frameCount >= 10) {
                    this.running = false;
                    this.logo = null;
                } else {
                    this.repaint();
                }
                Thread.sleep(200L);
            }
            // Reached both on timeout and after a key or tap stops the loop.
            MeltarexMidlet.instance.resume();
        } catch (InterruptedException | RuntimeException ex) {
        }
    }

    @Override
    public void paint(final Graphics g) {
        try {
            final int width = 240;
            final int height = 240;
            // A null logo throws here and is caught, leaving the screen unpainted.
            final int logoWidth = this.logo.getWidth();
            final int logoHeight = this.logo.getHeight();
            g.setColor(16777215);
            g.fillRect(0, 0, width, height);
            g.drawImage(this.logo, (width - logoWidth) / 2, (height - logoHeight) / 2, Graphics.TOP | Graphics.LEFT);
        } catch (RuntimeException ex) {
        }
    }

    @Override
    public void pointerPressed(int x, int y) {
        this.keyPressed(8);
    }

    @Override
    public void keyPressed(int keyCode) {
        this.running = false;
    }
}
