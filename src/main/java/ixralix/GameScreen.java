/*
 * Runs the game's screen: each frame advances the game logic in GameController and then paints,
 * and key presses and releases are passed on to that controller. paint picks what to draw from
 * GameController.state, and for some states from a sub-state or menu mode, and calls the static
 * drawing routines below. Those routines share the static fields of this class (cursor indexes,
 * scroll positions, dialog choices) with GameData and MapEngine, which hold the party, inventory,
 * item tables and map text. All layout assumes a 128 by 116 pixel area, and many routines reset
 * the clip to that full area. loadResources must run before the first paint, because it sets the
 * font that paint installs.
 */
package ixralix;

import app.engine.core.EventListener;
import app.engine.core.GameCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts both as the canvas the engine drives each frame and as the listener for its input events;
 * most drawing helpers are static, so they can be called without an instance.
 */
public class GameScreen extends GameCanvas implements EventListener {
   /**
    * Set once in loadResources; paint installs it on every Graphics, and the centering maths in
    * the HUD and message routines measure text with it.
    */
   public static Font font;

   /**
    * Row used for the highlight bar in drawUnitList, while the item rows there are placed by their
    * own loop counter.
    */
   public static int listRow;

   /**
    * Cursor shared by several screens with different meanings: page number from 0 in drawPageList,
    * save slot 0 or 1, party or list row counted from 1 (0 matches no row), and the digit position
    * in drawRecruitInfo counted from the ones digit.
    */
   public static int selectedIndex;

   /**
    * Chooses the inventory kind in the detail and unit list views (1 items, 2 books), and the
    * equipment row to highlight; 0 draws no highlight and no item card.
    */
   public static int panelMode;

   /**
    * Level per save slot for drawSaveSlots, where -1 is shown as an empty slot.
    */
   public static int[] saveLevels;

   public static int menuIndex;

   /**
    * Small cursor reused for the yes/no and buy/sell buttons (0 is the first button) and as an
    * inventory position in drawDetailPanel, where -1 means nothing is selected and an empty card
    * is drawn.
    */
   public static int itemIndex;

   /**
    * Written while drawing the healer panel (the HP the selected member lacks) and shown there as
    * the cost, so it only changes while that panel is painted with the selected row visible.
    */
   public static int pendingCost;

   /**
    * Shown by drawRecruitInfo as three digits, so values above 999 lose their leading digits; the
    * cost shown is five per soldier.
    */
   public static int recruitCount;

   /**
    * 0 means no confirmation is open; a positive value marks the highlighted row (counted from 1)
    * and brings up the yes/no buttons in the panels that have them.
    */
   public static int dialogChoice;

   public static int scrollOffset;

   /**
    * Index of the first list entry drawn in the healer and shop lists; each row's y is taken
    * relative to it.
    */
   public static int firstVisible;

   public static int soldierCount;

   public static Image logoImage;

   public static Image tileImage;

   /**
    * Shop stock in the same layout as the inventories: slot 0 holds the entry count, then each
    * entry takes two slots, with the item id first.
    */
   public static short[] shopItems;

   public void pauseGame() {
   }

   public void resumeGame() {
   }

   /**
    * repaint followed by serviceRepaints forces the paint for this state to finish before the
    * method returns, so each logic step is drawn before the next frame begins.
    */
   public void updateFrame(long time) {
      GameController.updateState(time);
      repaint();
      serviceRepaints();
   }

   /**
    * Returns 1 for a press, 2 for a release and 0 for any other event type, after first passing
    * the key code to GameController; x and userData are not used.
    */
   public int handleEvent(int eventType, int keyCode, int x, Object userData) {
      byte buttonType = 0;
      switch (eventType) {
         case 1:
            GameController.onKeyPressed(keyCode);
            buttonType = 1;
            break;
         case 2:
            GameController.onKeyReleased(keyCode);
            buttonType = 2;
            break;
         default:
            break;
      }
      return buttonType;
   }

   public void loadResources() {
      GameData.startGame();
      ParticleEffect.initParticles();
      // Face 64, style 0 and size 0 are the MIDP constants for a proportional, plain, medium font.
      font = Font.getFont(64, 0, 0);
   }

   public boolean isActive() {
      return true;
   }

