package ixralix;

import static ixralix.Emulator.DOWN;
import static ixralix.Emulator.FIRE;
import static ixralix.Emulator.LEFT;
import static ixralix.Emulator.RIGHT;
import static ixralix.Emulator.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The scripted battle of stage 1: one wolf, fought from (10, 6). */
public class BattleTest extends GameTest {

	@Before
	public void startNewGame() throws Exception {
		game.newGame();
	}

	/** Talks to the challenger from (5, 8), at the start, until the battle begins. */
	private void challenge() throws Exception {
		game.step(UP, 2);
		game.step(RIGHT, 6);
		while (game.getInt("MapEngine", "currentOpcode") != 25)
			game.press(FIRE);
	}

	/** Attacks the first target every turn until the battle is over. */
	private void fight() throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (game.getInt("MapEngine", "currentOpcode") == 25 && System.currentTimeMillis() < end)
			game.press(FIRE);
	}

	@Test
	public void aWonBattlePaysAndTheScriptGoesOn() throws Exception {
		challenge();
		fight();
		game.await("MapEngine", "currentOpcode", 1);
		assertEquals("身手不错，佩服佩服", ((String[]) game.get("MapEngine", "textLines"))[0]);
		assertEquals(20, game.getInt("GameData", "money"));
		assertEquals(1, ((int[]) game.get("MapEngine", "scriptVars"))[0]);
	}

	@Test
	public void aLostBattleEndsTheGame() throws Exception {
		((short[]) game.get("GameData", "charStats"))[6 * 27 + 21] = 1; // the hero at 1 health
		challenge();
		fight();
		assertEquals(42, game.getInt("MapEngine", "currentOpcode"));
		game.await("GameController", "state", 5);
	}

	@Test
	public void aBenchMemberSwapsInAndAStrategySpendsSoldiers() throws Exception {
		game.step(LEFT, 2);
		game.step(UP, 5);
		game.press(FIRE);
		game.finishScript(); // the giver: 300 soldiers, members 1, 2 and 8, book 1 for member 1
		game.step(DOWN, 2);
		game.step(LEFT, 2);
		game.step(DOWN, 2);
		game.step(RIGHT, 4); // back at (5, 8)
		challenge();
		short[] wolf = (short[]) game.get("GameData", "enemyStats");
		wolf[2] = 999; // the wolf lasts the round
		game.await("BattleScreen", "state", 1);
		game.press(RIGHT);
		game.press(RIGHT);
		game.press(FIRE); // the hero, in slot 5, swaps with member 8 on the bench
		game.press(RIGHT);
		game.press(FIRE); // member 1 plans book 1
		game.press(FIRE);
		game.press(FIRE); // member 2 attacks
		game.await("BattleScreen", "state", 0);
		game.await("BattleScreen", "state", 1); // the round has played
		assertEquals(4, ((int[]) game.get("BattleScreen", "slotUnits"))[5]);
		assertEquals(300 - 57, game.getInt("GameData", "soldiers"));
		assertTrue(wolf[2] <= 999 - 57);
	}
}
