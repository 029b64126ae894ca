/*
 * Runs the game as a static state machine. Key callbacks record lastKey and the first pressed game
 * action, and updateState runs once per frame to act on them for the current state. setState and
 * setSubState do each state's entry work, and all fields are static and shared with GameScreen,
 * GameData and MapEngine. updateState zeroes lastKey at its end, and most states also zero
 * pressedAction, so a press acts once. Action numbers are the MIDP Canvas game actions: 1 UP, 2
 * LEFT, 5 RIGHT, 6 DOWN, 8 FIRE, 11 GAME_C.
 */
package ixralix;

public class GameController {

	public static int frameCounter;
	public static int state;
	public static int lastKey;
	public static int pressedAction;

	/**
	 * -1 means no walking direction; onKeyPressed sets 0 to 3 for up, left, down and right.
	 */
	public static int selection = -1;

	public static int subState;
	public static int previousState;
	public static int menuMode;

	/**
	 * Entering sub-state 2 resets the list view. itemIndex becomes -1 when the chosen list
	 * (itemInventory for panelMode 1, else bookInventory) holds a count of 0 in element 0.
	 */
	public static void setSubState(int subState) {
		// Sub-states 0 and 1 reset the cursor to 0, and values other than 0 to 2 change nothing.
		switch (subState) {
			case 0:
				GameScreen.itemIndex = 0;
				GameController.subState = 0;
				break;
			case 1:
				GameScreen.itemIndex = 0;
				GameController.subState = 1;
				break;
			case 2:
				GameScreen.scrollOffset = 0;
				GameScreen.listRow = 0;
				GameScreen.itemIndex
					= (GameScreen.panelMode == 1 ?
					GameData.itemInventory[0] :
					GameData.bookInventory[0]) > 0 ?
					0 :
					-1;
				GameController.subState = 2;
				break;
			default:
				break;
		}
	}

	/**
	 * previousState is recorded before the entry work, so state 10 can return to it and state 5
	 * can tell whether it was entered from 6 or 7.
	 */
	public static void setState(int newState) {
		previousState = state;
		state = newState;

		switch (newState) {
			case 2:
				// Dropping the held direction and action means the script starts with no walking
				// input.
				clearInput();
				MapEngine.loadScript();
				break;
			case 0:
				// A wait of 20 gives 22 updates in state 0 before state 1, because updateState
				// tests the value before each decrement, down to -1.
				MapEngine.waitFrames = 20;
				frameCounter = 0;
				break;
			case 5:
				// Entering from states 6 or 7 keeps the party and menuIndex. Any other entry
				// clears a scene left on opcode 25, calls initParty and initBitset, and resets
				// menuIndex to 0.
				if (previousState != 6 && previousState != 7) {
					if (MapEngine.currentOpcode == 25) {
						MapEngine.currentOpcode = 0;
						MapEngine.currentScene.reset();
						MapEngine.currentScene = null;
						System.gc();
					}

					GameData.initParty();
					GameData.initBitset();

					GameScreen.menuIndex = 0;
				}
				break;
			case 3:
				subState = 0;
				// Party positions count from 1, matching the partyIds[selectedIndex - 1] lookups
				// in updateState.
				GameScreen.selectedIndex = 1;
				break;
			case 6:
				// Holds one entry per save slot, filled by saveGameExists; state 6 loads a slot
				// only when its entry is above -1.
				GameScreen.saveLevels = new int[2];
				GameScreen.saveLevels[0] = GameData.saveGameExists(0, 0);
				GameScreen.saveLevels[1] = GameData.saveGameExists(1, 0);
				GameScreen.selectedIndex = 0;
				break;
			case 7:
				GameScreen.selectedIndex = 0;
				break;
			default:
				break;
		}
	}

	public static void loadLevel(int stage, int row, int col) {
		// The old stage and map data are cleared before the new stage loads. The player is placed
		// and its tile marked only after loadStage and applyTileFlags, and events, dialog and
		// objects load last.
		MapEngine.clearStage();
		MapEngine.clearMapData();
		MapEngine.loadStage(stage);
		MapEngine.applyTileFlags();

		MapEngine.player.setTilePosition(row, col);
		// Sets the top bit of the player's cell at row + col * mapCols, so row 2 and col 3 on a
		// 10-wide map give index 32.
		MapEngine.tileValues[row + col * MapEngine.mapCols] |= 0x80000000;

		MapEngine.player.playFrame(0, true);
		// The player is shown only when the state-5 cursor is on entry 1, the one that opens state
		// 6.
		MapEngine.player.setVisible(GameScreen.menuIndex == 1);
		MapEngine.player.stepCount = 0;

		MapEngine.centerCamera(MapEngine.player);
		MapEngine.loadEvents(stage);
		MapEngine.loadDialog(stage);
		MapEngine.spawnObjects();
	}