   protected void paint(Graphics g) {
      g.setFont(font);
      // States 4, 8, 9 and any unlisted value paint nothing, so whatever the screen last showed
      // stays there.
      switch (GameController.state) {
         case 0:
            // While the frame counter is above 10 the screen is covered in black with the title or
            // load text; the HUD drawn afterwards adds the letterbox bars.
            if (MapEngine.waitFrames > 10) {
               // With menuIndex 0, a stateCode of 1 gives the new-story text and any other code
               // gives the continue text; any other menuIndex gives the load text.
               drawMessageScreen(
                  g,
                  menuIndex == 0 ? (GameData.stateCode == 1 ? "新传说即将开始" : "继续游戏") : "读取记录",
                  null,
                  null,
                  null
               );
            } else {
               MapEngine.drawMap(g);
            }

            drawHud(g);
            break;
         case 1:
            MapEngine.drawMap(g);
            break;
         case 2:
            MapEngine.drawScene(g);
            break;
         case 3:
            drawByState(g, 0, 0);
            break;
         case 4:
         case 8:
         case 9:
         default:
            break;
         case 5:
            drawTitleMenu(g);
            break;
         case 6:
            drawSaveSlots(g);
            break;
         case 7:
            drawTitleMenu(g);
            drawPageList(g);
            break;
         case 10:
            // Full-screen confirmation asking whether to go back to the main menu, with "否" (no)
            // at the bottom left and "是" (yes) at the bottom right.
            drawMessageScreen(g, "是否返回", "主菜单", "否", "是");
      }
   }

   /**
    * Draws the first four entries of GameLet.menuData as title options, each centred by
    * subtracting its measured width from 128 and halving, at 18 pixel spacing starting at y 36.
    */
   public static void drawTitleMenu(Graphics g) {
      int optionCount = 0;
      drawBackground(g, false);
      g.drawImage(logoImage, 64, 10, 17);

      for (int i = 0; i < 4; i++) {
         // The entry under menuIndex is drawn red (0xFF0000) and the others white.
         int color = menuIndex == i ? 16711680 : 16777215;
         drawTextAt(
            g,
            GameLet.menuData[0 + i],
            optionCount,
            color,
            (128 - font.stringWidth(GameLet.menuData[0 + i])) / 2,
            36 + i * 18
         );
      }

      g.setColor(16777215);
      g.drawString("© Lantern Works, 2005", 64, 116, 32 | 1);
   }

   public static void drawPageList(Graphics g) {
      int visibleRows = 6;
      // each page shows six lines of the menu text, starting after the four title entries
      int topRow = 4 + selectedIndex * 6;
      if (selectedIndex == 3) {
      }
      // Two-pixel white frame around a black area 128 by 106, leaving room for the page counter
      // underneath.
      drawBorderedPanel(g, 16777215, 0, 0, 6, 128, 106, 2);

      for (int i = topRow; i < visibleRows + topRow; i++) {
         g.setColor(16777215);
         g.drawString(
            GameLet.menuData[i], 2, 6 + (i - topRow) * 16 + 2, 16 | 4
         );
      }

      // The anchor puts the right-bottom corner of the page counter at the corner of the 128 by
      // 116 area.
      g.drawString(
         (selectedIndex + 1) + "/" + 4,
         128,
         112,
         8 | 32
      );
   }

   /**
    * Both rows are 16 pixels high inside an 80 by 32 frame; the selected slot gets a filled bar
    * before its white text is drawn on top.
    */
   public static void drawSaveSlots(Graphics g) {
      g.setClip(0, 0, 128, 116);
      drawBorderedPanel(g, 16777215, 0, 24, 48, 80, 32, 2);

      for (int i = 0; i < 2; i++) {
         if (selectedIndex == i) {
            g.setColor(8957250);
            g.fillRect(24, 48 + i * 16, 80, 16);
         }

         g.setColor(16777215);
         g.drawString(
            "存档 " + (i + 1) + "："
               + (saveLevels[i] == -1 ? "-- --" : " Lv" + saveLevels[i]),
            26,
            48 + i * 16 + 2,
            16 | 4
         );
      }
   }

   /**
    * Nine by eight tiles of 16 pixels cover 144 by 128, more than the 128 by 116 clip, so the
    * edges are always filled; the flag does not change the output.
    */
   public static void drawBackground(Graphics g, boolean isMapBackground) {
      g.setClip(0, 0, 128, 116);

      for (int x = 0; x < 9; x++) {
         for (int y = 0; y < 8; y++) {
            g.drawImage(tileImage, x * 16, y * 16, 16 | 4);
         }
      }
   }

   /**
    * Lays the character screen out from one origin: the money bar along the top, names down the
    * left, stats to the right, and equipment under the stats.
    */
   public static void drawCharacterScreen(Graphics g, int x, int y) {
      drawCurrencyBar(g, 0 + x, 0 + y);
      drawClassList(g, 2 + x, 16 + y);
      drawStatsPanel(g, 46 + x, 16 + y);
      drawEquipmentPanel(g, 46 + x, 86 + y - 2);
   }

