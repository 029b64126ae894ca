/*
 * Runs a turn-based battle between up to three side-0 units on even slots 0, 2 and 4 and up to
 * three party members on odd slots 1, 3 and 5, with further party members waiting to swap or spawn
 * in. Each round first plans every slot in turnOrder, one five-int row of turnPlan per turn:
 * planTurn fills side-0 rows at random, and handleKey with storePlan fills side-1 rows from the
 * command menu. The order is then shuffled, and executePlan plays the rows one at a time.
 * Animation events return through handleEvent and the per-frame updateState, which apply damage,
 * remove units at zero and call nextTurn. All of this state lives in static fields shared by these
 * methods, and startGame relies on the layers and enemy records that setupBattle builds. When no
 * even slot is left, buildRewards pays out and state 12 scrolls the reward list.
 */
package ixralix;

import app.engine.core.Animation;
import app.engine.core.EventListener;
import app.engine.core.GameCanvas;
import app.engine.core.InputState;
import app.engine.core.SceneNode;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 战斗界面
 */
public class BattleScreen implements EventListener {

    /**
     * Gates drawScene and updateFrame. startGame sets it and reset clears it.
     */
    public static boolean running = false;
    public static Image heroImage;
    public static Image aniImage;
    public static SceneNode mainLayer;
    /**
     * One entry per side-0 position, copied from GameData.battleEnemies in loadEnemies. Nonzero
     * means that position is filled.
     */
    public static byte[] enemyIds;
    public static SceneNode unitLayer;
    public static SceneNode benchLayer;
    public static SceneNode effectLayer;
    /**
     * Slots in the order they act this round. removeUnit writes -1 over cancelled turns, and
     * nextTurn skips those entries.
     */
    public static int[] turnOrder;
    /**
     * Event code that handleEvent re-dispatches when a mainLayer animation reports it finished.
     * playAnim sets it.
     */
    public static int pendingCmd;
    /**
     * placeEnemies counts it down from 5 by 2 while placing. After that, state 1 sets it to the
     * slot whose turn is on the menu, and drawStatusBar outlines that slot.
     */
    public static int placeSlot;
    /**
     * Six entries, one per slot. getSide makes even slots side 0 and odd slots side 1. A value is
     * the 1-based stat record number of the unit standing there, and 0 marks an empty slot.
     */
    public static int[] slotUnits;

    /**
     * 0 plays out the planned round, 1 waits on the command menu, 5 waits on the target cursor and
     * 12 shows rewards. changeState also writes 2 and 3, and updateState writes 11 when the reward
     * list ends.
     */
    public static int state;
    /**
     * Set to 2 when every odd slot empties, to 3 when a charge ends and to 1 after the reward
     * list.
     */
    public static int subState;
    /**
     * Even slot under the target cursor in state 5.
     */
    public static int selectedSlot;
    /**
     * Index into turnOrder and, times five, into turnPlan. It is shared by planning and by
     * playback.
     */
    public static int turnIndex;
    /**
     * Five ints per turn: acting slot, action, parameter, target slot, amount. The target is -1
     * for area actions and a bench member index for action 2. Thirty ints cover the six possible
     * turns.
     */
    public static int[] turnPlan;
    /**
     * Number of amounts pushed onto commandList this round. The back key pops it.
     */
    public static int commandCount;
    /**
     * During planning it holds the amounts spent by action 1, so the back key can refund them.
     * buildRewards later replaces it with the reward list of (kind, value) pairs.
     */
    public static int[] commandList;
    /**
     * Slot whose effect sprites are in flight. updateState uses its side to pick the layer and the
     * end condition.
     */
    public static int actorSlot;
    /**
     * Effect sprites per target row, set to the plan amount divided by 10.
     */
    public static int pendingPower;
    /**
     * executePlan sets it to the action-1 parameter, and drawTargetLabel reads it as a bookTable
     * record. setupAttack then overwrites it with that record's entry 2.
     */
    public static int targetId;
    /**
     * Target slots of the current area action, filled by pickSlots in setupAttack. handleEvent
     * nulls it after removals.
     */
    public static int[] targetSlots;
    /**
     * Highlighted menu entry, kept between 0 and 3.
     */
    public static int menuCursor;

    /**
     * Bit set of the FLAG_ values. Several can be on at once, and updateState and drawScene test
     * each one independently while state is 0.
     */
    public static int flags;
    /**
     * Incremented by every updateState. Timed steps set it to 1 and wait for a multiple of 10 or
     * 25.
     */
    public static int tick;
    /**
     * Falls from 0 by 2 down to -12 while FLAG_DAMAGE is set. drawDamageNumbers lifts the numbers
     * by it, clamped at -8.
     */
    public static int shakeOffset = 0;

    /**
     * Values for state. Codes 11 and 12 are written as literals elsewhere.
     */
    private static final int STATE_FOLLOW = 0;
    private static final int STATE_TURN_SELECT = 1;
    private static final int STATE_IDLE = 2;
    private static final int STATE_STORING = 3;
    private static final int STATE_TARGET_SELECT = 5;

    private static final int SUB_NONE = 0;

    /**
     * Bits for flags. Each marks one timed step that updateState drives until it clears that bit.
     */
    private static final int FLAG_DAMAGE = 1;
    private static final int FLAG_ACTION = 2;
    private static final int FLAG_TARGET = 4;
    private static final int FLAG_RUNNING = 8;
    private static final int FLAG_CHARGING = 16;
    private static final int FLAG_MOVING = 32;
    private static final int FLAG_SPAWNING = 64;

    /**
     * 加载图像
     */
    public static void loadImages() {
        // If any createImage throws, the images after it are not loaded and keep their earlier
        // values. The exception is dropped.
        try {
            heroImage = Image.createImage("/res/hero.png");
            aniImage = Image.createImage("/res/ani.png");
            ParticleEffect.battleBackground = Image.createImage("/res/bk.png");
        }
        catch (Exception error) {
        }
    }

    public static void reduceHealth(int slotIndex, int amount) {
        // Side 0 keeps this stat at index 2 and side 1 at index 21. drawDamageNumbers and
        // removeUnit use the same pairing.
        int slotType = getSide(slotIndex) == 0 ? 2 : 21;
        int currentHealth = GameData.getStat(getSide(slotIndex), slotUnits[slotIndex], slotType);
        // Floors at 0. For example, 10 minus 3 leaves 7, while 5 minus 7 or 5 minus 5 leaves 0.
        GameData.setStat(getSide(slotIndex), slotUnits[slotIndex], slotType, currentHealth > amount ? currentHealth - amount : 0);
    }

    public static boolean tryLevelUp(int memberIndex) {
        boolean leveledUp = false;
        // statAtLevel is called with stat 6 and a level to get the threshold for that level. Stat
        // 20 is the accumulated total compared against it, stat 4 caps the level and stat 3 is the
        // current level.
        int level = GameData.getStat(1, memberIndex, 6);
        int expForCurrentLevel = GameData.getStat(1, memberIndex, 20);
        int maxLevel = GameData.getStat(1, memberIndex, 4);
        int currentLevel = GameData.getStat(1, memberIndex, 3);
        int newLevel = currentLevel;

        // Stops at the first level whose statAtLevel threshold exceeds stat 20, or at one past stat
        // 4. newLevel - 1 is then the highest level reached.
        for (int expForNextLevel = GameData.statAtLevel(level, newLevel); expForNextLevel <= expForCurrentLevel && newLevel <= maxLevel; expForNextLevel = GameData.statAtLevel(level, ++newLevel));

        // True only if the loop passed at least one level beyond the current one. For example,
        // current 2 with thresholds for 2, 3 and 4 met and 5 missed ends the loop at 5, so the
        // level becomes 4.
        if (newLevel - 1 > currentLevel) {
            --newLevel;
            GameData.setStat(1, memberIndex, 3, newLevel);

            // Stats 7 to 10 are fed through statAtLevel at the new level to refresh stats 21 to
            // 24.
            for (int statIndex = 0; statIndex < 4; ++statIndex) {
                int baseStat = GameData.getStat(1, memberIndex, statIndex + 7);
                GameData.setStat(1, memberIndex, statIndex + 21, GameData.statAtLevel(baseStat, newLevel));
            }

            leveledUp = true;
        }
        return leveledUp;
    }