	public static void processState() {
		// Acts on the state-5 cursor. Entry 0 tries loadGame(2) and starts play only if stateCode
		// is 1, entry 1 opens state 6 and entry 2 opens state 7. Entry 3 frees map data and shuts
		// the MIDlet down.
		if (GameScreen.menuIndex == 0) {
			GameData.loadGame(2);
			if (GameData.stateCode == 1) {
				loadLevel(GameData.zone & 255, GameData.posX, GameData.posY);
				setState(0);
			}
		} else if (GameScreen.menuIndex == 3) {
			MapEngine.releaseTileSet();
			MapEngine.clearStage();
			MapEngine.clearMapData();
			ParticleEffect.dataBytes = null;
			GameLet.shutdown();
		} else if (GameScreen.menuIndex == 2) {
			setState(7);
		} else if (GameScreen.menuIndex == 1) {
			setState(6);
		}
	}

	public static void onKeyPressed(int keyCode) {
		lastKey = keyCode;

		// Key code -10 is given action 0 without calling getGameAction.
		int action = (keyCode != -10) ? GameLet.gameCanvas.getGameAction(keyCode) : 0;

		// Only the first action is kept until something clears pressedAction, so a second key
		// pressed while the first is held is ignored.
		if (pressedAction == 0) {
			pressedAction = action;

			// While exploring with no current direction, UP sets selection 0, LEFT 1, DOWN 2 and
			// RIGHT 3; any other action leaves it at -1.
			if (state == 1 && selection == -1) {
				switch (action) {
					case 1:
						selection = 0;
						break;

					case 2:
						selection = 1;
						break;

					case 6:
						selection = 2;
						break;

					case 5:
						selection = 3;
						break;
		
					default:
						selection = -1;

				}
			}
		}
	}

	public static void onKeyReleased(int keyCode) {
		int action = (keyCode != -10) ? GameLet.gameCanvas.getGameAction(keyCode) : 0;

		// Releasing the held action clears it only in state 1, and only for actions other than
		// FIRE, GAME_C and the four directions. Those are cleared by updateState or by the release
		// branch below.
		if (pressedAction == action && state == 1 && pressedAction != 8 && pressedAction != 11 && pressedAction != 1
				&& pressedAction != 2 && pressedAction != 6 && pressedAction != 5) {
			pressedAction = 0;
		}

		// In state 1, any release while walking ends the walk: holding UP gives selection 0 and
		// pressedAction 1, and the release sets them to -1 and 0.
		if (state == 1 && selection != -1) {
			selection = -1;
			pressedAction = 0;
		}
	}

	public static void clearInput() {
		pressedAction = 0;
		selection = -1;
	}