   /**
    * Rows are 16 pixels high at a 17 pixel pitch; each row gets a base fill, a second colour when
    * stat 18 equals 1, the dialogChoice fill, and last a white outline for selectedIndex, so later
    * layers cover earlier ones.
    */
   public static void drawClassList(Graphics g, int x, int y) {
      for (int i = 0; i < GameData.partySize; i++) {
         g.setColor(4086645);
         g.fillRect(x, y + i * 17, 32, 16);
         if (GameData.getStat(1, i + 1, 18) == 1) {
            g.setColor(7451852);
            g.fillRect(x, y + i * 17, 32, 16);
         }

         if (dialogChoice == i + 1) {
            g.setColor(8957250);
            g.fillRect(x, y + i * 17, 32, 16);
         }

         if (selectedIndex == i + 1) {
            g.setColor(16777215);
            g.drawRect(x, y + i * 17, 31, 15);
         }

         // Stat 0 is a name id counted from 1, so it is decreased by one before indexing
         // charNames.
         drawTextAt(
            g,
            GameData.charNames[GameData.getStat(1, i + 1, 0) - 1],
            0,
            16777215,
            x + 10 - 8,
            y + i * 17 - 1 + 0
         );
      }
   }

   /**
    * Money and soldier counts are drawn as plain numbers 24 pixels to the right of their
    * one-character labels.
    */
   public static void drawCurrencyBar(Graphics g, int x, int y) {
      drawTextAt(g, "钱", 0, 16777215, x, y);
      g.setColor(16777215);
      g.drawString(Integer.toString(GameData.money), x + 16 + 8, y, 16 | 4);
      drawTextAt(g, "兵", 0, 16777215, x + 64, y);
      g.setColor(16777215);
      g.drawString(Integer.toString(GameData.soldiers), x + 80 + 8, y, 16 | 4);
   }

   public static void drawStatsPanel(Graphics g, int x, int y) {
      int listX = 0;
      int color = 16777215;
      String suffix = "";
      // selectedIndex is passed straight through as the party member number, so this panel expects
      // a member counted from 1.
      int level = GameData.getStat(1, selectedIndex, 3);
      g.setColor(4086645);
      g.fillRect(x + 18, y, 66, 98);
      drawTextAt(g, "等级", listX, color, x - 12, y - 2 + listX);
      drawTextAt(g, "生命", listX, color, x - 12, y - 2 + listX + 14);
      g.setColor(16777215);
      g.drawString(
         Integer.toString(level), x + 18 + 4 - 3, y + listX - 2, 16 | 4
      );
      // HP is shown as current (stat 21) over the value statAtLevel derives from stat 7 and the
      // level.
      int maxMp = GameData.getStat(1, selectedIndex, 7);
      g.drawString(
         (GameData.getStat(1, selectedIndex, 21)) + "/"
            + (GameData.statAtLevel(maxMp, level)),
         x + 18 + 4 - 3,
         y - 2 + listX + 14,
         16 | 4
      );

      // Loop values 2 to 4 take labels 3 to 5 and show stats 22 to 24, each followed by the
      // equipment bonus for that stat.
      for (int i = 2; i <= 4; i++) {
         drawTextAt(g, GameData.labels[2 + i - 1], listX, color, x - 12, y + listX - 2 + i * 14);
         g.setColor(16777215);
         int step = GameData.getEquipBonus(selectedIndex, i);
         if (step != 0) {
            // Positive bonuses get an explicit plus, negatives keep their own minus, and a zero
            // bonus leaves the suffix empty; the suffix is reset after each row so a bonus never
            // carries into the next one.
            suffix = step > 0 ? '+' + Integer.toString(step) : Integer.toString(step);
         }

         g.drawString(
            GameData.getStat(1, selectedIndex, 20 + i) + " " + suffix, x + 18 + 4 - 3, y + listX - 2 + i * 14, 16 | 4
         );
         suffix = "";
      }
   }

   public static void drawEquipmentPanel(Graphics g, int x, int y) {
      int listX = 0;
      int color = 16777215;
      int weaponId = GameData.getStat(1, selectedIndex, 13);
      int bookId = GameData.getStat(1, selectedIndex, 17);
      // panelMode 1 or 2 highlights the weapon row or the book row, offset 14 pixels per row.
      if (panelMode != 0) {
         g.setColor(13405);
         g.fillRect(x - 14, y + (panelMode - 1) * 14 + 2, 32, 16);
      }

      drawTextAt(g, "装备", listX, color, x - 12, y + listX);
      drawTextAt(g, "兵书", listX, color, x - 12, y + listX + 14);
      g.setColor(16777215);
      // An id of 0 means nothing equipped; item records are 11 bytes and book records 10, with
      // byte 0 a 1-based index into itemNames.
      if (weaponId > 0) {
         g.drawString(
            GameData.itemNames[GameData.itemTable[(weaponId - 1) * 11 + 0] - 1], x + 18 + 4 - 3, y + listX, 16 | 4
         );
      }

      if (bookId > 0) {
         g.drawString(
            GameData.itemNames[GameData.bookTable[(bookId - 1) * 10 + 0] - 1],
            x + 18 + 4 - 3,
            y + listX + 14,
            16 | 4
         );
      }
   }

