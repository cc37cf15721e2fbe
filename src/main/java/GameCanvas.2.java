import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {

	public byte mode;
	public Image background;
	public byte level;
	public int score;

	public static String notEnoughItemsText;
	public static String itemUnchangedText;
	public static String itemStatsRaisedText;
	public static String inventoryFullText;
	public static String[] importOptions;
	public static String[] removeOptions;
	public static final String[] equipSlotNames;
	public static final String[] shopMenuItems;
	public static final String[] buyOptions;
	public static final String[] sellOptions;
	public static final String[] useOptions;
	public static final String[] unequipOptions;
	public static String[] pauseMenuItems;
	public static final String[] onOffLabels;
	public static final String[] infoTabLabels;
	public static final String[] statLabels;
	public static final String[] attrLabels;
	public static final String[][] itemTable;
	public static final byte[] itemIndexTable;
	public static final byte[] consumableIndexTable;
	public static byte[][] statTable;
	public static final String[][] dialogGrid;
	public static final int[][] equipTable;

	public static final Font smallFont;
	public static final Font font;
	public static int lineHeight;

	public static Random random;
	public static byte imageType;

	public static byte levelCap;

	public static Actor[] actors;
	public static SkillEffect[] effects;
	public static byte battleState;

	public static final int maxSaveSlots;
	public static final byte[] equipStatIds;
	public static final byte[] equipStatCodes;
	public static final byte[][] skillIdTable;
	public static final byte[] attrIndexTable;

	private static byte[] scratchBytes;
	private static byte[] spareBytes;
	public static int chapterIndex;
	private static String[] eventNames;

	public static Actor2[] heroes;

	public static byte currentTab;
	public static String message;

	public static byte[] questFlags;
	public static byte[] itemBytes;
	public static byte[] extraBytes;

	static {
		String[] craftOptions = {"合成", "取消"};
		notEnoughItemsText = "物品不足";
		itemUnchangedText = "物品无变化";
		itemStatsRaisedText = "物品属性增加";
		inventoryFullText = "物品已满";
		importOptions = new String[]{"导入", "取消"};
		removeOptions = new String[]{"移出", "取消"};
		equipSlotNames = new String[]{"头盔", "武器", "胸甲", "首饰", "装备"};
		shopMenuItems = new String[]{"物品店铺", "装备店铺", "物品合成", "使用道具", "当前任务"};
		buyOptions = new String[]{"买进", "取消"};
		sellOptions = new String[]{"卖出", "取消"};
		useOptions = new String[]{"使用", "取消"};
		unequipOptions = new String[]{"卸下", "取消"};
		pauseMenuItems = new String[]{"返回游戏", "声音：", "保存游戏", "退出游戏"};
		onOffLabels = new String[]{"关", "开"};
		infoTabLabels = new String[]{"属性", "说明"};
		statLabels = new String[]{"生命", "攻击", "防御", "幸运", "等级"};
		attrLabels = new String[]{"血", "内力"};

		
		// Each row is {id, name, slot name, description}, and the id string equals the row's
		// position, 0 to 15.
		itemTable = new String[][] { { "0", "霸王盔 ", "头盔", "西域特产的云石和锻钢打造成的头盔。" },
				{ "1", "盘古盔 ", "头盔", "由千年蛟龙头上的角磨制而成，遇火不侵，入水不沉。" },
				{ "2", "恶灵盔 ", "头盔", "杀气十分重的头盔，带有恶灵的怨气。" },
        { "3", "玄寒剑", "武器 ",
            "用深海海眼中万年水精元炼造而成，寒气逼人，有麻痹作用" },
				{ "4", "盘古斧", "武器",
						"用稀有的乌金所铸造的，斧身漆黑光亮，钝而无锋，灵力催动，威力无边." },
				{ "5", "断天刀", "武器",
            "九颗天外飞石，坠落入地后为人所寻获。铸成宝刀威力惊人，全力使用刀光近百仗故名断天" },
            { "6", "补天晶石", "宝石",
            "女娲用五色天石补天，运送过程掉落人间，锻造武器的天上极品。" },
				{ "7", "上古之石", "宝石", "由上古神魔大战，站死的肉身经过万年演化.锻造武器的天上极品." },
				{ "8", "赤子金甲", "胸甲",
						"专门研究的战斗用盔甲，防御力普通，穿着灵活，是专门供军队的将领使用的盔甲最普通的防具" },
					{ "9", "天罡宝甲", "胸甲",
							"由天界36天罡星星穿着战斗是铠甲，都具有灵性，流落到人间后，失去了部分的属性." },
        { "10", "魔神铠甲", "胸甲",
						"由天上的72星君合理打造，盔甲内有防御结界，防御力极强" },
				{ "11", "紫月金甲", "胸甲", "防御力极高，据传说还有提升使用人战斗力的效果，是紫徽天君曾经使用过的盔甲." },
            { "12", "天日圣甲", "胸甲",
            "全身由33个防御结界，66个攻击法力结界，用金乌的羽毛做成的铠甲." },
            { "13", "星辰指环 ", "首饰",
            "如星辰在黑夜中闪亮，使人精神倍增." },
            { "14", "白玉戒指 ", "首饰",
            "由千年白玉加工而成，有灵气." },
            { "15", "玛瑙戒指 ",
            "首饰",
            "盘古开天后由混沌之气实体化后打造的戒指." } };

		itemIndexTable = new byte[] {0, 1, 3, 8, 9, 8, 13 };
		consumableIndexTable = new byte[] {0, 1, 2,  3, 4, 5, 6  };
		
		// Row i holds the stats for itemTable row i, so both tables need 16 rows in the same
		// order. Column 0 indexes equipSlotNames: 0 helmet, 1 weapon (gems share it), 2 chest, 3
		// ring. Values are bytes, so they cannot exceed 127, and row 12 already uses 127.
		statTable = new byte[][] { { 0, 3, 0, 8, 5, 10, 0},
				                 { 0, 10, 0, 12, 10, 30, 0},
				                 { 0, 20, 0, 16, 20, 80, 0},
				                 { 1, 0, 20, 0, 0, 15, 0},
				                 { 1, 0, 10, 0, 0, 30, 0},
				                 { 1, 0, 30, 0, 0,  50, 0},
				                 { 1, 0, 60, 0, 0,  80, 0},
				                 { 1, 0, 100, 0, 0,  120, 0},
				                 { 2, 5, 0, 20, 5,  10, 0},
				                 { 2, 15, 0, 25, 8,  20, 0},
				                 { 2, 30, 0, 30, 10,  40, 0},
				                 { 2, 60, 0, 35, 20,  80, 0},
				                 { 2, 100, 0, 40, 40,  127, 0},
				                 { 3, 8, 0, 20, 5,  20, 0},
				                 { 3, 15, 0, 20, 10,  50, 0},
				                 { 3, 30, 0, 20, 25,  90, 0},
						       };
		
		// Seven consumables; the values 0 to 6 in consumableIndexTable cover exactly these rows.
		dialogGrid = new String[][] { { "补血丹", "使用物品", "用灵芝，花露水等制作而成，能迅速恢复血气" },
				                 { "还魂丹", "使用物品", "将鹿茸，人参等珍贵物品混合，再加以灵芝，露水制作成的珍贵药材，迅速恢复血气，效果比小血瓶更加明显。" },
                     { "回天丹", "使用物品", "用千年人参，千年灵芝，蟒蛇血，雪蛤混合兰花晨露制作而成的强力恢复药水，练制极为不易，是少见的宝物。" },
                     { "回程卷", "使用物品", "太上老君炼炉之精品，在任何地方使用均可瞬间返回昭露寺。" },
                     { "唤灵丹", "使用物品", "回复体力，使人精神爽，发挥更大的威力。" },
                     { "兰花丹", "使用物品", "可以迅速恢复体气，效果比中瓶更好。" },
                     { "补天丹", "使用物品", "雪兰中提练的极品，是药中王后，是百年一得的宝药。" }, };
		
		// Seven rows, matching the length of itemIndexTable, consumableIndexTable and the other
		// seven-entry tables.
		equipTable = new int[][] { { 0, 30, 0, 0, 0, 10},
				                 { 0, 60, 0, 0, 0, 20},
				                 { 0, 100, 0, 0, 0, 30},
				                 { 3, 0, 0, 0, 0, 20},
				                 { 1, 0, 0, 0, 20, 15},
				                 { 1, 0, 0, 0, 30, 20},
				                 { 1, 0, 0, 0, 60, 30},
				       };
		
	    // MIDP constants: proportional face (64), plain style (0), small size (8). Both fonts are
	    // built with the same arguments.
	    smallFont = Font.getFont(64, 0, 8);
	    font = Font.getFont(64, 0, 8);
	    // This must run after font is assigned, and maxSaveSlots below reads it.
	    lineHeight = font.getHeight();
	    font.charWidth('中');

	    random = new Random();
	    imageType = 1;

	    levelCap = 28;
	    
	    actors = new Actor[60];
	    effects = new SkillEffect[90];
	    battleState = 20;
	    // Derived from the font height; for example, a 16-pixel line gives 16 * 5 + 26 = 106.
	    maxSaveSlots = (lineHeight * 5) + 26;
	    equipStatIds = new byte[] { 1, 6, 2, 5, 20, 22, 21 };
	    equipStatCodes = new byte[] { -1, -2, -3, -4, -5, -6, -7 };
	    // The two rows have different lengths (10 and 11), so bound loops by the row's own length.
	    skillIdTable = new byte[][] { { 0, 1, 2, 5, 7, 8, 9, 10, 13, 14 }, { 2, 3, 4, 7, 8, 9, 11, 12, 14, 15, 16 } };
	    attrIndexTable = new byte[] { 0, 1, 2, 3, 4, 5, 6 };
	    scratchBytes = new byte[4];
	    spareBytes = new byte[4];
	    chapterIndex = 0;
	    
	    eventNames = new String[100];
	    
	    heroes = new Actor2[4];
	    
	    currentTab = 0;
	    message = "";

	    questFlags = new byte[5];
	    itemBytes = new byte[5];
	    extraBytes = new byte[12];
	}

	// Replaces the "rmss6" store with a single record holding the current level.
	private void saveToRecordStore() {
		try {
			// Deleting first makes the reopened store empty, so it only ever holds this one
			// record. The exception thrown when no store exists yet is deliberately ignored.
			RecordStore.deleteRecordStore("rmss6");
		}
		catch (RecordStoreException ex) {
		}
		try {
			// Passing true creates the store, because the call above has just removed it.
			RecordStore recordStore = RecordStore.openRecordStore("rmss6", true);
			
			byte[] dbData = new byte[1];
			// Only level is stored; score, mode and the other state are not written.
			dbData[0] = level;
			
			// In a freshly created store the first record gets ID 1, which is where a reader will
			// find the level.
			recordStore.addRecord(dbData, 0, dbData.length);
			recordStore.closeRecordStore();
		} catch (RecordStoreException ex) {
		}
	}
}