    public static void buildRewards() {
        // One money pair, up to three item pairs, up to three book pairs and one level-up pair per
        // member gives (7 + partySize) pairs. A party of 4 needs 22 ints.
        int[] commands = new int[(7 + GameData.partySize) * 2];
        int commandIndex = 0;
        int totalGold = 0;
        int totalExp = 0;
        int[] itemDrops = new int[3];
        int[] bookDrops = new int[3];
        int memberCount = 0;

        for (int slot = 0; slot < 3; ++slot) {
            if (enemyIds[slot] != 0) {
                ++memberCount;
                // memberCount is incremented first because side-0 stat records are numbered from
                // 1, packed in the order loadEnemies copied them.
                totalGold += GameData.getStat(0, memberCount, 8);
                totalExp += GameData.getStat(0, memberCount, 1);
                // Each filled position rolls once against its stat 11. Stat 9 then chooses the
                // drop kind and stat 10 the id.
                int interactChance = GameCanvas.randomRange(0, 101);

                if (interactChance < GameData.getStat(0, memberCount, 11)) {
                    int actionId = GameData.getStat(0, memberCount, 10);
                    int actionType = GameData.getStat(0, memberCount, 9);
                    // Drops are stored by position, so each enemy position yields at most one item
                    // or one book.
                    if (actionType == 1) {
                        itemDrops[slot] = actionId;
                    }
                    else if (actionType == 2) {
                        bookDrops[slot] = actionId;
                    }
                }
            }
        }

        // Integer share of the total. For example, 120 with a party of 3 gives 120 / 6 = 20.
        int averageExp = totalExp / (2 * GameData.partySize);
        // Money is credited here. The pairs are then written as money, items, books and level-ups,
        // the kinds 0 to 3 that drawCommandList reads.
        GameData.money += totalGold;

        commands[commandIndex++] = 0;
        commands[commandIndex++] = totalGold;

        for (int slot = 0; slot < itemDrops.length; ++slot) {
            if (itemDrops[slot] > 0) {
                commands[commandIndex++] = 1;
                commands[commandIndex++] = itemDrops[slot];
                // Each drop is added to its inventory right away, one unit per pair.
                MapEngine.updateInventory((byte)0, (short)itemDrops[slot], 1, GameData.itemInventory);
            }
        }

        for (int slot = 0; slot < bookDrops.length; ++slot) {
            if (bookDrops[slot] > 0) {
                commands[commandIndex++] = 2;
                commands[commandIndex++] = bookDrops[slot];
                MapEngine.updateInventory((byte)0, (short)bookDrops[slot], 1, GameData.bookInventory);
            }
        }

        for (int member = 0; member < GameData.partySize; ++member) {
            int memberId = member + 1;
            int bonusExp = 0;
            int statusFlag = GameData.getStat(1, memberId, 18);

            // Members before selectedIndex get double the share if their stat 18 is 0 and stat 21
            // is above 1. Members at or after it get a single share if their stat 18 is 0.
            // Everyone else gets nothing. With a share of 20 that is 40, 20 or 0.
            if (member < GameScreen.selectedIndex && statusFlag == 0 && GameData.getStat(1, memberId, 21) > 1) {
                bonusExp = 2 * averageExp;
            }
            else if (member >= GameScreen.selectedIndex && statusFlag == 0) {
                bonusExp = averageExp;
            }

            // The bonus is added to stat 20 before tryLevelUp so the new total counts toward the
            // level check.
            GameData.setStat(1, memberId, 20, bonusExp + GameData.getStat(1, memberId, 20));
            if (tryLevelUp(memberId)) {
                commands[commandIndex++] = 3;
                commands[commandIndex++] = memberId;
            }
        }

        // Trimmed to the pairs actually written. State 12 scrolls by this length.
        commandList = new int[commandIndex];
        System.arraycopy(commands, 0, commandList, 0, commandList.length);
    }

    public static int rollSkill(int turnSlot) {
        // The chance is stat 14 of the side-0 unit whose turn is at turnSlot. The result is 1 (use
        // skill) when the roll falls below it.
        int skillChance = GameData.getStat(0, slotUnits[turnOrder[turnSlot]], 14);
        return GameCanvas.randomRange(0, 101) >= skillChance ? 0 : 1;
    }

    public static int pickAliveSlot() {
        // Holds up to three filled odd slots before the list is trimmed.
        int[] buffer = new int[3];
        int found = 0;

        for (int slot = 1; slot < 6; slot += 2) {
            if (slotUnits[slot] > 0) {
                buffer[found++] = slot;
            }
        }

        int[] aliveSlots = new int[found];
        System.arraycopy(buffer, 0, aliveSlots, 0, aliveSlots.length);
        // Picks one of the filled odd slots at random.
        return aliveSlots[GameCanvas.randomRange(0, aliveSlots.length)];
    }

    public static int calcDamage(int attackerSlot, int defenderSlot, int method) {
        int defenderDefense = 0;
        int attackerStrength = 0;

        // Both indexes are stat record numbers, since callers pass slotUnits entries. Method 0 is
        // a side-0 attacker against a side-1 defender, and any other method is the reverse, with
        // equipment bonuses added on side 1.
        if (method == 0) {
            defenderDefense = GameData.getStat(1, defenderSlot, 24) + GameData.getEquipBonus(defenderSlot, 4);
            attackerStrength = GameData.getStat(0, attackerSlot, 4);
        }
        else {
            defenderDefense = GameData.getStat(0, defenderSlot, 5);
            attackerStrength = GameData.getStat(1, attackerSlot, 23) + GameData.getEquipBonus(attackerSlot, 3);
        }

        // One fifth of the defence is subtracted, and the rest is divided by 5 if it exceeds 5,
        // otherwise the damage is 1. For example, strength 40 and defence 25 give (40 - 5) / 5 =
        // 7, while strength 8 and defence 20 give 1.
        int damage = attackerStrength - defenderDefense / 5 > 5 ? (attackerStrength - defenderDefense / 5) / 5 : 1;
        return damage;
    }

    public static int nextFreeSlot() {
        int slot;
        // Searches members after selectedIndex. If none has stat 18 at 0, selectedIndex ends at
        // partySize, which blocks spawnUnit and the refill loop in handleEvent.
        for (slot = GameScreen.selectedIndex + 1; slot < GameData.partySize; ++slot) {
            if (GameData.getStat(1, slot + 1, 18) == 0) {
                GameScreen.selectedIndex = slot;
                return slot;
            }
        }

        GameScreen.selectedIndex = slot;
        return -1;
    }

    /**
     * Brings party member recruitIndex onto an odd slot, entering from x 128 at the slot's height.
     * updateState sets stepX back to 0 when it arrives.
     */
    public static void spawnUnit(int slot, int recruitIndex) {
        // Does nothing once the bench is used up, so a refill loop can call it for every empty
        // slot.
        if (recruitIndex < GameData.partySize) {
            slotUnits[slot] = recruitIndex + 1;
            Animation unitAnim = (Animation)unitLayer.getChild(recruitIndex);
            unitAnim.setPosition(128, slotPosition(slot)[1]);
            unitAnim.stepX = -4;
            unitAnim.resume();
            unitAnim.setVisible(true);

            // Moves selectedIndex on so the next spawn takes the next member. When none is left,
            // flag 2 greys out the swap entry.
            if (nextFreeSlot() == -1) {
                GameData.setFlag(2, 1);
            }
        }
    }

    public static void prevFreeSlot() {
        // Checks indices from selectedIndex - 1 down to 1. If none matches, selectedIndex is left
        // unchanged.
        for (int slot = GameScreen.selectedIndex - 1; slot > 0; --slot) {
            if (GameData.getStat(1, slot + 1, 18) == 0) {
                GameScreen.selectedIndex = slot;
                return;
            }
        }
    }

    /**
     * Returns three entries. Filled slots of the side come first in slot order, then empty slots
     * of that side pad up to count, and unused entries stay -1. For example, side 1, count 3, with
     * slots 1 and 5 filled gives [1, 5, 3].
     */
    public static int[] pickSlots(int side, int count) {
        int filledCount = 0;
        int slotIndex = side;
        int[] targets = new int[]{-1, -1, -1};

        // A count of 0 returns all -1, so no effect rows are built.
        if (count == 0) {
            return targets;
        }

        int buffer;
        for (buffer = side; buffer < 6; buffer += 2) {
            if (filledCount < count && slotUnits[buffer] > 0) {
                targets[filledCount++] = buffer;
            }
        }

        // Fill the remaining targets with empty slots
        while (filledCount < count) {
            for (buffer = slotIndex; buffer < 6; buffer += 2) {
                if (slotUnits[buffer] == 0) {
                    targets[filledCount++] = buffer;
                    slotIndex += 2;
                    break;
                }
            }
        }

        return targets;
    }