   /**
    * Healer screen: money bar, party HP list with the healer box, and the yes/no buttons once a
    * member has been chosen.
    */
   public static void drawCharacterPanel(Graphics g, int x, int y) {
      g.setClip(0, 0, 128, 116);
      drawCurrencyBar(g, 0 + x, 0 + y);
      drawTownPanel(g, 0 + x, 16 + y);
      if (dialogChoice > 0) {
         drawYesNoButtons(g, 96 + x - 2, 96 + y - 13);
      }
   }

   public static void drawTownPanel(Graphics g, int x, int y) {
      drawBorderedPanel(g, 16777215, 13405, x + 1, y, 126, 48, 1);
      g.setClip(x, y, 128, 48);

      // Draws every member from firstVisible to the end of the party; the 48 pixel clip hides rows
      // after the third visible one.
      for (int i = firstVisible; i < GameData.partySize; i++) {
         int nameId = GameData.getStat(1, i + 1, 0);
         int currentHp = GameData.getStat(1, i + 1, 21);
         int maxHp = GameData.statAtLevel(
            GameData.getStat(1, i + 1, 7),
            GameData.getStat(1, i + 1, 3)
         );
         if (dialogChoice == i + 1) {
            g.setColor(8957250);
            g.fillRect(x, y + (i - firstVisible) * 16, 128, 16);
         }

         if (selectedIndex == i + 1) {
            g.setColor(16777215);
            g.drawRect(x, y + (i - firstVisible) * 16, 127, 15);
            pendingCost = maxHp - currentHp;
         }

         g.setColor(16777215);
         g.drawString(
            GameData.charNames[nameId - 1],
            x + 16,
            y + (i - firstVisible) * 16 + 0,
            16 | 4
         );
         g.drawString(
            currentHp + "/" + maxHp, x + 80, y + (i - firstVisible) * 16 + 0, 16 | 4
         );
      }

      g.setClip(0, 0, 128, 116);
      // Frame 1 of the 20 pixel portrait strip is drawn just above the message box.
      drawImageClipped(g, ParticleEffect.portraitImage, x, y - 2 + 80 - 20 - 13, 1, 20);
      g.drawString("郎中", x + 20, y + 80 - 13, 32 | 4);
      drawBorderedPanel(g, 16777215, 0, x + 2, y + 80 - 13, 124, 30, 2);
      g.setColor(16777215);
      if (dialogChoice == 0) {
         g.drawString("医治何人？", x + 32, y + 96 - 13, 64 | 4);
      } else {
         // The cost is the pendingCost value stored during the loop, multiplied by one.
         g.drawString("共需银两 " + pendingCost * 1, x + 16, y + 96 - 13, 64 | 4);
      }
   }

   // draws one frame of a horizontal strip of square frames
   public static void drawImageClipped(Graphics g, Image image, int x, int y, int frame, int size) {
      // Example: frame 2 with size 20 draws the strip 40 pixels to the left, so only pixels 40 to
      // 59 of the image fall inside the clip; the clip is then reset to the full area, not to what
      // the caller had before.
      g.setClip(x, y, size, size);
      g.drawImage(image, x - frame * size, y, 16 | 4);
      g.setClip(0, 0, 128, 116);
   }

   public static void drawShopPanel(Graphics g, int x, int y) {
      int offset = 0;
      drawImageClipped(g, ParticleEffect.portraitImage, x, y - 2 - 20, 2, 20);
      g.setColor(16777215);
      g.drawString("老板", x + 20, y + offset, 4 | 32);
      drawBorderedPanel(g, 16777215, 0, x + 2, y + offset, 124, 30, 2);
      g.setColor(8957250);
      // The buy/sell cursor moves 48 pixels per index, so index 0 frames "买" (buy) and index 1
      // frames "卖" (sell), 48 pixels further right.
      g.drawRect(x + 32 + itemIndex * 3 * 16 + 2, y + 8 + offset, 16, 16);
      g.setColor(16777215);
      g.drawString("买", x + 32 + 3, y + 8 + offset, 16 | 4);
      g.drawString("卖", x + 80 + 3, y + 8 + offset, 16 | 4);
   }

   public static void drawFormationPanel(Graphics g, int x, int y) {
      g.setClip(0, 0, 128, 116);
      g.setColor(16777215);
      drawCurrencyBar(g, 0 + x, 0 + y);
      drawRecruitInfo(g, 0 + x, 16 + y, 3);
      if (dialogChoice > 0) {
         drawYesNoButtons(g, 96 + x - 2, 96 + y - 13);
      }
   }

   /**
    * Inventory view for the character screen: the list from drawUnitList, plus a card for the item
    * or book at itemIndex, picked by panelMode.
    */
   public static void drawDetailPanel(Graphics g, int x, int y) {
      drawCurrencyBar(g, x, y);
      drawUnitList(g, x, y + 16);
      if (panelMode == 1) {
         drawItemCard(
            g,
            x,
            y + 96 - 12,
            itemIndex != -1 ? GameData.itemInventory[1 + itemIndex * 2] : 0,
            panelMode
         );
      } else if (panelMode == 2) {
         drawItemCard(
            g,
            x,
            y + 96 - 12,
            itemIndex != -1 ? GameData.bookInventory[1 + itemIndex * 2] : 0,
            panelMode
         );
      }
   }

