/*
 * Runs a tile-map scene from static state shared by every method. A stage is built by loadStage,
 * applyTileFlags, loadEvents, loadDialog and spawnObjects in that order. Each tileValues cell
 * packs the layer 0 and layer 1 tile numbers in bits 0-15 and flags in bits 24-31: bit 24 blocks
 * unless bit 30 is set, bit 25 puts layer 1 over actors, bit 30 marks a cell held by an event
 * object and bit 31 an occupied cell. moveOrInteract walks the player and picks events; runOpcode
 * sets up one 6-byte script command, updateScene continues it each frame and fetches the next, and
 * drawScene draws.
 */
package ixralix;

import app.engine.core.GameCanvas;
import app.engine.core.InputState;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so there is one scene at a time and any code can read or change it
 * between frames.
 */
public class MapEngine {
    // 地图相关
    public static int mapCols;          // 地图列数
    public static int mapRows;          // 地图行数
    public static byte[] groupIds;        // 当前地图两层使用的地貌组编号
    public static int[] tileValues;       // 每格数值：低 16 位为两层图块编号，高 8 位为通行标志
    public static int cameraX;            // 摄像机 X 坐标（像素）
    public static int cameraY;            // 摄像机 Y 坐标（像素）
    public static int viewWidth;       // 可视区域宽度（像素）
    public static int viewHeight;      // 可视区域高度（像素）
    public static int mapPixelWidth;   // 地图总像素宽度（像素）
    public static int mapPixelHeight;  // 地图总像素高度（像素）

    // 贴图资源相关
    public static Image[] tileImages;     // 两层基础图块图集
    public static Image[] groupImages;    // 两层地貌组图集

    //角色贴图和数据
    public static Image npcImage;         // NPC 专用图集
    public static Image playerImage;      // 玩家专用图集
    /**
     * 51 entries are built by loadActorGraphics; NPC ids are 1-based into it.
     */
    public static byte[] npcLayouts;       // NPC 外观参数表（每项 9 字节）
    public static byte[] npcFrameIds;     // NPC 编号到外观编号的映射
    public static byte[] tileData;        // 各图块的通行标志

    // 文本与脚本相关
    public static String[] textLines;     // 当前展示中的多行 UI 文本
    public static String[] scriptLines;   // 当前地图的对话文本

    public static int speakerId;         // 对话指令的附加参数
    public static int textY;              // 对话框绘制的基准 Y 坐标
    public static int messageIndex;       // 当前显示到第几行文本

    // 事件、NPC 及动态对象相关
    public static int eventCount;         // 事件数量
    /**
     * spawnObjects rewrites byte 9 of each event with a linked object into a 1-based slot: objects
     * as 0x80 plus their slot in objectTable, NPCs as their slot in npcs.
     */
    public static byte[] eventTable;      // 事件表（每项 14 字节）
    public static int eventObjectCount;   // 静态物件数量
    public static byte[] objectTable;     // 静态物件表（每项 5 字节：图层与图块、X、Y、状态、事件索引）
    public static int npcCount;           // NPC 数量
    public static TileWalker[] npcs;      // NPC 列表
    public static int commandTableSize;        // 脚本指令数量
    /**
     * loadScript copies a run of these commands into scriptCode.
     */
    public static byte[] commandTable;      // 脚本指令表（每条 6 字节）
    public static int activeSlot;         // 被移动对象对应的事件索引

    // 核心运动判定
    public static TileWalker player;      // 玩家主角对象
    public static int moveDirection;      // 移动方向
    public static int moveStep;           // 镜头移动步长；移动 NPC 时保存其原格的标志位
    public static int moveRemaining;      // 剩余要移动的像素
    public static int selectedUnit;       // 被移动的对象：0 为玩家，否则为事件编号

    //脚本暂存变量
    public static byte[] scriptCode;      // 当前执行的脚本（每条指令 6 字节）
    public static int commandCursor;        // 下一条要执行的指令
    public static int commandTotal;         // 脚本的指令总数
    public static int currentOpcode;      // 当前执行的指令
    public static int waitFrames;         // 等待帧数
    /**
     * Ten slots; opcode 25 writes a battle result into the slot named by its command's byte 1.
     */
    public static int[] scriptVars;       // 脚本变量

    public static int stageId;            // 当前地图 ID
    public static int prevStage;          //上一次的地图
    //游戏中其他的一些变量
    public static BattleScreen currentScene; // 当前战斗
    /**
     * A value of 0 turns encounters off in checkEncounter.
     */
    public static int encounterSteps;          // 遇敌所需步数
    /**
     * Tile numbers above a layer's count index that layer's group atlas instead, as getImages and
     * frameOffset decide.
     */
    public static byte[] layerFrameCounts;// 两层基础图集的图块数
    public static byte[] groupTileCounts;      // 各地貌组的图块数
    public static int activeEvent;          // 当前触发的事件索引

