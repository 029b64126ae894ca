/*
 * Boots the game in the emulator, starts a new game and drives it with held keys, reading the
 * game's statics by reflection. Cells are 16-pixel tiles as Emulator.cell works them out. Each
 * step either moves one cell or, where the way is shut, only turns the player. The tests cover the
 * intro, walking and blocking, the giver's and taker's scripts, a scene played while
 * GameController's state is 2, the doors between stages, and the way to game over.
 */
package ixralix;

import static ixralix.Emulator.FIRE;
import static ixralix.Emulator.LEFT;
import static ixralix.Emulator.RIGHT;
import static ixralix.Emulator.UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** A new game on stage 1, where it starts at (5, 8), and stage 2 behind the door at (0, 8). */
public class MapTest extends GameTest {

	@Before
	public void startNewGame() throws Exception {
		game.newGame();
	}

	private boolean playerVisible() throws Exception {
		// Read through Emulator.field, which searches the player's superclasses for the field.
		return (Boolean) Emulator.field(game.get("MapEngine", "player"), "visible");
	}

	private int facing() throws Exception {
		// The player's frameIndex is read as the direction faced.
		return (Integer) Emulator.field(game.get("MapEngine", "player"), "frameIndex");
	}

	@Test
	public void newGameRunsTheIntroOnce() throws Exception {
		assertEquals(1, game.getInt("MapEngine", "stageId"));
		assertArrayEquals(new int[] { 5, 8 }, game.cell());
		assertTrue(playerVisible());
		assertEquals(0, ((byte[]) game.get("GameData", "flagBits"))[0] & 1);
		// Bit 0 of flagBits is clear after the intro. A second later, control is still with the
		// player in state 1.
		Thread.sleep(1000);
		assertEquals(1, game.getInt("GameController", "state"));
	}

	@Test
	public void arrowsWalkTileByTileUntilWallsAndPeopleStopThem() throws Exception {
		game.step(LEFT, 2);
		assertArrayEquals(new int[] { 3, 8 }, game.cell());
		game.step(UP, 5); // the giver stands at (3, 3)
		// Starting from (3, 8), only four of the five steps move: the giver at (3, 3) stops the
		// fifth, which just turns.
		assertArrayEquals(new int[] { 3, 4 }, game.cell());
		assertEquals(64 - 58, game.getInt("MapEngine", "cameraY"));
		game.step(LEFT, 3); // the wall is at x 0
		// The third left press only turns, since x 0 is wall.
		assertArrayEquals(new int[] { 1, 4 }, game.cell());
	}

	@Test
	public void talkingRunsTheScriptsOfTheGiverAndTheTaker() throws Exception {
		game.step(LEFT, 2);
		game.step(UP, 5);
		game.press(FIRE);
		game.await("MapEngine", "currentOpcode", 1);
		assertTrue(((String[]) game.get("MapEngine", "textLines")).length > 1);
		game.finishScript();
		// The giver's script pays 1000 money and 300 soldiers. It puts item 1 times 3 and book 1
		// times 1 as the first pairs, and brings the party to 4.
		assertEquals(1000, game.getInt("GameData", "money"));
		assertEquals(300, game.getInt("GameData", "soldiers"));
		assertArrayEquals(new short[] { 1, 1, 3 }, copy((short[]) game.get("GameData", "itemInventory")));
		assertArrayEquals(new short[] { 1, 1, 1 }, copy((short[]) game.get("GameData", "bookInventory")));
		assertEquals(4, game.getInt("GameData", "partySize"));
		Object[] npcs = (Object[]) game.get("MapEngine", "npcs");
		assertTrue((Boolean) Emulator.field(npcs[2], "visible")); // the taker, shown by flag 2

		game.step(RIGHT, 2);
		game.step(UP, 1);
		game.press(FIRE);
		game.finishScript();
		// The taker's script takes one item 1, leaving 2, and one member, leaving 3.
		assertArrayEquals(new short[] { 1, 1, 2 }, copy((short[]) game.get("GameData", "itemInventory")));
		assertEquals(3, game.getInt("GameData", "partySize"));
	}

	private static short[] copy(short[] list) {
		// Copies the count and the first id and amount pair.
		short[] head = new short[3];
		System.arraycopy(list, 0, head, 0, 3);
		return head;
	}

	@Test
	public void steppingOnTheSceneCellPansWalksTurnsAndWaits() throws Exception {
		game.step(RIGHT, 3);
		int widest = 0;
		// The scene runs while the state is 2, and the loop keeps the widest cameraX seen. That
		// widest value must be 96: the 224-pixel map less the 128-pixel screen.
		while (game.getInt("GameController", "state") == 2) {
			widest = Math.max(widest, game.getInt("MapEngine", "cameraX"));
			Thread.sleep(20);
		}
		assertEquals(224 - 128, widest); // the pan stops at the map's right edge
		// After the scene the camera sits at 8 * 16 - 64 = 64, with the player in column 8 and 64
		// being half the screen's 128 pixels.
		assertEquals(8 * 16 - 64, game.getInt("MapEngine", "cameraX"));
		assertArrayEquals(new int[] { 8, 7 }, game.cell());
		assertEquals(2, facing());
		byte[] events = (byte[]) game.get("MapEngine", "eventTable");
		// Events are 14-byte records. Event 10's bytes 1 and 2 hold its cell, back at (10, 9).
		assertEquals(10, events[10 * 14 + 1]); // the walker went 2 left and back
		assertEquals(9, events[10 * 14 + 2]);
		game.step(LEFT, 1); // control is back
		assertArrayEquals(new int[] { 7, 7 }, game.cell());
	}

	@Test
	public void doorsLeadToStageTwoAndBack() throws Exception {
		// Five lefts from (5, 8) reach the door at (0, 8), which loads stage 2.
		game.step(LEFT, 5);
		game.await("MapEngine", "stageId", 2);
		game.await("GameController", "state", 1);
		// Stage 2 starts the player at (1, 4), facing 3. One left leads back to stage 1, landing
		// at (1, 8) beside the door.
		assertArrayEquals(new int[] { 1, 4 }, game.cell());
		assertEquals(3, facing());
		game.step(LEFT, 1);
		game.await("MapEngine", "stageId", 1);
		game.await("GameController", "state", 1);
		assertArrayEquals(new int[] { 1, 8 }, game.cell());
	}

	@Test
	public void gameOverReturnsToTheTitleMenu() throws Exception {
		game.step(LEFT, 5);
		game.await("GameController", "state", 1);
		game.step(RIGHT, 2); // the second step turns to the one at (3, 4)
		game.press(FIRE);
		game.await("MapEngine", "currentOpcode", 1);
		// FIRE pages the text while the opcode is 1. When the text ends, the script is on opcode
		// 42, the same one a lost battle reaches, and the title (state 5) follows.
		while (game.getInt("MapEngine", "currentOpcode") == 1)
			game.press(FIRE);
		assertEquals(42, game.getInt("MapEngine", "currentOpcode"));
		game.await("GameController", "state", 5);
	}
}