   /**
    * An id of 0 or less leaves all four values at 0, so only the box (and the portrait outside
    * state 3) is drawn; item records keep two stat and value pairs in bytes 7 to 10, book records
    * in bytes 6 to 9.
    */
   public static void drawItemCard(Graphics g, int x, int y, int itemId, int category) {
      byte statA = 0;
      byte statB = 0;
      byte valueA = 0;
      byte valueB = 0;
      if (itemId > 0) {
         if (category == 1) {
            statA = GameData.itemTable[(itemId - 1) * 11 + 7];
            valueA = GameData.itemTable[(itemId - 1) * 11 + 8];
            statB = GameData.itemTable[(itemId - 1) * 11 + 9];
            valueB = GameData.itemTable[(itemId - 1) * 11 + 10];
         } else if (category == 2) {
            statA = GameData.bookTable[(itemId - 1) * 10 + 6];
            valueA = GameData.bookTable[(itemId - 1) * 10 + 7];
            statB = GameData.bookTable[(itemId - 1) * 10 + 8];
            valueB = GameData.bookTable[(itemId - 1) * 10 + 9];
         }
      }

      drawBorderedPanel(g, 16777215, 0, x + 2, y, 124, 30, 2);
      g.setColor(16777215);
      // A stat code maps to labels[code + 1]; a code of 0 means that line is left blank.
      if (statA > 0) {
         g.drawString(
            GameData.labels[statA + 2 - 1] + " "
               + (valueA > 0 ? "+" + valueA : Integer.toString(valueA)),
            x + 16 - 4,
            y + 16 + 2,
            64 | 4
         );
      }

      if (statB > 0) {
         g.drawString(
            GameData.labels[statB + 2 - 1] + " "
               + (valueB > 0 ? "+" + valueB : Integer.toString(valueB)),
            x + 80 - 4,
            y + 16 + 2,
            64 | 4
         );
      }

      // State 3 is the character screen, where the shopkeeper portrait and name are left out.
      if (GameController.state != 3) {
         drawImageClipped(
            g,
            ParticleEffect.portraitImage,
            x,
            y - 2 - 20,
            2,
            20
         );
         g.setColor(16777215);
         g.drawString("老板", x + 20, y + 2, 4 | 32);
      }
   }

   /**
    * Shows up to four entries from scrollOffset onward and stops at the entry count stored in slot
    * 0 of the chosen inventory; each entry uses two slots, item id then quantity.
    */
   public static void drawUnitList(Graphics g, int x, int y) {
      int offset = 0;
      drawBorderedPanel(g, 16777215, 13405, x + 1, y, 126, 64, 1);

      for (int i = 0; i < 4; i++) {
         int index = i + scrollOffset;
         if (index >= (panelMode == 1 ? GameData.itemInventory[0] : GameData.bookInventory[0])) {
            break;
         }

         if (itemIndex == index) {
            g.setColor(8957250);
            g.fillRect(x + 16, y + listRow * 16, 95, 16);
         }

         short itemId = panelMode == 1
            ? GameData.itemInventory[1 + index * 2]
            : GameData.bookInventory[1 + index * 2];
         byte nameId;
         if (panelMode == 1) {
            nameId = GameData.itemTable[(itemId - 1) * 11 + 0];
         } else {
            nameId = GameData.bookTable[(itemId - 1) * 10 + 0];
         }

         short count = panelMode == 1
            ? GameData.itemInventory[1 + index * 2 + 1]
            : GameData.bookInventory[1 + index * 2 + 1];
         g.setColor(16777215);
         g.drawString(
            GameData.itemNames[nameId - 1],
            x + 16 + 8 - 4,
            y + i * 16 + offset,
            16 | 4
         );
         // Quantities below 10 are moved 8 pixels right so single digits line up with the right
         // digit of two-digit counts.
         g.drawString(
            Integer.toString(count),
            x + 16 + 80 + (count < 10 ? 8 : 0),
            y + i * 16 + offset,
            16 | 4
         );
      }
   }

