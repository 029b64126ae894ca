package ixralix;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TitleTest extends GameTest {

	@Test
	public void startReachesTheTitleMenu() throws Exception {
		String[] menu = (String[]) game.get("GameLet", "menuData");
		assertEquals(28, menu.length);
		assertEquals(0, game.getInt("GameScreen", "menuIndex"));
		// the banners, names and labels of Word.lmp and the tiles of Data.lmp are loaded
		assertEquals(2, ((String[]) game.get("GameData", "messages")).length);
		assertEquals(2, ((byte[]) game.get("MapEngine", "layerFrameCounts"))[0]);
		Canvas screen = (Canvas) game.get("GameLet", "gameCanvas");
		assertEquals(128, screen.getWidth()); // the device's screen is the size the game draws for
		assertEquals(116, screen.getHeight());
	}

	@Test
	public void titleCursorMovesAndWraps() throws Exception {
		for (int i = 1; i <= 3; i++) {
			game.press(Emulator.DOWN);
			assertEquals(i, game.getInt("GameScreen", "menuIndex"));
		}
		game.press(Emulator.DOWN);
		assertEquals(0, game.getInt("GameScreen", "menuIndex"));
		game.press(Emulator.UP);
		assertEquals(3, game.getInt("GameScreen", "menuIndex"));
	}
}