	public static void updateState(long dt) {
		++frameCounter;

		switch (state) {
			case 0:
				if (lastKey == -22) {
					setState(10);
					pressedAction = 0;
				}

				if (MapEngine.waitFrames-- < 0) {
					setState(1);
				}

				pressedAction = 0;
				break;

			case 10: {
				if (lastKey == -22) {
					setState(5);
				} else if (lastKey == -21) {
					// Restores the state held before state 10 by direct assignment, so no entry
					// work runs and previousState keeps its value.
					state = previousState;
				}
				pressedAction = 0;
				break;
			}

			case 1: {
				boolean eventStarted = false;

				// An automatic event moves to state 2 first. setState(2) zeroes pressedAction and
				// selection, so GAME_C and movement see no input in that update, and eventStarted
				// skips the encounter check.
				if (MapEngine.findAutoEvent()) {
					GameData.setFlag(3, 1);
					eventStarted = true;
					setState(2);
				}

				if (pressedAction == 11) {
					// On stage 29 the menu does not open, but the press is still consumed.
					if (MapEngine.stageId != 29) {
						setState(3);
					}

					pressedAction = 0;
				} else if (lastKey == -22) {
					setState(10);
					pressedAction = 0;
				} else if (lastKey == -21) {
					pressedAction = 0;
				}

				MapEngine.updateNpcs(dt);

				// This state does not clear pressedAction after moving, so a held direction
				// reaches moveOrInteract on every update until it is released.
				if (MapEngine.moveOrInteract(MapEngine.player, pressedAction, selection, dt)) {
					GameData.setFlag(3, 1);
					eventStarted = true;
					setState(2);
				}

				MapEngine.centerCamera(MapEngine.player);

				// A random battle is checked only when no event started in this update, and input
				// is cleared before the battle begins.
				if (!eventStarted && MapEngine.checkEncounter(MapEngine.player)) {
					GameData.setFlag(3, 0);
					clearInput();
					MapEngine.startRandomBattle();
				}
				break;
			}

			case 2:
				if (lastKey == -22) {
					setState(10);
					pressedAction = 0;
				}

				// Script-driven walking takes the held selection only while the player is not busy
				// and moveState is 0.
				if (!MapEngine.player.isBusy() && MapEngine.player.moveState == 0) {
					MapEngine.walkActor(selection, MapEngine.player, dt);
					MapEngine.centerCamera(MapEngine.player);
				}

				MapEngine.updateNpcs(dt);
				MapEngine.updateScene(dt);
				break;

			case 5:
				if (pressedAction == 1) {
					// The cursor wraps over 0..3: UP from 0 gives 3, and DOWN from 3 gives 0.
					GameScreen.menuIndex = (GameScreen.menuIndex <= 0) ? 3 : GameScreen.menuIndex - 1;
				} else if (pressedAction == 6) {
					GameScreen.menuIndex = (GameScreen.menuIndex >= 3) ? 0 : GameScreen.menuIndex + 1;
				} else {
					if (pressedAction == 8 || lastKey == -22)
						processState();
				}
				pressedAction = 0;
				break;

			case 3: {
				// The menu logic below still runs in the update that switches to state 10.
				if (lastKey == -22) {
					setState(10);
				}

				switch (subState) {
					case 0:
						// panelMode 0 works on the party list, with selectedIndex wrapping over
						// 1..partySize.
						if (GameScreen.panelMode == 0) {
							switch (pressedAction) {
								case 1:
									--GameScreen.selectedIndex;
									if (GameScreen.selectedIndex < 1) {
										GameScreen.selectedIndex = GameData.partySize;
									}
									break;
								case 6:
									++GameScreen.selectedIndex;

									if (GameScreen.selectedIndex > GameData.partySize) {
										GameScreen.selectedIndex = 1;
									}
									break;
								case 8: // FIRE
								{
									// dialogChoice 0 means no member is marked, and the first FIRE
									// marks the current one.
									if (GameScreen.dialogChoice == 0) {
										GameScreen.dialogChoice = GameScreen.selectedIndex;
										break;
									}

									if (GameScreen.selectedIndex != GameScreen.dialogChoice) {
										// Both indices are 1-based, so marking 1 and firing on 3
										// swaps partyIds[0] and partyIds[2], then clears the mark.
										// FIRE on the marked member itself opens sub-state 1.
										int tmp = GameData.partyIds[GameScreen.dialogChoice - 1];
										GameData.partyIds[GameScreen.dialogChoice - 1] =
												GameData.partyIds[GameScreen.selectedIndex - 1];
										GameData.partyIds[GameScreen.selectedIndex - 1] = tmp;

										GameScreen.dialogChoice = 0;
										break;
									}

									if (GameScreen.selectedIndex == GameScreen.dialogChoice) {
										setSubState(1);
									}
									break;
								}
								case 11: // GAME_C
								{
									// GAME_C with no mark leaves the menu for state 1; with a
									// mark, it only cancels the mark.
									if (GameScreen.dialogChoice == 0) {
										setState(1);
										break;
									}

									GameScreen.dialogChoice = 0;
									break;
								}
							}
						} else {
							// Other panel modes cycle between 1 and 2 with UP and DOWN, and GAME_C
							// returns to panelMode 0.
							switch (pressedAction) {
								case 1:
									--GameScreen.panelMode;
									if (GameScreen.panelMode < 1) {
										GameScreen.panelMode = 2;
									}
									break;

								case 6:
									++GameScreen.panelMode;
									if (GameScreen.panelMode > 2) {
										GameScreen.panelMode = 1;
									}
									break;

								case 8: {
									// Stat 13 is the slot for panelMode 1 and stat 17 is used
									// otherwise. An empty slot (0) opens the list; a filled slot's
									// item is passed with its inventory to updateInventory with
									// mode 0, and the stat is then zeroed.
									int hpSlotItem = GameData.getStat(1, GameScreen.selectedIndex, 13);
									int mpSlotItem = GameData.getStat(1, GameScreen.selectedIndex, 17);

									if (GameScreen.panelMode == 1) {
										if (hpSlotItem == 0) {
											setSubState(2);
										} else {
											MapEngine.updateInventory((byte) 0, (short) hpSlotItem, 1, GameData.itemInventory);
											GameData.setStat(1, GameScreen.selectedIndex, 13, 0);
										}
									} else if (mpSlotItem == 0) {
										setSubState(2);
									} else {
										MapEngine.updateInventory((byte) 0, (short) mpSlotItem, 1, GameData.bookInventory);
										GameData.setStat(1, GameScreen.selectedIndex, 17, 0);
									}
									break;
								}
								case 11:
									GameScreen.panelMode = 0;
									break;
							}
						}
						break;

					case 1:
						switch (pressedAction) {
							case 1:

								/* fall through */
							case 6:
								// With only two entries, UP and DOWN both toggle the cursor
								// between 0 and 1.
								GameScreen.itemIndex = (GameScreen.itemIndex == 0) ? 1 : 0;
								break;

							case 8:

								if (GameScreen.itemIndex == 0) {
									GameScreen.panelMode = 1;
									setSubState(0);
								} else {
									if (GameScreen.itemIndex == 1) {
										// Stat 18 is switched on only when canRest() returns true,
										// and is switched off whenever it is already set.
										if (GameData.getStat(1, GameScreen.selectedIndex, 18) == 0) {
											GameData.setStat(1, GameScreen.selectedIndex, 18,
													GameData.canRest() ? 1 : 0);
										} else {
											GameData.setStat(1, GameScreen.selectedIndex, 18, 0);
										}

										setSubState(0);
									}
								}
								break;

							case 11:
								setSubState(0);
								break;
						}
						break;

					case 2:
						switch (pressedAction) {
							case 1:

								/* fall through */
							case 2:
								// itemIndex, listRow and scrollOffset move together in a four-row
								// window: listRow stays in 0..3, and scrollOffset changes only at
								// the window edges. An itemIndex of -1 marks an empty list, so
								// moving does nothing.
								if (GameScreen.itemIndex != -1 && GameScreen.itemIndex > 0) {
									--GameScreen.itemIndex;

									if (GameScreen.listRow == 0) {
										--GameScreen.scrollOffset;
									} else {
										--GameScreen.listRow;
									}
								}
								break;

							case 5:

								/* fall through */
							case 6:
								if (GameScreen.itemIndex != -1) {
									int itemCount = GameScreen.panelMode == 1 ? GameData.itemInventory[0] : GameData.bookInventory[0];

									// Element 0 of the inventory is the entry count, so the cursor
									// stops at count - 1. With count 8, itemIndex 5, listRow 3 and
									// scrollOffset 2, DOWN gives 6, 3 and 3.
									if (GameScreen.itemIndex < itemCount - 1) {
										++GameScreen.itemIndex;

										if (GameScreen.listRow == 3) {
											++GameScreen.scrollOffset;
										} else {
											++GameScreen.listRow;
										}
									}
									break;
								}
								break;

							case 8:

								// Entries sit at 1 + 2 * itemIndex, so index 2 reads element 5.
								// The id is stored in the slot stat before updateInventory runs
								// with mode 1 for that same id.
								if (GameScreen.itemIndex != -1) {
									if (GameScreen.panelMode == 1) {
										GameData.setStat(1, GameScreen.selectedIndex, 13,
												GameData.itemInventory[1 + GameScreen.itemIndex * 2]);
										MapEngine.updateInventory((byte) 1,
												GameData.itemInventory[1 + GameScreen.itemIndex * 2], 1, GameData.itemInventory);
									} else if (GameScreen.panelMode == 2) {
										GameData.setStat(1, GameScreen.selectedIndex, 17,
												GameData.bookInventory[1 + GameScreen.itemIndex * 2]);
										MapEngine.updateInventory((byte) 1,
												GameData.bookInventory[1 + GameScreen.itemIndex * 2], 1, GameData.bookInventory);
									}

									setSubState(0);
								}
								break;

							case 11:
								setSubState(0);
						}
				}
				// Zeroed after every menu update, so each press moves a cursor by one step.
				pressedAction = 0;
				break;
			}

			case 6:
				if (pressedAction == 1 || pressedAction == 6) {
					// With two slots, any UP or DOWN flips selectedIndex between 0 and 1.
					GameScreen.selectedIndex = (GameScreen.selectedIndex % 2 == 0) ? 1 : 0;
				} else if (pressedAction == 11 || lastKey == -21) {
					setState(5);
				} else {
					if (pressedAction == 8 || lastKey == -22)
						if (GameScreen.saveLevels[GameScreen.selectedIndex] > -1) {
							GameData.loadGame(GameScreen.selectedIndex);
							loadLevel(GameData.zone & 255, GameData.posX, GameData.posY);
							setState(0);
						}
				}
				pressedAction = 0;
				break;
			case 7:
				if (pressedAction == 1) {
					// This screen clamps selectedIndex to 0..3 rather than wrapping.
					GameScreen.selectedIndex = (GameScreen.selectedIndex <= 0) ? 0 : GameScreen.selectedIndex - 1;
				} else if (pressedAction == 6) {
					GameScreen.selectedIndex = (GameScreen.selectedIndex >= 3) ? 3 : GameScreen.selectedIndex + 1;
				} else {
					if (pressedAction == 11 || lastKey == -22) {
						setState(5);
					}
				}
				pressedAction = 0;
				break;

			default:
				break;
		}

		// Cleared on every update, so a key code from onKeyPressed counts for one update only.
		lastKey = 0;
	}
}
