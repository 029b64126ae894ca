/*
 * Boots the game in the emulator and works its menus by keys, reading and sometimes setting the
 * game's statics by reflection to set up a case. The party menu is state 3, opened by GAME_C. The
 * town's services are reached by talking, each on its own script opcode: 26 shop, 44 healer, 102
 * recruiter and 41 save point. The title is state 5, loading is state 6, help is state 7, and the
 * question before leaving the map is state 10. Help and exit start at the title; the other tests
 * run newGame first.
 */
package ixralix;

import static ixralix.Emulator.DOWN;
import static ixralix.Emulator.FIRE;
import static ixralix.Emulator.GAME_C;
import static ixralix.Emulator.LEFT;
import static ixralix.Emulator.RIGHT;
import static ixralix.Emulator.SOFT_LEFT;
import static ixralix.Emulator.SOFT_RIGHT;
import static ixralix.Emulator.UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The party menu, the town's services, saves, help, the way back to the title and out. */
public class MenuTest extends GameTest {

	private short[] charStats() throws Exception {
		// Each member's record is 27 shorts, member n's at (n - 1) * 27. The hero, member 7, is at
		// 6 * 27, and member 1 is at 0. The weapon is at 13 and health at 21.
		return (short[]) game.get("GameData", "charStats");
	}

	private short[] items() throws Exception {
		// Copies the count and the first two id and amount pairs.
		short[] list = new short[5];
		System.arraycopy((short[]) game.get("GameData", "itemInventory"), 0, list, 0, 5);
		return list;
	}

	/** From the start, (5, 8), to the giver, whose gifts are 1000 money, 300 soldiers and members. */
	private void visitTheGiver() throws Exception {
		game.step(LEFT, 2);
		game.step(UP, 5);
		game.press(FIRE);
		game.finishScript();
	}

	/** Talks to the one faced and waits for the service's screen to open. */
	private void open(int opcode) throws Exception {
		game.press(FIRE);
		game.await("MapEngine", "currentOpcode", opcode);
		// Keys are sent only once waitFrames is also -1, after the opcode has been reached.
		game.await("MapEngine", "waitFrames", -1);
	}

	@Test
	public void partyMenuSwapsEquipsAndRests() throws Exception {
		game.newGame();
		visitTheGiver();
		// GAME_C on the map opens the party menu, state 3.
		game.press(GAME_C);
		assertEquals(3, game.getInt("GameController", "state"));
		game.press(DOWN);
		game.press(FIRE);
		game.press(DOWN);
		game.press(FIRE);
		assertArrayEquals(new int[] { 7, 2, 1, 8, 0, 0 }, (int[]) game.get("GameData", "partyIds"));
		game.press(FIRE);
		game.press(FIRE); // member 1, third now: equip or rest
		game.press(FIRE); // equip: the weapon row
		game.press(FIRE); // takes weapon 8 off
		assertEquals(0, charStats()[13]);
		// Weapon 8 goes back to the items: count 2, item 1 times 3, then weapon 8 times 1.
		assertArrayEquals(new short[] { 2, 1, 3, 8, 1 }, items());
		game.press(FIRE); // the list of items
		game.press(DOWN);
		game.press(FIRE);
		assertEquals(8, charStats()[13]);
		// Equipping it from the list's second entry takes its pair out again and zeroes its place.
		assertArrayEquals(new short[] { 1, 1, 3, 0, 0 }, items());
		game.press(GAME_C);
		game.press(FIRE);
		game.press(DOWN);
		game.press(FIRE); // rest
		// Resting sets member 1's stat 18 to 1.
		assertEquals(1, charStats()[18]);
		game.press(GAME_C);
		game.press(GAME_C);
		// Two GAME_C presses lead back to the map, state 1.
		assertEquals(1, game.getInt("GameController", "state"));
	}

	@Test
	public void shopSellsAtThePriceAndBuysBackAtHalf() throws Exception {
		game.newGame();
		visitTheGiver();
		game.step(RIGHT, 4);
		game.step(UP, 1);
		open(26);
		game.press(FIRE); // buy
		game.press(DOWN);
		game.press(FIRE);
		game.press(FIRE); // yes: item 2 for 800
		// 1000 - 800 leaves 200.
		assertEquals(200, game.getInt("GameData", "money"));
		assertArrayEquals(new short[] { 2, 1, 3, 2, 1 }, items());
		game.press(FIRE);
		game.press(FIRE); // another can't be paid: the question stays
		// With 200 left, 800 can't be paid, so the money stays and the question (dialogChoice 2)
		// stays open.
		assertEquals(200, game.getInt("GameData", "money"));
		assertEquals(2, game.getInt("GameScreen", "dialogChoice"));
		game.set("GameData", "money", 1000);
		short[] held = (short[]) game.get("GameData", "itemInventory");
		held[4] = 99; // a full stack of item 2 takes no more, and nothing is paid
		game.press(FIRE);
		// A stack already at 99 makes the purchase fail with no money taken, even with 1000 to
		// spend.
		assertEquals(1000, game.getInt("GameData", "money"));
		held[4] = 1;
		game.set("GameData", "money", 200);
		game.press(GAME_C);
		game.press(RIGHT);
		game.press(FIRE); // sell
		game.press(DOWN);
		game.press(FIRE);
		game.press(FIRE); // yes: item 2 goes for 400
		// Half the price, 400, is paid back, so 200 + 400 = 600, and item 2's pair leaves the
		// list.
		assertEquals(600, game.getInt("GameData", "money"));
		assertArrayEquals(new short[] { 1, 1, 3, 0, 0 }, items());
		game.press(GAME_C);
		game.press(GAME_C);
		assertEquals(1, game.getInt("GameController", "state"));
	}

