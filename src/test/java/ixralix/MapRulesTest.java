/*
 * Calls MapEngine's static rules directly, filling by hand only the tables each test reads.
 * eventTable is filled as 14-byte records, tileValues as one int per cell in row order, along with
 * the map's size and the data pack in ParticleEffect.dataBytes. Inventory lists are a count
 * followed by id and amount pairs, and tile values carry flags in their high bits.
 */
package ixralix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules walking and events rest on, called directly. */
public class MapRulesTest {

	private static short[] head(short[] list) {
		// Copies the count and the first two id and amount pairs.
		short[] head = new short[5];
		System.arraycopy(list, 0, head, 0, 5);
		return head;
	}

	@Test
	public void inventoryAddsStacksUpTo99AndRemoves() {
		short[] list = new short[21];
		assertTrue(MapEngine.updateInventory((byte) 0, (short) 5, 2, list));
		assertTrue(MapEngine.updateInventory((byte) 0, (short) 7, 1, list));
		// 2 + 98 would make 100, but the stack stops at 99 and the call still returns true.
		assertTrue(MapEngine.updateInventory((byte) 0, (short) 5, 98, list));
		assertArrayEquals(new short[] { 2, 5, 99, 7, 1 }, head(list));
		// the last pair fills the place of one used up
		assertTrue(MapEngine.updateInventory((byte) 1, (short) 5, 99, list));
		assertArrayEquals(new short[] { 1, 7, 1, 0, 0 }, head(list));
		// With item 5 gone, removing one more fails and returns false.
		assertFalse(MapEngine.updateInventory((byte) 1, (short) 5, 1, list));
	}

	private static byte[] event(int number, int flag, int type) {
		// The number goes in byte 0, the cell (1, 1) in bytes 1 and 2, the flag in byte 3 and the
		// type in byte 8.
		return new byte[] { (byte) number, 1, 1, (byte) flag, 0, 0, 0, 0, (byte) type, 0, 0, 0, 0, 1 };
	}

	@Test
	public void eventsAreChosenByTypeFlagsAndOrder() {
		byte[][] events = { event(1, 2, 0), event(1, 0, 0), event(2, 1, 3) };
		MapEngine.eventCount = events.length;
		MapEngine.eventTable = new byte[events.length * 14];
		for (int i = 0; i < events.length; i++)
			System.arraycopy(events[i], 0, MapEngine.eventTable, i * 14, 14);
		GameData.initBitset(); // flag 1 set, flag 2 not

		// Event 0 needs flag 2, which is clear, so event 1, the other record with number 1, is
		// found.
		assertEquals(1, MapEngine.findEventByIndex(1, 1));
		GameData.setBit(1, true);
		// Flag n is bit n - 1: setting bit 1 meets event 0's flag 2, and the earlier record now
		// wins.
		assertEquals(0, MapEngine.findEventByIndex(1, 1));
		assertEquals(1, MapEngine.findEventByIndex(1, 2));

		assertTrue(MapEngine.selectEvent(0, 0));
		assertFalse(MapEngine.selectEvent(0, 1));
		// Event 2, of type 3, is found by findAutoEvent while its flag 1 (bit 0) is set. Clearing
		// that bit makes the search fail.
		assertTrue(MapEngine.findAutoEvent());
		assertEquals(2, MapEngine.activeEvent);
		GameData.setBit(0, false);
		assertFalse(MapEngine.findAutoEvent());
	}

	@Test
	public void blockingTilesAndHeldCellsStopTheWalker() {
		MapEngine.eventTable = null;
		MapEngine.mapCols = MapEngine.mapRows = 3;
		MapEngine.mapPixelWidth = MapEngine.mapPixelHeight = 48;
		MapEngine.tileValues = new int[9];
		TileWalker walker = new TileWalker();
		walker.loadAnimations(new byte[] { 0, 0, 1, 1, 1, 1, 2, 2, 2, 2 });
		walker.setTilePosition(1, 1);
		// The walker's own cell, index 1 * 3 + 1 = 4, carries the top bit that marks a held cell.
		MapEngine.tileValues[4] = 0x80000000;

		MapEngine.tileValues[1] = 1 << 24; // a blocking tile above
		MapEngine.tileValues[3] = 0x80000000; // a cell held on the left
		assertFalse(MapEngine.moveOrInteract(walker, 1, 0, 0));
		assertFalse(MapEngine.moveOrInteract(walker, 2, 1, 0));
		// Neither move happened, so the offsets stay at cell (1, 1) times 16 pixels.
		assertEquals(16, walker.getOffsetX());
		assertEquals(16, walker.getOffsetY());

		MapEngine.tileValues[1] |= 1 << 30; // an object that doesn't block stands on the tile
		MapEngine.moveOrInteract(walker, 1, 0, 0);
		// The first call moves the walker 4 pixels up, from 16 to 12. The held bit passes at once
		// from cell 4 to cell 1.
		assertEquals(12, walker.getOffsetY());
		assertEquals(0x80000000, MapEngine.tileValues[1] & 0x80000000);
		assertEquals(0, MapEngine.tileValues[4]);
	}

	@Test
	public void aShownNpcHoldsItsCellOnlyWhenItOccupiesIt() {
		MapEngine.mapCols = MapEngine.mapRows = 3;
		MapEngine.tileValues = new int[9];
		// NPC 1 at (1, 1), which does not occupy its cell
		MapEngine.eventTable = new byte[] { 1, 1, 1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 1 };
		MapEngine.npcs = new TileWalker[] { new TileWalker() };
		// With byte 11 set, the NPC's cell stays 0. With byte 11 cleared and bit 0 of the NPC's
		// cellFlags set, both top bits are written.
		MapEngine.showEventObject(0, true);
		assertEquals(0, MapEngine.tileValues[4]);
		MapEngine.eventTable[11] = 0;
		MapEngine.npcs[0].cellFlags |= 1;
		MapEngine.showEventObject(0, true);
		assertEquals(0xC0000000, MapEngine.tileValues[4]);
	}

	@Test
	public void mapTileIdsAbove127AreReadUnsigned() {
		// The pack is a name, then a six-byte entry whose bytes 3 and 5 give the map's offset and
		// length, then the map, whose last two bytes make tile 0.
		byte[] head = "1.bin-".getBytes(), map = { 0, 0, 1, 0, 1, 0, 5, (byte) 200 };
		byte[] pack = new byte[head.length + 6 + map.length];
		System.arraycopy(head, 0, pack, 0, head.length);
		pack[head.length + 3] = (byte) (head.length + 6); // the map's offset, then its length
		pack[head.length + 5] = (byte) map.length;
		System.arraycopy(map, 0, pack, head.length + 6, map.length);
		ParticleEffect.dataBytes = pack;
		MapEngine.loadStage(1);
		// Byte 200 is -56 as a Java byte. Read unsigned, it gives 5 + 200 * 256 = 51205.
		assertEquals(5 | 200 << 8, MapEngine.tileValues[0]);
	}
}