    /**
     * 事件处理
     */
    public int handleEvent(int source, int type, int param, Object data) {
        // Source 9 events drive playback. Param 0 means a mainLayer animation ended, and 100, 101
        // and 102 are the steps of a hit: 100 applies damage, 101 starts the shake and 102 removes
        // the fallen and moves on.
        if (source == 9) {
            if (param == 0) {
                Animation finished = (Animation)data;
                finished.pause();
                finished.setVisible(false);
                // The finished animation is hidden, then the follow-up stored by playAnim runs as
                // if sent directly.
                handleEvent(source, type, pendingCmd, data);
            }
            else if (param == 100) {
                showHit();
            }
            else if (param == 101) {
                flags |= FLAG_DAMAGE;
            }
            else if (param == 102) {
                // Single-target actions name the slot here. Area actions store -1 and use
                // targetSlots instead.
                int targetSlot = turnPlan[turnIndex * 5 + 3];

                // Any exception in the removal step is dropped, so the side check below still
                // runs.
                try {
                    if (targetSlot != -1 && slotUnits[targetSlot] > 0) {
                        removeUnit(targetSlot);
                    }
                    else if (targetSlot == -1) {
                        for (int idx = 0; idx < targetSlots.length; ++idx) {
                            if (targetSlots[idx] != -1 && slotUnits[targetSlots[idx]] > 0) {
                                removeUnit(targetSlots[idx]);
                            }
                        }
                    }

                    targetSlots = null;
                }
                catch (Exception ignore) {
                }

                // The battle continues while any even slot is filled.
                if (slotUnits[0] != 0 || slotUnits[2] != 0 || slotUnits[4] != 0) {
                    for (int slot = 1; slot < 6; slot += 2) {
                        // Each empty odd slot is refilled from the bench. FLAG_SPAWNING then holds
                        // the turn until updateState ends it. Because spawnUnit advances
                        // selectedIndex, successive slots take successive members.
                        if (slotUnits[slot] == 0 && GameScreen.selectedIndex < GameData.partySize) {
                            tick = 1;
                            flags |= FLAG_SPAWNING;
                            spawnUnit(slot, GameScreen.selectedIndex);
                        }
                    }

                    // No unit is left on the odd side, so the round stops with subState 2.
                    if (slotUnits[1] == 0 && slotUnits[3] == 0 && slotUnits[5] == 0) {
                        turnIndex = 0;
                        changeState(true, 13, 0);
                    }
                    else {
                        // While spawning, updateState calls nextTurn later. If FLAG_MOVING is
                        // still set, startMove restarts the swap of the current row. Otherwise
                        // play continues with the next turn.
                        if ((flags & FLAG_SPAWNING) == 0) {
                            if ((flags & FLAG_MOVING) != 0) {
                                startMove();
                            }
                            else {
                                nextTurn();
                            }
                        }
                    }
                }
                else {
                    // Every even slot is empty, so rewards are built and shown.
                    turnIndex = 0;
                    changeState(true, 12, 0);
                }
            }
        }

        // Every event is reported as handled.
        return 1;
    }

    /**
     * Dispatches on the requested code. Codes 7 and 15 only run steps and recurse into another
     * code, while the others set state or subState.
     */
    public static void changeState(boolean direction, int state, int turnIndex) {
        if (state == 0) {
            BattleScreen.turnIndex = 0;
            // The plan runs before state becomes 0. executePlan may start animations, or a
            // running-away turn, whose updates apply once state is 0.
            executePlan();
            BattleScreen.state = STATE_FOLLOW;
        }
        else if (state == 7) {
            // Units must be placed before initTurns, because buildTurnOrder reads slotUnits to
            // decide who acts.
            placeHeroes();
            placeEnemies();
            initTurns();
            changeState(true, 1, 7);
        }
        else if (state == 1) {
            // Set before the side branch so drawStatusBar outlines the unit whose turn it is.
            placeSlot = turnOrder[BattleScreen.turnIndex];
            // Side-0 turns are planned at once and skipped. Side-1 turns stop here and wait for
            // handleKey.
            if (getSide(turnOrder[BattleScreen.turnIndex]) == 0) {
                planTurn();
                changeState(true, 15, 1);
            }
            else {
                // Flag 1 disables menu entry 1 when the unit's stat 17 is not positive, when
                // soldiers are used up, or when the unit's stat 0 is 46.
                if (GameData.getStat(1, slotUnits[placeSlot], 17) <= 0 || GameData.soldiers <= 0) {
                    GameData.setFlag(1, 1);
                }
                else if (GameData.getStat(1, slotUnits[placeSlot], 0) == 46) {
                    GameData.setFlag(1, 1);
                }
                else {
                    GameData.setFlag(1, 0);
                }

                BattleScreen.state = STATE_TURN_SELECT;
            }
        }
        else if (state == 15) {
            // Once the last turn is planned, the order is shuffled and playback starts at turn 0.
            // Otherwise planning moves to the next turn.
            if (BattleScreen.turnIndex >= turnOrder.length - 1) {
                shuffleTurns();
                BattleScreen.turnIndex = 0;
                changeState(true, 0, 15);
            }
            else {
                ++BattleScreen.turnIndex;
                changeState(true, 1, 15);
            }
        }
        else if (state == 2) {
            BattleScreen.state = STATE_IDLE;
        }
        else if (state == 5) {
            BattleScreen.state = STATE_TARGET_SELECT;

            // The cursor starts on the first filled even slot.
            for (int slot = 0; slot < 6; slot += 2) {
                if (slotUnits[slot] > 0) {
                    selectedSlot = slot;
                    break;
                }
            }
        }
        else if (state == 3) {
            BattleScreen.state = STATE_STORING;
        }
        else if (state == 12) {
            // commandList must hold the reward pairs before state 12 draws and scrolls them, so
            // messageIndex starts again at 0.
            buildRewards();
            MapEngine.messageIndex = 0;
            tick = 1;
            BattleScreen.state = 12;
        }
        else if (state == 13) {
            subState = 2;
        }
        else if (state == 14) {
            subState = 3;
        }
    }

    public static int[] slotPosition(int slot) {
        int[] position = new int[2];
        // Even slots sit on the left and odd slots mirror them on the right, each pair stepping up
        // by 24 px. Slot 0 is at (24, 88), slot 1 at (84, 88), slot 4 at (36, 40) and slot 5 at
        // (72, 40).
        int xPos = slot % 2 == 0 ? slot : 20 - (slot - 1);
        int yPos = 20 - slot / 2 * 8;
        position[0] = 24 + xPos * 3;
        position[1] = 28 + yPos * 3;
        return position;
    }

    public void createSprites() {
        // Builds two hidden animations in mainLayer. The parameter of action 0 and showHit's index
        // 0 choose between them.
        byte[] sprites = new byte[]{2, 2};
        int base = 0;
        InputState sprite = new InputState(aniImage, 16, 16);

        for (int sprIndex = 0; sprIndex < sprites.length; ++sprIndex) {
            byte frameCount = sprites[sprIndex];
            // Element 0 is 0, followed by one pair per entry.
            int[] frames = new int[2 * frameCount + 1];
            frames[0] = 0;

            for (int idx = 0; idx < frameCount * 2; idx += 2) {
                // base advances once per pair, so the first animation takes values 0 and 1 and the
                // second takes 2 and 3 in the upper bits.
                frames[idx + 1] = 2 | base << 20;
                frames[idx + 2] = 0;
                base += 1;
            }

            Animation anim = new Animation();
            anim.setContent(sprite);
            anim.pause();
            anim.setFrame(frames);
            // Stays paused and hidden until playAnim shows it.
            anim.playFrame(0, false);
            anim.setVisible(false);
            // With this as listener, the end of the animation reaches handleEvent.
            anim.setListener(this);
            mainLayer.addChild(anim);
        }
    }