   /**
    * step gives the number of digit columns; the cursor column is baseCol + step - selectedIndex -
    * 1, so with step 3 a selectedIndex of 0 frames the ones digit (column 5) and 2 frames the
    * hundreds digit (column 3).
    */
   public static void drawRecruitInfo(Graphics g, int x, int y, int step) {
      int baseCol = 3;
      drawBorderedPanel(g, 16777215, 13405, x + 1, y, 126, 64, 1);
      g.setColor(16777215);
      // Because + binds tighter than >>, the x here is (x + 48) / 2, which is 24 for x 0.
      g.drawString(
         "兵数     " + soldierCount,
         x + 48 >> 1,
         y + 2,
         16 | 4
      );
      g.drawString("招募", x + 48 >> 1, y + 2 + 16, 16 | 4);
      // recruit count is shown as three separate digits
      g.drawString(
         Integer.toString(recruitCount / 100),
         x + (baseCol + 0) * 16 + 8 + 4,
         y + 2 + 16,
         16 | 4
      );
      g.drawString(
         Integer.toString(recruitCount % 100 / 10),
         x + (baseCol + 1) * 16 + 8 + 4,
         y + 2 + 16,
         16 | 4
      );
      g.drawString(
         Integer.toString(recruitCount % 10 / 1),
         x + (baseCol + 2) * 16 + 8 + 4,
         y + 2 + 16,
         16 | 4
      );
      g.drawRect(
         x + (baseCol + step - selectedIndex - 1) * 16 + 6,
         y + 16 + 2,
         16,
         16
      );
      g.drawString(
         "共需银两 ",
         x + 48 >> 1,
         y + 48,
         16 | 4
      );
      // Example: recruiting 120 soldiers shows digits 1, 2, 0 and a cost of 600.
      g.drawString(
         Integer.toString(recruitCount * 5),
         x + (baseCol + 2) * 16 + 8,
         y + 48,
         16 | 4
      );
      drawBorderedPanel(g, 16777215, 0, x + 2, y + 80 - 13, 124, 30, 2);
      g.setColor(16777215);
      if (dialogChoice > 0) {
         g.drawString(
            "招募兵马？",
            x + 32 - 8,
            y + 96 - 13,
            64 | 4
         );
      } else {
         g.drawString(
            "选择招募兵数",
            x + 32 - 8,
            y + 96 - 13,
            64 | 4
         );
      }
   }

   /**
    * The second button reads "修养" (rest) when the chosen member's stat 18 is 0 and "出战" (fight)
    * otherwise; itemIndex moves the outline by 16 pixels per button.
    */
   public static void drawEquipButtons(Graphics g, int x, int y) {
      int unit = GameData.getStat(1, dialogChoice, 18);
      g.setColor(4086645);
      g.fillRect(x, y, 32, 34);
      g.setColor(16777215);
      g.drawString("装备", x + 4 - 2, y + 16 + 4, 32 | 4);
      g.drawString(unit == 0 ? "修养" : "出战", x + 4 - 2, y + 32 + 4, 32 | 4);
      g.drawRect(x, y + itemIndex * 16, 30, 16);
   }

   /**
    * itemIndex 0 frames "是" (yes) and 1 frames "否" (no).
    */
   public static void drawYesNoButtons(Graphics g, int x, int y) {
      int offset = 0;
      g.setColor(4086645);
      g.fillRect(x, y, 32, 32);
      g.setColor(16777215);
      g.drawString("是", x + 12 + offset, y + 16 + 2, 32 | 4);
      g.drawString("否", x + 12 + offset, y + 32 + 2, 32 | 4);
      g.drawRect(x, y + itemIndex * 16, 32, 16);
   }

   /**
    * The x argument is ignored; only screenX and screenY position the text, anchored at its
    * top-left corner.
    */
   public static void drawTextAt(Graphics g, String text, int x, int color, int screenX, int screenY) {
      g.setColor(color);
      g.drawString(text, screenX, screenY, 16 | 4);
   }

   /**
    * Character-screen state: sub-state 0 shows the screen, 1 adds the equip/rest buttons at its
    * centre, 2 swaps to the inventory view, and other values leave only the tiled background.
    */
   public static void drawByState(Graphics g, int x, int y) {
      drawBackground(g, true);
      switch (GameController.subState) {
         case 0:
            drawCharacterScreen(g, x, y);
            break;
         case 1:
            drawCharacterScreen(g, x, y);
            drawEquipButtons(g, 48 + x, 16 + y);
            break;
         case 2:
            drawDetailPanel(g, 0 + x, 0 + y);
            break;
         default:
            break;
      }
   }

