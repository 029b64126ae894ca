package app.engine.splash;

import app.engine.canvas.BaseCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * The plain screen shown before the game screen is built. No art is named for it.
 */
public class SplashScreen extends BaseCanvas {

	/** Tenths of a second shown so far. */
	public int phase;

	protected void paint(Graphics g) {
		g.setColor(0x404040);
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	/**
	 * Shows the screen for a short while, then returns.
	 */
	public void run() {
		repaint();
		for (; phase < 15; phase++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}
}