    /**
     * unitLayer and benchLayer must exist before buildLayerSprites, and loadEnemies must run
     * before buildLayerSprites(0) reads side-0 stats.
     */
    public void setupBattle(int battleIndex) {
        unitLayer = new SceneNode();
        benchLayer = new SceneNode();
        mainLayer = new SceneNode();
        createSprites();
        buildLayerSprites(1);
        loadEnemies(battleIndex);
        buildLayerSprites(0);
    }

    public void buildLayerSprites(int layerIndex) {
        // Side 1 builds one animation per party member and side 0 one per enemy position.
        int count = layerIndex == 1 ? GameData.partySize : 3;
        int[] frames = frameCounts();
        // Four starting values per side, chosen by the unit's sprite stat.
        int[] spritePool = layerIndex == 1 ? new int[]{0, 3, 6, 9} :
                new int[]{11, 14, 16, 18};
        int idx = 0;
        int col;
        int row;
        int sprBase;
        int[][] assetObjects = null;
        InputState sprite = new InputState(heroImage, 20, 20);

        for (col = 0; col < count; ++col) {
            // A value of 0 adds no child, so later members shift to lower child indices.
            row = layerIndex == 1 ? GameData.getStat(1, col + 1, 19) : GameData.getStat(0, col + 1, 12);
            if (row > 0) {
                sprBase = spritePool[row - 1];
                assetObjects = new int[9][];

                // Nine sequences with lengths from frameCounts. sprBase keeps counting across
                // them, so a unit uses three consecutive values from its pool start.
                for (int frame = 0; frame < 9; ++frame) {
                    idx = frames[frame];
                    assetObjects[frame] = new int[idx * 2 + 1];
                    assetObjects[frame][0] = 0;

                    for (int encCount = 0; encCount < idx * 2; encCount += 2) {
                        assetObjects[frame][encCount + 1] = 2 | sprBase << 20;
                        assetObjects[frame][encCount + 2] = 0;
                        sprBase += 1;
                    }
                }

                Animation anim = new Animation();
                anim.setContent(sprite);
                anim.setFrames(assetObjects);
                anim.playFrame(0, true);
                anim.pause();
                anim.setVisible(false);
                // Side 1 goes to unitLayer and side 0 to benchLayer. drawScene renders both.
                if (layerIndex == 1) {
                    unitLayer.addChild(anim);
                }
                else {
                    benchLayer.addChild(anim);
                }
            }
        }
    }

    /**
     * Only state 1 (command menu) and state 5 (target cursor) take input. Action 8 (FIRE) confirms
     * and 11 (GAME_C) goes back.
     */
    public static void handleKey(int action) {
        int unitIndex;
        switch (state) {
            case 1:
                if (action == 8) {
                    // Entries whose flag is 1 ignore FIRE and keep the cursor where it is.
                    if (GameData.getFlag(menuCursor) == 0) {
                        if (menuCursor == 0) {
                            changeState(true, 5, 1);
                        }
                        else if (menuCursor == 2) {
                            // The swap stores the bench index selectedIndex, then reserves the
                            // next bench member. When none is left, flag 2 greys out the entry.
                            storePlan(menuCursor, GameScreen.selectedIndex);
                            if (nextFreeSlot() == -1) {
                                GameData.setFlag(2, 1);
                            }

                            changeState(true, 15, 1);
                        }
                        else {
                            // Entries 1 and 3 act without a single target slot.
                            storePlan(menuCursor, -1);
                            changeState(true, 15, 1);
                        }

                        // The cursor is reset so the next unit's menu opens on entry 0.
                        menuCursor = 0;
                    }
                }
                else if (action == 2) {
                    // LEFT and RIGHT move along the four-entry bar and stop at its ends.
                    menuCursor = --menuCursor < 0 ? 0 : menuCursor;
                }
                else if (action == 5) {
                    menuCursor = ++menuCursor > 3 ? 3 : menuCursor;
                }
                else if (action == 11) {
                    // Walks back to the nearest earlier turn whose slot is side 1 and still
                    // filled. Side-0 turns in between are planned again as play moves forward.
                    for (unitIndex = turnIndex - 1; unitIndex >= 0 && (getSide(turnOrder[unitIndex]) != 1 ||
                            slotUnits[turnOrder[unitIndex]] == 0); --unitIndex) {
                    }

                    if (unitIndex >= 0) {
                        turnIndex = unitIndex;
                        int prevCommand = turnPlan[turnIndex * 5 + 1];
                        // Undoing a swap restores selectedIndex and re-enables the swap entry.
                        // Undoing action 1 pops the spent amount from commandList and returns it
                        // to soldiers.
                        if (prevCommand == 2) {
                            prevFreeSlot();
                            GameData.setFlag(2, 0);
                        }
                        else if (prevCommand == 1) {
                            --commandCount;
                            GameData.soldiers += commandList[commandCount];
                        }

                        // The undone row is zeroed before the unit is asked again.
                        int[] freshPlan = new int[5];
                        System.arraycopy(freshPlan, 0, turnPlan, turnIndex * 5, 5);
                    }

                    // Re-prompts the unit at turnIndex. If no earlier side-1 turn was found, the
                    // current unit is asked again.
                    state = STATE_FOLLOW;
                    changeState(true, 1, 5);
                }
                break;
            case 5:
                if (action == 8) {
                    // FIRE plans an attack on the slot under the cursor and moves to the next
                    // turn.
                    storePlan(0, selectedSlot);
                    changeState(true, 15, 5);
                }
                else if (action == 1) {
                    // UP and DOWN step the cursor through filled even slots.
                    moveCursor(1);
                }
                else if (action == 6) {
                    moveCursor(6);
                }
                else if (action == 11) {
                    // Going back reopens the command menu for the same turn.
                    state = STATE_FOLLOW;
                    changeState(true, 1, 5);
                }
                break;
            default:
                break;
        }
    }

    public void loadEnemies(int battleIndex) {
        // Three enemy positions and 51 stat shorts, three records of 17.
        enemyIds = new byte[3];
        GameData.enemyStats = null;
        GameData.enemyStats = new short[51];
        int enemyCount = 0;

        for (int idx = 0; idx < 3; ++idx) {
            // Reads row battleIndex of battleEnemies. For example, battleIndex 2 reads entries 6,
            // 7 and 8.
            enemyIds[idx] = GameData.battleEnemies[battleIndex * 3 + idx];
            if (enemyIds[idx] > 0) {
                // Copies monster record id - 1 into the next packed record, so side-0 record
                // numbers count only filled positions.
                System.arraycopy(GameData.monsterStats, (enemyIds[idx] - 1) * 17, GameData.enemyStats, enemyCount * 17, 17);
                ++enemyCount;
            }
        }
    }

    public static int[] frameCounts() {
        // Entries per sequence for buildLayerSprites. Sequence 0 has two entries and sequence 2
        // has one, which setupAttack plays on the attacker.
        return new int[]{2, 0, 1, 0, 0, 0, 0, 0, 0};
    }

    public static void moveCursor(int direction) {
        // Moves through 0, 2, 4 and wraps, skipping empty slots until a filled one is reached.
        // Direction 6 walks the other way.
        if (direction == 1) {
            do {
                selectedSlot += 2;
                if (selectedSlot > 4) {
                    selectedSlot = 0;
                }
            } while (slotUnits[selectedSlot] == 0);
        }
        else if (direction == 6) {
            do {
                selectedSlot -= 2;
                if (selectedSlot < 0) {
                    selectedSlot = 4;
                }
            } while (slotUnits[selectedSlot] == 0);
        }
    }

    public static void shuffleTurns() {
        int[] tempPlan = new int[5];

        // Each position swaps with a random one. The plan rows move with it, so every plan stays
        // with its acting slot.
        for (int idx = 0; idx < turnOrder.length; ++idx) {
            int target = GameCanvas.randomRange(0, turnOrder.length);
            if (target != idx) {
                int swap = turnOrder[target];
                turnOrder[target] = turnOrder[idx];
                turnOrder[idx] = swap;
                System.arraycopy(turnPlan, target * 5, tempPlan, 0, 5);
                System.arraycopy(turnPlan, idx * 5, turnPlan, target * 5, 5);
                System.arraycopy(tempPlan, 0, turnPlan, idx * 5, 5);
            }
        }

        // Consecutive attacks by the same side on the same target deal 1.5x damage
        for (int idx = 1; idx < turnOrder.length; ++idx) {
            int command = turnPlan[idx * 5 + 1];
            if (command == 0 && getSide(turnOrder[idx - 1]) == getSide(turnOrder[idx]) &&
                    turnPlan[(idx - 1) * 5 + 1] == command &&
                    turnPlan[(idx - 1) * 5 + 3] == turnPlan[idx * 5 + 3]) {
                // The amount grows by half, rounded down: 7 becomes 21 >> 1 = 10. Each turn
                // compares only with the turn before it, so a run of three raises both later turns
                // once.
                turnPlan[idx * 5 + 4] = turnPlan[idx * 5 + 4] * 3 >> 1;
            }
        }
    }

