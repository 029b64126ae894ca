/*
 * Calls Animation and SceneNode directly, with no emulator, to check backward playback and the
 * order in which children are kept.
 */
package app.engine.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules of the scene engine that the battle's layers rest on, called directly. */
public class EngineRulesTest {

	@Test
	public void anAnimationPlaysBackwardsFromItsLastPair() {
		Animation a = new Animation();
		a.setFrame(new int[] { 0, 1, 0, 1, 0, 1, 0 }); // three pairs of one tick
		a.setDirection(-1);
		a.reset();
		a.update(0);
		// Each one-tick update moves the cursor back one pair, which is two entries: first to 3,
		// then to 1. The third update finishes the animation.
		assertEquals(3, a.frameCursor);
		a.update(0);
		assertEquals(1, a.frameCursor);
		a.update(0);
		assertTrue(a.isFinished());
	}

	@Test
	public void childrenAreKeptByDescendingPriorityThenInTheOrderAdded() {
		SceneNode parent = new SceneNode(), first = new SceneNode(), second = new SceneNode(),
				high = new SceneNode();
		high.setPriority(2);
		parent.addChild(first);
		parent.addChild(second);
		// addChild returns the index it inserts at. Priority 2 puts high at 0, and the two
		// children of equal priority keep their order after it.
		assertEquals(0, parent.addChild(high));
		assertSame(high, parent.getChild(0));
		assertSame(first, parent.getChild(1));
		assertSame(second, parent.getChild(2));
	}
}
