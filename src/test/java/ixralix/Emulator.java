package ixralix;

import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the MIDlet in MicroEmulator's Headless runner, on the soft-key device, with the MIDlet's
 * own class loader, and drives it with key events. The game's classes live in that loader, so
 * their static state is read by reflection.
 */
public class Emulator {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, GAME_C = '7',
			SOFT_LEFT = -21, SOFT_RIGHT = -22;

	private final ClassLoader loader;

	private Emulator(ClassLoader loader) {
		this.loader = loader;
	}

	/** Starts the game and waits for its title menu. */
	public static Emulator boot() throws Exception {
		Headless.main(new String[] { "--device", "org/microemu/device/default/softkeys.xml",
				"--appclasspath", "target/classes", "ixralix.GameLet" });
		Emulator game = new Emulator(MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
		game.await("GameController", "state", 5);
		// the state is set while the game screen loads; keys reach it once it is shown
		while (MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != game.get("GameLet", "gameCanvas"))
			Thread.sleep(20);
		Thread.sleep(300);
		return game;
	}

	private Field field(String cls, String name) throws Exception {
		Field f = Class.forName("ixralix." + cls, true, loader).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	public Object get(String cls, String name) throws Exception {
		return field(cls, name).get(null);
	}

	public int getInt(String cls, String name) throws Exception {
		return ((Number) get(cls, name)).intValue();
	}

	public void set(String cls, String name, Object value) throws Exception {
		field(cls, name).set(null, value);
	}

	/** Waits up to thirty seconds for a static int field to take a value. */
	public void await(String cls, String name, int value) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (getInt(cls, name) != value) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError(cls + "." + name + " is " + getInt(cls, name) + ", not " + value);
			Thread.sleep(20);
		}
	}

	/** Presses a key for three updates of the game (about 0.4 s), then lets it go. */
	public void press(int key) throws Exception {
		hold(key, 430, 150);
	}

	public void hold(int key, int millis, int after) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		Thread.sleep(millis);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		Thread.sleep(after);
	}

	/** A field of a game object, looked up through its classes. */
	public static Object field(Object target, String name) throws Exception {
		for (Class<?> c = target.getClass();; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null)
					throw e;
			}
	}

	/** The player's cell, x then y. */
	public int[] cell() throws Exception {
		// read from the fields: many reflective calls into the MIDlet's loader would make Java
		// generate accessor classes there, which that loader can't link
		Object player = get("MapEngine", "player");
		return new int[] { ((Integer) field(player, "x") - 2) / 16, ((Integer) field(player, "y") + 4) / 16 };
	}

	/** Takes one step, or turns where the way is shut, and waits for the step to end. */
	public void step(int key, int times) throws Exception {
		for (int i = 0; i < times; i++)
			hold(key, 250, 700);
	}

	/** Starts a new game from the title menu and pages through the intro to the map. */
	public void newGame() throws Exception {
		press(FIRE);
		await("MapEngine", "currentOpcode", 1);
		finishScript();
	}

	/** Presses FIRE until the running script hands control back to the player. */
	public void finishScript() throws Exception {
		for (int i = 0; i < 20 && getInt("GameController", "state") != 1; i++)
			press(FIRE);
		await("GameController", "state", 1);
	}

	/** Ends the game loop of this boot. */
	public void stop() throws Exception {
		Object canvas = get("GameLet", "gameCanvas");
		if (canvas != null)
			canvas.getClass().getMethod("stop").invoke(canvas);
	}
}
