/*
 * startApp runs the trial check once per process, then initDisplay, on its first call only, starts
 * a thread on run(). run() shows the splash screen and waits for it, builds the GameScreen, loads
 * menu strings and enters gameCanvas.start, which blocks that thread until stopped; exceptions
 * there are swallowed.
 */
package ixralix;

import app.engine.splash.SplashScreen;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.TrialExpiryGuard;

public class GameLet
		extends MIDlet
		implements Runnable {

	private static boolean isMasTrialStarted = false;

	static GameLet instance;
	public static Display display;

	static GameScreen gameCanvas;

	public static String[] menuData;

	protected void startApp() throws MIDletStateChangeException {
		// When expirationOnLaunches returns true, startApp returns without showing anything.
		// Otherwise the pass is recorded so later startApp calls skip the check.
		if (!isMasTrialStarted)
			if (TrialExpiryGuard.expirationOnLaunches(this))
				return;
			else {
				isMasTrialStarted = true;
				TrialExpiryGuard.setIsCheckedExpiration();
			}

		initDisplay();
	}

	public void initDisplay() {
		// Later startApp calls find display already set and start no second thread.
		if (display == null) {
			instance = this;
			display = Display.getDisplay(this);

			startThread();
		}
	}

	public void run() {
		if (gameCanvas == null) {
			SplashScreen splashScreen = new SplashScreen();
			splashScreen.phase = 0;
			display.setCurrent(splashScreen);
			splashScreen.setFullScreenMode(true);

			splashScreen.run();
			Object m = null;
			gameCanvas = new GameScreen();
			gameCanvas.setFullScreenMode(true);
	
			try {
				menuData = MapEngine.parseStrings(MapEngine.loadResource("/menu.bin"));
				// Gives a frameDelay of 1000000 / 7000 = 142.
				gameCanvas.setFrameRate(7000);
				gameCanvas.start(
					display, gameCanvas.getWidth(), gameCanvas.getHeight());
			} catch (Exception e) {
		
			}

		}
	}

	public static void shutdown() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
		gameCanvas = null;
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean b) {
	}

	public static void startThread() {
		new Thread(instance).start();
	}
}