    public static void drawScene(Graphics g) {
        // Nothing is drawn until startGame sets running. Exceptions during drawing are dropped.
        if (running) {
            try {
                // The battle area is 128 by 116 and is cleared to black each frame before the
                // layers are drawn.
                g.setClip(0, 0, 128, 116);
                g.setColor(0);
                g.fillRect(0, 0, 128, 116);
                drawBackground(g);
                unitLayer.render(g);
                benchLayer.render(g);
                drawMenuBar(g);
                // Only state 0 draws mainLayer and the flag-driven overlays. States 1, 5 and 12
                // each add one panel.
                switch (state) {
                    case 1:
                        drawStatusBar(g);
                        break;
                    default:
                        break;
                    case 5:
                        drawUnitInfo(g);
                        break;
                    case 12:
                        drawCommandList(g);
                        break;
                    case 0:
                        mainLayer.render(g);
                        if ((flags & FLAG_ACTION) != 0) {
                            effectLayer.render(g);
                        }

                        if ((flags & FLAG_TARGET) != 0) {
                            drawTargetLabel(g);
                        }

                        if ((flags & FLAG_RUNNING) != 0) {
                            drawTitle(g);
                        }

                        if ((flags & FLAG_DAMAGE) != 0) {
                            drawDamageNumbers(g);
                        }
                }
            }
            catch (Exception ignore) {
            }
        }
    }

    public static void drawMenuBar(Graphics g) {
        g.setClip(0, 0, 128, 116);

        // Four 32-px entries. An entry whose flag is 1 is drawn in a second colour, with labels 6
        // to 9 as text.
        for (int idx = 0; idx < 4; ++idx) {
            g.setColor(4086645);
            g.fillRect(0 + idx * 32 + 1, 1, 33, 17);
            g.setColor(16777215);
            if (GameData.getFlag(idx) == 1) {
                g.setColor(78951604);
            }

            g.drawString(GameData.labels[6 + idx], 0 + idx * 32 + 4, 0, 16 | Graphics.LEFT);
        }

        // The cursor box appears only while the menu takes input.
        if (state == 1) {
            g.setColor(16777215);
            g.drawRect(0 + menuCursor * 32, 0, 32, 16);
        }
    }

    public static final void drawUnitInfo(Graphics g) {
        // Outlines the cursor slot with a 20 by 20 box, the sprite cell size, and prints the name
        // given by that side-0 unit's stat 0.
        int posX = slotPosition(selectedSlot)[0];
        int posY = slotPosition(selectedSlot)[1];
        g.setClip(0, 0, 128, 116);
        g.setColor(16777215);
        g.drawRect(posX, posY, 20, 20);
        int powerId = GameData.getStat(0, slotUnits[selectedSlot], 0);
        // charNames is indexed from 1 through stat 0.
        g.drawString(GameData.charNames[powerId - 1], 0, 31, 16 | Graphics.LEFT);
    }

    public static final void drawStatusBar(Graphics g) {
        int posX = slotPosition(placeSlot)[0];
        int posY = slotPosition(placeSlot)[1];
        g.setClip(0, 0, 128, 116);
        g.setColor(16777215);
        g.drawRect(posX, posY, 20, 20);
        int powerId = GameData.getStat(1, slotUnits[placeSlot], 0);
        int cost = GameData.getStat(1, slotUnits[placeSlot], 21);
        // The soldier count is right-aligned at the screen edge. The unit's name and stat 21 are
        // right-aligned at x 68.
        g.drawString("兵力 " + GameData.soldiers, 128, 16, 16 | Graphics.RIGHT);
        g.drawString(GameData.charNames[powerId - 1] + " " + cost, 68, 16, 16 | Graphics.RIGHT);
    }

    public static void drawCross(Graphics g, int posX, int posY) {
        // Draws a red cross over a 20 by 20 cell, marking a unit whose stat has fallen to 0.
        int[] size = new int[]{20, 20};
        g.setColor(16711680);
        g.drawLine(posX, posY, posX + size[0], posY + size[1]);
        g.drawLine(posX + size[0], posY, posX, posY + size[1]);
    }

    public static void drawTitle(Graphics g) {
        g.setColor(16777215);
        // Label 11 is centred while FLAG_RUNNING is set.
        g.drawString(GameData.labels[11], 64, 36, 32 | Graphics.HCENTER);
    }

    public static final void drawBackground(Graphics g) {
        // The background is drawn under both unit layers.
        g.drawImage(ParticleEffect.battleBackground, 8, 42, 16 | Graphics.LEFT);
    }

    public static void drawDamageNumbers(Graphics g) {
        // Reads the action and amount of the turn being played.
        int actionType = turnPlan[turnIndex * 5 + 1];
        int actionValue = turnPlan[turnIndex * 5 + 4];
        int idx;
        if (actionType == 0) {
            idx = turnPlan[turnIndex * 5 + 3];
            g.setClip(0, 0, 128, 116);
            g.setColor(16711680);
            // The number sits 6 px left of and above the slot. It rises with shakeOffset until -8
            // and holds there while the shake runs on to -12.
            g.drawString("-" + actionValue, slotPosition(idx)[0] - 6, slotPosition(idx)[1] +
                    (shakeOffset < -8 ? -8 : shakeOffset) - 6, 0);
            // Same stat pairing as reduceHealth. A cross is drawn once the hit has taken it to 0.
            int cost = getSide(idx) == 1 ? 21 : 2;
            if (GameData.getStat(getSide(idx), slotUnits[idx], cost) == 0) {
                drawCross(g, slotPosition(idx)[0], slotPosition(idx)[1]);
            }
        }
        else if (actionType == 1) {
            g.setClip(0, 0, 128, 116);
            g.setColor(16711680);

            // Area actions label every target still standing.
            for (idx = 0; idx < targetSlots.length; ++idx) {
                if (targetSlots[idx] != -1 && slotUnits[targetSlots[idx]] > 0) {
                    g.drawString("-" + actionValue, slotPosition(targetSlots[idx])[0] - 6,
                            slotPosition(targetSlots[idx])[1] + (shakeOffset < -8 ? -8 : shakeOffset) - 6, 0);
                    int statIndex = getSide(targetSlots[idx]) == 1 ? 21 : 2;
                    if (GameData.getStat(getSide(targetSlots[idx]), slotUnits[targetSlots[idx]], statIndex) == 0) {
                        drawCross(g, slotPosition(targetSlots[idx])[0], slotPosition(targetSlots[idx])[1]);
                    }
                }
            }
        }
    }

    public static void drawCommandList(Graphics g) {
        int rowH = 16;
        // The panel is three 16-px rows tall, and the clip keeps scrolled rows inside it.
        GameScreen.drawPanel(g, 16777215, 0, 15, 40, 96, rowH * 3);
        g.setClip(0, 40, 128, rowH * 3);
        g.setColor(16777215);

        for (int idx = 0; idx < commandList.length; idx += 2) {
            int action = commandList[idx];
            int data = commandList[idx + 1];
            // Each pair is one row, and the list moves up half a row per messageIndex step. For 5
            // pairs, messageIndex reaches 4, so the fifth row sits at 40 + 64 - 32 = 72, still
            // inside the clip.
            int y = 40 + (idx >> 1) * rowH - MapEngine.messageIndex * rowH / 2;
            if (action == 0) {
                g.drawString("钱 " + data, 23, y, 16 | Graphics.LEFT);
            }
            else if (action == 1) {
                // Item records are 11 bytes and book records 10. Entry 0 of each record indexes
                // itemNames from 1.
                byte iconId = GameData.itemTable[(data - 1) * 11 + 0];
                g.drawString(GameData.itemNames[iconId - 1], 23, y, 16 | Graphics.LEFT);
            }
            else if (action == 2) {
                byte iconId = GameData.bookTable[(data - 1) * 10 + 0];
                g.drawString(GameData.itemNames[iconId - 1], 15 + rowH + 8, y, 16 | Graphics.LEFT);
            }
            else {
                // Kind 3 holds a member number. Its name is printed with label 10.
                int spellId = GameData.getStat(1, data, 0);
                g.drawString(GameData.charNames[spellId - 1] + " " + GameData.labels[10], 23, y, 16 | Graphics.LEFT);
            }
        }
    }

