/*
 * Holds the game's shared state in static fields and fills it from three sources: tables built in
 * code by initTables, text pulled from one bundled resource, and four records in a device record
 * store. startGame drives setup: it loads graphics, clears the flag bitset, calls loadResources
 * (initParty, then text and images), and writes a first save to slot 2 if that slot cannot be
 * read. getStat and setStat address charStats through partyIds at 27 columns per row and
 * enemyStats at 17 columns per row, and loadGame and saveGame use them to copy each member's saved
 * columns. flagBits holds 256 flags in 32 bytes, while flags holds eight more bits in one byte.
 */
package ixralix;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameData implements Runnable {

	public static boolean initialized = false; // 标记数据是否已初始化/加载
	public static byte[] itemTable; // 物品表（每个物品的属性数据）（大小 = 11 * 最大物品数）
	public static byte[] battleEnemies; // 每场战斗的三个敌人编号（monsterStats 的行号，0 为空）
	public static String[] skillNames; // 技能名称文本数组
	public static byte[] bookTable; // 兵书表（每本 10 字节）
	public static short[] bookInventory; // 持有的兵书（第0元素为种数，之后为编号与数量）
	public static short[] itemInventory; // 持有的物品（第0元素为种数，之后为编号与数量）
	public static short[] enemyStats; // 怪物属性表（每行17个属性）
	public static short[] charStats; // 角色属性数组（每行27个属性）
	public static int partySize; // 当前队伍人数
	public static int partyIds[]; // 队伍成员ID列表
	public static int money; // 玩家金币数量
	public static int soldiers; // 兵力

	public static void initParty() {
        partyIds = new int[6];
        // Only this slot is nonzero, so the count below gives partySize 1.
        partyIds[0] = 7; // 初始队员
        partyIds[1] = 0;
        partyIds[2] = 0;
        partyIds[3] = 0;
        partyIds[4] = 0;
        partyIds[5] = 0;
        partySize = 0; // 当前队伍人数
        for (int i = 0; i < partyIds.length; i++) {
        	if (partyIds[i]!=0) {
        		partySize++;
			}
        }
        soldiers = 0; // 初始兵力
        money = 0; // 初始金币
        // Index 0 holds the number of entries, so the 20 remaining elements hold at most 10
        // id/amount pairs.
        itemInventory = new short[21]; // 物品
        bookInventory = new short[21]; // 兵书
        // Rebuilds every table and recomputes derived stats, which discards any earlier charStats.
        initTables(); // 初始化表（数据）
    }

	public static byte mapIndex;
    public static byte zone;
    public static short posX;
    public static short posY;
    public static byte flags;
    public static byte stateCode = 1;
    public static String[] charNames;
    public static byte []flagBits;
	public static String[] labels;
    public static String[] itemNames;
    public static String[] messages;
    
    public static void loadData() {//加载游戏文字资源
        byte[] wordsChunk = new byte[908];
        InputStream is = wordsChunk.getClass().getResourceAsStream("/data/Word.lmp");
        try
        {
            MapEngine.readFully(is, wordsChunk);
            is.close();
            is = null;
        }
        catch (IOException e)
        {
            wordsChunk = null;
        }
        charNames = MapEngine.parseStrings(extractFile("n1.txt", wordsChunk));
        skillNames = MapEngine.parseStrings(extractFile("n2.txt", wordsChunk));
        messages = MapEngine.parseStrings(extractFile("n5.txt", wordsChunk));
        itemNames = MapEngine.parseStrings(extractFile("n3.txt", wordsChunk));
        labels = MapEngine.parseStrings(extractFile("n4.txt", wordsChunk));
        wordsChunk = null;
        System.gc();
    }
    
    public static void loadMapIndex() {//加载地图编号
    	// 165 is 6 * 27 + 3: column 3 of row 6, which is the row for character id 7, the starting
    	// member. recalcStats treats column 3 as the level.
    	mapIndex = (byte) charStats[165];
	}

    public static int readInt(byte[] a, int i){
    	// The first byte is not shifted. Masking its sign-extended value with ~0xffffff keeps only
    	// the sign bits, so a non-negative first byte adds 0 and a negative one sets the top 8
    	// bits. For example, bytes 0, 1, 2, 3 give 0x010203 = 66051.
    	return a[i + 0] & ~0xffffff | (a[i + 1] & 0xff) << 16 | (a[i + 2] & 0xff) << 8 | a[i + 3] & 0xff;
	}
    
    /**
     * Counts members whose column 18 is 1. Resting needs fewer than partySize - 1 of them, so a
     * party of one can never rest its only member.
     */
    public static boolean canRest(){ //判断队员能否休息
        int i = 0;
        for (int count = 0; count < partySize; count++)
            if (getStat(1, count + 1, 18) == 1)
                i++;
        // Example: partySize 3 with one member whose column 18 is 1 gives 1 < 2, so resting is
        // allowed. With partySize 2, no member may have column 18 set to 1.
        return i < partySize - 1;
    }

    public void reset() {
    }

    public static void tick() {
    }

    public void release() {
    }

    public static byte[] decode(byte[] data, int offset) {
        return null;
    }

    public static byte[] loadRecord(int id) {
        return null;
    }

    public static Image[] loadFrames(int id, int count) {
        return null;
    }

    public void run() {
    }

    /**
     * Order matters: initBitset must precede the save below, which writes flagBits, and
     * loadResources must also precede it, because saveGame reads the inventories and party that
     * initParty allocates.
     */
    public static void startGame() {//访问加载地图等初始地图资源
        ParticleEffect.loadData();//粒子资源
        MapEngine.loadTileSet();//地图缓存信息
        MapEngine.setViewSize(128, 116);//设置显示窗口大小
        initBitset();
        MapEngine.loadActorGraphics();//加载角色图片
                MapEngine.createPlayer(0);
        BattleScreen.loadImages();//加载战斗图形资源
        loadResources();//初始化队伍，加载游戏文字与菜单图
        // Byte 10 of record 1 is the saved stateCode. -1 comes back when the store or record
        // cannot be read, which is what triggers the first save.
        if(saveGameExists(2, 10) ==-1)
        {
        	loadMapIndex();
            setPosition(1, 5, 8);
            saveGame(2);
        }
        GameController.state=5;
    }
    
    public static void setBit(int i, boolean flag)
    {
        // i >>> 3 selects the byte and i & 7 selects the bit, so i = 10 touches bit 2 of byte 1.
        // The bit is cleared first so that false also works. With 32 bytes, i must be 0..255.
        flagBits[i >>> 3] &= ~(1 << (i & 7));
        flagBits[i >>> 3] |= (flag ? 1 : 0) << (i & 7);
    }
    
    public static boolean isBitSet(int i)
    {
        return (flagBits[i >>> 3] & 1 << (i & 7)) != 0;
    }
    public static void setFlag(int i, int j)
    {
        // Only j == 1 sets the bit; every other value clears it. i must be 0..7, because higher
        // bits are lost in the byte cast.
        if(j == 1)
            flags = (byte)(flags | 1 << i);
        else
            flags = (byte)(flags & ~(1 << i));
    }
	public static void initBitset() {
		flagBits=new byte[32];
		// Starts with flag 0 set. loadGame later replaces this array with the saved record 2.
		flagBits[0] |= 1;
	}

	public static int getFlag(int i)
    {
        return flags >> i & 1;
    }
    /**
     * member is a 1-based party slot. Column 13 holds a 1-based item id, 0 for none. Item rows are
     * 11 bytes, with attribute/amount pairs at 7–8 and 9–10. Returns the amount of the first pair
     * whose attribute equals attribute, else 0.
     */
    public static int getEquipBonus(int member, int attribute)
    {
        byte bonus = 0;
        short itemId = charStats[(partyIds[member - 1] - 1) * 27 + 13];
        // Example: item id 2 reads attributes at offsets 18 and 20 and amounts at 19 and 21.
        if(itemId > 0)
            if(itemTable[(itemId - 1) * 11 + 7] == attribute)
                bonus = itemTable[(itemId - 1) * 11 + 8];
            else if(itemTable[(itemId - 1) * 11 + 9] == attribute)
                bonus = itemTable[(itemId - 1) * 11 + 10];
        return bonus;
    }

	/**
	 * For kind 1, i is a 1-based party slot mapped through partyIds to a 1-based character id. Any
	 * other kind treats i as a 1-based enemy row. Example: slot 1 holding id 7 with j = 3 writes
	 * charStats[165].
	 */
	public static void setStat(int kind , int i ,int j, int k) {//设置角色或怪物的属性
		 if (kind == 1)
			 charStats[(partyIds[i - 1] - 1) * 27 + j] = (short)k;//每个角色27项属性
	     else
	    	 enemyStats[(i - 1) * 17 + j] = (short)k;//每个怪物17项属性
	        
	}

	/**
	 * Uses the same addressing as setStat; the short is widened to int.
	 */
	public static int getStat(int kind, int i, int j) {
		 if (kind == 1)
         	return charStats[(partyIds[i - 1] - 1) * 27 + j];
	     else
	    	return enemyStats[(i - 1) * 17 + j];
	}
	public static void setPosition(int i, int j, int k){
        zone = (byte)i;
        posX = (short)j;
        posY = (short)k;
    }
	
	public static short[] monsterStats;// 怪物属性表（每行17个属性，battleEnemies 按行号引用）
	/**
	 * Must run before loadGame applies saved columns, since it rebuilds charStats from these
	 * literals.
	 */
	public static void initTables() {
        monsterStats = new short[]{21, 10, 50, 0, 64, 15, 0, 0, 20, 0, 0, 0, 2, 0, 0, 0, 
        		0, 40, 12, 55, 0, 72, 12, 0, 0, 25, 1, 3, 15, 2, 0, 0, 0, 0, 42, 12, 85, 
        		0, 95, 25, 0, 0, 28, 0, 0, 0, 3, 0, 0, 0, 0, 43, 14, 100, 0, 82, 21, 0, 0, 
        		32, 0, 0, 0, 3, 0, 0, 0, 0, 15, 19, 200, 0, 115, 53, 0, 0, 100, 0, 0, 0, 4, 
        		0, 0, 0, 0, 14, 19, 190, 0, 108, 57, 0, 0, 100, 0, 0, 0, 4, 0, 0, 0, 0, 8, 
        		34, 250, 0, 145, 50, 0, 0, 150, 1, 7, 50, 1, 0, 0, 0, 0, 45, 24, 150, 0, 
        		150, 70, 0, 0, 80, 0, 0, 0, 3, 0, 0, 0, 0, 31, 40, 265, 0, 225, 105, 0, 0, 
        		150, 1, 9, 30, 2, 0, 0, 0, 0, 21, 16, 100, 0, 84, 35, 0, 0, 40, 0, 0, 0, 
        		2, 0, 0, 0, 0, 40, 19, 110, 0, 92, 32, 0, 0, 50, 1, 4, 15, 2, 0, 0, 0, 0, 
        		42, 22, 150, 0, 115, 45, 0, 0, 56, 0, 0, 0, 3, 0, 0, 0, 0, 43, 25, 180, 
        		0, 102, 41, 0, 0, 64, 0, 0, 0, 3, 0, 0, 0, 0, 36, 34, 300, 0, 135, 73, 0, 
        		0, 120, 0, 0, 0, 4, 0, 0, 0, 0, 37, 34, 275, 0, 128, 77, 0, 0, 120, 0, 0, 
        		0, 4, 0, 0, 0, 0, 38, 59, 520, 0, 355, 125, 0, 0, 180, 1, 14, 100, 1, 0, 
        		0, 0, 0, 32, 37, 320, 0, 145, 80, 0, 0, 150, 1, 8, 50, 4, 0, 0, 0, 0};
        battleEnemies = new byte[]{3, 3, 0, 3, 3, 3, 3, 4, 3, 3, 3, 0, 0, 6, 3, 0, 7, 3, 12, 12, 0, 1, 1, 1, 1, 2, 1, 0, 5, 3, 0, 1, 0, 1, 2, 0, 2, 2, 0, 10, 10, 10, 8, 9, 8, 8, 8, 8, 8, 17, 8, 12, 13, 12, 14, 15, 0, 13, 16, 13, 0, 11, 0, 0, 10, 0, 10, 11, 10, 11, 11, 0, 8, 8, 0};
        charStats = new short[]{5, 0, 0, 7, 24, 15, 16, 5, 12, 10, 8, 0, 0, 8, 0, 0, 0, 1, 0, 2, 
        		0, 0, 0, 0, 0, 0, 0, 7, 0, 0, 10, 24, 15, 16, 2, 14, 8, 9, 0, 0, 0, 0, 0, 
        		0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 10, 0, 0, 5, 24, 15, 0, 0, 8, 8, 0, 0, 0, 1, 
        		0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 39, 0, 0, 5, 24, 15, 0, 0, 8, 8, 0, 0, 
        		0, 1, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 40, 0, 0, 5, 24, 15, 0, 0, 8, 8, 
        		0, 0, 0, 1, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 41, 0, 0, 5, 24, 15, 0, 0, 
        		8, 8, 0, 0, 0, 1, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 7, 24, 20, 
        		16, 3, 13, 7, 10, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 46, 0, 0, 
        		6, 24, 10, 16, 1, 0, 9, 9, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 46, 
        		0, 0, 6, 24, 10, 16, 1, 0, 10, 7, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0};
        // Fills columns 20..24 of every row from the row's level and growth columns before any
        // save is applied.
        recalcAll(charStats);
        // 11 bytes per item. getEquipBonus reads offsets 7..10 of each row.
        itemTable = new byte[]{1, 0, 0, 1, 0, 100, 0, 0, 0, 0, 0, 2, 
        		0, 0, 1, 0, 32, 3, 2, 10, 4, 5, 3, 0, 0, 1, 0, -112, 1, 3, 6, 0, 0, 4, 0, 0, 
        		1, 0, 104, 1, 4, 8, 0, 0, 5, 0, 0, 1, 0, 88, 2, 2, 10, 4, -3, 6, 0, 0, 1, 0, 
        		0, 0, 0, 0, 0, 0, 7, 0, 0, 1, 0, -24, 3, 3, 12, 2, 5, 8, 0, 0, 1, 0, -118, 2, 
        		3, 10, 0, 0, 9, 0, 0, 1, 0, 38, 2, 4, 12, 0, 0, 10, 0, 0, 1, 0, 0, 0, 0, 0, 
        		0, 0, 11, 0, 0, 1, 0, -118, 2, 3, 18, 0, 0, 12, 0, 0, 1, 0, -12, 1, 4, 15, 0, 
        		0, 13, 0, 0, 1, 0, 82, 3, 2, 20, 0, 0, 14, 0, 0, 1, 0, -36, 5, 3, 25, 4, 10};
        bookTable = new byte[]{15, 4, 1, 0, 0, 0, 0, 0, 0, 0, 16, 4, 2, 0, 0, 0, 0, 0, 0, 0};
    }
    
    /**
     * Only RecordStoreException is caught, so initParty must have allocated itemInventory,
     * bookInventory and partyIds first. An empty store returns with the state unchanged, but opening with create
     * true leaves that empty store on the device.
     */
    public static void loadGame(final int i) {
		RecordStore r = null;
		byte header[] ;
		byte abyte2[] ;
		byte abyte3[] ;
		try {
			// Opening with create set to true means a missing store becomes an empty one here
			// instead of throwing.
			r = RecordStore.openRecordStore("rcd_" + i, true);
			if (r.getNumRecords() == 0) {
				return;
			} else {
				header = r.getRecord(1);
				flagBits = r.getRecord(2);
				abyte2 = r.getRecord(3);
				abyte3 = r.getRecord(4);
				r.closeRecordStore();
				r = null;
			}
			zone = header[1];
			// 16-bit little-endian, cast to short, so stored values above 32767 come back
			// negative. money and soldiers stay in 0..65535. header[0] is not read back, so
			// mapIndex keeps its current value.
			posX = (short) (((header[2] & 0xff) + ((header[3] & 0xff) << 8)) & 0xffff);
			posY = (short) (((header[4] & 0xff) + ((header[5] & 0xff) << 8)) & 0xffff);
			money = (header[6] & 0xff) + ((header[7] & 0xff) << 8) & 0xffff;
			soldiers = (header[8] & 0xff) + ((header[9] & 0xff) << 8) & 0xffff;
			stateCode = header[10];
			partySize = abyte2[0] & 0xff;
			itemInventory[0] = (short) (abyte2[1] & 0xff);
			bookInventory[0] = (short) (abyte2[2] & 0xff);

			int j = 3;
			int k = 0;

			// The index j runs on across the three loops: member ids, then 2 * itemCount item
			// bytes, then 2 * bookCount book bytes, each read unsigned as 0..255.
			while (j < 3 + partySize) {
				partyIds[k] = abyte2[j] & 0xff;
				j++;
				k++;
			}
			int j2 = 1;
			while (j < 3 + partySize + 2 * itemInventory[0]) {
				itemInventory[j2] = (short) (abyte2[j] & 0xff);
				j++;
				j2++;
			}
			int j3 = 1;

			while (j < 3 + partySize + 2 * (itemInventory[0] + bookInventory[0])) {
				bookInventory[j3] = (short) (abyte2[j] & 0xff);
				j++;
				j3++;
			}
			// Each member has 10 bytes: columns 3, 13, 17 and 18 as one byte each, then columns
			// 20..22 as 16-bit little-endian values.
			for (int k1 = 0; k1 < partySize; k1++) {
			
	            setStat(1, k1 + 1, 3, abyte3[k1 * 10 + 0] & 0xff);
				setStat(1, k1 + 1, 13, abyte3[k1 * 10 + 1] & 0xff);
				setStat(1, k1 + 1, 17, abyte3[k1 * 10 + 2] & 0xff);
				setStat(1, k1 + 1, 18, abyte3[k1 * 10 + 3] & 0xff);
	            // Recomputes columns 20..24 from the restored level. The loop below must come
	            // after this, so the saved 20..22 overwrite the computed ones and only 23..24
	            // remain computed.
	            recalcStats(partyIds[k1] - 1, charStats);
				for (int i2 = 0; i2 < 3; i2++) {
	                setStat(1, k1 + 1, 20 + i2, (abyte3[k1 * 10 + 4
	                        + 2 * i2]&0xff) +((abyte3[(k1 * 10 + 4 + 2 * i2)+1]&0xff)<<8));
				}
			}
				
		} catch (final RecordStoreException ex) {
		} finally {
			if (r != null) {
				try
				{
					r.closeRecordStore();
				}
				catch (Exception _ex)
				{
				}
				r = null;
			}
		}
	}
    
    public static void recalcStats(int i, short aword0[]){
        // i is a 0-based row. Column 3 is the level, and growth columns 6..10 produce columns
        // 20..24 in order.
        int j = aword0[i * 27 + 3];
        for(int k = 0; k < 5; k++)
        {
            int l = aword0[i * 27 + k + 6];
            aword0[i * 27 + k + 20] = (short)statAtLevel(l, j);
        }

    }
	public static void recalcAll(short aword0[]){
        for(int i = 0; i < aword0.length / 27; i++)
            recalcStats(i, aword0);
    }

	/**
	 * Returns 0 unless growth is 1..16 and level is 1..99, and level 1 always gives 0. Example:
	 * growth 1 picks 3 and 6, so level 2 gives 3*2*1/2 + 1 + 6*1 = 10. level*(level-1) is always
	 * even, so the halving is exact.
	 */
	public static int statAtLevel(int growth, int level) {
        int[] calcLookup = {3, 6, 3, 5, 3, 4, 3, 3, 3, 2, 2, 7, 2, 6, 2, 5, 2, 4, 2, 3, 2, 2, 1, 5, 1, 3, 1, 2, 1, 1, 7, 3};
        int value = 0;
        if(growth > 0 && growth <= 16 && level > 0 && level <= 99)
            value = calcLookup[(growth - 1) * 2] * level * (level - 1) / 2 + level - 1 + calcLookup[(growth - 1) * 2 + 1] * (level - 1);
        return value;
    }

	public static void loadResources() {
    	// Must come first: it allocates the party and inventories and builds the tables before
    	// anything reads them.
    	initParty();//初始化队伍信息
    	GameScreen.selectedIndex = 1;
    	GameScreen.dialogChoice=0;
    	loadData();//加载游戏文字
    	try
        {
            // If one image fails, the images after it in this block are not loaded and no error is
            // reported.
            GameScreen.tileImage = Image.createImage("/res/ditu.png");
            GameScreen.logoImage = Image.createImage("/res/cover.png");
            ParticleEffect.portraitImage = Image.createImage("/res/tx.png");
        }
		catch(Exception exception) { }
    }




	public static int saveGameExists(int i, int j) {
        RecordStore r = null;
        byte abyte0;
        abyte0 = -1;
        try{
            // Opening with create set to false makes a missing store throw instead of being
            // created, so the -1 default is returned.
            r = RecordStore.openRecordStore("rcd_" + i, false);
            abyte0 = r.getRecord(1)[j];
            r.closeRecordStore();
            r = null;
        } catch (RecordStoreException ex){
        }finally {
            if (r != null) {
                try {
                    r.closeRecordStore();
                } catch (final Exception ex) {
                }
                r = null;
            }
        }
        return abyte0;
    }



    public static void saveGame(final int k){
        RecordStore r = null;
        // Header layout: 0 mapIndex, 1 zone, 2..9 four 16-bit little-endian values, 10 stateCode.
        // loadGame reads the same offsets except 0.
        byte[] header = new byte[11];
        byte[] abyte1;
        byte[] abyte2;
        byte[] abyte3;
        header[0] = mapIndex;
        header[1] = zone;
        header[2] = (byte)(posX & 0xff);
        // Position, money and soldiers are stored as 16-bit little-endian values. Higher bits of
        // money and soldiers are dropped.
        header[3] = (byte)(posX >> 8 & 0xff);
        header[4] = (byte)(posY & 0xff);
        header[5] = (byte)(posY >> 8 & 0xff);
        header[6] = (byte)(money & 0xff);
        header[7] = (byte)(money >> 8 & 0xff);
        header[8] = (byte)(soldiers & 0xff);
        header[9] = (byte)(soldiers >> 8 & 0xff);
      header[10] = stateCode;
        abyte1 = flagBits;
        // Layout: party size, item count, book count, one id per member, then 2*count one-byte item
        // values and 2*count one-byte book values. Index 0 holds the count and the arrays have 21
        // elements, so the count can be at most 10.
        abyte2 = new byte[partySize + 2 * (itemInventory[0] + bookInventory[0]) + 3];
        abyte2[0] = (byte)partySize;
        abyte2[1] = (byte)itemInventory[0];
        abyte2[2] = (byte)bookInventory[0];
        int j = 3;
        int l = 0;
        {
                while (j < 3 + partySize) {
                    // Ids and inventory values are cut to one byte, and loadGame reads them back
                    // unsigned, so only values 0..255 survive a round trip.
                    abyte2[j] = (byte)partyIds[l];
                    j++;
                    l++;
                }
            int j1 = 1;
            for(; j < 3 + partySize + 2 * itemInventory[0]; j1++)
            {
                abyte2[j] = (byte)itemInventory[j1];
                j++;
            }

            j1 = 1;
            while(j < 3 + partySize + 2 * (itemInventory[0] + bookInventory[0])) 
            {
                abyte2[j] = (byte)bookInventory[j1];
                j++;
                j1++;
            }
        	// 10 bytes per member, in the layout loadGame expects. Example: 300 in column 20 is
        	// stored as 44 then 1.
        	abyte3 = new byte[partySize * 10];
            int k1 = 0;
            while(k1 < partySize) {
                abyte3[k1 * 10 + 0] = (byte)getStat(1, k1 + 1, 3);
                abyte3[k1 * 10 + 1] = (byte)getStat(1, k1 + 1, 13);
                abyte3[k1 * 10 + 2] = (byte)getStat(1, k1 + 1, 17);
                abyte3[k1 * 10 + 3] = (byte)getStat(1, k1 + 1, 18);
                int l1 = 0;
                while(l1 < 3) {
                    int i2 = getStat(1, k1 + 1, 20 + l1);
                    abyte3[k1 * 10 + 4 + 2 * l1] = (byte)(i2 & 0xff);
                    abyte3[k1 * 10 + 4 + 2 * l1 + 1] = (byte)(i2 >> 8 & 0xff);
                    l1++;
                }
            	k1++;
            }
        }
	        try
	        {
	            // The first try overwrites records 1..4 of an existing store. If the store is
	            // missing, or is present but lacks those ids, a RecordStoreException sends control
	            // to the branch below.
	            r = RecordStore.openRecordStore("rcd_" + k, false);
	            r.setRecord(1, header, 0, header.length);
	            r.setRecord(2, abyte1, 0, abyte1.length);
	            r.setRecord(3, abyte2, 0, abyte2.length);
	            r.setRecord(4, abyte3, 0, abyte3.length);
	            r.closeRecordStore();
	            r = null;
	        }
	        catch(RecordStoreException recordstoreexception)
	        {
	        	try {
	        		// A store that exists but lacks the records was opened above; close it first.
	        		if (r != null) r.closeRecordStore();
		            // In a fresh store, added records get ids 1..4 in this order, matching what
		            // loadGame reads.
		            r = RecordStore.openRecordStore("rcd_" + k, true);
		            r.addRecord(header, 0, header.length);
		            r.addRecord(abyte1, 0, abyte1.length);
		            r.addRecord(abyte2, 0, abyte2.length);
		            r.addRecord(abyte3, 0, abyte3.length);
		            r.closeRecordStore();
		            r = null;
				} catch (RecordStoreException e) {
				}
	        } finally {
	            if (r != null) {
	                try
	                {
	                    r.closeRecordStore();
	                }
	                catch(Exception exception1) { }
	                r = null;
	            }
	        }
        header = null;
        abyte1 = null;
        abyte2 = null;
        abyte3 = null;
        // Only a hint to the VM; the buffers above were dropped so they can be collected.
        System.gc();
    }
	 public static byte[] extractFile(final String s, final byte[] array) {
	        // i is the length of the matched entry and j is its offset; -1 in i keeps the scan
	        // going.
	        int i = -1;
	        int j = -1;
	        byte[] array2 = null;
	        int k = 0;
	        try {
	            while (i == -1) {
	                String s2 = "";
	                byte b = array[k];
	                ++k;
	                // 文件名以 '-' 结尾
	                while (b != 45) {
	                    s2 = s2 + (char)b;
	                    b = array[k];
	                    ++k;
	                }
	                if (s2.compareTo(s) == 0) {
	                    // Each directory entry is the name, '-', a 4-byte offset read by readInt,
	                    // and a 2-byte big-endian length. The offset is absolute within the same
	                    // array.
	                    j = readInt(array, k);
	                    i = (array[k + 4] & 0xFF) << 8;
	                    i += (array[k + 5] & 0xFF);
	                }
	                // Skips the 6 offset and length bytes whether or not the name matched.
	                k += 6;
	            }
	            array2 = new byte[i];
	            System.arraycopy(array, j, array2, 0, i);
	            return array2;
	        }
	        catch (Exception ex) {

	            // A name that is never found makes the scan run past the end and return null, as
	            // does a null array. If the copy fails after allocation, the zero-filled array is
	            // returned.
	            return array2;
	        }
	    }
}