    /**
     * 执行一条脚本指令。opcode 为 100 时表示继续执行脚本的下一条指令。
     */
    public static void runOpcode(int opcode, int index) {
        // Bytes 2 to 5 of command index become args 0 to 3; byte 0 is the opcode and byte 1 is
        // read only for the battle result in updateScene. Opcode 100 carries no command, so its
        // args stay zero and index is ignored.
        byte[] args = new byte[4];
        if (opcode != 100) {
            args[0] = scriptCode[index * 6 + 2];
            args[1] = scriptCode[index * 6 + 3];
            args[2] = scriptCode[index * 6 + 4];
            args[3] = scriptCode[index * 6 + 5];
        }
        // updateScene and drawScene switch on currentOpcode every frame, so the cases below only
        // set state up; the frame-by-frame work, and the call back to opcode 100 that fetches the
        // next command, happen in updateScene.
        currentOpcode = opcode;
        switch (opcode) {
            case 1:
                try {
                    // args[0] is a 1-based line of scriptLines wrapped to 112 pixels; if the
                    // lookup or the wrapping throws, the exception is dropped and textLines is
                    // left as it was.
                    textLines = wrapText(scriptLines[args[0] - 1], 112);
                } catch (Exception e) {
                }
                speakerId = args[1];
                messageIndex = 0;
                // The box starts at y 116 and updateScene moves it up to 116 minus two lines and 6
                // pixels; with a 12-pixel font that is 86, reached in the first frame.
                textY = 116;
                break;
            case 6:
                // updateScene tests waitFrames-- < 0, so a value of 3 resumes the script on the
                // fifth frame.
                waitFrames = args[0];
                break;
            case 16: {
                // 设置开关并刷新受该开关影响的事件
                int flagId = args[0] & 0xFF;
                GameData.setBit(flagId - 1, args[2] == 1);
                if (eventTable != null) {
                    // Each event whose first or second condition uses this flag is re-checked so
                    // that, among events sharing an event number, the one shown is the first whose
                    // conditions hold, the rule spawnObjects starts from.
                    for (int i = 0; i < eventCount; i++) {
                        int firstFlag = getEventByte(i, 3) & 0xFF;
                        int secondFlag = getEventByte(i, 4) & 0xFF;
                        if (firstFlag == flagId || secondFlag == flagId) {
                            // row is the first event with i's number whose conditions now hold, or
                            // -1 when none does.
                            int row = findEventByIndex(getEventByte(i, 0), 1);
                            if (conditionsMet(firstFlag, secondFlag)) {
                                // i is now the first matching event of its number, so the second
                                // match, groupRow, is hidden and i is shown; events whose byte 9
                                // is zero have no object to show or hide.
                                if (row == i) {
                                    int groupRow = findEventByIndex(getEventByte(i, 0), 2);
                                    if (groupRow != -1 && getEventByte(groupRow, 9) != 0) {
                                        showEventObject(groupRow, false);
                                    }
                                    if (getEventByte(i, 9) != 0) {
                                        showEventObject(i, true);
                                    }
                                }
                            } else if (row != -1) {
                                // i no longer holds but a later event of its number does: i, which
                                // came before row, is hidden and row is shown. When i comes after
                                // row, nothing changes.
                                if (i < row) {
                                    if (getEventByte(i, 9) != 0) {
                                        showEventObject(i, false);
                                    }
                                    if (getEventByte(row, 9) != 0) {
                                        showEventObject(row, true);
                                    }
                                }
                            } else if (getEventByte(i, 9) != 0) {
                                // No event of this number holds any more, so i's object is hidden.
                                showEventObject(i, false);
                            }
                        }
                    }
                }
                break;
            }
            case 20: {
                // decodeValue ignores its first argument, so the amount is args[2] plus args[3]
                // times 256: 0x2C and 0x01 give 300.
                int amount = decodeValue(args[1], args[2], args[3]);
                String text = GameData.labels[0] + ": +" + amount;
                GameData.money += amount;
                textLines = wrapText(text, 112);
                messageIndex = 0;
                textY = 116;
                break;
            }
            case 22:
            case 23: {
                // The id is made unsigned so ids above 127 still index the tables.
                args[0] &= 0xff;
                // With args[2] passed as the ignored head, the amount is args[3] alone, 0 to 255.
                int amount = decodeValue(args[2], args[3], (byte) 0);
                byte nameId = 1;
                if (opcode == 22) {
                    // Item entries are 11 bytes and book entries 10, each with its name number in
                    // byte 0; args[1] 0 adds the amount and any other value takes it away,
                    // matching the + or - in the message.
                    nameId = GameData.itemTable[(args[0] - 1) * 11 + 0];
                    updateInventory(args[1], (short) args[0], amount, GameData.itemInventory);
                } else if (opcode == 23) {
                    nameId = GameData.bookTable[(args[0] - 1) * 10 + 0];
                    updateInventory(args[1], (short) args[0], amount, GameData.bookInventory);
                }
                textLines = wrapText(GameData.itemNames[nameId - 1] + ": " + (args[1] == 0 ? "+" : "-") + amount, 112);
                messageIndex = 0;
                textY = 116;
                break;
            }
            case 24: {
                // 队员离队或入队
                String text;
                // args[0] is a 1-based character whose name number is byte 0 of its 27-byte
                // charStats entry; nonzero args[1] removes it from the party and zero adds it.
                if (args[1] != 0) {
                    text = GameData.charNames[GameData.charStats[(args[0] - 1) * 27 + 0] - 1] + "  离开";
                    for (int i = 0; i < GameData.partySize; i++) {
                        if (GameData.partyIds[i] == args[0]) {
                            // Removal moves the last member into the freed slot and zeroes the
                            // last slot, so partyIds stays packed but not in order.
                            GameData.partyIds[i] = GameData.partyIds[GameData.partySize - 1];
                            GameData.partyIds[GameData.partySize - 1] = 0;
                            GameData.partySize--;
                        }
                    }
                } else {
                    text = GameData.charNames[GameData.charStats[(args[0] - 1) * 27 + 0] - 1] + "  加入";
                    // The party holds at most 6; the join message is built either way.
                    if (GameData.partySize < 6) {
                        GameData.partyIds[GameData.partySize] = args[0];
                        GameData.partySize++;
                    }
                }
                textLines = wrapText(text, 112);
                messageIndex = 0;
                textY = 116;
                break;
            }
            case 25:
                try {
                    // Memory is collected before the battle scene is built, and any exception here
                    // is dropped. args[0] is 1-based and setupBattle gets it 0-based; updateScene
                    // case 25 picks up the outcome through BattleScreen.subState.
                    System.gc();
                    currentScene = new BattleScreen();
                    currentScene.setupBattle(args[0] - 1);
                    currentScene.startGame();
                } catch (Exception e) {
                }
                break;
            case 26: {
                // 打开商店，最多 3 种商品
                int count = 0;
                // The shop opens at its top menu, menuMode 0, with up to three item ids in args[1]
                // to args[3].
                GameController.menuMode = 0;
                // count is the number of nonzero ids, and the copy below takes that many from
                // args[1] on: args 5, 7, 0 give shopItems {2, 5, 99, 7, 99}.
                for (int i = 1; i < 4; i++) {
                    if (args[i] != 0) {
                        count++;
                    }
                }
                // shopItems[0] is the item count, followed by an id and 99 for each item.
                GameScreen.shopItems = new short[1 + count * 2];
                GameScreen.shopItems[0] = (short) count;
                for (int i = 0; i < count; i++) {
                    GameScreen.shopItems[1 + i * 2] = (short) args[i + 1];
                    GameScreen.shopItems[1 + i * 2 + 1] = 99;
                }
                GameScreen.selectedIndex = 0;
                // For 20 frames the shop ignores keys in updateScene, and drawScene shows only the
                // letterbox until waitFrames falls to 10.
                waitFrames = 20;
                break;
            }
            case 27:
                // 切换地图
                clearStage();
                clearMapData();
                loadStage(args[0]);
                // applyTileFlags needs the new tileValues and runs before the player's cell is
                // marked below.
                applyTileFlags();
                player.setTilePosition(args[1], args[2]);
                // args[1] and args[2] are the player's cell; bit 31 marks it occupied, as
                // moveOrInteract does for each cell the player enters.
                tileValues[args[1] + args[2] * mapCols] |= 0x80000000;
                // Direction codes 2 and 3 are swapped before becoming a frame: 0 and 1 give frame
                // 0, 2 gives 2, 3 gives 1 and 4 gives 3.
                if (args[3] == 2) {
                    args[3]++;
                } else if (args[3] == 3) {
                    args[3]--;
                }
                player.playFrame(args[3] > 0 ? args[3] - 1 : 0, true);
                player.stepCount = 0;
                centerCamera(player);
                // Events load after the player is placed and before spawnObjects, which needs both
                // eventTable and tileValues.
                loadEvents(args[0]);
                loadDialog(args[0]);
                spawnObjects();
                // updateScene treats opcode 27 as a wait, and drawScene draws the HUD and, once
                // waitFrames is 10 or less, the map.
                waitFrames = 20;
                break;
            case 29:
                // 平移镜头
                moveDirection = args[0];
                moveRemaining = args[1] * 16;
                moveStep = 1;
                for (int i = 0; i < args[2]; i++) {
                    // A zero or negative args[2] leaves moveStep at 1.
                    moveStep *= 2;
                }
                break;
            case 30:
                // 移动玩家或 NPC
                if (args[0] == 0) {
                    selectedUnit = 0;
                } else if (args[0] == 1) {
                    selectedUnit = getEventByte(activeEvent, 0);
                    activeSlot = activeEvent;
                } else {
                    selectedUnit = args[1];
                    activeSlot = findEventByIndex(selectedUnit, 1);
                }
                moveDirection = args[2];
                // args[3] is the number of cells handed to the route; in this opcode moveRemaining
                // is only tested for being positive.
                moveRemaining = args[3];
                if (moveRemaining > 0) {
                    int[] route = new int[2];
                    route[1] = moveRemaining;
                    // Script direction codes map to route directions: 1 to 0, 2 to 3, 3 to 2 and 4
                    // to 1; any other code keeps 0.
                    if (moveDirection == 1) {
                        route[0] = 0;
                    } else if (moveDirection == 3) {
                        route[0] = 2;
                    } else if (moveDirection == 4) {
                        route[0] = 1;
                    } else if (moveDirection == 2) {
                        route[0] = 3;
                    }
                    if (selectedUnit == 0) {
                        // The player's cell is released before the walk; updateScene marks the
                        // cell it ends on.
                        tileValues[cellIndex(player.getOffsetX(), player.getOffsetY())] &= 0x7fffffff;
                        player.setRoute(route, 1);
                        break;
                    }
                    byte cellX = getEventByte(activeSlot, 1);
                    byte cellY = getEventByte(activeSlot, 2);
                    // The NPC's start cell gives up bits 30 and 31, kept in moveStep, and
                    // updateScene ORs them into the cell where it stops. With byte 9 rewritten by
                    // spawnObjects, only NPC slots (bit 7 clear) get a route.
                    moveStep = tileValues[cellX + cellY * mapCols] & 0xc0000000;
                    tileValues[cellX + cellY * mapCols] &= 0x3fffffff;
                    byte slotId = getEventByte(activeSlot, 9);
                    if (slotId != 0 && (slotId & 0x80) == 0) {
                        npcs[slotId - 1].setRoute(route, 1);
                    }
                    break;
                }
                if (selectedUnit == 0) {
                    // A zero distance only turns the player, using moveDirection - 15 as the
                    // frame; updateScene then resumes the script on the next frame since
                    // moveRemaining is not positive.
                    player.playFrame(moveDirection - 15, true);
                }
                break;
            case 41:
                // One entry per save slot, holding what saveGameExists returns for it, for
                // drawSaveSlots.
                GameScreen.saveLevels = new int[2];
                GameScreen.saveLevels[0] = GameData.saveGameExists(0, 0);
                GameScreen.saveLevels[1] = GameData.saveGameExists(1, 0);
                GameScreen.selectedIndex = 0;
                break;
            case 42:
                // After 20 frames updateScene stops the script and sets the controller state to 5.
                waitFrames = 20;
                break;
            case 44:
                // The money menu starts on party member 1 with its list showing from the top.
                GameScreen.selectedIndex = 1;
                GameScreen.dialogChoice = 0;
                GameScreen.itemIndex = 0;
                GameScreen.firstVisible = 0;
                waitFrames = 20;
                break;
            case 47:
                // Any nonzero args[0] shows the player and zero hides it.
                player.setVisible(args[0] != 0);
                break;
            case 101: {
                int amount = decodeValue(args[1], args[2], args[3]);
                String text = GameData.labels[1] + ": +" + amount;
                // Works like opcode 20 but adds to soldiers; the amount is args[2] plus args[3]
                // times 256.
                GameData.soldiers += amount;
                textLines = wrapText(text, 112);
                messageIndex = 0;
                textY = 116;
                break;
            }
            case 102:
                // soldierCount is the most that can be recruited, from args[0] low and args[1]
                // high: 0xF4 and 0x01 give 500.
                GameScreen.soldierCount = args[0] & 0xff | (args[1] & 0xff) << 8;
                GameScreen.recruitCount = 0;
                GameScreen.selectedIndex = 0;
                GameScreen.dialogChoice = 0;
                GameScreen.itemIndex = 0;
                waitFrames = 20;
                break;
            default:
                // Opcode 100 has its own case in updateScene; any other unlisted opcode reaches
                // updateScene's default, which resumes the script on the next frame.
                break;
        }
    }

    /**
     * 角色每走到新的一格计一步，并给设置了恢复标志的队员恢复数值；
     * 步数达到遇敌步数时返回 true 并重新随机遇敌步数。
     */
    public static boolean checkEncounter(TileWalker actor) {
        // Steps are counted per cell: repeated calls while the actor stays in one cell count once.
        int cell = cellIndex(actor.getOffsetX(), actor.getOffsetY());
        if (actor.lastCell != cell) {
            actor.stepCount++;
            actor.lastCell = cell;
            if (encounterSteps > 0) {
                // While encounters are on, each step restores 3 of stat 21 to party members whose
                // stat 18 is 1, capped at statAtLevel of stats 7 and 3: 10 with a cap of 20
                // becomes 13, and 18 becomes 20.
                for (int i = 0; i < GameData.partySize; i++) {
                    if (GameData.getStat(1, i + 1, 18) == 1) {
                        int base = GameData.getStat(1, i + 1, 3);
                        int limit = GameData.statAtLevel(GameData.getStat(1, i + 1, 7), base);
                        int current = GameData.getStat(1, i + 1, 21);
                        GameData.setStat(1, i + 1, 21, current < limit - 3 ? current + 3 : limit);
                    }
                }
            }
        }
        // An encounter fires when stepCount reaches a multiple of encounterSteps, and encounterSteps 0
        // disables it. stepCount restarts at 1, so with a new encounterSteps of 8 the next encounter
        // comes 7 cells later.
        if (encounterSteps != 0 && actor.stepCount % encounterSteps == 0 && actor.stepCount > 0) {
            actor.stepCount = 1;
            encounterSteps = GameCanvas.randomRange(5, 12);
            return true;
        }
        return false;
    }