    public static void drawTargetLabel(Graphics g) {
        // The clip widens by the width of one character every two ticks, revealing the name from
        // the left. At tick 5 it is three characters wide.
        int nameW = GameScreen.font.stringWidth("钱");
        int fontH = GameScreen.font.getHeight();
        byte idx = GameData.bookTable[(targetId - 1) * 10 + 0];
        String text = GameData.itemNames[idx - 1];
        g.setColor(16777215);
        g.setClip((128 - GameScreen.font.stringWidth(text)) / 2, 28 - fontH + 8, nameW * ((tick >> 1) + 1), fontH + 8);
        g.drawString(text, (128 - GameScreen.font.stringWidth(text)) / 2, 36, 32 | Graphics.LEFT);
        text = null;
    }

    /**
     * Swap: the current unit leaves with stepX 4 while the bench member at turnPlan's target index
     * enters from x 128 at the slot's height. updateState completes the exchange.
     */
    public static void startMove() {
        // The flag goes on first, so updateState watches for arrival from the next frame.
        flags |= FLAG_MOVING;
        // For a swap, storePlan recorded a bench member index here, which is also that member's
        // unitLayer child index.
        int fromSlot = turnPlan[turnIndex * 5 + 3];
        Animation sourceAnim = (Animation)unitLayer.getChild(slotUnits[turnOrder[turnIndex]] - 1);
        sourceAnim.stepX = 4;
        Animation targetAnim = (Animation)unitLayer.getChild(fromSlot);
        // The incoming member starts at x 128 on the acting slot's row and moves left, while the
        // leaving unit moves right.
        targetAnim.setPosition(128, slotPosition(turnOrder[turnIndex])[1]);
        targetAnim.stepX = -4;
        targetAnim.setVisible(true);
        targetAnim.resume();
        sourceAnim = null;
    }

    public static final void playAnim(int animIdx, int posX, int posY, int eventType) {
        // Picks an animation from mainLayer, restarts it at the given spot and arms the follow-up
        // event for when it ends.
        Animation anim = (Animation)mainLayer.getChild(animIdx);
        anim.setPosition(posX, posY);
        anim.reset();
        anim.setVisible(true);
        anim.resume();
        pendingCmd = eventType;
    }

    public static void executePlan() {
        int slotIndex = turnPlan[turnIndex * 5 + 0];
        int actionId = turnPlan[turnIndex * 5 + 1];
        int param = turnPlan[turnIndex * 5 + 2];
        int target = param;
        if (actionId == 0) {
            // Action 0 plays the animation chosen by the parameter at the attacker's slot. Its end
            // starts event 100, the hit.
            playAnim(target, slotPosition(slotIndex)[0], slotPosition(slotIndex)[1], 100);
        }
        else if (actionId == 1) {
            // Action 1 shows the book name first. updateState launches setupAttack nine updates
            // later.
            flags |= FLAG_TARGET;
            targetId = param;
            tick = 1;
        }
        else if (actionId == 3) {
            // Action 3 either charges or runs on an even chance.
            if (GameCanvas.randomRange(0, 101) > 50) {
                startCharge();
            }
            else {
                startRun();
            }
        }
        else if (actionId == 2) {
            startMove();
        }
    }

    public static void startRun() {
        // With tick at 1, updateState restores the unit when tick reaches 10.
        tick = 1;
        flags |= FLAG_RUNNING;
        ((Animation)unitLayer.getChild(slotUnits[turnOrder[turnIndex]] - 1)).setPosition(slotPosition(turnOrder[turnIndex])[0] + 16, slotPosition(turnOrder[turnIndex])[1]);
    }

    public static void startCharge() {
        // Every odd unit moves right. updateState ends the charge when the current unit reaches x
        // 128.
        flags |= FLAG_CHARGING;

        for (int slot = 1; slot < 6; slot += 2) {
            if (slotUnits[slot] > 0) {
                ((Animation)unitLayer.getChild(slotUnits[slot] - 1)).stepX = 4;
            }
        }
    }

    public static void showHit() {
        // Applies the planned amount to the target slot, then plays animation 0 there, whose end
        // sends 101.
        int targetSlot = turnPlan[turnIndex * 5 + 3];
        reduceHealth(targetSlot, turnPlan[turnIndex * 5 + 4]);
        playAnim(0, slotPosition(targetSlot)[0], slotPosition(targetSlot)[1], 101);
    }

    public static void nextTurn() {
        // Moves past the finished turn and skips entries removeUnit cancelled with -1.
        ++turnIndex;

        int plan;
        for (plan = turnIndex; plan < turnOrder.length && turnOrder[turnIndex] == -1; ++plan) {
            ++turnIndex;
        }

        // The round is over, so turns are rebuilt from the slots still filled and planning starts
        // again.
        if (turnIndex == turnOrder.length) {
            initTurns();
            changeState(true, 1, 8);
        }
        else {
            executePlan();
        }
    }

    public static void setupAttack(int actorIndex, int targetId, int power) {
        new Animation();
        // updateState reads this to choose the layer and end condition of the flight.
        actorSlot = actorIndex;
        targetSlots = new int[3];
        Animation animFx;
        int direction;
        int animIndex;
        int frameBase;
        int startX;
        // A side-0 actor sends sprites in from the left, starting power * 16 px off screen. A
        // side-1 actor sends them in from x 128. Targets are always taken from the opposite side.
        if (getSide(actorIndex) == 0) {
            animFx = (Animation)benchLayer.getChild(slotUnits[actorIndex] - 1);
            direction = 4;
            animIndex = -1;
            frameBase = 4;
            startX = -(power * 16);
            // The third entry of the plan row is passed as the target count.
            targetSlots = pickSlots(1, targetId);
        }
        else {
            animFx = (Animation)unitLayer.getChild(slotUnits[actorIndex] - 1);
            direction = -4;
            animIndex = 1;
            frameBase = 6;
            startX = 128;
            targetSlots = pickSlots(0, targetId);
        }

        // The attacker plays sequence 2 until updateState resets it to 0.
        animFx.playFrame(2, true);
        effectLayer = null;
        // A fresh effectLayer is built for every attack.
        effectLayer = new SceneNode();
        InputState sprite = new InputState(aniImage, 16, 16);

        // Each target gets power sprites spaced 16 px apart on its row. The first target's sprites
        // are children 0 to power - 1, and updateState watches child power - 1.
        for (int index = 0; index < targetSlots.length; ++index) {
            if (targetSlots[index] != -1) {
                for (int hit = 0; hit < power; ++hit) {
                    Animation fxAnim = new Animation();
                    int[][] fxFrames = new int[][]{{direction & '\uffff' | 0, 1 | frameBase << 20, 0, 1 | frameBase + 1 << 20, 0}, {animIndex & '\uffff' | 0xfff60000, 8388609, 0}};
                    fxAnim.setContent(sprite);
                    fxAnim.setFrames(fxFrames);
                    fxAnim.playFrame(0, true);
                    fxAnim.setPosition(startX + hit * 16, slotPosition(targetSlots[index])[1]);
                    effectLayer.addChild(fxAnim);
                }
            }
        }

        // targetId becomes entry 2 of the book record it named.
        BattleScreen.targetId = GameData.bookTable[(BattleScreen.targetId - 1) * 10 + 2];
        // FLAG_ACTION is set last so updateFrame and drawScene only touch the layer once it is
        // complete.
        flags |= FLAG_ACTION;
    }

    public static int getSide(int slotIndex) {
        // Even slots are side 0 and odd slots side 1.
        return slotIndex % 2 == 0 ? 0 : 1;
    }