	@Test
	public void healerRestoresHealthForMoney() throws Exception {
		game.newGame();
		// The hero's health is set to 50 of a 93 maximum so the cure has a known cost.
		game.set("GameData", "money", 100);
		charStats()[6 * 27 + 21] = 50; // the hero, at 50 of 93
		game.step(UP, 4);
		game.step(RIGHT, 4);
		game.step(UP, 1);
		open(44);
		game.press(FIRE);
		game.press(FIRE);
		// Traced: 93 - 50 = 43 health restored for 43 money, here one per point, leaving 57.
		assertEquals(100 - 43, game.getInt("GameData", "money"));
		assertEquals(93, charStats()[6 * 27 + 21]);
	}

	@Test
	public void recruiterSellsSoldiersWithinMoneyAndSupply() throws Exception {
		game.newGame();
		game.set("GameData", "money", 207);
		game.step(UP, 4);
		game.step(RIGHT, 6);
		game.step(UP, 1);
		open(102);
		// LEFT moves the cursor to the tens digit, so each UP adds 10.
		game.press(LEFT); // the tens
		for (int i = 0; i < 5; i++)
			game.press(UP);
		// At 5 per soldier, 207 covers 40 (200) but not 50 (250), so the fifth UP leaves the count
		// at 40.
		assertEquals(40, game.getInt("GameScreen", "recruitCount")); // 50 would cost 250
		game.press(FIRE);
		game.press(FIRE);
		// 207 - 200 leaves 7. The 40 soldiers join, and the recruiter's soldierCount then reads
		// 460.
		assertEquals(7, game.getInt("GameData", "money"));
		assertEquals(40, game.getInt("GameData", "soldiers"));
		assertEquals(460, game.getInt("GameScreen", "soldierCount"));
	}

	@Test
	public void savePointSavesAndTheTitleLoadsIt() throws Exception {
		game.newGame();
		game.step(LEFT, 2);
		game.step(UP, 2);
		// From (5, 8): two lefts reach (3, 8), two ups reach (3, 6), and the left press then only
		// turns toward the stone.
		game.step(LEFT, 1); // faces the stone at (2, 6)
		game.set("GameData", "money", 345);
		game.press(FIRE);
		game.await("MapEngine", "currentOpcode", 41);
		game.press(DOWN);
		// DOWN picks the second save slot.
		game.press(FIRE); // into the second slot
		game.await("GameController", "state", 1);
		game.set("GameData", "money", 0);
		game.step(RIGHT, 2);

		// Two right soft key presses leave for the title, as in the test below. There, DOWN and
		// FIRE open loading, state 6.
		game.press(SOFT_RIGHT);
		game.press(SOFT_RIGHT);
		game.press(DOWN);
		game.press(FIRE);
		assertEquals(6, game.getInt("GameController", "state"));
		// The first slot is empty (-1), and the second holds a level 7 save.
		assertArrayEquals(new int[] { -1, 7 }, (int[]) game.get("GameScreen", "saveLevels"));
		game.press(DOWN);
		game.press(FIRE);
		game.await("GameController", "state", 1);
		assertArrayEquals(new int[] { 3, 6 }, game.cell());
		assertEquals(345, game.getInt("GameData", "money"));
		// Loading brings back the saved cell and money 345, not the 0 set after saving.
		assertEquals(Boolean.TRUE, Emulator.field(game.get("MapEngine", "player"), "visible"));
	}

	@Test
	public void helpPagesTurnAndGoBack() throws Exception {
		game.press(DOWN);
		game.press(DOWN);
		// Two DOWNs from the title's first entry choose help.
		game.press(FIRE);
		assertEquals(7, game.getInt("GameController", "state"));
		for (int i = 0; i < 4; i++)
			game.press(DOWN);
		// Four DOWN presses stop at page 3, so unlike the title menu, this cursor doesn't wrap.
		assertEquals(3, game.getInt("GameScreen", "selectedIndex"));
		game.press(UP);
		assertEquals(2, game.getInt("GameScreen", "selectedIndex"));
		game.press(GAME_C);
		assertEquals(5, game.getInt("GameController", "state"));
		// After FIRE on the title, the right soft key still ends at the title, state 5.
		game.press(FIRE);
		game.press(SOFT_RIGHT);
		assertEquals(5, game.getInt("GameController", "state"));
	}

	@Test
	public void rightSoftKeyAsksBeforeReturningToTheTitle() throws Exception {
		game.newGame();
		game.press(SOFT_RIGHT);
		// The right soft key on the map first asks, state 10. The left one returns to the map,
		// while a second right one goes to the title.
		assertEquals(10, game.getInt("GameController", "state"));
		game.press(SOFT_LEFT);
		assertEquals(1, game.getInt("GameController", "state"));
		game.press(SOFT_RIGHT);
		game.press(SOFT_RIGHT);
		assertEquals(5, game.getInt("GameController", "state"));
	}

	@Test
	public void exitClosesTheMIDlet() throws Exception {
		// UP from the first title entry wraps to the last. After FIRE there, GameLet.instance is
		// null.
		game.press(UP);
		game.press(FIRE);
		assertNull(game.get("GameLet", "instance"));
	}
}
