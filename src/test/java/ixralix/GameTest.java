package ixralix;

import org.junit.After;
import org.junit.Before;

/** A test that boots the game to its title menu first and ends its game loop after. */
public abstract class GameTest {

	protected Emulator game;

	@Before
	public void boot() throws Exception {
		game = Emulator.boot();
	}

	@After
	public void stop() throws Exception {
		game.stop();
	}
}