    public void reset() {
        // With running false, drawScene and updateFrame stop touching the released layers.
        mainLayer = null;
        unitLayer = null;
        benchLayer = null;
        effectLayer = null;
        slotUnits = null;
        GameData.enemyStats = null;
        enemyIds = null;
        subState = SUB_NONE;
        menuCursor = 0;
        turnPlan = null;
        turnOrder = null;
        commandList = null;
        targetSlots = null;
        running = false;
    }

    public static final void buildTurnOrder() {
        int turnCount = 0;
        int[] order = new int[6];

        // Scans from the highest slot down, so the first round runs in descending slot order.
        // Slots 0, 1, 3 and 4 filled give [4, 3, 1, 0].
        for (int slot = slotUnits.length - 1; slot >= 0; --slot) {
            if (slotUnits[slot] != 0) {
                order[turnCount++] = slot;
            }
        }

        turnOrder = null;
        turnOrder = new int[turnCount];
        // The order is trimmed so its length equals the number of units, which is what marks the
        // end of a round.
        System.arraycopy(order, 0, turnOrder, 0, turnCount);
        order = null;
        turnIndex = 0;
    }

    /**
     * Records the current side-1 turn. Action 1 takes up to stat 22 from soldiers and pushes the
     * amount taken onto commandList for undo.
     */
    public static final void storePlan(int actionId, int targetId) {
        int amount = 0;
        int actionParam;
        int itemId;
        int power;
        if (actionId == 0) {
            // For action 0, the item in stat 13 gives itemTable entry 3 as the animation
            // parameter, or 1 without an item. The amount comes from calcDamage method 1.
            itemId = GameData.getStat(1, slotUnits[turnOrder[turnIndex]], 13);
            if (itemId > 0) {
                actionParam = GameData.itemTable[(itemId - 1) * 11 + 3];
            }
            else {
                actionParam = 1;
            }

            amount = calcDamage(slotUnits[turnOrder[turnIndex]], slotUnits[targetId], 1);
        }
        else if (actionId == 1) {
            // Action 1 uses the book in stat 17 and its bookTable entry 2 as the factor.
            itemId = GameData.getStat(1, slotUnits[turnOrder[turnIndex]], 17);
            int scale = GameData.bookTable[(itemId - 1) * 10 + 2];
            power = GameData.getStat(1, slotUnits[turnOrder[turnIndex]], 22) / 1;
            // Capped by the soldiers left. Stat 22 of 60 with 40 soldiers spends 40.
            amount = power > GameData.soldiers ? GameData.soldiers : power;
            GameData.soldiers -= amount;
            commandList[commandCount++] = amount;
            if (scale >= 1) {
                // Scales the amount down by the bookTable factor with a floor of 10, so
                // updateState's amount / 10 gives at least one effect sprite. Example: 50 with
                // factor 2 gives 25; 15 with factor 2 gives 10.
                amount = amount < scale * 10 ? 10 : amount / scale;
            }

            actionParam = itemId;
        }
        else {
            // Other actions carry parameter -1 and amount 0. Their target is a bench index for
            // action 2 and -1 for the others.
            actionParam = -1;
        }

        // The row is written at turnIndex, the position this turn holds in turnOrder.
        turnPlan[turnIndex * 5 + 0] = turnOrder[turnIndex];
        turnPlan[turnIndex * 5 + 1] = actionId;
        turnPlan[turnIndex * 5 + 2] = actionParam;
        turnPlan[turnIndex * 5 + 3] = targetId;
        turnPlan[turnIndex * 5 + 4] = amount;
    }

    /**
     * Plans a side-0 turn: a strike at a random odd slot, or, when rollSkill returns 1, its
     * stat-13 skill against all odd slots.
     */
    public static final void planTurn() {
        // rollSkill decides between a single strike (0) and the unit's skill (1).
        int action = rollSkill(turnIndex);
        int skillId;
        int targetId;
        int power;
        if (action == 0) {
            // Parameter 1 makes executePlan play mainLayer animation 1 for the strike.
            skillId = 1;
            targetId = pickAliveSlot();
            power = calcDamage(slotUnits[turnOrder[turnIndex]], slotUnits[targetId], 0);
        }
        else {
            skillId = GameData.getStat(0, slotUnits[turnOrder[turnIndex]], 13);
            // skillId must be at least 1, since it indexes bookTable before the check below.
            int scale = GameData.bookTable[(skillId - 1) * 10 + 2];
            power = GameData.getStat(0, slotUnits[turnOrder[turnIndex]], 3) / 1;
            if (scale >= 1) {
                // Below factor * 10 the power becomes 10; otherwise it is divided by the
                // bookTable factor, as in storePlan. Example: power 60 and factor 4 give 15.
                power = power < scale * 10 ? 10 : power / scale;
            }

            // -1 sends handleEvent and drawDamageNumbers to targetSlots for this area action.
            targetId = -1;
        }

        turnPlan[turnIndex * 5 + 0] = turnOrder[turnIndex];
        turnPlan[turnIndex * 5 + 1] = action;
        turnPlan[turnIndex * 5 + 2] = skillId;
        turnPlan[turnIndex * 5 + 3] = targetId;
        turnPlan[turnIndex * 5 + 4] = power;
    }

    /**
     * Side-0 units take even slots 0, 2 and 4 by position. Unit numbers count only filled
     * positions, matching the packing in loadEnemies.
     */
    public static final void placeHeroes() {
        // Counts filled positions so that each unit's number matches its packed record.
        int slotIndex = 0;

        for (int idx = 0; idx < 3; ++idx) {
            byte flag = enemyIds[idx];
            int slot = 2 * idx;
            if (flag != 0) {
                ++slotIndex;
                slotUnits[slot] = slotIndex;
                // benchLayer children follow the same packed numbering, one per enemy.
                Animation unitAnim = (Animation)benchLayer.getChild(slotIndex - 1);
                unitAnim.setVisible(true);
                unitAnim.resume();
                unitAnim.playFrame(0, true);
                unitAnim.setPosition(slotPosition(slot)[0], slotPosition(slot)[1]);
            }
        }
    }

    public static final void placeEnemies() {
        // Fills slots 5, 3 and 1 in that order, at most three members.
        placeSlot = 5;
        GameScreen.selectedIndex = 0;

        for (int member = 0; member < GameData.partySize; ++member) {
            // A member is placed only if its partyIds entry is nonzero and its stat 18 is 0.
            if (GameData.partyIds[member] != 0 && GameData.getStat(1, member + 1, 18) == 0) {
                slotUnits[placeSlot] = member + 1;
                Animation unitAnim = (Animation)unitLayer.getChild(member);
                unitAnim.setVisible(true);
                unitAnim.resume();
                unitAnim.playFrame(0, true);
                unitAnim.setPosition(slotPosition(placeSlot)[0], slotPosition(placeSlot)[1]);
                // Records the last member placed, so nextFreeSlot resumes the bench after it.
                GameScreen.selectedIndex = member;
                placeSlot -= 2;
                if (placeSlot < 0) {
                    break;
                }
            }
        }

        // Greys out the swap entry when no member is left on the bench.
        if (nextFreeSlot() == -1) {
            GameData.setFlag(2, 1);
        }
    }