   /**
    * data uses the count-then-pairs layout; priceDivisor is 1 for shop prices and 2 when selling
    * from the inventory.
    */
   public static void drawItemList(Graphics g, int x, int y, short[] data, int priceDivisor, int category) {
      int price = 0;
      byte nameId = 0;
      drawBorderedPanel(g, 16777215, 13405, x + 1, y, 126, 48, 1);
      if (data[0] > 0) {
         // With three or fewer entries it draws from firstVisible to the count; otherwise it draws
         // three rows from firstVisible.
         int last = data[0] <= 3 ? data[0] : firstVisible + 3;

         for (int i = firstVisible; i < last; i++) {
            if (dialogChoice == i + 1) {
               g.setColor(8957250);
               g.fillRect(x, y + (i - firstVisible) * 16, 128, 16);
            }

            if (selectedIndex == i + 1) {
               g.setColor(16777215);
               g.drawRect(x + 16, y + (i - firstVisible) * 16, 95, 16);
            }

            short itemId = data[1 + i * 2];
            if (category == 1) {
               nameId = GameData.itemTable[(itemId - 1) * 11 + 0];
               // price is stored as two bytes, high byte first in the later slot
               price = (
                            ((GameData.itemTable[(itemId - 1) * 11 + 6] & 255)
                                  << 8)
                               + (GameData.itemTable[(itemId - 1) * 11 + 5] & 255)
                         )
                     / priceDivisor;
            } else if (category == 2) {
               nameId = GameData.bookTable[(itemId - 1) * 10 + 0];
               price = (
                         (GameData.bookTable[(itemId - 1) * 10 + 5] & '\uff00')
                            + GameData.bookTable[(itemId - 1) * 10 + 4]
                            & 255
                      )
                  / priceDivisor;
            }

            g.setColor(16777215);
            g.drawString(
               GameData.itemNames[nameId - 1],
               x + 16 + 8,
               y + (i - firstVisible) * 16 + 0,
               16 | 4
            );
            g.drawString(
               Integer.toString(price),
               x + 80,
               y + (i - firstVisible) * 16 + 0,
               16 | 4
            );
         }
      } else {
         g.setColor(16777215);
         // Shown when the list count is zero or negative; the text says there is no equipment to
         // sell.
         g.drawString(" 没有可卖的武器装备！", x, y + 16, 16 | 4);
      }
   }

   public static void drawSideDetail(Graphics g, int x, int y) {
      g.setClip(0, 0, 128, 116);
      // Menu mode 0 browses the shop with buy/sell buttons, 1 buys with a card for the row
      // selectedIndex (from 1), and 2 sells from the item inventory at half price; any other mode
      // draws nothing.
      switch (GameController.menuMode) {
         case 0:
            drawCurrencyBar(g, 0 + x, 0 + y);
            drawItemList(g, 0 + x, 16 + y, shopItems, 1, 1);
            drawShopPanel(g, 0 + x, 96 + y - 13);
            break;
         case 1:
            drawCurrencyBar(g, 0 + x, 0 + y);
            drawItemList(g, x, 16 + y, shopItems, 1, 1);
            drawItemCard(
               g,
               0 + x,
               96 + y - 13,
               shopItems[1 + (selectedIndex - 1) * 2],
               1
            );
            if (dialogChoice > 0) {
               drawYesNoButtons(g, 96 + x - 2, 96 + y - 13);
            }
            break;
         case 2:
            drawCurrencyBar(g, 0 + x, 0 + y);
            drawItemList(g, 0 + x, 16 + y, GameData.itemInventory, 2, 1);
            drawItemCard(
               g,
               0 + x,
               96 + y - 13,
               selectedIndex > 0
                  ? GameData.itemInventory[1 + (selectedIndex - 1) * 2]
                  : 0,
               1
            );
            if (dialogChoice > 0) {
               drawYesNoButtons(g, 96 + x - 2, 96 + y - 13);
            }
      }
   }

   /**
    * Clears the whole area to black, then draws up to four texts at fixed spots; null parts are
    * drawn as empty strings.
    */
   public static void drawMessageScreen(Graphics g, String topText, String middleText, String leftText, String rightText) {
      g.setClip(0, 0, 128, 116);
      g.setColor(0);
      g.fillRect(0, 0, 128, 116);
      g.setColor(16777215);
      g.drawString(
         topText == null ? "" : topText, 64, 58, 32 | 1
      );
      g.drawString(
         middleText == null ? "" : middleText, 64, 90, 32 | 1
      );
      g.drawString(
         leftText == null ? "" : leftText, 1, 114, 32 | 4
      );
      g.drawString(
         rightText == null ? "" : rightText, 127, 114, 32 | 8
      );
   }

   public static void drawHud(Graphics g) {
      int textHeight = font.getHeight();
      g.setClip(0, 0, 128, 116);
      // The stage message is shown only when the stage is not 29, differs from prevStage, has a
      // message in GameData.messages (stageId counted from 1), and the counter has reached 10 or
      // less.
      if (MapEngine.stageId != 29
         && MapEngine.stageId != MapEngine.prevStage
         && GameData.messages[MapEngine.stageId - 1] != null
         && MapEngine.waitFrames <= 10) {
         g.setClip(0, 0, 128, 116);
         drawPanel(
            g,
            16777215,
            0,
            (128 - font.stringWidth(GameData.messages[MapEngine.stageId - 1]) - 2) / 2,
            (116 - textHeight - 2) / 2,
            font.stringWidth(GameData.messages[MapEngine.stageId - 1]) + 2,
            textHeight + 2
         );
         g.setColor(16777215);
         g.drawString(
            GameData.messages[MapEngine.stageId - 1],
            64,
            (116 - textHeight) / 2,
            16 | 1
         );
      }

      // The letterbox is drawn last so it covers the message while the bars are closing.
      drawLetterbox(g, MapEngine.waitFrames);
   }