    /**
     * 查找位于指定格子上的事件。
     * 依次检查 NPC、静态物件，flag 为 0 时再检查没有关联对象的事件。
     *
     * @param cellIndex  格子索引
     * @param flag      要求的阻挡标志（0 或 1）
     * @return 事件索引，没有则返回 -1
     */
    public static int findEventAt(int cellIndex, int flag) {
        if (eventTable == null) return -1;

        // NPCs are matched by their event's cell in the table, not their drawn position, and only
        // while aligned. eventIndex holds the event index, and bit 0 of cellFlags says whether
        // the NPC blocks.
        if (npcs != null) {
            for (int i = 0; i < npcs.length; i++) {
                byte eventI = getEventByte(npcs[i].eventIndex, 1);
                byte eventJ = getEventByte(npcs[i].eventIndex, 2);
                if (npcs[i].isVisible() && (npcs[i].cellFlags & 0x01) == flag) {
                    if (MapEngine.cellIndex(eventI * 16, eventJ * 16) == cellIndex && npcs[i].isAligned())
                        return npcs[i].eventIndex;
                }
            }
        }

        // Objects are matched by their own cell; byte 3 bit 1 means visible and bit 0 blocking,
        // and byte 4 holds the event index written by spawnObjects.
        if (objectTable != null) {
            for (int i = 0; i < objectTable.length / 5; i++) {
                byte objX = objectTable[i * 5 + 1];
                byte objY = objectTable[i * 5 + 2];
                byte state = objectTable[i * 5 + 3];
                if ((state & 0x02) != 0 && (state & 0x01) == flag) {
                    if (cellIndex(objX * 16, objY * 16) == cellIndex)
                        return objectTable[i * 5 + 4];
                }
            }
        }

        // Events with no linked object never block, so they are found only when flag is 0, and the
        // first one in table order whose conditions hold wins.
        if (flag == 0) {
            for (int i = 0; i < eventCount; i++) {
                int firstFlag = getEventByte(i, 3) & 0xFF;
                int secondFlag = getEventByte(i, 4) & 0xFF;
                byte eventI = MapEngine.getEventByte(i, 1);
                byte eventJ = MapEngine.getEventByte(i, 2);

                if (MapEngine.getEventByte(i, 9) == 0
                        && MapEngine.cellIndex(eventI * 16, eventJ * 16) == cellIndex
                        && conditionsMet(firstFlag, secondFlag)) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * 两个开关条件（0 表示无条件）是否都已满足。
     */
    public static boolean conditionsMet(int firstFlag, int secondFlag) {
        // Flag numbers are 1-based and 0 means no condition: (3, 0) holds when GameData bit 2 is
        // set, and (0, 0) always holds.
        if (firstFlag != 0 && !GameData.isBitSet(firstFlag - 1) || secondFlag != 0 && !GameData.isBitSet(secondFlag - 1)) {
            return false;
        }
        return true;
    }

    /**
     * 载入当前触发事件（activeEvent）的脚本并开始执行。
     */
    public static void loadScript() {
        // Field 12 is the first command index in commandTable and field 13 the count; 3 and 2 copy
        // bytes 18 to 29.
        int offset = getEventByte(activeEvent, 12) & 0xFF;
        commandTotal = getEventByte(activeEvent, 13) & 0xFF;
        commandCursor = 0;
        scriptCode = new byte[commandTotal * 6];
        System.arraycopy(commandTable, offset * 6, scriptCode, 0, scriptCode.length);
        // Ten variables per script; opcode 25 stores a battle result in the one named by its
        // command's byte 1.
        scriptVars = new int[10];
        // No command runs yet: this sets currentOpcode to 100, and updateScene runs command 0 on
        // its next frame.
        runOpcode(0x64, 0);
    }

    /**
     * 处理角色的移动与交互按键。
     * 移动进入有事件的格子或按确认键时，检查是否触发事件。
     *
     * @param actor 被控制的角色
     * @param key 按键，0 表示只继续当前移动
     * @param direction 移动方向，-1 表示不移动
     * @param dt 帧时间
     * @return 触发了事件时返回 true
     */
    public static boolean moveOrInteract(TileWalker actor, int key, int direction, long dt) {
        // key 0 only carries on the step already under way.
        if (key != 0) {
            int actionType = 0;
            int eventId = -1;

            // Steps start and interactions happen only on cell boundaries; between cells the actor
            // just keeps walking.
            if (actor.isAligned()) {
                int currentTileIndex = cellIndex(actor.getOffsetX(), actor.getOffsetY());
                // aimTileIndex is the cell in direction, or -1 past the map edge.
                int aimTileIndex = actor.neighbourIndex(direction, mapCols, mapRows);

                if (direction != -1) {
                    actor.playFrame(direction, true);
                    if (aimTileIndex != -1) {
                        // A cell blocks when its tile flag, bit 24, is set and bit 30 is clear, or
                        // when bit 31 marks it occupied: flag bytes 0x01 and 0x80 block, 0x41 does
                        // not.
                        if (((tileValues[aimTileIndex] >> 24) & 1) != 0 && ((tileValues[aimTileIndex] >> 24) & 0x40) == 0
                                || ((tileValues[aimTileIndex] >> 24) & 0x80) != 0) {
                            // 目标格被阻挡
                            if (((tileValues[aimTileIndex] >> 24) & 0x80) != 0) {
                                // Bumping an occupied cell looks for a blocking NPC or object
                                // there and triggers it as type 1.
                                actionType = 1;
                                eventId = findEventAt(aimTileIndex, 1);
                            }
                        } else {
                            // The target is claimed and the current cell released before the step
                            // starts, so the player holds the target while walking into it.
                            tileValues[aimTileIndex] = tileValues[aimTileIndex] | 0x80000000;
                            tileValues[currentTileIndex] = tileValues[currentTileIndex] & 0x7FFFFFFF;
                            walkActor(direction, actor, dt);
                            // Walking onto a cell with a non-blocking event triggers that event as
                            // type 1.
                            eventId = findEventAt(aimTileIndex, 0);
                            if (eventId != -1) actionType = 1;
                        }
                    }
                } else if (key == 8) {
                    eventId = findEventAt(currentTileIndex, 0);
                    if (eventId == -1 && aimTileIndex != -1 && ((byte)(tileValues[aimTileIndex] >> 24) & 0x01) == 1) {
                        eventId = findEventAt(aimTileIndex, 0);
                    }
                    if (eventId == -1) {
                        eventId = findEventAt(aimTileIndex, 1);
                    }
                    if (eventId != -1) actionType = 0;
                    GameController.pressedAction = 0;
                }
            } else {
                walkActor(direction, actor, dt);
            }

            if (eventId != -1) {
                // selectEvent starts the event only if its byte 8 equals actionType and it has a
                // script, so finding an event of the other type returns false.
                return selectEvent(eventId, actionType);
            }
            return false;
        }
        walkActor(direction, actor, dt);
        return false;
    }

    /**
     * 按当前指令逐帧更新脚本状态并处理按键。
     *
     * @param dt 帧时间
     */
    public static void updateScene(long dt) {
        // lineH sets where the message box settles for the text opcodes.
        int lineH = GameScreen.font.getHeight();
        switch (currentOpcode) {
            case 100: { // 执行脚本的下一条指令
                if (commandCursor < commandTotal) {
                    // commandCursor is advanced only after the command runs, so commandCursor - 1 is
                    // the command in progress. runOpcode(0x64, 0) only sets currentOpcode to 100;
                    // the next command then runs here on the following frame.
                    runOpcode(0xFF & scriptCode[commandCursor * 6 + 0], commandCursor);
                    ++commandCursor;
                } else {
                    scriptVars = null;
                    // 脚本结束，回到常规游戏状态
                    GameController.setState(1);
                }
                break;
            }
            case 29: { // 平移镜头
                // A step begun before the script ends first; while the pan runs, moveState keeps
                // GameController from centring the camera on the player.
                if (!player.isAligned()) break;
                player.moveState = moveRemaining > 0 ? 1 : 0;
                if (moveRemaining > 0) {
                    // Each pan step is clamped at the map edges: the bottom limit keeps cameraY +
                    // 116 within mapPixelHeight and the right limit keeps cameraX + 128 within
                    // mapPixelWidth. With mapPixelHeight 320, cameraY 200 and step 4, cameraY
                    // becomes 204.
                    if (moveDirection == 0) {
                        cameraY = cameraY - moveStep > 0 ? cameraY - moveStep : 0;
                    } else if (moveDirection == 1) {
                        cameraY = cameraY + moveStep + 128 - 12 < mapPixelHeight ? cameraY + moveStep : mapPixelHeight - (128 - 12);
                    } else if (moveDirection == 2) {
                        cameraX = cameraX - moveStep > 0 ? cameraX - moveStep : 0;
                    } else if (moveDirection == 3) {
                        cameraX = cameraX + moveStep + 128 < mapPixelWidth ? cameraX + moveStep : mapPixelWidth - 128;
                    }
                    // The pan ends once moveRemaining is no longer positive, even where a clamp
                    // has stopped the camera; 48 pixels at step 32 take two frames.
                    moveRemaining -= moveStep;
                } else {
                    runOpcode(0x64, 0);
                }
                break;
            }
            case 30: { // 移动玩家或 NPC
                if (moveRemaining > 0) {
                    if (selectedUnit == 0) {
                        // routeMode 0 on an aligned player means the route is done; until then the
                        // camera follows the player every frame.
                        if (player.routeMode == 0 && player.isAligned()) {
                            // 到达终点
                            tileValues[cellIndex(player.getOffsetX(), player.getOffsetY())] |= 0x80000000;
                            runOpcode(0x64, 0);
                        } else {
                            followRoute(player, null, 0, dt);
                            centerCamera(player);
                        }
                    } else {
                        byte slotId = getEventByte(activeSlot, 9);
                        if ((slotId & 0x80) == 0) {
                            if (npcs[slotId - 1].routeMode == 0 && npcs[slotId - 1].isAligned()) {
                                // 记录 NPC 的新坐标并恢复原有标志位
                                eventTable[activeSlot * 14 + 1] = (byte) (npcs[slotId - 1].getOffsetX() / 16);
                                eventTable[activeSlot * 14 + 2] = (byte) (npcs[slotId - 1].getOffsetY() / 16);
                                tileValues[cellIndex(npcs[slotId - 1].getOffsetX(), npcs[slotId - 1].getOffsetY())] |= moveStep;
                                runOpcode(0x64, 0);
                            } else {
                                followRoute(npcs[slotId - 1], null, 0, dt);
                            }
                        }
                    }
                } else {
                    runOpcode(0x64, 0);
                }
                break;
            }
            case 41: { // 存档界面
                // Actions 1 and 6 both switch between slot 0 and slot 1; action 8 saves the
                // current stage and the player's cell into the selected slot.
                if (GameController.pressedAction == 1 || GameController.pressedAction == 6) {
                    GameScreen.selectedIndex = GameScreen.selectedIndex % 2 == 0 ? 1 : 0;
                } else if (GameController.pressedAction == 11) {
                    // 取消关闭
                    runOpcode(0x64, 0);
                } else if (GameController.pressedAction == 8) {
                    GameData.loadMapIndex();
                    GameData.setPosition(stageId, player.getOffsetX() / 16, player.getOffsetY() / 16);
                    GameData.saveGame(GameScreen.selectedIndex);
                    runOpcode(0x64, 0);
                }
                break;
            }
            case 44: { // 为队员分配金钱
                // Keys are ignored until waitFrames, set to 20 by runOpcode, falls below zero.
                if (waitFrames-- < 0) {
                    if (GameController.pressedAction == 11) {
                        if (GameScreen.dialogChoice == 0) runOpcode(0x64, 0);
                        else GameScreen.dialogChoice = 0;
                    } else if (GameController.pressedAction == 8) {
                        // dialogChoice 0 is the member list; confirm opens the confirmation for
                        // member selectedIndex only when there is money and pendingCost is
                        // nonzero.
                        if (GameScreen.dialogChoice == 0) {
                            GameScreen.dialogChoice = (GameData.money > 0 && GameScreen.pendingCost != 0) ? GameScreen.selectedIndex : 0;
                        } else if (GameScreen.itemIndex == 0) {
                            // itemIndex 0 is the yes answer: the member's stat 21, byte 21 of its
                            // 27-byte charStats entry, gets pendingCost, or all the money when
                            // there is less; with 30 money and a cost of 50 it gets 30 and money
                            // drops to 0.
                            if (GameData.money >= GameScreen.pendingCost * 1) {
                                GameData.money -= GameScreen.pendingCost * 1;
                                GameData.charStats[(GameData.partyIds[GameScreen.selectedIndex - 1] - 1) * 27 + 21] += GameScreen.pendingCost;
                            } else {
                                GameData.charStats[(GameData.partyIds[GameScreen.selectedIndex - 1] - 1) * 27 + 21] += GameData.money / 1;
                                GameData.money %= 1;
                            }
                            GameScreen.dialogChoice = 0;
                        } else {
                            GameScreen.itemIndex = 0;
                            GameScreen.dialogChoice = 0;
                        }
                    } else if (GameController.pressedAction == 6) {
                        // The list shows three members, rows firstVisible+1 to firstVisible+3:
                        // moving down from 3 to 4 with firstVisible 0 scrolls to 1, and passing
                        // the last member wraps to 1 at the top.
                        if (GameScreen.dialogChoice == 0) {
                            if (++GameScreen.selectedIndex > GameData.partySize) {
                                GameScreen.selectedIndex = 1;
                                GameScreen.firstVisible = 0;
                            }
                            if (GameScreen.selectedIndex - GameScreen.firstVisible > 3) GameScreen.firstVisible++;
                        } else {
                            GameScreen.itemIndex = GameScreen.itemIndex == 0 ? 1 : 0;
                        }
                    } else if (GameController.pressedAction == 1) {
                        // Moving up from member 1 wraps to the last member with the last three
                        // showing; reaching firstVisible scrolls up by one row.
                        if (GameScreen.dialogChoice == 0) {
                            if (--GameScreen.selectedIndex == 0) {
                                GameScreen.selectedIndex = GameData.partySize;
                                GameScreen.firstVisible = GameData.partySize - 3;
                            }
                            if (GameScreen.selectedIndex == GameScreen.firstVisible) GameScreen.firstVisible--;
                        } else {
                            GameScreen.itemIndex = GameScreen.itemIndex == 0 ? 1 : 0;
                        }
                    }
                }
                break;
            }
            case 26: { // 商店
                if (waitFrames-- < 0) {
                    short n;
                    // menuMode 0 is the buy or sell choice, toggled by actions 2 and 5; menuMode 1
                    // lists shopItems to buy and 2 lists itemInventory to sell.
                    if (GameController.menuMode == 0) {
                        if (GameController.pressedAction == 11) {
                            GameScreen.shopItems = null;
                            runOpcode(0x64, 0);
                        } else if (GameController.pressedAction == 8) {
                            if (GameScreen.itemIndex == 0) { // 购买
                                GameController.menuMode = 1;
                                GameScreen.selectedIndex = 1;
                            } else { // 出售
                                GameController.menuMode = 2;
                                // An empty inventory leaves the sell list with nothing selected.
                                GameScreen.selectedIndex = GameData.itemInventory[0] > 0 ? 1 : 0;
                            }
                            GameScreen.firstVisible = 0;
                        } else if (GameController.pressedAction == 2 || GameController.pressedAction == 5) {
                            GameScreen.itemIndex = GameScreen.itemIndex == 0 ? 1 : 0;
                        }
                    } else if (GameController.menuMode == 1 || GameController.menuMode == 2) {
                        if (GameController.pressedAction == 11) {
                            GameController.menuMode = 0;
                            GameScreen.selectedIndex = 0;
                            GameScreen.dialogChoice = 0;
                            GameScreen.firstVisible = 0;
                        } else if (GameController.pressedAction == 8) {
                            short itemId;
                            // itemId is 0 with no money when buying or an empty inventory when
                            // selling, so no confirmation opens then.
                            if (GameController.menuMode == 1) itemId = GameData.money > 0 ? GameScreen.shopItems[1 + (GameScreen.selectedIndex - 1) * 2] : (short) 0;
                            else itemId = GameData.itemInventory[0] > 0 ? GameData.itemInventory[1 + (GameScreen.selectedIndex - 1) * 2] : (short) 0;

                            if (GameScreen.dialogChoice == 0) {
                                // Only items with a price, bytes 5 and 6 of their 11-byte entry,
                                // open the confirmation.
                                if (itemId > 0 && (GameData.itemTable[(itemId - 1) * 11 + 6] != 0 || GameData.itemTable[(itemId - 1) * 11 + 5] != 0)) {
                                    GameScreen.dialogChoice = GameScreen.selectedIndex;
                                    GameScreen.itemIndex = 0;
                                }
                            } else if (GameScreen.itemIndex == 0) { // 点击了确认按钮
                                // The price is little-endian: byte 5 0x2C and byte 6 0x01 give
                                // 300, which sells for 150.
                                int rawPrice = ((GameData.itemTable[(itemId - 1) * 11 + 6] & 0xFF) << 8) + (GameData.itemTable[(itemId - 1) * 11 + 5] & 0xFF);
                                if (GameController.menuMode == 1) {
                                    // A purchase the player cannot pay for, or that the inventory
                                    // cannot take, leaves the confirmation open.
                                    if (GameData.money >= rawPrice && updateInventory((byte) 0, itemId, 1, GameData.itemInventory)) {
                                        GameData.money -= rawPrice;
                                        GameScreen.dialogChoice = 0;
                                    }
                                } else {
                                    // 出售按半价
                                    int sellPrice = rawPrice >> 1;
                                    // Selling removes one; when the stack runs out the list
                                    // shrinks and the selection is pulled back onto its last item.
                                    updateInventory((byte) 1, itemId, 1, GameData.itemInventory);
                                    GameData.money += sellPrice;
                                    if (GameScreen.selectedIndex > GameData.itemInventory[0]) GameScreen.selectedIndex = GameData.itemInventory[0];
                                    GameScreen.dialogChoice = 0;
                                }

                                // When fewer than three items remain below firstVisible, the list
                                // scrolls up one row.
                                if (GameScreen.firstVisible > 0) {
                                    if (GameData.itemInventory[0] - GameScreen.firstVisible < 3) GameScreen.firstVisible--;
                                }
                            } else {
                                GameScreen.dialogChoice = 0;
                            }
                        } else if (GameController.pressedAction == 1) {
                            if (GameScreen.dialogChoice == 0) {
                                if (GameController.menuMode == 1) n = GameScreen.shopItems[0];
                                else n = GameData.itemInventory[0];

                                // Moving up from the first item wraps to item n and shows the last
                                // three: n 5 gives firstVisible 2.
                                if (--GameScreen.selectedIndex < 1) GameScreen.selectedIndex = n;
                                if (GameScreen.selectedIndex < GameScreen.firstVisible + 1) GameScreen.firstVisible--;
                                else if (GameScreen.selectedIndex == n) {
                                    GameScreen.firstVisible = n - 3;
                                    if (GameScreen.firstVisible < 0) GameScreen.firstVisible = 0;
                                }
                            } else {
                                GameScreen.itemIndex = GameScreen.itemIndex == 0 ? 1 : 0;
                            }
                        } else if (GameController.pressedAction == 6) {
                            if (GameScreen.dialogChoice == 0) {
                                if (GameController.menuMode == 1) n = GameScreen.shopItems[0];
                                else n = GameData.itemInventory[0];

                                // Moving down past n wraps to item 1 and scrolls back to the top.
                                if (++GameScreen.selectedIndex > n) GameScreen.selectedIndex = 1;
                                if (GameScreen.selectedIndex > GameScreen.firstVisible + 3) GameScreen.firstVisible++;
                                else if (GameScreen.selectedIndex == 1) GameScreen.firstVisible = 0;
                            } else {
                                GameScreen.itemIndex = GameScreen.itemIndex == 0 ? 1 : 0;
                            }
                        }
                    }
                }
                break;
            }
            case 102: { // 招募士兵，每人 5 金
                if (waitFrames-- < 0) {
                    if (GameController.pressedAction == 11) {
                        if (GameScreen.dialogChoice == 0) runOpcode(0x64, 0);
                        else GameScreen.dialogChoice = 0;
                    } else if (GameController.pressedAction == 8) {
                        if (GameScreen.dialogChoice == 0) {
                            if (GameData.money > 0) GameScreen.dialogChoice = 1;
                            else GameScreen.dialogChoice = 0;
                        } else if (GameScreen.itemIndex == 0) {
                            // Each recruit costs 5 money, adds 1 to soldiers and takes 1 from
                            // soldierCount.
                            GameData.soldiers += GameScreen.recruitCount;
                            GameScreen.soldierCount -= GameScreen.recruitCount;
                            GameData.money -= GameScreen.recruitCount * 5;
                            GameScreen.recruitCount = 0;
                            GameScreen.dialogChoice = 0;
                        } else {
                            GameScreen.itemIndex = 0;
                            GameScreen.dialogChoice = 0;
                        }
                    } else if (GameController.pressedAction == 6) {
                        if (GameScreen.dialogChoice == 0) {
                            // selectedIndex picks digit 0, 1 or 2, so n is 1, 10 or 100, and
                            // action 6 lowers recruitCount by n only when it is at least n.
                            int n = 1;
                            // 当前选中的数位
                            for (int i = 0; i < GameScreen.selectedIndex; i++) n *= 10;
                            if (GameScreen.recruitCount / n > 0) GameScreen.recruitCount -= n;
                        } else GameScreen.itemIndex = GameScreen.itemIndex == 0 ? 1 : 0;
                    } else if (GameController.pressedAction == 1) {
                        if (GameScreen.dialogChoice == 0) {
                            int n = 1;
                            for (int i = 0; i < GameScreen.selectedIndex; i++) n *= 10;
                            // Action 1 raises it by n only while the total stays within
                            // soldierCount and costs at most the money at 5 each: 25 becomes 35
                            // with 200 money since 175 fits.
                            if (GameScreen.recruitCount + n <= GameScreen.soldierCount) {
                                if ((GameScreen.recruitCount + n) * 5 <= GameData.money) GameScreen.recruitCount += n;
                            }
                        } else GameScreen.itemIndex = GameScreen.itemIndex == 0 ? 1 : 0;
                    } else if (GameController.pressedAction == 2) {
                        // Actions 2 and 5 move between the three digits and wrap.
                        if (GameScreen.dialogChoice == 0 && ++GameScreen.selectedIndex > 2) GameScreen.selectedIndex = 0;
                    } else if (GameController.pressedAction == 5) {
                        if (GameScreen.dialogChoice == 0 && --GameScreen.selectedIndex < 0) GameScreen.selectedIndex = 2;
                    }
                }
                break;
            }
            case 6:
            case 27: { // 等待
                // Both the plain wait and the stage change resume once waitFrames runs below zero.
                if (waitFrames-- < 0) {
                    runOpcode(0x64, 0);
                }
                break;
            }
            case 42: { // 游戏结束
                if (waitFrames-- < 0) {
                    // The script stops here instead of fetching another command.
                    currentOpcode = 0;
                    GameController.setState(5);
                }
                break;
            }
            case 1:
            case 20:
            case 22:
            case 23:
            case 24:
            case 101: {
                // 对话框逐帧上移到位
                if (textY > (116 - lineH * 2 - 2 - 4)) textY -= (lineH * 2 + 2 + 4);
                if (textY < (116 - lineH * 2 - 2 - 4)) textY = (116 - lineH * 2 - 2 - 4);

                // Confirm shows the next line, and after the last one clears the box and speaker
                // and resumes the script.
                if (GameController.pressedAction == 8) {
                    if (messageIndex + 1 >= textLines.length) {
                        textLines = null;
                        speakerId = 0;
                        runOpcode(0x64, 0);
                    } else {
                        messageIndex++;
                    }

                }
                break;
            }
            case 25: { // 战斗
                try {
                    if (currentScene != null) {
                        // A subState above 0 ends the battle; until then keys go to the battle.
                        currentScene.updateFrame(dt);
                        int result = BattleScreen.subState;
                        if (result > 0) {
                            GameData.setFlag(2, 0);
                            // 把战斗结果写入脚本变量
                            scriptVars[scriptCode[(commandCursor - 1) * 6 + 1]] = result;
                            currentScene.reset();
                            currentScene = null;
                            System.gc();
                            // A result of 2 swaps in a one-command game-over script, which the
                            // runOpcode call below starts from cursor 0.
                            if (result == 2) {
                                startGameOverScript();
                            }
                            runOpcode(0x64, 0);
                        } else {
                            BattleScreen.handleKey(GameController.pressedAction);
                        }

                    }
                } catch (Exception e) {
                }
                break;
            }
            default:
            {
                runOpcode(0x64, 0);
                break;
            }
        }

        // A key press is acted on in a single frame only.
        GameController.pressedAction = 0x00;
    }

    /**
     * 绘制地图：先画底层图块，再按 Y 坐标顺序画 NPC、物件和玩家，最后画上层图块。
     */
    public static void drawMap(Graphics g) {
        // Stage 29 has no map and shows a message screen.
        if (stageId != 29) {
            drawTiles(g, 0);

            // Tiles are drawn in screen space; everything until the translate back is drawn in map
            // pixels.
            g.translate(-cameraX, -cameraY);

            if (npcs != null) {
                for (int i = 0; i < npcs.length; i++) {
                    // NPCs at or above the player's y are drawn before it and the rest after, so
                    // lower sprites overlap higher ones; objects go in between.
                    if (npcs[i].getOffsetY() <= player.getOffsetY()) {
                        drawActor(g, npcs[i], 12, 20);
                    }
                }
            }

            if (objectTable != null) {
                drawEvents(g, objectTable);
            }

            drawActor(g, player, 12, 20);

            if (npcs != null) {
                for (int i = 0; i < npcs.length; i++) {
                    if (npcs[i].getOffsetY() > player.getOffsetY()) {
                        drawActor(g, npcs[i], 12, 20);
                    }
                }
            }

            g.translate(cameraX, cameraY);

            // Layer 1 tiles with flag bit 25 set go on top of every actor.
            drawTiles(g, 1);

            if (stageId == 1) {
                ParticleEffect.drawParticles(g);
            }
        } else {
            GameScreen.drawMessageScreen(g, "新英雄传说", "待续", null, "返回");
        }
    }

    /**
     * Draws the map under the current command's screen: dialog text for opcode 1, battle for 25, a
     * centred message for the reward and party opcodes, HUD for 27, menus for 102, 44 and 26, save
     * slots for 41 and the farewell screen for 42.
     */
    public static void drawScene(Graphics g) {
        // The map is hidden while a stage change or menu opens, with waitFrames above 10, and
        // during battle.
        if ((currentOpcode != 27 && currentOpcode != 26 && currentOpcode != 102 && currentOpcode != 44) || waitFrames <= 10) {
            if (currentOpcode != 25) {
                drawMap(g);
            }
        }
        switch (currentOpcode) {
            case 1:
                GameScreen.drawDialogText(g);
                break;
            case 25: {
                if (currentScene != null) {
                    BattleScreen.drawScene(g);
                }
                break;
            }
            case 20:
            case 22:
            case 23:
            case 24:
            case 101:
                GameScreen.drawCenteredMessage(g);
                break;
            case 27:
                GameScreen.drawHud(g);
                break;
            case 102: {
                // Menus draw their panel once waitFrames reaches 10 and the letterbox every frame,
                // which is given waitFrames to draw by.
                if (waitFrames <= 10) {
                    GameScreen.drawBackground(g, true);
                    GameScreen.drawFormationPanel(g, 0, 0);
                }
                GameScreen.drawLetterbox(g, waitFrames);
                break;
            }
            case 44: {
                if (waitFrames <= 10) {
                    GameScreen.drawBackground(g, true);
                    GameScreen.drawCharacterPanel(g, 0, 0);
                }
                GameScreen.drawLetterbox(g, waitFrames);
                break;
            }
            case 26: {
                if (waitFrames <= 10) {
                    GameScreen.drawBackground(g, true);
                    GameScreen.drawSideDetail(g, 0, 0);
                }
                GameScreen.drawLetterbox(g, waitFrames);
                break;
            }
            case 41: {
                GameScreen.drawSaveSlots(g);
                break;
            }
            case 42:
                GameScreen.drawMessageScreen(g, "游戏结束，再见", null, null, null);
                break;
            default:
                break;
        }
    }

    /**
     * 绘制可视区域内的图块。
     * layer 为 0 时先清屏并画两层中的底层部分，为 1 时只画覆盖在角色上方的第二层图块。
     * 每个图块用 setClip 裁剪出 16x16 区域后从图集中绘制。
     */
    public static void drawTiles(Graphics g, int layer) {
        int startCol;
        int offsetX;
        int colCount;
        int startRow;
        int offsetY;
        int rowCount;

        /* X 方向的起始列与列数 */
        if (mapPixelWidth <= viewWidth && cameraX <= 0) {
            startCol = 0;
            offsetX = -cameraX;
            colCount = mapCols;
        } else {
            // Otherwise drawing starts at the column under cameraX with the partial tile offset
            // left: cameraX 40 and viewWidth 128 give startCol 2, offsetX -8 and colCount 9,
            // covering pixels -8 to 136.
            startCol = cameraX / 16;
            offsetX = -cameraX % 16;
            if (mapPixelWidth - cameraX > viewWidth) {
                colCount = (viewWidth - offsetX) / 16 + 1;
            } else {
                // Near the right edge only the columns left in the map are drawn.
                colCount = mapCols - startCol;
            }
        }

        /* Y 方向的起始行与行数 */
        if (mapPixelHeight <= viewHeight && cameraY <= 0) {
            startRow = 0;
            offsetY = -cameraY;
            rowCount = mapRows;
        } else {
            startRow = cameraY / 16;
            offsetY = -cameraY % 16;
            if (mapPixelHeight - cameraY > viewHeight) {
                rowCount = (viewHeight - offsetY) / 16 + 1;
            } else {
                rowCount = mapRows - startRow;
            }
        }

        /* 画底层前先清空画面 */
        if (layer == 0) {
            // Layer 0 clears the view to black first, so space outside a small map stays black.
            g.setClip(0, 0, viewWidth, viewHeight);
            g.setColor(0x000000);
            g.fillRect(0, 0, viewWidth, viewHeight);
        }

        int flags;

        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < colCount; col++) {
                // Each cell is clipped to its 16x16 square so neighbouring tiles of the atlas do
                // not show.
                g.setClip(offsetX + col * 16, offsetY + row * 16, 16, 16);

                flags = (tileValues[startCol + col + (startRow + row) * mapCols] >> 24) & 0xFF;

                int tileL1Value;
                for (int i = 0; i < 2; i++) {
                    tileL1Value = (tileValues[startCol + col + (startRow + row) * mapCols] >> (i * 8)) & 0xFF;

                    // 第二层图块按标志位 1 决定画在角色下方还是上方
                    if (tileL1Value != 0 && i >= layer && (i == 0 || ((flags >> 1) & 0x01) == layer)) {
                        // Atlases are 4 tiles wide and the image is shifted so the wanted tile
                        // lands in the clip: value 6 is column 1, row 1, so the atlas is drawn 16
                        // pixels left and up.
                        if (tileL1Value <= layerFrameCounts[i]) {
                            g.drawImage(tileImages[i],
                                    offsetX + col * 16 - ((tileL1Value - 1) % 4) * 16,
                                    offsetY + row * 16 - (tileL1Value - 1) / 4 * 16,
                                    Graphics.LEFT | Graphics.TOP);
                        } else {
                            // Values above the layer's base count index the group atlas: with a
                            // count of 20, value 23 is group tile 3, column 2 of row 0.
                            int groupTile = tileL1Value - layerFrameCounts[i];
                            g.drawImage(groupImages[i],
                                    offsetX + col * 16 - ((groupTile - 1) % 4) * 16,
                                    offsetY + row * 16 - ((groupTile - 1) / 4) * 16,
                                    Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }
            }
        }
    }

    /**
     * 绘制可见的静态物件。
     *
     * @param g 画笔
     * @param eventObjs 静态物件表
     */
    public static void drawEvents(Graphics g, byte[] eventObjs) {
        // Only objects with state bit 1, the visible bit, are drawn.
        for (int i = 0; i < eventObjs.length / 5; i++) {
            if ((eventObjs[i * 5 + 3] & 0x02) != 0) {
                // 低 6 位为图块编号，最高位为图层
                byte tileval = eventObjs[i * 5 + 0];
                int spriteFrameIndex = tileval & 0x3F;
                int animLevel = (tileval >> 7) & 0x01;

                byte gridX = eventObjs[i * 5 + 1];
                byte gridY = eventObjs[i * 5 + 2];

                // Coordinates are map pixels, so this runs inside drawMap's camera translate.
                g.setClip(gridX * 16, gridY * 16, 16, 16);

                // getImages picks the base or group atlas set and the layer bit picks the atlas
                // within it; frameOffset turns the tile id into its number in that atlas.
                g.drawImage(getImages(spriteFrameIndex, animLevel)[animLevel],
                        gridX * 16 - ((frameOffset(spriteFrameIndex, animLevel) - 1) % 4) * 16,
                        gridY * 16 - ((frameOffset(spriteFrameIndex, animLevel) - 1) / 4) * 16,
                        Graphics.LEFT | Graphics.TOP);
            }
        }

    }

    /**
     * 在角色所在区域裁剪后绘制可见的角色。
     */
    public static void drawActor(Graphics g, TileWalker actor, int width, int height) {
        if (actor.isVisible()) {
            // The clip limits drawing to the actor's width by height box at its position.
            g.setClip(actor.getX(), actor.getY(), width, height);
            actor.render(g);
        }
    }

    /**
     * 查找编号为 eventIndex 且条件满足的第 ordinal 个事件。
     */
    public static int findEventByIndex(int eventIndex, int ordinal) {
        // ordinal is 1-based: with event numbers 2, 3, 3, 3 and the conditions of the first 3
        // unmet, ordinal 1 gives index 2, ordinal 2 gives 3 and ordinal 3 gives -1.
        int count = 0;
        for (int i = 0; i < eventCount; i++) {
            int firstFlag = getEventByte(i, 3) & 0xFF;
            int secondFlag = getEventByte(i, 4) & 0xFF;

            if (getEventByte(i, 0) == eventIndex && conditionsMet(firstFlag, secondFlag)) {
                ++count;
                if (count == ordinal) return i;
            }
        }
        return -1;
    }

    /**
     * 由低字节和高字节组成 16 位无符号数，第一个参数不参与计算。
     */
    public static int decodeValue(byte head, byte low, byte high) {
        // head 9, low 0x10 and high 0x02 give 0x0210, which is 528.
        return (low & 0xFF) | ((high & 0xFF) << 8);
    }

    /**
     * 读取事件表中某个事件的字段。
     */
    public static byte getEventByte(int event, int field) {
        // Each event is 14 bytes: 0 number, 1-2 cell x and y, 3-4 conditions, 8 type, 9 linked
        // object, 10 low bits for setSpeedPower, 11 bit 0 set when the cell is not occupied, 12-13
        // script start and length.
        return eventTable[event * 14 + field];
    }

    /**
     * 图块所属的图集：基础图集或地貌组图集。
     */
    public static Image[] getImages(int id, int step) {
        // With layerFrameCounts[step] 20, ids 1 to 20 use tileImages and 21 on use groupImages.
        return id <= layerFrameCounts[step] ? tileImages : groupImages;
    }

    /**
     * 统计位于指定格子上的可见 NPC 与物件数量。
     */
    public static int countActorsAt(int px, int py) {
        // Counts events on cell (px, py) whose linked NPC is visible or whose object has state bit
        // 1; showEventObject clears a cell's bit 31 when this is 0.
        int res = 0;
        for (int i = 0; i < eventCount; i++) {
            byte ex = getEventByte(i, 1);
            byte ey = getEventByte(i, 2);
            byte ename = getEventByte(i, 9);

            if (ex == px && ey == py && ename != 0) {
                if ((ename & 0x80) == 0) { // NPC
                    // Byte 9 here holds the slot written by spawnObjects, 1-based, with bit 7 for
                    // objects.
                    if (npcs[ename - 1].isVisible()) res++;
                } else if ((objectTable[((ename & 0x7f) - 1) * 5 + 3] & 0x02) != 0) { // 静态物件
                    res++;
                }
            }
        }
        return res;
    }

    /**
     * 图块在所属图集中的编号。
     */
    public static int frameOffset(int id, int step) {
        // With a count of 20, id 23 is tile 3 of the group atlas and id 7 stays 7.
        return id <= layerFrameCounts[step] ? id : id - layerFrameCounts[step];
    }

    /**
     * 像素坐标对应的格子索引。
     */
    public static int cellIndex(int x, int y) {
        // With mapCols 20, pixel (35, 50) is cell 2 + 3 * 20 = 62.
        return x / 16 + (y / 16) * mapCols;
    }

    /**
     * 读取图块的通行标志。
     */
    public static byte tileFlagByte(int step, int id) {
        // tileData holds layer 0 base flags, then layer 1 base flags, then each group's flags in
        // group order; entrance is where the wanted run starts and id is 1-based.
        int entrance = 0;
        byte targetGroup = groupIds[step];

        if (id <= layerFrameCounts[step]) {
            for (int i = 0; i < step; i++) entrance += layerFrameCounts[i];
        } else {
            // With base counts 20 and 15 and group 1 holding 10 tiles, layer 1 id 18 in group 2
            // becomes id 3 with entrance 45, reading tileData[47]; layer 1 id 4 reads
            // tileData[23].
            id -= layerFrameCounts[step];
            for (int i = 0; i < 2; i++) entrance += layerFrameCounts[i];
            for (int i = 0; i < targetGroup - 1; i++) entrance += groupTileCounts[i];
        }

        return tileData[entrance - 1 + id];
    }

    /**
     * 查找类型为 3 且带脚本的可用事件，找到后记为当前事件。
     */
    public static boolean findAutoEvent() {
        if (eventTable == null) return false;

        // The first event in table order with type 3, conditions met and a script wins and becomes
        // activeEvent.
        for (int i = 0; i < eventCount; i++) {
            int e0 = getEventByte(i, 3) & 0xFF;
            int e1 = getEventByte(i, 4) & 0xFF;
            if (getEventByte(i, 8) == 3 && conditionsMet(e0, e1) && getEventByte(i, 13) != 0) {
                activeEvent = i;
                return true;
            }
        }
        return false;
    }

    public static void startGameOverScript() {
        // currentOpcode is left alone; the next runOpcode(0x64, 0) makes updateScene run opcode 42
        // from cursor 0.
        commandTotal = 1;
        commandCursor = 0;
        // 只包含一条指令 42（游戏结束）的脚本
        scriptCode = new byte[] {42, 0, 0, 0, 0, 0};
    }

    /**
     * 根据事件表生成静态物件和 NPC，并设置所在格子的标志位。
     * 同一编号的事件中只有第一个条件满足的事件会显示。
     */
    public static void spawnObjects() {
        // nextNpcId is the event number still waiting for a shown event: an event is shown only if
        // its conditions hold and its number equals nextNpcId, which then moves on so later events
        // of that number stay hidden.
        int nextNpcId = 1;  // 下一个待显示的事件编号
        int objIdx = 0;     // 静态物件序号
        int npcIdx = 0;     // NPC 序号

        if (eventObjectCount > 0) {
            // Tables are sized from the counts loadEvents took from byte 9 of the events.
            objectTable = new byte[eventObjectCount * 5];
        }
        if (npcCount > 0) {
            npcs = new TileWalker[npcCount];
        }

        if (eventTable != null) {
            for (int i = 0; i < eventCount; i++) {
                // It steps forward by one per event, so a number none of whose events held is
                // passed over: numbers 1, 1, 2 where the first fails and the rest hold show the
                // second and third, and numbers 1, 2 where the first fails still reach 2 here.
                if (nextNpcId < getEventByte(i, 0)) nextNpcId++;

                byte spriteRef = getEventByte(i, 9); // 关联的对象：最高位为 1 表示静态物件，否则为 NPC
                int eff0 = getEventByte(i, 3) & 0xFF; // 显示条件 1
                int eff1 = getEventByte(i, 4) & 0xFF; // 显示条件 2

                if (spriteRef != 0) {
                    byte x = getEventByte(i, 1);      // 横坐标
                    byte y = getEventByte(i, 2);      // 纵坐标
                    byte attrLayer = (byte) (getEventByte(i, 10) & 7);
                    byte attrMove = getEventByte(i, 11);  // 第 0 位为 1 时不占据格子

                    if ((spriteRef & 0x80) != 0) {
                        // Byte 9 with bit 7 set is an object: bit 6 is its tile layer and bits 0
                        // to 5 its tile id.
                        byte layer = (byte) ((spriteRef >> 6) & 0x01);
                        byte id = (byte) (spriteRef & 0x3f);

                        // 写入物件槽：图层编号与图集索引
                        objectTable[objIdx * 5 + 0] = (byte) (layer << 7 | id);
                        objectTable[objIdx * 5 + 1] = x;
                        objectTable[objIdx * 5 + 2] = y;
                        objectTable[objIdx * 5 + 4] = (byte) (i & 0xff);

                        // The blocking bit is taken only for objects that occupy their cell;
                        // others keep a zero state byte from the new array.
                        if ((attrMove & 0x01) == 0) {
                            // 物件的阻挡标志取自图块的通行标志
                            objectTable[objIdx * 5 + 3] = (byte)(tileFlagByte(layer, id) & 0x01);
                        }

                        if (conditionsMet(eff0, eff1) && nextNpcId == getEventByte(i, 0)) {
                            nextNpcId++;

                            // 设为可见
                            objectTable[objIdx * 5 + 3] |= (byte)0x02;

                            // A shown object that occupies its cell sets bit 30, and bit 31 as
                            // well when its tile blocks.
                            if ((attrMove & 0x01) == 0) {
                                tileValues[x + y * mapCols] |= (0x01 << 30);
                            }
                            if ((objectTable[objIdx * 5 + 3] & 0x01) == 1) {
                                tileValues[x + y * mapCols] |= (0x01 << 31);
                            }
                        }

                        ++objIdx;
                        // Byte 9 becomes 0x80 plus the 1-based object slot, which showEventObject
                        // and countActorsAt index directly, so spawnObjects expects a freshly
                        // loaded event table.
                        eventTable[i * 14 + 9] = (byte) (0x80 | (objIdx & 0xff));
                    } else {
                        // attr byte 0 is the frame id from npcFrameIds and bytes 1 to 9 the NPC's
                        // 9-byte layout entry; both tables come from loadActorGraphics.
                        byte[] attr = new byte[10];
                        byte id = (byte)(spriteRef & 0x7f);
                        attr[0] = npcFrameIds[id - 1];

                        System.arraycopy(npcLayouts, (id - 1) * 9, attr, 1, 9);
                        npcs[npcIdx] = new TileWalker();
                        InputState input = new InputState(MapEngine.npcImage, 12, 20);
                        npcs[npcIdx].setContent(input);
                        npcs[npcIdx].loadAnimations(attr);

                        npcs[npcIdx].setTilePosition(getEventByte(i, 1), getEventByte(i, 2));
                        npcs[npcIdx].eventIndex = (byte) (i & 0xff);

                        // Bit 0 of cellFlags marks an NPC that occupies, and so blocks, its
                        // cell.
                        if ((attrMove & 0x01) == 0) npcs[npcIdx].cellFlags |= 0x01;

                        npcs[npcIdx].setSpeedPower(attrLayer);
                        // Every NPC starts hidden and is shown only when it is the chosen event of
                        // its number.
                        npcs[npcIdx].setVisible(false);

                        if (conditionsMet(eff0, eff1) && nextNpcId == getEventByte(i, 0)) {
                            nextNpcId++;

                            npcs[npcIdx].setVisible(true);

                            if ((attrMove & 0x01) == 0) {
                                tileValues[x + y * mapCols] |= (0x01 << 30);
                            }
                            if ((npcs[npcIdx].cellFlags & 0x01) == 1) {
                                tileValues[x + y * mapCols] |= (0x01 << 31);
                            }
                        }

                        ++npcIdx;
                        // Byte 9 becomes the 1-based NPC slot with bit 7 clear.
                        eventTable[i * 14 + 9] = (byte) npcIdx;
                    }
                } else if (conditionsMet(eff0, eff1) && nextNpcId == getEventByte(i, 0)) {
                    nextNpcId++;
                }
            }

        }
    }

    /**
     * 创建玩家角色。
     *
     * @param style 玩家外观编号
     */
    public static void createPlayer(int style) {
        byte[] playerInfo = new byte[10];
        playerInfo[0] = 0;
        playerInfo[1] = (byte)style;
        playerInfo[2] = 1;
        playerInfo[3] = 1;
        playerInfo[4] = 1;
        playerInfo[5] = 1;
        playerInfo[6] = 2;
        playerInfo[7] = 2;
        playerInfo[8] = 2;
        playerInfo[9] = 2;
        // Same 10-byte layout loadAnimations gets for NPCs; here byte 1 carries the style.
        player = new TileWalker();
        InputState input = new InputState(MapEngine.playerImage, 12, 20);
        player.setContent(input);
        player.loadAnimations(playerInfo);
        // The player stays hidden until something shows it, such as opcode 47.
        player.setVisible(false);
        player.wrapAround = false;
    }

    /**
     * 按当前地图随机选出敌人，生成只含一条战斗指令的脚本并开始执行。
     */
    public static void startRandomBattle() {
        byte enemyId;
        int randIndex;

        // The stage picks the range of indexes into the enemy table below; stage 16 always takes
        // index 10.
        if (stageId == 16) randIndex = 10;
        else if (stageId == 13) randIndex = GameCanvas.randomRange(11, 14);
        else if (stageId == 10) randIndex = GameCanvas.randomRange(5, 10);
        else if (stageId == 7) randIndex = GameCanvas.randomRange(3, 7);
        else randIndex = GameCanvas.randomRange(0, 5);

        enemyId = new byte[] { 8, 9, 11, 12, 13, 14, 21, 22, 23, 24, 25, 12, 22, 24 }[randIndex];
        GameController.state = 2;

        commandTotal = 1;
        commandCursor = 0;
        // The command is opcode 25 with the enemy in byte 2, so runOpcode passes it as args[0] and
        // setupBattle gets enemyId - 1; byte 1 is 0, so the result lands in scriptVars[0].
        scriptCode = new byte[] {25, 0, enemyId, 0, 0, 0};
        scriptVars = new int[10];
        runOpcode(0x64, 0);
    }

    /**
     * 把资源读入固定 5000 字节的缓冲区。
     */
    public static byte[] loadResource(String res) {
        // Resources are read into 5000 bytes: longer data is cut off, shorter data leaves zeros
        // after it, and a missing resource or a read error returns the buffer as filled so far.
        byte[] dataBytes = new byte[5000];
        InputStream is = null;
        try {
            is = dataBytes.getClass().getResourceAsStream(res);
            if (is != null) {
                readFully(is, dataBytes);
                is.close();
                is = null;
            }
        } catch (Exception e) {
        } finally {
            // A read that fails leaves the stream open; it is closed here.
            try { if (is != null) is.close(); } catch (IOException e) {}
        }
        return dataBytes;
    }

    /**
     * Reads until the buffer is full or the data ends: one read call may return only part of it.
     */
    public static void readFully(InputStream is, byte[] buffer) throws IOException {
        int n = 0, r;
        // read returns -1 at the end of the stream; a return of 0 also ends the loop.
        while (n < buffer.length && (r = is.read(buffer, n, buffer.length - n)) > 0)
            n += r;
    }

    /**
     * 载入基础图块的数量、通行标志和两张基础图集。
     */
    public static void loadTileSet() {
        MapEngine.layerFrameCounts = new byte[2];
        byte[] bytes = GameData.extractFile("ResCf.bin", ParticleEffect.dataBytes);
        try {
            // ResCf.bin starts with the base tile counts of layers 0 and 1, followed by one flag
            // byte per base tile.
            System.arraycopy(bytes, 0, layerFrameCounts, 0, 2);
            int total = 0;
            for (int i = 0; i < 2; i++) {
                total += layerFrameCounts[i];
            }
            if (groupTileCounts != null) {
                // This loop runs zero times, so total counts base tiles only.
                for (int i = 0; i < 0; i++) {
                    total += groupTileCounts[i];
                }
            }
            tileData = new byte[total];
            System.arraycopy(bytes, 2, tileData, 0, tileData.length);
        } catch (Exception e) {}
        try {
            tileImages = new Image[2];
            for (int i = 0; i < 2; i++) {
                // The atlases are /res/c1.png for layer 0 and /res/c2.png for layer 1; a failure
                // drops the rest.
                tileImages[i] = Image.createImage("/res/c" + (i + 1) + ".png");
            }
        } catch (Exception e) {}
    }

    /**
     * 载入地图的对话文本。
     */
    public static void loadDialog(int index) {
        // Only stages 1 to 28 have files; any other index gives null scriptLines.
        byte[] text = index > 0 && index < 29 ? GameData.extractFile("d_" + index + ".bin", ParticleEffect.dataBytes) : null;
        scriptLines = parseStrings(text);
        text = null;
    }

    /**
     * 载入地图的事件表和脚本指令表。
     */
    public static void loadEvents(int level) {
        try {
            byte[] d = level > 0 && level < 29 ? GameData.extractFile("e_" + level + ".bin", ParticleEffect.dataBytes) : null;
            if (d != null) {

                // Byte 0 is the encounter step count, byte 2 the event count and events start at
                // byte 3; byte 1 is not read here.
                encounterSteps = d[0];
                // 这些地图的遇敌步数随机
                switch (level) {
                    case 5:
                    case 7:
                    case 10:
                    case 13:
                    case 16:
                        encounterSteps = GameCanvas.randomRange(5, 12);
                        break;
                }

                // The count is a signed byte, so at most 127 events load; 0 or less leaves
                // eventTable as clearMapData left it.
                eventCount = d[2];
                if (eventCount > 0) {
                    eventTable = new byte[eventCount * 14];
                    System.arraycopy(d, 3, eventTable, 0, eventTable.length);
                }
                if (eventTable != null) {
                    byte k;
                    // eventObjectCount and npcCount are added to, so they rely on clearMapData
                    // having zeroed them; spawnObjects sizes its tables from them.
                    for (int i = 0; i < eventTable.length; i += 14) {
                        k = eventTable[i + 9];
                        if (k != 0) {
                            // 统计静态物件与 NPC 的数量
                            if ((k & 0x80) != 0) eventObjectCount++;
                            else npcCount++;
                        }
                    }
                }

                d = level > 0 && level < 29 ? GameData.extractFile("c_" + level + ".bin", ParticleEffect.dataBytes) : null;
                if (d != null) {
                    // The command file has an unsigned count in byte 0 and 6-byte commands from
                    // byte 1.
                    commandTableSize = d[0] & 0xff;
                    commandTable = null;
                    if (commandTableSize > 0) {
                        commandTable = new byte[commandTableSize * 6];
                        System.arraycopy(d, 1, commandTable, 0, commandTable.length);
                    }
                }
            }
        } catch (Exception exs) {
        }
    }

    /**
     * 载入 NPC 与玩家图集，并生成 NPC 外观参数表和外观编号映射。
     */
    public static void loadActorGraphics() {
        // 成对的 (类型, 数量)，类型 0 一次生成 4 项
        int[] layout = {0, 8, 3, 4, 4, 1, 3, 1, 4, 1, 0, 3};
        int offset = 0;
        try {
            npcImage = Image.createImage("/res/npc.png");
            playerImage = Image.createImage("/res/player.png");

            // The pairs fill exactly 459 bytes, 51 entries of 9: 8 type-0 groups give 32 entries,
            // then 4 + 1 + 1 + 1 entries, then 3 type-0 groups give 12.
            npcLayouts = new byte[459];
            for (int i = 0; i < layout.length; i += 2) {
                for (int n = 0; n < layout[i + 1]; n++) {
                    if (layout[i] == 0) {
                        // Type 0 writes one fixed pattern over 36 bytes, four entries at once.
                        npcLayouts[offset + 1] = 1;
                        npcLayouts[offset + 9] = 1;
                        npcLayouts[offset + 11] = 1;
                        npcLayouts[offset + 18] = 2;
                        npcLayouts[offset + 21] = 1;
                        npcLayouts[offset + 27] = 3;
                        npcLayouts[offset + 31] = 1;
                        offset += 36;
                    } else {
                        // A type t entry stores t - 1 in byte 0 and 1 in byte t: type 3 gives 2 in
                        // byte 0 and 1 in byte 3.
                        npcLayouts[offset] = (byte) (layout[i] - 1);
                        npcLayouts[offset + layout[i]] = 1;
                        offset += 9;
                    }
                }
            }

            // Byte 309 is byte 3 of entry 34, one of the type-3 entries, changed from 1 to 2.
            npcLayouts[309] = 2;
            npcFrameIds = new byte[51];
            // Frame ids skip 35: NPC ids 1 to 35 get 0 to 34 and ids 36 to 51 get 36 to 51.
            for (int i = 0; i < 51; i++) npcFrameIds[i] = (byte) (i < 35 ? i : i + 1);
        } catch (Exception e) {}
    }

    /**
     * 载入地图的图块数据与地貌组图集。
     */
    public static void loadStage(int index) {
        byte[] mapData = null;
        int m;

        // prevStage keeps the stage being left.
        prevStage = stageId;
        stageId = index;

        // Stages 1 to 28 load a file; any other index builds an empty 11 by 13 map.
        mapData = index > 0 && index < 29 ? GameData.extractFile(index + ".bin", ParticleEffect.dataBytes) : null;

        byte[] layer1;
        if (mapData != null) {
            // Bytes 0 and 1 name each layer's group atlas, 0 for none; bytes 2-3 and 4-5 are the
            // little-endian column and row counts (0x14, 0x00 gives 20), and two bytes per cell
            // follow.
            groupIds = new byte[2];
            for (m = 0; m < 2; m++) {
                groupIds[m] = mapData[m];
            }

            mapCols = (mapData[2] & 0xFF) + ((mapData[3] & 0xFF) << 8);
            mapRows = (mapData[4] & 0xFF) + ((mapData[5] & 0xFF) << 8);
            layer1 = new byte[mapCols * mapRows * 2];

            System.arraycopy(mapData, 6, layer1, 0, layer1.length);
        } else {
            groupIds = new byte[2];
            mapCols = 11;
            mapRows = 13;
            layer1 = new byte[mapCols * mapRows * 2];
        }

        mapPixelWidth = MapEngine.mapCols * 16;
        mapPixelHeight = MapEngine.mapRows * 16;
        try {
            // groupImages is made only if some layer has a group; with none it stays as clearStage
            // left it.
            if (groupIds[0] != 0 || groupIds[1] != 0) {
                groupImages = new Image[2];
            }
            for (int nn = 0; nn < 2; nn++) {
                if (groupIds[nn] != 0) {
                    groupImages[nn] = Image.createImage("/res/group" + groupIds[nn] + ".png");
                }
            }
        } catch (Exception e) {}
        // 每格两个字节合成一个整数
        int[] mapLayers = new int[mapCols * mapRows];
        // A cell's first byte becomes bits 0-7 (layer 0) and its second bits 8-15 (layer 1): 0x05,
        // 0x12 give 0x1205. The high byte stays 0 until applyTileFlags and spawnObjects.
        for (m = 0; m < layer1.length / 2; m++) {
            for (int subIdx = 0; subIdx < 2; subIdx++) {
                mapLayers[m] += ((layer1[2 * m + subIdx] & 0xFF) << (8 * subIdx));
            }
        }
        tileValues = mapLayers;
        layer1 = null;
    }

    /**
     * 让镜头以角色为中心，不超出地图边界；地图小于可视区域时居中显示。
     *
     * @param u 镜头跟随的角色
     */
    public static void centerCamera(TileWalker u) {
        // With viewWidth 128 and a 320-pixel map, x 200 gives cameraX 136, x 40 gives 0 and x 300
        // gives 192.
        if (mapPixelWidth > viewWidth) {
            if (u.getOffsetX() <= viewWidth / 2) {
                cameraX = 0;
            } else if (u.getOffsetX() >= mapPixelWidth - viewWidth / 2) {
                cameraX = mapPixelWidth - viewWidth;
            } else {
                cameraX = u.getOffsetX() - viewWidth / 2;
            }
        } else {
            // A map narrower than the view gets a negative camera that centres it: 96 pixels in
            // 128 give -16, which drawTiles draws whole.
            cameraX = -(viewWidth - mapPixelWidth) / 2;
        }

        if (mapPixelHeight > viewHeight) {
            if (u.getOffsetY() <= viewHeight / 2) {
                cameraY = 0;
            } else if (u.getOffsetY() >= mapPixelHeight - viewHeight / 2) {
                cameraY = mapPixelHeight - viewHeight;
            } else {
                cameraY = u.getOffsetY() - viewHeight / 2;
            }
        } else {
            cameraY = -(viewHeight - mapPixelHeight) / 2;
        }
    }

    /**
     * 按路线更新角色的移动。
     */
    public static void followRoute(TileWalker actor, TileWalker other, int loop, long dt) {
        // The route step gets other and loop, then the actor walks for dt; state and prevState are
        // static on TileWalker and shared by all walkers.
        actor.followRoute(other, loop);
        if(actor.isAligned()) {
            // prevState follows state only while the actor is aligned to a cell.
            TileWalker.prevState = TileWalker.state;
        }

        actor.walk(dt);
    }
    /**
     * 设置移动方向并更新角色的移动。
     */
    public static void walkActor(int direction, TileWalker actor, long dt) {
        // direction is stored in the static TileWalker.state, shared by all walkers, and copied to
        // prevState only on a cell boundary.
        TileWalker.state = direction;
        if(actor.isAligned())
        {
            TileWalker.prevState = TileWalker.state;
        }

        actor.walk(dt);
    }

    /**
     * 按宽度把文本拆成多行，行首的空格会被去掉。
     */
    public static String[] wrapText(String str, int dstWidth) {
        // Widths are estimated: characters 32 to 122 count as wide as 'A' and all others as wide
        // as the sample CJK character.
        int moneyW = GameScreen.font.charWidth("钱".charAt(0)); // 汉字宽度
        int enA = GameScreen.font.charWidth((char) 65); // 英文字符宽度

        // At most 20 lines.
        String[] b = new String[20];
        int counter = 0;
        int streamWid = 0;
        int head = 0;
        int tail = 0;

        while (tail < str.length()) {
            streamWid = 0;
            head = tail;
            for (; tail < str.length(); ++tail) {
                char c = str.charAt(tail);
                streamWid += (c >= 32 && c < 123) ? enA : moneyW;
                // A line ends when its width reaches dstWidth minus one wide character, and the
                // character that reached it starts the next line: with 'A' 6 wide, the wide one 12
                // and dstWidth 112, ASCII text breaks every 16 characters.
                if (streamWid >= dstWidth - moneyW) {
                    break;
                }
            }
            b[counter++] = str.substring(head, tail);
        }

        // Empty text gives an empty array.
        String[] r = new String[counter];
        for(int i = 0; i < counter; i++)
        {
            // Breaks fall at any character, so a line that starts with a space loses it.
            r[i] = (b[i].charAt(0) == ' ') ? b[i].substring(1) : b[i];
        }
        return r;
    }

    public static void releaseTileSet() {
        // Drops what loadTileSet built; tileImages must not be null here.
        layerFrameCounts = null;
        tileData = null;
        for (int i = 0; i < tileImages.length; i++) tileImages[i] = null;
        tileImages = null;
    }

    public static void clearMapData() {
        // Drops the per-stage data that loadEvents, spawnObjects and loadDialog build.
        eventTable = null;
        commandTable = null;
        eventObjectCount = 0;
        npcCount = 0;
        npcs = null;
        objectTable = null;
        scriptLines = null;
    }

    public static void clearStage() {
        // Drops the map built by loadStage.
        tileValues = null;
        groupImages = null;
        groupIds = null;
        mapCols = 0;
        mapRows = 0;
    }

    /**
     * 把图块的通行标志写入每格数值的高 8 位。
     */
    public static void applyTileFlags() {
        int m = 0;
        // Each nonzero tile's flag byte is ORed into bits 24-31, layer 0 first; once the byte
        // equals exactly 1, later layers are skipped. Layer 0 flag 0x01 with layer 1 flag 0x02
        // stays 0x01, while 0x02 then 0x01 gives 0x03.
        for (m = 0; m < tileValues.length; m++) {
            int m2 = 0;
            int[] info = new int[2];
            for (int i = 0; i < info.length; i++) {
                info[i] = (tileValues[m] >> i * 8) & 0xFF;
                if (info[i] != 0) {
                    // Needs layerFrameCounts, groupIds, groupTileCounts and tileData from the
                    // loaders.
                    byte tileFlag = tileFlagByte(i, info[i]);
                    if (((tileValues[m] >> 24) & 0xFF) != 1) {
                        tileValues[m] = tileValues[m] | m2;
                        tileValues[m] = tileValues[m] | (tileFlag << 24);
                    }
                }
            }
        }
    }

    /**
     * 设置可视区域大小。
     */
    public static void setViewSize(int width, int height) {
        // The view size bounds camera clamping in centerCamera and the tiles drawTiles visits.
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * 解析 UTF-16LE 文本：跳过开头 2 字节，每行以 \r\n 结束，遇到 0 字符结束。
     */
    public static String[] parseStrings(byte[] data) {
        String[] arr;
        // At most 80 lines.
        String[] tmp = new String[80];
        StringBuffer sb = new StringBuffer();

        int counter = 0;
        // Text starts after the first 2 bytes; each character is 2 bytes, low byte first.
        int idx = 2;
        if (data != null) {
            // Parsing stops at the end of data or at a 0x0000 character where a line would start.
            while (idx < data.length && (data[idx] != 0 || data[idx + 1] != 0)) {
                do {
                    char ch = (char)(((data[idx]) & 0xff) | (((data[idx + 1]) & 0xff) << 8));
                    idx += 2;
                    sb.append(ch);
                } while (data[idx] != 13 || data[idx + 1] != 0 || data[idx + 2] != 10 || data[idx + 3] != 0);
                idx += 4;
                tmp[counter++] = sb.toString();
                sb.delete(0, sb.length());
            }
        }

        if (counter > 0) {
            arr = new String[counter];
            System.arraycopy(tmp, 0, arr, 0, counter);
        } else {
            // No lines, or null data, give null rather than an empty array.
            arr = null;
        }
        return arr;
    }

    /**
     * 事件类型符合且带脚本时，记为当前事件并返回 true。
     */
    public static boolean selectEvent(int eventIndex, int n) {
        // n is the trigger kind: moveOrInteract passes 1 for walking onto or bumping an event and
        // 0 for the confirm key; byte 13 nonzero means the event has commands.
        int id = getEventByte(eventIndex, 8);
        if (id == n && getEventByte(eventIndex, 13) != 0) {
            activeEvent = eventIndex;
            return true;
        }
        return false;
    }

    /**
     * 显示或隐藏事件关联的 NPC 或物件，并同步所在格子的标志位。
     * @param eventIndex 事件索引
     * @param flag   true 为显示，false 为隐藏
     */
    public static void showEventObject(int eventIndex, boolean flag) {
        byte x = MapEngine.getEventByte(eventIndex, 1);
        byte y = MapEngine.getEventByte(eventIndex, 2);
        byte eType = MapEngine.getEventByte(eventIndex, 11);
        byte attr = MapEngine.getEventByte(eventIndex, 9);
        // v is the 1-based slot that spawnObjects wrote into byte 9; 0 means no linked object and
        // nothing changes.
        byte v = (byte)(attr & 0x7f);
        if(v > 0)
        {
            if(flag)
            {
                if((attr & 0x80) == 0)
                { // NPC
                    npcs[v - 1].setVisible(true);
                    // A shown NPC holds its cell only if it occupies it, as in spawnObjects; an
                    // object holds it only if its blocking bit is set.
                    if ((npcs[v - 1].cellFlags & 0x01) == 1)
                        tileValues[x + y * mapCols] |= 0x80000000;
                }
                else
                { // 静态物件
                    objectTable[((attr & 0x7f) - 1) * 5 + 3] |= 0x02;
                    // 阻挡位取物件自身的阻挡标志
                    tileValues[x + y * mapCols] &= 0x7FFFFFFF;
                    int n = objectTable[((attr & 0x7f) - 1) * 5 + 3] & 0x01;
                    tileValues[x + y * mapCols] |= (n << 31);
                }

                // Objects or NPCs that occupy their cell, byte 11 bit 0 clear, also mark bit 30.
                if((eType & 0x01) == 0)
                    tileValues[x + y * mapCols] |= (0x01 << 30);
            }
            else
            {
                if((attr & 0x80) == 0)
                {
                    npcs[v - 1].setVisible(false);
                }
                else
                {
                    objectTable[((attr & 0x7f) - 1) * 5 + 3] &= (~0x02);
                }
                // Hiding clears bit 30 for an occupying object; bit 31 is cleared only when
                // countActorsAt finds nothing else visible there, and the one just hidden no
                // longer counts.
                if(((eType & 0x01) == 0))
                    tileValues[x + y * mapCols] &= 0xbFFFFFFF;

                if(countActorsAt(x, y) == 0)// 格子上没有其他对象时清除阻挡位
                    tileValues[x + y * mapCols] &= 0x7FFFFFFF;
            }
        }
    }

    /**
     * 增减物品数量。array[0] 为物品种数，之后每两项为物品编号与数量，数量上限 99。
     *
     * @param opType 0 为增加，其他为减少
     * @return 是否成功
     */
    public static boolean updateInventory(byte opType, short f, int i1, short[] array) {
        int index = 0;
        boolean flag = false;

        if(opType == 0)//增加
        {
            int n;
            // Pairs start at index 1, so n + 1 steps over id slots 1, 3, 5 and n + 2 is the count
            // slot.
            for(n = 0; n < (array[0]<<1); n+=2)
            {
                if(array[n+1] == f)
                {
                    // Adding to an existing stack caps it at 99; it returns false only when the
                    // stack was already full.
                    flag = array[n+1+1] < 99;
                    array[n+1+1] += i1;
                    if(array[n+1+1] > 99)
                    {
                        array[n+1+1] = 99;
                        index = 0;
                    }
                    index = 1;
                    break;
                }
            }
            // A new id is appended when the array has room for another pair, (length - 1) / 2 in
            // all; a full array returns false.
            if(index == 0){
                //如果是新物品，则加在最后
                if(array[0] < (array.length-1)/2)
                {
                    array[1+array[0]*2] = f;
                    array[1+array[0]*2+1] = (byte)i1;

                    ++array[0];
                    flag = true;
                }
                else
                {
                    flag = false;
                }
            }
        }
        else//减少
        {
            int n;
            for(n = 0; n < (array[0]<<1); n+=2)
            {
                if(array[n+1] == f)
                {
                    // Removing three of id 5 from {2, 5, 3, 7, 1} empties its stack, so the last
                    // pair moves into its place and the array becomes {1, 7, 1, 0, 0}; an id not
                    // present returns false.
                    array[n+1+1] -= i1;
                    if(array[n+1+1] <= 0)//已减为0
                    {
                        // 用最后一项填补空位
                        --array[0];
                        array[n+1] = array[1+array[0]*2];
                        array[n+1+1] = array[1+array[0]*2+1];
                        array[1+array[0]*2] = 0;
                        array[1+array[0]*2+1] = 0;
                    }

                    flag = true;
                    break;
                }
            }
        }
        return flag;
    }
    public static void setCamera(int x0, int y0) {
        // Sets the camera as given, without clamping to the map.
        cameraX = x0;
        cameraY = y0;
    }

    public static void updateNpcs(long dt) {
        // With no NPCs on the stage npcs is null and nothing runs.
        if (MapEngine.npcs != null) {
            for (int i = 0; i < MapEngine.npcs.length; i++) {
                // Only visible NPCs that are not stepping (stepX and stepY both 0) are updated.
                if (MapEngine.npcs[i].isVisible()
                        && MapEngine.npcs[i].stepX == 0
                        && MapEngine.npcs[i].stepY == 0) {
                    MapEngine.npcs[i].update(dt);
                }
            }
        }
    }
}