    public static void removeUnit(int slotIndex) {
        int removed = 0;
        // A unit leaves only when its stat from reduceHealth is 0. A side-1 member's stat 21 is
        // then set to 1.
        if (getSide(slotIndex) == 1) {
            if (GameData.getStat(1, slotUnits[slotIndex], 21) == 0) {
                Animation unitAnim = (Animation)unitLayer.getChild(slotUnits[slotIndex] - 1);
                unitAnim.setVisible(false);
                unitAnim.pause();
                removed = 1;
                GameData.setStat(1, slotUnits[slotIndex], 21, 1);
                slotUnits[slotIndex] = 0;
            }
        }
        else if (GameData.getStat(0, slotUnits[slotIndex], 2) == 0) {
            Animation benchAnim = (Animation)benchLayer.getChild(slotUnits[slotIndex] - 1);
            benchAnim.setVisible(false);
            removed = 1;
            slotUnits[slotIndex] = 0;
        }

        int actor;
        int candidate;
        int foundAlternative;
        if (removed == 1) {
            // Cancel or retarget pending actions involving the removed unit
            for (int idx = turnIndex + 1; idx < turnOrder.length; ++idx) {
                actor = turnPlan[idx * 5 + 0];
                // The removed unit's own pending turn is cancelled.
                if (actor == slotIndex) {
                    turnOrder[idx] = -1;
                }

                // Swaps are skipped. Any other turn aimed at the removed slot moves to the first
                // still-active turnOrder slot on the same side, with attack damage recomputed for
                // the new target. If no such slot exists, the turn is cancelled.
                if (turnPlan[idx * 5 + 1] != 2 && turnPlan[idx * 5 + 3] == slotIndex) {
                    foundAlternative = 0;

                    for (candidate = 0; candidate < turnOrder.length; ++candidate) {
                        if (turnOrder[candidate] != -1 && slotUnits[turnOrder[candidate]] != 0 &&
                                getSide(turnOrder[candidate]) == getSide(slotIndex) && slotUnits[actor] != 0) {
                            turnPlan[idx * 5 + 3] = turnOrder[candidate];
                            if (turnPlan[idx * 5 + 1] == 0) {
                                turnPlan[idx * 5 + 4] = calcDamage(slotUnits[actor], slotUnits[turnOrder[candidate]], getSide(actor));
                            }

                            foundAlternative = 1;
                            break;
                        }
                    }

                    if (foundAlternative == 0) {
                        turnOrder[idx] = -1;
                    }
                }
            }
        }
    }

    public void startGame() {
        // Each battle starts with all six slots empty.
        slotUnits = null;
        slotUnits = new int[6];
        running = true;
        // Code 7 places both sides and opens planning for the first turn.
        changeState(true, 7, 0);
    }

    public static void initTurns() {
        turnIndex = 0;
        turnPlan = null;
        // Six rows of five. commandList holds the up to three action-1 amounts a round can spend.
        turnPlan = new int[30];
        commandList = null;
        commandList = new int[3];
        commandCount = 0;
        // buildTurnOrder also resets turnIndex.
        buildTurnOrder();
    }

    public void updateFrame(long frameTime) {
        if (running) {
            // Layers advance before updateState, so positions checked there are this frame's.
            unitLayer.update(frameTime);
            benchLayer.update(frameTime);
            mainLayer.update(frameTime);
            updateState();
            // effectLayer is updated only while its sprites are in flight, since it is rebuilt by
            // each setupAttack.
            if (state == STATE_FOLLOW && (flags & FLAG_ACTION) != 0) {
                effectLayer.update(frameTime);
            }
        }
    }

    public void updateState() {
        // Every timed step counts against this one counter.
        ++tick;
        switch (state) {
            case 0:
                if ((flags & FLAG_ACTION) != 0) {
                    // Child index of the attacker's animation.
                    int slotIndex = slotUnits[actorSlot] - 1;
                    int damage = turnPlan[turnIndex * 5 + 4];
                    int[] teamA;
                    if (getSide(actorSlot) == 1) {
                        teamA = new int[]{0, 2, 4};
                    }
                    else {
                        teamA = new int[]{1, 3, 5};
                    }

                    int[] teamB = targetSlots;
                    Animation fx = (Animation)effectLayer.getChild(pendingPower - 1);
                    // The flight ends once the watched sprite is left of x 28, a side-1 attacker's
                    // sprite passes x 0, or a side-0 attacker's sprite passes 128 + pendingPower *
                    // 16. With pendingPower 3 that limit is 176.
                    if (fx.getX() < 28 || actorSlot % 2 == 1 && fx.getX() < 0 ||
                            actorSlot % 2 == 0 && fx.getX() > 128 + pendingPower * 16) {
                        // Each target still standing takes the planned amount once.
                        for (int index = 0; index < teamB.length; ++index) {
                            if (teamB[index] != -1 && slotUnits[teamB[index]] != 0) {
                                reduceHealth(teamB[index], damage);
                            }
                        }

                        flags &= ~FLAG_ACTION;
                        // The watched sprite is parked at (128, 128) before the attacker returns
                        // to sequence 0.
                        fx.setPosition(128, 128);
                        Animation actorAnim = actorSlot % 2 == 1 ? (Animation)unitLayer.getChild(slotIndex) : (Animation)benchLayer.getChild(slotIndex);
                        actorAnim.playFrame(0, true);
                        // Enters the same shake-then-remove chain as a single hit.
                        handleEvent(9, 0, 101, (Object)null);
                    }
                }

                // The shake runs six updates from 0 to -12. The next update clears it and sends
                // 102.
                if ((flags & FLAG_DAMAGE) != 0) {
                    if (shakeOffset != -12) {
                        shakeOffset -= 2;
                    }
                    else {
                        flags &= ~FLAG_DAMAGE;
                        shakeOffset = 0;
                        handleEvent(9, 0, 102, (Object)null);
                    }
                }

                // Starts the attack once tick reaches a multiple of 10. An amount of 25 gives two
                // sprites per target.
                if ((flags & FLAG_TARGET) != 0
                        && tick % 10 == 0) {
                    int attackerSlot = turnPlan[turnIndex * 5 + 0];
                    int targets = turnPlan[turnIndex * 5 + 2];
                    int repeats = turnPlan[turnIndex * 5 + 4] / 10;
                    flags &= ~FLAG_TARGET;
                    pendingPower = repeats;
                    setupAttack(attackerSlot, targets, pendingPower);
                }

                Animation unitAnim;
                // The charge ends when the current unit reaches x 128 and sets subState 3.
                if ((flags & FLAG_CHARGING) != 0) {
                    unitAnim = (Animation)unitLayer.getChild(slotUnits[turnOrder[turnIndex]] - 1);
                    if (unitAnim.getX() >= 128) {
                        flags &= ~FLAG_CHARGING;
                        changeState(true, 14, 0);
                        unitAnim = null;
                    }
                }

                if ((flags & FLAG_RUNNING) != 0) {
                    unitAnim = (Animation)unitLayer.getChild(slotUnits[turnOrder[turnIndex]] - 1);
                    // Nine updates after startRun, the unit returns to its slot and play moves on.
                    if (tick % 10 == 0) {
                        unitAnim.setPosition(slotPosition(turnOrder[turnIndex])[0], slotPosition(turnOrder[turnIndex])[1]);
                        flags &= ~FLAG_RUNNING;
                        unitAnim = null;
                        nextTurn();
                    }
                }

                if ((flags & FLAG_MOVING) != 0) {
                    int targetSlot = turnPlan[turnIndex * 5 + 3];
                    unitAnim = (Animation)unitLayer.getChild(targetSlot);
                    // Once the incoming member reaches the slot's x, the leaving unit is hidden
                    // and the slot takes member targetSlot + 1.
                    if (unitAnim.getX() <= slotPosition(turnOrder[turnIndex])[0]) {
                        flags &= ~FLAG_MOVING;
                        unitAnim.stepX = 0;
                        unitAnim = (Animation)unitLayer.getChild(slotUnits[turnOrder[turnIndex]] - 1);
                        unitAnim.setVisible(false);
                        unitAnim.pause();
                        slotUnits[turnOrder[turnIndex]] = targetSlot + 1;
                        unitAnim = null;
                        nextTurn();
                    }
                }

                if ((flags & FLAG_SPAWNING) != 0) {
                    // Each spawned unit stops at its slot's x. The turn resumes at the next
                    // multiple of 25 ticks.
                    for (int slot = 1; slot < 6; slot += 2) {
                        if (slotUnits[slot] > 0) {
                            unitAnim = (Animation)unitLayer.getChild(slotUnits[slot] - 1);
                            if (unitAnim.getX() <= slotPosition(slot)[0]) {
                                unitAnim.stepX = 0;
                            }
                        }
                    }

                    if (tick % 25 == 0) {
                        flags &= ~FLAG_SPAWNING;
                        nextTurn();
                    }
                }
                break;
            default:
                break;
            case 12:
                // Advances on ticks 9 and 10 of each ten, so the list scrolls a full row per ten
                // updates until messageIndex reaches length - 6.
                if (tick % 10 == 0 || tick % 10 == 9) {
                    if (commandList.length > 3 && MapEngine.messageIndex < commandList.length - 6) {
                        ++MapEngine.messageIndex;
                    }
                    else {
                        // When the list ends, state 11 with subState 1 closes the reward screen
                        // and commandList is dropped.
                        subState = 1;
                        state = 11;
                        commandList = null;
                    }
                }
        }
    }
}