   // black bars that close towards the middle and open again as the frame counter runs
   public static void drawLetterbox(Graphics g, int waitFrames) {
      g.setColor(0);
      if (waitFrames > 10) {
         // Above 10, each bar is (20 - waitFrames) * 16 high: 16 pixels at 19, and at 11 it is
         // 144, more than enough to cover the screen.
         g.fillRect(0, 0, 128, (20 - waitFrames) * 16);
         g.fillRect(
            0,
            116 - (20 - waitFrames) * 16,
            128,
            (20 - waitFrames) * 16
         );
      } else {
         // At 10 or below, each bar is 58 - (10 - waitFrames) * 16 high: 58 at 10, which meets in
         // the middle, and 10 at 7.
         int height = 58 - (10 - waitFrames) * 16;
         g.fillRect(0, 0, 128, height);
         g.fillRect(
            0,
            58 + (10 - waitFrames) * 16,
            128,
            height
         );
      }
   }

   /**
    * Example: text 40 pixels wide gives a panel starting at x 43 with width 42, so it spans 43 to
    * 85 around the screen centre at 64.
    */
   public static void drawCenteredMessage(Graphics g) {
      int textHeight = font.getHeight();
      int textWidth = font.stringWidth(MapEngine.textLines[MapEngine.messageIndex]);
      g.setClip(0, 0, 128, 116);
      drawPanel(
         g,
         16777215,
         0,
         (126 - textWidth) / 2,
         (114 - textHeight) / 2,
         textWidth + 2,
         2 + textHeight
      );
      g.setColor(16777215);
      g.drawString(
         MapEngine.textLines[MapEngine.messageIndex],
         (128 - textWidth) / 2,
         (116 - textHeight) / 2,
         16 | 4
      );
   }

   /**
    * Draws a black outer ring and a borderColor inner ring, each one pixel wide, and then fills
    * the area inside with fillColor.
    */
   public static void drawPanel(Graphics g, int borderColor, int fillColor, int x, int y, int width, int height) {
      drawBorderedPanel(
         g,
         0,
         borderColor,
         x - 1,
         y - 1,
         width + 2,
         height + 2,
         1
      );
      g.setColor(fillColor);
      g.fillRect(x, y, width, height);
   }

   /**
    * Fills the outer colour over the rectangle grown by inset on every side and then fills the
    * inner colour over the rectangle itself, leaving a frame inset pixels thick.
    */
   public static void drawBorderedPanel(Graphics g, int outerColor, int innerColor, int x, int y, int width, int height, int inset) {
      g.setColor(outerColor);
      g.fillRect(x - inset, y - inset, width + 2 * inset, height + 2 * inset);
      g.setColor(innerColor);
      g.fillRect(x, y, width, height);
   }

   /**
    * A black outer ring and a white inner ring, a black fill, and the label in textColor one pixel
    * in from the top-left corner.
    */
   public static void drawLabel(Graphics g, int textColor, int x, int y, int width, int height, String label) {
      drawBorderedPanel(
         g,
         0,
         16777215,
         x - 1,
         y - 1,
         width + 2,
         height + 2,
         1
      );
      g.setColor(0);
      g.fillRect(x, y, width, height);
      g.setColor(textColor);
      g.drawString(label, x + 1, y + 1, 16 | 4);
   }

   /**
    * The text box sits one text height plus 2 below MapEngine.textY, so moving textY moves the
    * whole dialog box.
    */
   public static void drawDialogText(Graphics g) {
      int textHeight = font.getHeight();
      g.setClip(0, 0, 128, 116);
      drawPanel(
         g,
         16777215,
         0,
         8,
         MapEngine.textY + 2 + textHeight,
         112,
         textHeight + 2
      );
      g.setColor(16777215);
      g.drawString(
         MapEngine.textLines[MapEngine.messageIndex],
         8 + textHeight / 4,
         MapEngine.textY + 1 + textHeight + 2,
         16 | 4
      );
      // The ">" mark appears while more text lines follow the current one.
      if (MapEngine.messageIndex + 1 < MapEngine.textLines.length) {
         g.drawString(">", 120, 113, 32 | 8);
      }

      // speaker name label once the dialog box has reached its resting position
      if (MapEngine.textY == 116 - textHeight * 2 - 6
         && MapEngine.speakerId > 0) {
         drawLabel(
            g,
            65280,
            8,
            MapEngine.textY - 3,
            font.stringWidth(GameData.charNames[MapEngine.speakerId - 1] + ":") + 2,
            textHeight + 2,
            GameData.charNames[MapEngine.speakerId - 1] + ":"
         );
      }
   }
}
