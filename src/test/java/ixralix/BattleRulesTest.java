/*
 * Calls BattleScreen's rules directly against GameData's static tables, with no emulator. Before
 * each test the party is reset, and enemyStats gets two copies of the first 17-short record of
 * monsterStats, so enemy records 0 and 1 are the same wolf. Each test then sets the BattleScreen
 * statics it reads, since those statics are shared by every test.
 */
package ixralix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.engine.core.Animation;
import app.engine.core.SceneNode;

import org.junit.Before;
import org.junit.Test;

/** The rules battles rest on, called directly; the party is the hero alone, facing wolves. */
public class BattleRulesTest {

	@Before
	public void party() {
		GameData.initParty();
		GameData.enemyStats = new short[34];
		System.arraycopy(GameData.monsterStats, 0, GameData.enemyStats, 0, 17);
		System.arraycopy(GameData.monsterStats, 0, GameData.enemyStats, 17, 17);
	}

	@Test
	public void damageIsAttackLessAFifthOfDefenceOverFive() {
		// Traced: (64 - 13) / 5 = 10, then (84 - 3) / 5 = 16, and with the weapon (90 - 3) / 5 =
		// 17. Setting enemyStats[5] to 450 takes away 450 / 5 = 90, leaving 0, which still deals
		// 1.
		assertEquals((64 - 66 / 5) / 5, BattleScreen.calcDamage(1, 1, 0));
		assertEquals((84 - 15 / 5) / 5, BattleScreen.calcDamage(1, 1, 1));
		GameData.setStat(1, 1, 13, 3); // a weapon with attack +6
		assertEquals((90 - 15 / 5) / 5, BattleScreen.calcDamage(1, 1, 1));
		GameData.enemyStats[5] = 450;
		assertEquals(1, BattleScreen.calcDamage(1, 1, 1));
	}

	@Test
	public void aFoesSkillIsScaledByTheFactorOfItsBook() {
		BattleScreen.slotUnits = new int[] { 1, 0, 0, 0, 0, 0 };
		BattleScreen.turnOrder = new int[] { 0 };
		BattleScreen.turnIndex = 0;
		// turnPlan holds five ints per turn. planTurn fills turn 0, and entry 4 is the power
		// checked.
		BattleScreen.turnPlan = new int[5];
		GameData.enemyStats[13] = 1; // book 1
		GameData.enemyStats[14] = 101; // always uses it
		GameData.enemyStats[3] = 20;
		GameData.bookTable[2] = 4; // 20 is below 4 * 10: the floor of 10
		BattleScreen.planTurn();
		assertEquals(10, BattleScreen.turnPlan[4]);
		GameData.bookTable[2] = 0; // no factor: the power stays
		BattleScreen.planTurn();
		assertEquals(20, BattleScreen.turnPlan[4]);
	}

	@Test
	public void experiencePastTheNextThresholdRaisesTheLevel() {
		assertFalse(BattleScreen.tryLevelUp(1));
		GameData.setStat(1, 1, 21, 5);
		GameData.setStat(1, 1, 20, GameData.statAtLevel(16, 8));
		// Experience exactly at the level-8 threshold is enough, and one call raises the level to
		// 8. Health (stat 21) was set to 5 beforehand and comes back as statAtLevel(3, 8).
		assertTrue(BattleScreen.tryLevelUp(1));
		assertEquals(8, GameData.getStat(1, 1, 3));
		assertEquals(GameData.statAtLevel(3, 8), GameData.getStat(1, 1, 21));
	}

	@Test
	public void turnsOfAFallenUnitAreDroppedAndTurnsAtItRetargeted() {
		BattleScreen.benchLayer = new SceneNode();
		BattleScreen.benchLayer.addChild(new Animation());
		BattleScreen.slotUnits = new int[] { 1, 0, 2, 1, 0, 0 };
		BattleScreen.turnOrder = new int[] { 2, 0, 3 };
		BattleScreen.turnIndex = 0;
		// Three turns of five ints each. Entry 0 is the acting slot, matching turnOrder. The turn
		// at index 2, acted by slot 3, aims at slot 0 (entry 3) with power 99 (entry 4).
		BattleScreen.turnPlan = new int[] { 2, 0, 1, 3, 10, 0, 0, 1, 3, 10, 3, 0, 1, 0, 99 };
		GameData.enemyStats[2] = 0; // the wolf in slot 0 has fallen

		BattleScreen.removeUnit(0);
		assertEquals(0, BattleScreen.slotUnits[0]);
		// Slot 0's turn, second in turnOrder, is marked -1. The turn that aimed at slot 0 now aims
		// at slot 2, with its damage recomputed as calcDamage(1, 2, 1).
		assertEquals(-1, BattleScreen.turnOrder[1]);
		assertEquals(2, BattleScreen.turnPlan[2 * 5 + 3]);
		assertEquals(BattleScreen.calcDamage(1, 2, 1), BattleScreen.turnPlan[2 * 5 + 4]);
	}
}
