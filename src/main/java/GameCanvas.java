import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Acts as both the LCDUI drawing surface and a Runnable, with gameThread available to hold the
 * thread that runs it.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Text shown before an SMS purchase. It says one message costs 2 yuan, not counting carrier
     * fees, and that a successful payment is not charged again on later play.
     */
    public String confirmPrompt = "亲爱的用户，欢迎您体验万魔之王，您可以发送短信开启游戏的地图和剧情，本次操作需2元，发送1条短信秘籍，2元/条（不含通信费），如果您此次付费成功，当您下次再体验此游戏时，不重复收费，客服电话：000-00000000，是否确定?";
    public String title;
    public byte mode;
    public String message2;
    public Image background;
    public byte level;
    /**
     * Starts at 1 when the class loads, unlike difficulty, which starts at 0.
     */
    public static byte difficulty3 = 1;
    public int pageScrollY;
    public boolean dirty;
    private String[] messages;
    /**
     * Display strings only. They say gold +400, skill points +4 and level +1.
     */
    public static String goldBonusText = "金币增加400";
    public static String skillBonusText = "技能点增加4";
    public static String levelUpText = "等级+1";
    private static String[] menuItems3;
    private static String[] helpLabels;
    /**
     * Starts at 1 when the class loads, not at the default 0.
     */
    private static byte paidFlag = (byte)1;
    private Image menuArrowImage;
    private Image menuTextImage;
    private Image soundPromptImage;
    private RecordStore recordStore;
    /**
     * RecordStore record IDs start at 1, so the initial 0 cannot name an existing record.
     */
    public static int recordId = 0;
    private static boolean loadedFromSave;
    public static Player[] players;
    public static boolean heroInvincible;
    private static boolean tutorialMode;
    private static int helpFrameCounter;
    private static byte helpTipIndex;
    public static Image mapBufferImage;
    public static Image rowBufferImage;
    /**
     * The Graphics passed to paint() may only be drawn on during that call. One obtained from a
     * mutable Image's getGraphics() stays usable afterwards.
     */
    public static Graphics mapBufferGraphics;
    public static Graphics rowBufferGraphics;
    public static String taskHintText;
    public static String currentTaskLabel;
    public static String taskName;
    /**
     * Looked up by index. Index 0 holds the background story and key help, 1 the publisher
     * contact, 2 the ending and 3 the free-trial notice. Indices 4, 5 and 7 are boss hints.
     * Indices 6, 8, 10 and 11 end with a question about sending a paid SMS. Reordering the entries
     * shifts every index.
     */
    public static final String[] storyTexts = {"\n★故事背景：蚩尤是炎帝的孙子。蚩尤一身武艺，有八十一个兄弟，都是能说人话的野兽，一个个铜头铁额，用石头铁块当饭吃。蚩尤原来与世无争，后来黄帝欺压九黎族民，忍无可忍之下蚩尤决意反抗，但族内意见不合，惟有统一九黎才能与黄帝抗衡。蚩尤于是通过自己的努力，统一九黎成为九黎之君，联合风伯、雨师和夸父等部族的人，与黄帝背水一战\n★按键帮助：【方向键及2、4、6、8 键】: 控制主角不同方向行走\n【左软键】：确定。游戏中调用主角相关菜单\n【右软键】：取消。游戏中调用系统菜单\n【确定键和5键】：确定。攻击。NPC对话。\n【0 键】:游戏中调用世界地图\n【* 键】：游戏中选择当前快捷方式\n【# 键】：游戏中使用当前快捷功能", "发行：示例发行\n客服邮箱：\nservice@publisher.example\n客服电话：\n000-00000000\n", "蚩尤历尽千辛万苦,终于收复九黎村,挫败黄帝军,解救苗家族人于水火之中.四千年以后的今天,苗族人民始终供奉蚩尤--他们伟大的祖先。感谢您参与本游戏!", "尊敬的玩家,欢迎您试玩,您现在是在免费阶段进入新的游戏世界.新的探索,开始征服的旅途.将会收取2元费用(发送短信2元/条),此次收费不重复\n", "北边魔鬼就在这紫霄山,攻击他时注意技巧,适当时候需要适用魔法技能,效果会更好\n", "守卫首领持长枪,所以攻击的时候千万不能硬抗,击败他就可以完成收复九黎族的任务\n", "一共要在12个地牢里触动九个机关,9兄弟就得救了,他们将为您的征服旅程带来帮助。\n激活剧情继续邪恶的旅程只需发送1条短信秘籍（2元/条，不含通信费），\n 是否发送？\n", "皇帝的守卫旱魃,击败黄帝的最后障碍,他属于魔法系,攻击时注意闪避\n", "最后的决斗!一山不容二虎,胜者为王,败者为寇.\n激活剧情继续邪恶的旅程只需发送1条短信秘籍（2元/条，不含通信费），\n 是否发送？\n", "", "战斗意外,蚩尤不幸.不过没有关系,不过没有关系,原地复活,哪跌倒哪爬起来,无需重头再来.\n只需发送1条短信秘籍（2元/条，不含通信费）\n 是否发送？", "立即提升人物等级1级只需发送1条短信秘籍（2元/条，不含通信费）\n 是否发送？"};
    /**
     * Main menu labels in display order, so "声音：m" is always entry 2. Each label ends in a Latin
     * letter, and that letter is part of the stored string.
     */
    public static String[] menuOptions = {"开始游戏s", "读取进度l", "声音：m", "游戏帮助h", "关于游戏a", "教学模式t", "退出游戏e"};
    public static String noRecordText = "没有记录";
    public static String notEnoughItemsText;
    public static String itemUnchangedText;
    public static String itemStatsRaisedText;
    public static String itemsFullText;
    public static String[] importMenu;
    public static String[] removeMenu;
    /**
     * A static final field with no initializer here must be assigned exactly once in a static
     * initializer. Assigning it anywhere else will not compile. The elements of the array can
     * still be changed at run time.
     */
    public static final String[] equipSlotNames;
    public static final String[] screenTitles;
    public static final String[] buyMenu;
    public static final String[] sellMenu;
    public static final String[] useMenu;
    public static final String[] unequipMenu;
    public static String[] systemMenu;
    public static final String[] offOnLabels;
    public static final String[] attrLabels;
    public static final String[] bonusLabels;
    public static final String[] hpMpLabels;
    public static String[] spriteDataKeys;
    public static String[] spriteDataValues;
    public static final String[][] itemTable;
    public static final byte[] equipmentDrops;
    public static final byte[] consumableDrops;
    public static byte[][] statTable;
    private byte[][] magicStats;
    public static final String[][] consumableTexts;
    public static final int[][] consumableStats;
    public static byte gridFocus;
    public static byte shopPhase;
    public static byte actionCodeA;
    public static byte phase;
    public boolean upHeld;
    public boolean downHeld;
    public boolean leftHeld;
    public boolean rightHeld;
    public boolean inTransition;
    public boolean skillCharging;
    public boolean attackHeld;
    /**
     * A final field, so both fonts must be created in a static initializer, and assigning them
     * again later will not compile.
     */
    public static final Font smallFont;
    public static final Font font;
    public static int lineHeight;
    private Thread gameThread;
    public static int frameDelay;
    public static Dialog stagePack;
    public static Dialog commonPack;
    public static int screenWidth;
    public static int screenHeight;
    public static Random random;
    private static Image[] craftButtonImages;
    private static Image exitImage;
    private Image bridgeImage;
    private Image rainImage;
    private Image waterImage;
    private Image skillIconImage;
    private Image shadeImage;
    private Image worldMapImage;
    private Image mapMarkerImage;
    private Image[] chargeGaugeImages;
    private byte chargeLevel;
    public static Image[] chargeBurstFrames;
    public static Image commonImage1;
    public static Image buttonImage;
    public static Image commonImage3;
    public static Image commonImage4;
    public static Image commonImage5;
    public static Image barImage;
    public static Image commonImage7;
    public static Image boxIndexImage;
    public static Image[] bulletImages;
    public static Image logoImage;
    public static Image titleImage;
    public static Image[] barImages;
    public static Image minimapImage;
    public static Image[] loadingImages;
    public static Image[] armorImages;
    public static Image listImage;
    public static Image castEffectImage;
    public static Image[] skillEffectImages;
    public static Image blueEffectImage;
    public static Image redEffectImage;
    public static Image levelEffectImage;
    public static Image arrowImage;
    public static Image digitImage;
    public static Image[] boxImages;
    public static Image slotCursorImage;
    public static Image iconSheetImage;
    public static Image moneyImage;
    public static Image equipmentIconImage;
    public static Image[] equipmentScreenImages;
    public static Image[] iconFrames;
    public static Image hudPanelImage;
    public static Image[] scrollBarImages;
    public static Image effectImageA;
    public static Image effectImageB;
    public static Image effectImageC;
    public static Image[] roadImages;
    public static Image[] spriteSet2;
    public static Image[] floorImages;
    public static Image[] cloudImages;
    public static Image[] spriteSet5;
    public static Image[] rockImages;
    public static Image[] houseImages;
    public static Image[] signImages;
    public static Image[] menuImages;
    public static byte soundSetting;
    public byte[][] lowerTiles;
    public byte[][] upperTiles;
    public static byte levelCap;
    public static byte[] spriteBytes;
    public Image tileSheetImage;
    public static Actor hero;
    public static int actorCount;
    public static int effectCount;
    public static Actor[] actors;
    public static SkillEffect[] effects;
    public int cameraX;
    public int cameraY;
    public int mapCols;
    public int mapRows;
    public int tileWidth;
    public int tileHeight;
    public int viewColumns;
    public int viewRows;
    public static byte battleState;
    private boolean blockedByTile;
    private boolean blockedByHero;
    public int mapReadIndex;
    public int lastTileIndex;
    public int lastActorId;
    public int frameCounter;
    public int cursorIndex;
    public static String[] dialogLines;
    /**
     * A final field with no initializer, so its value is fixed once in a static initializer and
     * cannot change at run time.
     */
    public static final int listTextBottom;
    public static int dialogWidth;
    public static int dialogHeight;
    private byte itemColorCode;
    public int animStep;
    public boolean keyPending;
    public int pressedKeyCode;
    public int damageDealt;
    public int damageTaken;
    public boolean changingMap;
    public static int deviceType;
    /**
     * Final like the other tables, so the field always refers to the same array once set, while
     * its bytes remain writable.
     */
    public static final byte[] deviceKeyCodes;
    public static final byte[] translatedKeyCodes;
    public AudioManager bannerPanel;
    public AudioManager skillsPanel;
    public static AudioManager tipPanel;
    public static AudioManager helpPanel;
    public AudioManager heroMenuPanel;
    public AudioManager statusPanel;
    public AudioManager equipmentPanel;
    public AudioManager itemsPanel;
    public AudioManager shopPanel;
    public AudioManager taskPanel;
    public AudioManager craftingPanel;
    public static final byte[][] equipmentShopStock;
    public static final byte[] itemShopStock;
    public static byte[] wornEquipment;
    public static byte[] bagPage;
    public static byte[] bagSlots;
    public static byte[] itemBoxPage;
    public static byte[] itemBox;
    public static byte[] shopPage;
    private static byte[] craftingPage;
    private static byte[] craftingSlots;
    public static int equipmentFocus;
    public static int bagCursor;
    public static int bagScroll;
    public static int itemBoxScroll;
    public static int itemOrSkillCursor;
    public static int buttonFocus;
    public static int leftListCursor;
    public static int leftListScroll;
    public static int rightListCursor;
    public static int rightListScroll;
    public boolean firstGameStart;
    public int textScrollY;
    public int scrollStep;
    public static int framePainted;
    public boolean canMove;
    public boolean hasSaveRecord;
    public static int scriptState;
    private static String[] scriptLines;
    private static int scriptLineCount;
    private static int scriptLine;
    public static Actor2[] heroes;
    private static int nextVariableSlot;
    private static int variableCount;
    private boolean firstRun;
    public String[] triggerScripts;
    public int[] triggerTiles;
    public static byte heroKind;
    public static String message;
    public static byte difficulty;
    private byte highlightedQuickBox;
    private byte selectedQuickSlot;
    private byte[] quickSlots;
    private byte[] visibleQuickSlots;
    private static byte[] learnedSkills;
    public static int comboCount;
    public static boolean gameOver;
    public static boolean chargeReleased;
    private byte offerPhase;
    private int comboTimer;
    public static byte restoreResult;
    private int fadeFrame;
    private boolean flashPending;
    public static byte[] questFlags;
    public static byte[] taskProgress;
    public static byte[] npcStates;
    private Image[] foregroundImages;
    public int blinkPhase;
    public Image chargeEffectImage;
    public int wipeOriginX;
    public int wipeOriginY;
    public int wipeCellWidth;
    public int wipeCellHeight;
    public Image mapImage2;

	static {
		String[] craftOptions = {"合成", "取消"};
		notEnoughItemsText = "物品不足";
		itemUnchangedText = "物品无变化";
		itemStatsRaisedText = "物品属性增加";
		itemsFullText = "物品已满";
		importMenu = new String[]{"导入", "取消"};
		removeMenu = new String[]{"移出", "取消"};
		equipSlotNames = new String[]{"头盔", "武器", "胸甲", "首饰", "装备"};
		screenTitles = new String[]{"物品店铺", "装备店铺", "物品合成", "使用道具", "当前任务"};
		buyMenu = new String[]{"买进", "取消"};
		sellMenu = new String[]{"卖出", "取消"};
		useMenu = new String[]{"使用", "取消"};
		unequipMenu = new String[]{"卸下", "取消"};
		systemMenu = new String[]{"返回游戏", "声音：", "保存游戏", "退出游戏"};
		offOnLabels = new String[]{"关", "开"};
		attrLabels = new String[]{"属性", "说明"};
		bonusLabels = new String[]{"生命", "攻击", "防御", "幸运", "等级"};
		hpMpLabels = new String[]{"血", "内力"};

		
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

		equipmentDrops = new byte[] {0, 1, 3, 8, 9, 8, 13 };
		consumableDrops = new byte[] {0, 1, 2,  3, 4, 5, 6  };
		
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
		
		// Seven consumables; the values 0 to 6 in consumableDrops cover exactly these rows.
		consumableTexts = new String[][] { { "补血丹", "使用物品", "用灵芝，花露水等制作而成，能迅速恢复血气" },
				                 { "还魂丹", "使用物品", "将鹿茸，人参等珍贵物品混合，再加以灵芝，露水制作成的珍贵药材，迅速恢复血气，效果比小血瓶更加明显。" },
                     { "回天丹", "使用物品", "用千年人参，千年灵芝，蟒蛇血，雪蛤混合兰花晨露制作而成的强力恢复药水，练制极为不易，是少见的宝物。" },
                     { "回程卷", "使用物品", "太上老君炼炉之精品，在任何地方使用均可瞬间返回昭露寺。" },
                     { "唤灵丹", "使用物品", "回复体力，使人精神爽，发挥更大的威力。" },
                     { "兰花丹", "使用物品", "可以迅速恢复体气，效果比中瓶更好。" },
                     { "补天丹", "使用物品", "雪兰中提练的极品，是药中王后，是百年一得的宝药。" }, };
		
		// Seven rows, matching the length of equipmentDrops, consumableDrops and the other
		// seven-entry tables.
		consumableStats = new int[][] { { 0, 30, 0, 0, 0, 10},
				                 { 0, 60, 0, 0, 0, 20},
				                 { 0, 100, 0, 0, 0, 30},
				                 { 3, 0, 0, 0, 0, 20},
				                 { 1, 0, 0, 0, 20, 15},
				                 { 1, 0, 0, 0, 30, 20},
				                 { 1, 0, 0, 0, 60, 30},
				       };
		
	    // MIDP constants: proportional face (64), plain style (0), small size (8). Both fonts are
	    // built with the same arguments.
	    smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	    // This must run after font is assigned, and listTextBottom below reads it.
	    lineHeight = font.getHeight();
	    font.charWidth('中');

	    random = new Random();
	    soundSetting = 1;

	    levelCap = 28;
	    
	    actors = new Actor[60];
	    effects = new SkillEffect[90];
	    battleState = 20;
	    // Derived from the font height; for example, a 16-pixel line gives 16 * 5 + 26 = 106.
	    listTextBottom = (lineHeight * 5) + 26;
	    deviceKeyCodes = new byte[] { 1, 6, 2, 5, 20, 22, 21 };
	    translatedKeyCodes = new byte[] { -1, -2, -3, -4, -5, -6, -7 };
	    // Each row holds ten of the item ids that statTable and itemTable have rows for (0 to 15).
	    equipmentShopStock = new byte[][] { { 0, 1, 2, 5, 7, 8, 9, 10, 13, 14 }, { 2, 3, 4, 7, 8, 9, 11, 12, 14, 15 } };
	    itemShopStock = new byte[] { 0, 1, 2, 3, 4, 5, 6 };
	    craftingPage = new byte[4];
	    craftingSlots = new byte[4];
	    framePainted = 0;
	    
	    scriptLines = new String[100];
	    
	    heroes = new Actor2[4];
	    
	    heroKind = 0;
	    message = "";

	    questFlags = new byte[5];
	    taskProgress = new byte[5];
	    npcStates = new byte[12];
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
		RecordStore recordStore = null;
		try {
			// Passing true creates the store, because the call above has just removed it.
			recordStore = RecordStore.openRecordStore("rmss6", true);
			
			byte[] dbData = new byte[1];
			// Only level is stored; mode and the other state are not written.
			dbData[0] = level;
			
			// In a freshly created store the first record gets ID 1, which is where a reader will
			// find the level.
			recordStore.addRecord(dbData, 0, dbData.length);
			recordStore.closeRecordStore();
		} catch (RecordStoreException ex) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

    /**
     * Splits text at each ch and also wherever the next character would push the line past width
     * in font. The separator itself is dropped. A leading ch gives an empty line, and a trailing
     * ch adds no extra line. Each line holds at least one character, even if that character alone
     * is wider than width.
     */
    private static String[] wrapText(String text, int width, Font font, char ch)
    {
        Vector vLine = new Vector();
        int start = 0;
        final int end = text.length(); // 文本的结束
        lab0: while (start < end) // 换行循环
        {
            if (text.charAt(start) == ch) {
                // 如果第一个就是分隔符就继续
                vLine.addElement("");
                start++;
                continue;
            }
            // 循环找一行
            for (int i = 1; start + i < end; i++) {
                // 如果是分隔符就换行
                if (text.charAt(start + i) == ch) {
                    vLine.addElement(text.substring(start, start + i));
                    start += (i + 1);
                    continue lab0;
                }
                // 如果一行的宽度大于width了就换行
                if (font.charsWidth(text.toCharArray(), start, i + 1) > width) {
                    vLine.addElement(text.substring(start, start + i));
                    start += i;
                    continue lab0;
                }
            }
            // 说明已经到头
            vLine.addElement(text.substring(start));
            break;
        }
        int i = vLine.size();
        String[] str = new String[i];
        for (int j = 0; j < i; j++) {
            str[j] = (String) vLine.elementAt(j);
        }
        return str;
    }

    private static final int FPS = 20;

    public GameCanvas()
    {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        messages = new String[]
        {
            "\u63090\u952e\u8fdb\u5165\u77ed\u4fe1\u8d2d\u4e70\n",
            "\u6e38\u620f\u5e01\u53ef\u4ee5\u5728\u88c5\u5907\u548c\u7269\u54c1\u5546\u5e97\u4e2d\u8d2d\u4e70\u88c5\u5907\u548c\u9053\u5177\u7269\u54c1\u3002\n\u53ea\u9700\u53d1\u90011\u6761\u77ed\u4fe1\u79d8\u7c4d\uff082\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\n\u5373\u53ef\u83b7\u5f97400\u91d1\u5e01\uff0c\u662f\u5426\u53d1\u9001\uff1f\n",
            "\u795d\u60a8\u6e38\u620f\u6109\u5feb,\u987a\u5229\u901a\u5173\n",
            "\u6280\u80fd\u70b9\u53ef\u4ee5\u8fc5\u901f\u5b66\u4e60\u9b54\u6cd5\u6280\u80fd,\u8ba9\u4f60\u53d8\u5f97\u66f4\u52a0\u5f3a\u5927\u3002\n\u53ea\u9700\u53d1\u90011\u6761\u77ed\u4fe1\u79d8\u7c4d\uff082\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\n\u5373\u53ef\u83b7\u5f97\u6280\u80fd\u70b9 4\u4e2a\u6280\u80fd\u70b9\uff0c\n \u662f\u5426\u53d1\u9001\uff1f\n",
            "\u7acb\u5373\u63d0\u5347\u4eba\u7269\u7b49\u7ea71\u7ea7\u53ea\u9700\u53d1\u90011\u6761\u77ed\u4fe1\u79d8\u7c4d\uff082\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\n \u662f\u5426\u53d1\u9001\uff1f",
            "\u6218\u6597\u610f\u5916,\u86a9\u5c24\u4e0d\u5e78.\u4e0d\u8fc7\u6ca1\u6709\u5173\u7cfb,\u4e0d\u8fc7\u6ca1\u6709\u5173\u7cfb,\u539f\u5730\u590d\u6d3b,\u54ea\u8dcc\u5012\u54ea\u722c\u8d77\u6765,\u65e0\u9700\u91cd\u5934\u518d\u6765.\n\u53ea\u9700\u53d1\u90011\u6761\u77ed\u4fe1\u79d8\u7c4d\uff082\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\n \u662f\u5426\u53d1\u9001\uff1f"
        };
        magicStats = new byte[][]
        {
            {0, 3, 0, 20, 5},
            {0, 10, 0, 20, 10},
            {0, 20, 0, 20, 20},
            {3, 10, 10, 20, 1},
            {4, 15, 12, 30, 2},
            {5, 18, 15, 40, 3},
            {6, 10, 10, 20, 1},
            {7, 15, 12, 30, 2},
            {8, 18, 15, 40, 3},
            {9, 10, 10, 20, 1},
            {10, 15, 12, 30, 2},
            {11, 18, 15, 40, 3},
            {12, 20, 20, 50, 5},
            {13, 20, 20, 50, 5},
            {14, 20, 20, 50, 5},
            {15, 30, 30, 80, 7}
        };
        cursorIndex = 0;
        firstGameStart = true;
        textScrollY = 0;
        scrollStep = -4;
        canMove = true;
        hasSaveRecord = false;
        firstRun = true;
        blinkPhase = -176;
        wipeOriginX = 8;
        wipeOriginY = 8;
        wipeCellWidth = 0;
        wipeCellHeight = 0;
        setFullScreenMode(true);
        if(font.charWidth('\u4e2d') != 0)
            font.charWidth('\u4e2d');
        screenWidth = 240;
        screenHeight = getHeight();
        highlightedQuickBox = 3;
        message2 = "00000000000";
        title = "1060000000";
        // The store is opened without creating it, so a missing store throws a
        // RecordStoreException and the default applies. Only the first byte of record 1 is read.
        try
        {
            RecordStore rs = RecordStore.openRecordStore("rmss6", false);
            level = rs.getRecord(1)[0];
            rs.closeRecordStore();
        }
        catch(RecordStoreException rse)
        {
            level = 0;
        }
        try
        {
            RecordStore rs = RecordStore.openRecordStore("lvbuwudi", false);
            mode = rs.getRecord(1)[0];
            rs.closeRecordStore();
        }
        catch(RecordStoreException rse)
        {
            mode = 0;
        }
        // Only these three reported heights change the logical height and deviceType. Any other
        // height keeps getHeight(), and deviceType keeps its current static value. The width is
        // always forced to 240.
        if(screenHeight == 182)
        {
            deviceType = 1;
            screenHeight = 204;
        }
        else
        if(screenHeight == 144)
        {
            deviceType = 0;
            screenHeight = 208;
        }
        else
        if(screenHeight == 220)
        {
            deviceType = 2;
            screenHeight = 220;
        }
        try
        {
            RecordStore rs = RecordStore.openRecordStore("payCY2", false);
            paidFlag = rs.getRecord(1)[0];
            rs.closeRecordStore();
        }
        catch(RecordStoreException rse)
        {
            paidFlag = 1;
        }
        currentTaskLabel = "\u3010\u5f53\u524d\u4efb\u52a1\u3011";
        taskName = "\u7d2b\u971e\u5c71\u89e3\u5492";
        taskHintText = "\n\u3010\u4efb\u52a1\u63d0\u793a\u3011\u65cf\u957f\u662f\u6751\u4e2d\u6700\u6709\u5a01\u671b\u7684\u4eba\u3002\u4ed6\u4f1a\u544a\u8bc9\u60a8\u5177\u4f53\u60c5\u51b5\u7684\u3002\u54e6\uff0c\u7d2b\u971e\u5c71\u5728\u4e1c\u5317\u65b9\u5411\u3002\u63090\u952e\u53ef\u4ee5\u770b\u5230\u4e16\u754c\u5730\u56fe";
        wornEquipment = new byte[4];
        bagSlots = new byte[36];
        itemBox = new byte[36];
        soundPromptImage = loadImage("/sound.png");
        logoImage = loadImage("/logo.png");
        listImage = loadImage("/list.png");
        if(menuArrowImage == null)
            menuArrowImage = loadImage("/arr.png");
        if(menuTextImage == null)
            menuTextImage = loadImage("/txt.png");
        skillEffectImages = new Image[13];
        for(int i = 0; i < skillEffectImages.length; i++)
        {
            try
            {
                skillEffectImages[i] = new SpriteSheet(1, getClass().getResourceAsStream(new StringBuffer().append("/mag").append(i).append(".png").toString()), screenWidth, screenHeight).getFrame(0);
            }
            catch(IOException e) { }
        }
        if(redEffectImage == null)
            redEffectImage = loadImage("/ered.png");
        if(blueEffectImage == null)
            blueEffectImage = loadImage("/eblue.png");
        if(levelEffectImage == null)
            levelEffectImage = loadImage("/elev.png");
        iconFrames = new Image[2];
        for(int i = 0; i < iconFrames.length; i++)
        {
            iconFrames[i] = loadImage(new StringBuffer().append("/k").append(i).append(".png").toString());
        }
        armorImages = new Image[1];
        try
        {
            armorImages[0] = new SpriteSheet(1, getClass().getResourceAsStream("/gm.png"), screenWidth, screenHeight).getFrame(0);
        }
        catch(IOException e) { }
        if(mapImage2 == null)
        {
            mapImage2 = loadImage("/rb.png");
        }
        equipmentScreenImages = new Image[2];
        try
        {
            // One IOException stops the loop, so the remaining frames and equipmentIconImage stay null.
            for(int i = 0; i < equipmentScreenImages.length; i++)
                equipmentScreenImages[i] = new SpriteSheet(1, getClass().getResourceAsStream("/rs.png"), screenWidth, screenHeight).getFrame(i);
            equipmentIconImage = new SpriteSheet(1, getClass().getResourceAsStream("/eq.png"), screenWidth, screenHeight).getFrame(0);
        }
        catch(IOException e) { }
        scrollBarImages = new Image[2];
        for(int i = 0; i < scrollBarImages.length; i++)
            scrollBarImages[i] = loadImage(new StringBuffer().append("/boxprocess").append(i).append(".png").toString());
        if(slotCursorImage == null)
        {
            slotCursorImage = loadImage("/boxindex.png");
        }
        craftButtonImages = new Image[3];
        for(int i = 0; i < craftButtonImages.length; i++)
        {
            craftButtonImages[i] = loadImage(new StringBuffer().append("/s").append(i).append(".png").toString());
        }
        loadMusic();
        titleImage = loadImage("/title.png");
        phase = 1;
        // Clears entries left by an earlier instance, because actors and effects are static and
        // outlive the canvas.
        for(int i = 0; i < actors.length; i++)
            actors[i] = null;
        for(int i = 0; i < effects.length; i++)
        {
            effects[i] = null;
        }
        frameDelay = FPS;
        // The thread starts last, so run() sees every field set above, including phase 1.
        gameThread = new Thread(this);
        gameThread.start();
    }

    private void loadMusic()
    {
        players = new Player[3];
        // A player that fails to load stays null. startPlayer and stopAllPlayers catch every
        // exception, so a missing sound is skipped silently.
        try
        {
            if(players[0] == null)
            {
                // A resource name without a leading '/' is resolved against this class's package.
                players[0] = Manager.createPlayer(getClass().getResourceAsStream("0.mid"), "audio/midi");
                players[0].realize();
            }
        }
        catch(Exception e) { }
        for(int i = 1; i < 3; i++)
        {
            try
            {
                players[i] = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append(i).append(".wav").toString()), "audio/x-wav");
                players[i].realize();
            }
            catch(Exception e) { }
        }
        try
        {
            // A loop count of -1 makes the MIDI track repeat until it is stopped.
            players[0].setLoopCount(-1);
        }
        catch(Exception ex) { }
    }

    private static void playMusic(int soundIndex)
    {
        // Nothing plays unless soundSetting is 1. Every other player is stopped before one starts, so
        // only one sound plays at a time. Numbers other than 0 to 2 are ignored.
        if(soundSetting == 1)
        {
            switch(soundIndex)
            {
                case 0:
                    stopAllPlayers();
                    startPlayer(0);
                    break;

                case 1:
                    stopAllPlayers();
                    startPlayer(1);
                    break;

                case 2:
                    stopAllPlayers();
                    startPlayer(2);
                    break;

                default:
                    break;
            }
        }
    }

    private static void startPlayer(int index)
    {
        try
        {
            players[index].start();
        }
        catch(Exception e) { }
    }

    private static void stopAllPlayers()
    {
        for(int i = 0; i < 3; i++)
        {
            try
            {
                players[i].stop();
            }
            catch(Exception e) { }
        }
    }
//    invoke when entering this Canvas
    public final void showNotify()
    {
        framePainted = 1;
    }
//    invoke when leaving this Canvas
    public final void hideNotify()
    {
        // Sound is stopped only once phase has reached 2, and never on deviceType 3.
        if(phase >= 2 && deviceType != 3)
            stopAllPlayers();
        framePainted = 1;
        // Calls keyReleased with pressedKeyCode, as if that key had been let go while the canvas was
        // hidden.
        keyReleased(pressedKeyCode);
    }

    private static int translateKey(int keyCode)
    {
        // On deviceType 1 the sign of the key code is ignored and the code is mapped through the
        // parallel arrays deviceKeyCodes and translatedKeyCodes. A code with no match still goes through
        // the -11 check below.
        if(deviceType == 1)
        {
            keyCode = Math.abs(keyCode);
            for(int i = 0; i < deviceKeyCodes.length; i++)
                if(keyCode == deviceKeyCodes[i])
                    return translatedKeyCodes[i];
        }
        // Applies on every device, so -11 is always reported as -7.
        if(keyCode == -11)
            keyCode = -7;
        return keyCode;
    }
    private void loadSpriteData()
    {
        spriteBytes = stagePack.getBytes("/spr.spr");
        // the first two bytes hold the entry count
        spriteDataKeys = new String[(spriteBytes[0] << 8) + (spriteBytes[1] & 0x000000FF)];
        spriteDataValues = new String[(spriteBytes[0] << 8) + (spriteBytes[1] & 0x000000FF)];
        loadStringTable("/spr.sps", spriteDataKeys, spriteDataValues);
    }

    public static void setTaskText(int taskId)
    {
        switch(taskId)
        {
            case 1:
                taskName = "\u7d2b\u971e\u5c71\u89e3\u5492";
                taskHintText = "\n\u3010\u4efb\u52a1\u63d0\u793a\u3011\u65cf\u957f\u662f\u6751\u4e2d\u6700\u6709\u5a01\u671b\u7684\u4eba\u3002\u4ed6\u4f1a\u544a\u8bc9\u60a8\u5177\u4f53\u60c5\u51b5\u7684\u3002\u54e6\uff0c\u7d2b\u971e\u5c71\u5728\u4e1c\u5317\u65b9\u5411\u3002\u63090\u952e\u53ef\u4ee5\u770b\u5230\u4e16\u754c\u5730\u56fe";
                break;
            case 2:
                taskName = "\u6536\u590d\u4e5d\u9ece\u6751";
                taskHintText = "\n\u3010\u4efb\u52a1\u63d0\u793a\u3011\u65cf\u957f\u6b63\u4e3a\u5931\u5730\u4e5d\u9ece\u6751\u82e6\u607c\u4e0d\u5df2\u3002\u4e5d\u9ece\u65cf\u5728\u897f\u8fb9\u3002\u63090\u952e\u53ef\u4ee5\u770b\u5230\u4e16\u754c\u5730\u56fe";
                break;
            case 3:
                taskName = "\u62ef\u6551\u4e5d\u5144\u5f1f";
                taskHintText = "\n\u3010\u4efb\u52a1\u63d0\u793a\u3011\u65cf\u957f\u5df2\u7ecf\u4e3a\u60a8\u7684\u62ef\u6551\u884c\u52a8\u505a\u597d\u4e86\u8be6\u7ec6\u7684\u8ba1\u5212\u3002\u5730\u4e0b\u7262\u623f\u5728\u4e1c\u8fb9\uff0c\u5206\u4e3a\u4e24\u5c42\u3002\u63090\u952e\u53ef\u4ee5\u770b\u5230\u4e16\u754c\u5730\u56fe";
                break;
            case 4:
                taskName = "\u51fb\u9000\u65f1\u9b43";
                taskHintText = "\n\u3010\u4efb\u52a1\u63d0\u793a\u3011\u65cf\u957f\u6709\u597d\u6d88\u606f\u544a\u8bc9\u60a8\u3002\u9ec4\u6cb3\u6e21\u53e3\u5728\u5357\u8fb9\u3002\u63090\u952e\u53ef\u4ee5\u770b\u5230\u4e16\u754c\u5730\u56fe";
                break;
            case 5:
                taskName = "\u9010\u9e7f\u4e2d\u539f";
                taskHintText = "\n\u3010\u4efb\u52a1\u63d0\u793a\u3011\u9010\u9e7f\u5728\u4e1c\u5357\u65b9\u5411\u3002\u63090\u952e\u53ef\u4ee5\u770b\u5230\u4e16\u754c\u5730\u56fe";
                break;
            default:
                break;
        }
    }

    // splits '|'-terminated entries, alternating between keys and values
    private static void loadStringTable(String name, String[] keys, String[] values)
    {
        String content = null;
        if(stagePack != null)
        {
            content = stagePack.getText(name);
        }
        // Falls back to commonPack both when stagePack is null and when it returned no text.
        if(content == null)
        {
            content = commonPack.getText(name);
        }
        int pairIdx = 0;
        int segStart = 0;
        // Every '|' ends one segment. Even segments are keys and odd ones are values, both stored
        // at pairIdx / 2, so the arrays need room for half the segments, rounded up. Text after
        // the last '|' is ignored.
        for(int i = 0; i < content.length(); i++)
        {
            if(content.charAt(i) != '|')
            {
                continue;
            }
            if(pairIdx % 2 == 0)
            {
                keys[pairIdx / 2] = new String(content.substring(segStart, i));
            }
            else
            {
                values[pairIdx / 2] = new String(content.substring(segStart, i));
            }
            pairIdx++;
            segStart = i + 1;
        }
    }

    /**
     * Returns null when the image cannot be created, so any image loaded this way may be null.
     */
    private static Image loadImage(String path)
    {
        try
        {
            Image img = Image.createImage(path);
            return img;
        }
        catch(Exception e)
        {
            System.out.println(new StringBuffer().append("Not find Image ").append(path).toString());
            return null;
        }
    }
    private void openTitleMenu()
    {
        clearScript();
        scriptState = 5;
        frameCounter = 0;
        logoImage = null;
        // The title image may have been freed earlier, so it is reloaded if needed.
        if(titleImage == null)
            titleImage = loadImage("/title.png");
        checkSaveRecord();
        cursorIndex = 0;
        // Set last so the new phase starts only after the save check.
        phase = 2;
    }

    private void checkSaveRecord()
    {
        try
        {
            RecordStore rs;
            // Opening with create true makes an empty store if none exists, so a first run reports
            // no record. Any other failure leaves hasSaveRecord as it was.
            rs = RecordStore.openRecordStore("HWRMS", true);
            if(rs.getNumRecords() > 0)
            {
                hasSaveRecord = true;
                System.out.println("haveRecord");
            }
            else
            {
                hasSaveRecord = false;
                System.out.println("NORecord");
            }
            rs.closeRecordStore();
        }
        catch(Exception exception) { }
    }

    private static int findVariableIndex(String variableName)
    {
        // Only the first variableCount heroes are searched. The match ignores case and returns the
        // first hit, or -1 if none matches.
        for(int i = 0; i < variableCount; i++)
        {
            if(heroes[i].name.toLowerCase().toString().compareTo(variableName.toLowerCase()) == 0)
                return i;
        }
        return -1;
    }

    private boolean evaluateComparison(String cond)
    {
        int operand1 = 0;
        int operand2 = 0;
        String startFlag = null;
        int count = 0;
        String expr[] =
        {
            "<",
            "=", ">", "!",
            "]", "["
        };
        int opIndex = 0;
        int index = -1;
        for(int i = 0; i < expr.length; i++)
        {
            // Operators are tried in the order of expr, not by where they occur in cond, so the
            // first listed symbol present decides the split. "]" tests greater-or-equal and "["
            // tests less-or-equal. With no operator at all the condition is false.
            if((index = cond.indexOf(expr[i])) >= 0)
            {
                opIndex = i;
                break;
            }
        }
        if(index == -1)
        {
            return false;
        }
        startFlag = cond.substring(0, index);
        operand1 = getVariable(startFlag);
        startFlag = cond.substring(index + 1, cond.length());
        operand2 = getVariable(startFlag);
        // in this case 2nd operand is not a variable
        if(findVariableIndex(startFlag) < 0)
        {
            operand2 = toInt(startFlag);
        }
        switch(opIndex)
        {
            case 0:
                if(operand1 < operand2)
                {
                    return true;
                }
                break;
            case 1:
                if(operand1 == operand2)
                {
                    return true;
                }
                break;
            case 2:
                if(operand1 > operand2)
                {
                    return true;
                }
                break;
            case 3:
                if(operand1 != operand2)
                {
                    return true;
                }
                break;
            case 4:
                if(operand1 >= operand2)
                {
                    return true;
                }
                break;
            case 5:
                if(operand1 <= operand2)
                {
                    return true;
                }
                break;
            default:
                return true;
        }
        return false;
    }


   // Evaluates a condition that may join two comparisons with "&&" or "||".
   private boolean evalCondition(String condition) {
      String[] operators = {"&&", "||"};
      int pos = -1;
      int opIndex = -1;
      for (int i = 0; i < operators.length; i++) {
         if ((pos = condition.indexOf(operators[i])) >= 0) {
            opIndex = i;
            break;
         }
      }
      if (opIndex >= 0) {
         String left = condition.substring(0, pos).trim();
         String right = condition.substring(pos + 2, condition.length()).trim();
         if (opIndex == 0) {
            if (evaluateComparison(left) && evaluateComparison(right)) {
               return true;
            }
            return false;
         }
         if (!evaluateComparison(left) && !evaluateComparison(right)) {
            return false;
         }
         return true;
      }
      return evaluateComparison(condition);
   }

   /**
    * The caller lowercases the name. Unrecognised names give 7, the same value as "d_l".
    */
   private static int parseDirection(String name) {
      int direction = 7;
      if (name.compareTo("u_l") == 0) {
         direction = 5;
      } else if (name.compareTo("u_r") == 0) {
         direction = 6;
      } else if (name.compareTo("d_l") == 0) {
         direction = 7;
      } else if (name.compareTo("d_r") == 0) {
         direction = 8;
      }
      return direction;
   }

   // Returns the value of a script variable, or -1 if there is none with that name.
   private static int getVariable(String name) {
      for (int i = 0; i < variableCount; i++) {
         if (heroes[i].name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
            return heroes[i].value;
         }
      }
      return -1;
   }

   private static int toInt(String text) {
      return Integer.valueOf(text).intValue();
   }

   // Returns the comma-separated argument at the given 1-based index, trimmed, past the command character.
   private static String getArgument(String command, int index) {
      String args;
      if ((args = new String(command.substring(1, command.length()).trim())).length() <= 0) {
         return null;
      }
      String list;
      return getField(list = new StringBuffer(String.valueOf(args)).append(",").toString(), index, ",").trim();
   }

   /**
    * A variable name yields its value and anything else is parsed as an integer, so non-numeric
    * text throws NumberFormatException.
    */
   private int getIntArgument(String command, int index) {
      String arg;
      if (findVariableIndex(arg = getArgument(command, index).trim()) >= 0) {
         return getVariable(arg);
      }
      return toInt(getArgument(command, index));
   }

   private static String getField(String text, int index, String separator) {
      int start = fieldStart(text, index, separator);
      int end = fieldEnd(text, index, separator);
      return new String(text.substring(start, end));
   }

   /**
    * Returns the position just after separator index-1, or -1 when the text has fewer separators
    * than that.
    */
   private static int fieldStart(String text, int index, String separator) {
      if (index == 1) {
         return 0;
      }
      int pos = 0;
      int field = 1;
      do {
         int found;
         if ((found = text.indexOf(separator, pos)) == -1) {
            return -1;
         }
         field++;
         pos = found + separator.length();
      } while (field != index);
      return pos;
   }

   /**
    * Returns the position of separator number index, or the text length when there are fewer.
    */
   private static int fieldEnd(String text, int index, String separator) {
      int field = 0;
      int found;
      for (int pos = 0; (found = text.indexOf(separator, pos)) != -1; pos = found + separator.length()) {
         if (++field == index) {
            return found;
         }
      }
      return text.length();
   }

   /**
    * Runs at most one script line per frame while scriptState is 3, and sets it to 5 once the last
    * line has run.
    */
   private void stepScript() {
      if (scriptState == 3) {
         if (scriptLine < scriptLineCount) {
            // A line starting with '1' loads a new script, and loadScript resets scriptLine to 0,
            // so incrementing afterwards would skip the new script's first line.
            if (scriptLines[scriptLine].charAt(0) == '1') {
               executeCommand(scriptLines[scriptLine]);
               return;
            }
            executeCommand(scriptLines[scriptLine]);
            scriptLine++;
            return;
         }
         clearScript();
         scriptState = 5;
      }
   }

   // Runs one script line; the first character selects the command.
   private void executeCommand(String command) {
      // Lines ending in ':' are labels, found only by gotoLabel, and do nothing when executed.
      if (command.charAt(command.length() - 1) == ':') {
         return;
      }
      switch (command.charAt(0)) {
         case '0':
            showDialog(getArgument(command, 1));
            return;
         case '1':
            {
               loadScript(stagePack, getArgument(command, 1));
               return;
            }
         case '2':
            showNarration(getArgument(command, 1));
            return;
         case '3':
            {
               loadMap(getArgument(command, 1), getArgument(command, 2));
               return;
            }
         case '4':
            {
               addSprite(getIntArgument(command, 1), parseDirection(getArgument(command, 2).toLowerCase()),
                     getIntArgument(command, 3), getIntArgument(command, 4), getArgument(command, 5), getArgument(command, 6));
               return;
            }
         case '5':
            hero.setDirection(parseDirection(getArgument(command, 1).toLowerCase()));
            return;
         case '6':
            {
               int actorId;
               findSprite(actorId = getIntArgument(command, 1)).facing = (byte) parseDirection(getArgument(command, 2).toLowerCase());
               return;
            }
         case '7':
            updateState();
            return;
         case '8':
            placeHero(getIntArgument(command, 1), getIntArgument(command, 2));
            return;
         case '9':
            {
               getArgument(command, 1);
               showBanner(getArgument(command, 2), getIntArgument(command, 3));
               return;
            }
         // Takes the form "name = value" or "name = a op b", where each operand is a variable name
         // or an integer literal. Only one operator is used: the first of + - * / % that appears
         // after the value's first character, so a leading minus belongs to the literal.
         case ':':
            {
               // Assignment: name = value, or name = a op b
               String[] operators = {"+", "-", "*", "/", "%"};
               String expression;
               int target = findVariableIndex(getField(expression = command.substring(1, command.length()), 1, "=").trim());
               // 61 is the character code of '='.
               int equalsPos = expression.indexOf(61);
               int valuePos = equalsPos + 1;
               while (expression.charAt(valuePos) == ' ') {
                  valuePos++;
               }
               int opPos = 0;
               int opIndex = -1;
               for (int i = 0; i < operators.length; i++) {
                  if ((opPos = expression.indexOf(operators[i], valuePos + 1)) >= 0) {
                     opIndex = i;
                     break;
                  }
               }
               if (opIndex >= 0) {
                  String leftText = expression.substring(equalsPos + 1, opPos).trim();
                  String rightText = expression.substring(opPos + 1, expression.length()).trim();
                  int left = getVariable(leftText);
                  if (findVariableIndex(leftText) < 0) {
                     left = toInt(leftText);
                  }
                  int right = getVariable(rightText);
                  if (findVariableIndex(rightText) < 0) {
                     right = toInt(rightText);
                  }
                  int result = 0;
                  switch (opIndex) {
                     case 0:
                        result = left + right;
                        break;
                     case 1:
                        result = left - right;
                        break;
                     case 2:
                        result = left * right;
                        break;
                     case 3:
                        // Division or remainder by zero stores 0 and prints an error instead of
                        // throwing.
                        if (right != 0) {
                           result = left / right;
                           break;
                        }
                        System.out.println("cmd error!");
                        break;
                     case 4:
                        if (right != 0) {
                           result = left % right;
                           break;
                        }
                        System.out.println("cmd error!");
                        break;
                     default:
                        break;
                  }
                  heroes[target].value = result;
                  return;
               }
               String valueText;
               if (findVariableIndex(valueText = expression.substring(equalsPos + 1, expression.length()).trim()) >= 0) {
                  heroes[target].value = getVariable(valueText);
                  return;
               }
               heroes[target].value = toInt(valueText);
               return;
            }
         // A false condition moves scriptLine onto the first "<" line that follows, and stepScript
         // then steps past it. Conditions do not nest, because the first "<" always closes the
         // block. With no "<" the script runs to its end. A true condition falls through, and its
         // "<" line later does nothing.
         case ';':
            // Condition: when false, skip ahead to the closing "<" line
            if (!evalCondition(getArgument(command, 1))) {
               for (int line = scriptLine; line < scriptLineCount; line++) {
                  if (scriptLines[line].compareTo("<") == 0) {
                     return;
                  }
                  scriptLine++;
               }
               return;
            }
            break;
         case '<':
            return;
         case '=':
            gotoLabel(getArgument(command, 1));
            return;
         case '>':
            scriptState = 5;
            clearScript();
            return;
         case '?':
            addVariable(getArgument(command, 1), getIntArgument(command, 2));
            return;
         case '@':
            return;
         case 'A':
            return;
         case 'B':
            return;
         case 'C':
            changeMode(getIntArgument(command, 1));
            return;
         case 'D':
            return;
         case 'E':
            return;
         case 'F':
            return;
         case 'G':
            return;
         case 'H':
            giveItem(getIntArgument(command, 1));
            return;
         case 'I':
            removeItem(getIntArgument(command, 1));
            break;
         default:
            break;
      }
   }

   /**
    * There is no check for duplicate names. getVariable returns the first match, so re-declaring a
    * name has no visible effect.
    */
   private static void addVariable(String name, int value) {
      Actor2 variable;
      (variable = new Actor2()).name = name;
      variable.value = value;
      heroes[nextVariableSlot++] = variable;
      variableCount++;
   }

   private static void clearScript() {
      for (int i = 0; i < scriptLineCount; i++) {
         scriptLines[i] = null;
      }
      scriptLine = 0;
      scriptLineCount = 0;
   }

   // Splits the named script into lines; falls back to the common scripts if the source lacks it.
   private boolean loadScript(Dialog source, String name) {
      if (name != null && name.trim().length() > 0) {
         if (source.indexOf(name) < 0) {
            source = commonPack;
         }
         // The trailing '\r' ensures the last line is also stored. Each '\r' stays at the start of
         // the next piece, and trim removes it.
         String text = new StringBuffer(String.valueOf(source.getText(name))).append('\r').toString();
         int start = 0;
         clearScript();
         for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\r') {
               String line = new String(text.substring(start, i).trim());
               start = i;
               if (line.trim().length() > 0) {
                  scriptLines[scriptLineCount++] = line;
               }
            }
         }
         scriptState = 3;
         return true;
      }
      return false;
   }

   /**
    * Matching ignores case and needs the exact text "label:". It leaves scriptLine on the label
    * line so that stepScript continues with the line after it. An unknown label leaves scriptLine
    * unchanged.
    */
   private static void gotoLabel(String label) {
      for (int i = 0; i < scriptLineCount; i++) {
         if (scriptLines[i].toLowerCase()
               .compareTo(new StringBuffer(String.valueOf(label.toLowerCase())).append(":").toString()) == 0) {
            scriptLine = i;
            return;
         }
      }
   }

   /**
    * Game loop: one script step, input, and the per-mode update, then repaint and frame pacing.
    */
   public final void run() {
      while (true) {
         long startTime = System.currentTimeMillis();
         frameCounter++;
         stepScript();
         processPendingKey();
         switch (phase) {
            case 1:
               // The logo loads at frame 50. After frame 100 the loop switches to mode 50 with 80
               // ms frames.
               if (frameCounter != 4 && frameCounter != 5) {
                  if (frameCounter == 50) {
                     logoImage = loadImage("/logo.png");
                     break;
                  }
                  if (frameCounter > 100) {
                     frameDelay = 80;
                     phase = 50;
                  }
               }
               break;
            case 6:
            case 47:
               handlePlayerInput();
               for (int i = 0; i < actorCount; i++) {
                  if (!actors[i].removed && isOnScreen(actors[i])) {
                     // Only actors of kind 20 or more receive effects, and they chase the hero
                     // every second frame.
                     if (actors[i].kind >= 20) {
                        for (int j = 0; j < effectCount; j++) {
                           if (effects[j] != null) {
                              effects[j].checkHits(actors[i]);
                           }
                        }
                     }
                     if (actors[i].kind >= 20 && frameCounter % 2 == 0) {
                        chasePlayer(actors[i]);
                     }
                     attackEnemies(actors[i]);
                  }
               }
               for (int i = 0; i < effectCount; i++) {
                  if (effects[i] != null) {
                     if (effects[i].finished) {
                        // Finished effects leave a null slot without lowering effectCount, which
                        // is why every loop over effects checks for null.
                        effects[i] = null;
                     } else {
                        if (effects[i].animating) {
                           effects[i].advance();
                        }
                        // Kinds 101 and above start animating once their origin is within 30 px
                        // horizontally and 40 px vertically of the hero's position plus offset.
                        // Animating effects are then advanced every frame.
                        if (effects[i].kind >= 101 && Math.abs(effects[i].originX - hero.x - hero.offsetX) < 30
                              && Math.abs(effects[i].originY - hero.y - hero.offsetY) < 40) {
                           effects[i].animating = true;
                        }
                     }
                  }
               }
               comboTimer++;
               // Both counters reset when comboTimer passes (comboCount + 1) * 37, for example
               // after 37 frames when comboCount is 0.
               if (comboTimer > (comboCount + 1) * 37) {
                  comboTimer = 0;
                  comboCount = 0;
               }
               // Slowly regenerate the hero's points
               if (frameCounter % 101 == 0) {
                  if (hero.hp < hero.maxHp) {
                     hero.hp++;
                  }
                  if (hero.mp < hero.maxMp) {
                     hero.mp++;
                  }
               }
               if (phase == 47) {
                  helpFrameCounter++;
                  // Every 11th paused frame shows a hint, and helpTipIndex cycles from 0 to 10.
                  if (helpFrameCounter % 11 == 0 && helpPanel.finished) {
                     showHelp(helpTipIndex);
                     if (helpTipIndex < 10) {
                        helpTipIndex++;
                        break;
                     }
                     helpTipIndex = 0;
                  }
               }
               break;
            case 9:
               dirty = true;
               animStep++;
               break;
            case 46:
               animStep++;
               if (animStep == 50) {
                  // The extra increment moves animStep past 50, so quit is called only once.
                  animStep++;
                  ARPGMIDlet.quit();
               }
               break;
            default:
               break;
         }
         clearFinishedPanels();
         repaint();
         // Wait until the frame has been painted
         while (framePainted == 0) {
            Thread.yield();
         }
         framePainted = 0;
         // Pads each frame to at least frameDelay milliseconds. Longer frames are not shortened.
         while (System.currentTimeMillis() - startTime < frameDelay) {
            Thread.yield();
         }
      }
   }

   /**
    * Draws the text four times, offset one pixel in each direction, in the outline colour, then
    * draws it on top. Anchor 0 means top-left.
    */
   private static void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int textColor) {
      g.setColor(outlineColor);
      g.drawString(text, x - 1, y, 0);
      g.drawString(text, x + 1, y, 0);
      g.drawString(text, x, y - 1, 0);
      g.drawString(text, x, y + 1, 0);
      g.setColor(textColor);
      g.drawString(text, x, y, 0);
   }

   /**
    * The appended '\n' makes sure the final line is also emitted. A '\n' is left out of both
    * neighbouring lines. A character that reaches maxWidth starts the next line. Empty text gives
    * one empty line.
    */
   private static String[] wrapText(String text, int maxWidth) {
      int start = 0;
      int width = 0;
      Vector lines = new Vector();
      String source = new StringBuffer(String.valueOf(text)).append('\n').toString();
      for (int i = 0; i < source.length(); i++) {
         if ((width += smallFont.charWidth(source.charAt(i))) >= maxWidth || source.charAt(i) == '\n') {
            lines.addElement(new String(source.substring(start, i)));
            start = i;
            if (source.charAt(i) == '\n') {
               start++;
            }
            width = 0;
         }
      }
      String[] result = new String[lines.size()];
      for (int i = 0; i < lines.size(); i++) {
         result[i] = (String) lines.elementAt(i);
      }
      return result;
   }

   /**
    * The store is deleted only once the record is built, so a failure while building it keeps the
    * old save. The reopened store is then normally empty, so the data is added as a new record and
    * recordId is updated.
    */
   private void saveRecord() {
      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos;
         (dos = new DataOutputStream(baos)).writeInt(heroes[2].value);
         dos.writeInt(heroes[3].value);
         dos.writeInt(hero.x);
         dos.writeInt(hero.y);
         dos.writeInt(hero.exp);
         dos.writeInt(hero.level);
         dos.writeInt(hero.skillPoints);
         dos.writeInt(hero.hp);
         dos.writeInt(hero.maxHp);
         dos.writeInt(hero.mp);
         dos.writeInt(hero.maxMp);
         dos.writeInt(hero.attack);
         dos.writeInt(hero.defense);
         dos.writeInt(hero.gold);
         dos.writeInt(wornEquipment.length);
         for (int i = 0; i < wornEquipment.length; i++) {
            dos.writeByte(wornEquipment[i]);
            // Each equipment byte is followed by column 6 of its item row. Item id n uses row n-1,
            // and id 0 uses row 0.
            dos.writeByte(statTable[wornEquipment[i] > 0 ? wornEquipment[i] - 1 : wornEquipment[i]][6]);
         }
         dos.writeInt(bagSlots.length);
         for (int i = 0; i < bagSlots.length; i++) {
            dos.writeByte(bagSlots[i]);
            dos.writeByte(statTable[bagSlots[i] > 0 ? bagSlots[i] - 1 : bagSlots[i]][6]);
         }
         dos.writeInt(itemBox.length);
         for (int i = 0; i < itemBox.length; i++) {
            dos.writeByte(itemBox[i]);
         }
         dos.writeInt(learnedSkills.length);
         for (int i = 0; i < learnedSkills.length; i++) {
            dos.writeByte(learnedSkills[i]);
         }
         dos.writeInt(questFlags.length);
         for (int i = 0; i < questFlags.length; i++) {
            dos.writeByte(questFlags[i]);
         }
         dos.writeInt(taskProgress.length);
         for (int i = 0; i < taskProgress.length; i++) {
            dos.writeByte(taskProgress[i]);
         }
         dos.writeInt(npcStates.length);
         for (int i = 0; i < npcStates.length; i++) {
            dos.writeByte(npcStates[i]);
         }
         try {
            RecordStore.deleteRecordStore("HWRMS");
         } catch (RecordStoreException e) {
            System.out.println("delete RMS failure");
         }
         recordStore = RecordStore.openRecordStore("HWRMS", true);
         byte[] bytes = baos.toByteArray();
         if (recordStore.getNumRecords() == 0) {
            recordId = recordStore.addRecord(bytes, 0, bytes.length);
         } else {
            recordStore.setRecord(recordId, bytes, 0, bytes.length);
         }
         recordStore.closeRecordStore();
         dos.close();
         baos.close();
         return;
      } catch (Exception e) {
         try {
            recordStore.closeRecordStore();
         } catch (Exception ignored) {}
         System.out.println("DataSave() exception");
         return;
      }
   }

    private void loadData() {
        byte data[] = new byte[4];
        DataInputStream dis;
        ByteArrayInputStream bais;

        for (int i = 0; i < 4; i++) {
            data[i] = 0;
        }
        try {
            recordStore = RecordStore.openRecordStore("HWRMS", true);
            recordId = recordStore.getNextRecordID();
            // The next free ID minus one is taken as the newest record, which is the one read
            // back.
            if (recordId > 0) {
                recordId--;
            }

            if (recordStore.getNumRecords() != 0) {
                byte[] record = recordStore.getRecord(recordId);
                bais = new ByteArrayInputStream(record);
                dis = new DataInputStream(bais);

                // The read order must match the order the save writer uses field for field; any
                // change shifts every later value.
                heroes[2].value = dis.readInt();
                heroes[3].value = dis.readInt();
                hero.x = dis.readInt();
                hero.y = dis.readInt();
                hero.exp = dis.readInt();
                hero.level = dis.readInt();
                hero.skillPoints = dis.readInt();
                hero.hp = dis.readInt();
                hero.maxHp = dis.readInt();
                hero.mp = dis.readInt();
                hero.maxMp = dis.readInt();
                hero.attack = dis.readInt();
                hero.defense = dis.readInt();
                hero.gold = dis.readInt();

                // each slot is followed by its upgrade level, which raises the item's stats
                int count = dis.readInt();
                // Each slot is stored as an item byte then an upgrade byte, and the upgrade byte
                // is read even for an empty slot (0) so the stream stays aligned. A count larger
                // than the target array (4 here, 36 for the bag) throws, and the catch below keeps
                // whatever was read before it.
                for (int i = 0; i < count; i++) {
                    wornEquipment[i] = dis.readByte();
                    int eq = wornEquipment[i];
                    int idx = eq > 0 ? eq - 1 : eq;
                    byte upgrades = dis.readByte();
                    // A row already holds the bonuses for the count in its column 6 (none at base
                    // values), so only the change to the saved count is added, and nothing for an
                    // earlier load or another copy of the same item. Column 6 holds that change
                    // while the bonuses are added. An empty slot's byte is only padding. For
                    // example, type 0 going from 0 to 2 adds 6 to columns 1 and 3, 10 to column 4
                    // and 20 to column 5.
                    if (wornEquipment[i] > 0) {
                        statTable[idx][6] = (byte) (upgrades - statTable[idx][6]);
                        int type = statTable[wornEquipment[i] - 1][0];
                        if (type == 0) {
                            statTable[wornEquipment[i] - 1][1] += 3 * statTable[wornEquipment[i] - 1][6];
                            statTable[wornEquipment[i] - 1][3] += 3 * statTable[wornEquipment[i] - 1][6];
                            statTable[wornEquipment[i] - 1][4] += 5 * statTable[wornEquipment[i] - 1][6];
                            statTable[wornEquipment[i] - 1][5] += 10 * statTable[wornEquipment[i] - 1][6];
                        } else if (type == 1) {
                            statTable[wornEquipment[i] - 1][2] += 5 * statTable[wornEquipment[i] - 1][6];
                            statTable[wornEquipment[i] - 1][5] += 10 * statTable[wornEquipment[i] - 1][6];
                        } else if (type == 2) {
                            statTable[wornEquipment[i] - 1][1] += 5 * statTable[wornEquipment[i] - 1][6];
                            statTable[wornEquipment[i] - 1][3] += 5 * statTable[wornEquipment[i] - 1][6];
                            statTable[wornEquipment[i] - 1][4] += 5 * statTable[wornEquipment[i] - 1][6];
                            statTable[wornEquipment[i] - 1][5] += 20 * statTable[wornEquipment[i] - 1][6];
                        } else if (type == 3) {
                            statTable[wornEquipment[i] - 1][1] += 3 * statTable[wornEquipment[i] - 1][6];
                            statTable[wornEquipment[i] - 1][3] += 3 * statTable[wornEquipment[i] - 1][6];
                            statTable[wornEquipment[i] - 1][4] += 5 * statTable[wornEquipment[i] - 1][6];
                            statTable[wornEquipment[i] - 1][5] += 20 * statTable[wornEquipment[i] - 1][6];
                        }
                        statTable[idx][6] = upgrades;
                    }
                }
                count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    bagSlots[i] = dis.readByte();
                    int eq = bagSlots[i];
                    int idx = eq > 0 ? eq - 1 : eq;
                    byte upgrades = dis.readByte();
                    // Same upgrade rule as the equipped slots above, applied to bag items.
                    if (bagSlots[i] > 0) {
                        statTable[idx][6] = (byte) (upgrades - statTable[idx][6]);
                        int type = statTable[bagSlots[i] - 1][0];
                        if (type == 0) {
                            statTable[bagSlots[i] - 1][1] += 3 * statTable[bagSlots[i] - 1][6];
                            statTable[bagSlots[i] - 1][3] += 3 * statTable[bagSlots[i] - 1][6];
                            statTable[bagSlots[i] - 1][4] += 5 * statTable[bagSlots[i] - 1][6];
                            statTable[bagSlots[i] - 1][5] += 10 * statTable[bagSlots[i] - 1][6];
                        } else if (type == 1) {
                            statTable[bagSlots[i] - 1][2] += 5 * statTable[bagSlots[i] - 1][6];
                            statTable[bagSlots[i] - 1][5] += 10 * statTable[bagSlots[i] - 1][6];
                        } else if (type == 2) {
                            statTable[bagSlots[i] - 1][1] += 5 * statTable[bagSlots[i] - 1][6];
                            statTable[bagSlots[i] - 1][3] += 5 * statTable[bagSlots[i] - 1][6];
                            statTable[bagSlots[i] - 1][4] += 5 * statTable[bagSlots[i] - 1][6];
                            statTable[bagSlots[i] - 1][5] += 20 * statTable[bagSlots[i] - 1][6];
                        } else if (type == 3) {
                            statTable[bagSlots[i] - 1][1] += 3 * statTable[bagSlots[i] - 1][6];
                            statTable[bagSlots[i] - 1][3] += 3 * statTable[bagSlots[i] - 1][6];
                            statTable[bagSlots[i] - 1][4] += 5 * statTable[bagSlots[i] - 1][6];
                            statTable[bagSlots[i] - 1][5] += 20 * statTable[bagSlots[i] - 1][6];
                        }
                        statTable[idx][6] = upgrades;
                    }
                }
                count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    itemBox[i] = dis.readByte();
                }
                count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    learnedSkills[i] = dis.readByte();
                }
                count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    questFlags[i] = dis.readByte();
                }
                count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    taskProgress[i] = dis.readByte();
                }
                count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    npcStates[i] = dis.readByte();
                }

                dis.close();
                bais.close();
            } else {
                // A fresh store gets a 4-byte placeholder so recordId points at an existing record
                // for later saves.
                recordId = recordStore.addRecord(data, 0, data.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e2) {
            }
            System.out.println("DataLoad() exception");
        }
    }

    private void initGame(boolean loadSave) {
        tutorialMode = false;
        helpPanel = null;
        clearScript();
        scriptState = 5;
        nextVariableSlot = 0;
        variableCount = 0;
        heroes = new Actor2[4];
        restoreResult = 0;
        quickSlots = new byte[7];
        visibleQuickSlots = new byte[4];
        learnedSkills = new byte[16];
        // Only the first three entries get 1, 2 and 3; the rest stay 0.
        visibleQuickSlots[0] = quickSlots[0] = 1;
        visibleQuickSlots[1] = quickSlots[1] = 2;
        visibleQuickSlots[2] = quickSlots[2] = 3;

        loadingImages = new Image[2];
        for (int i = 0; i < loadingImages.length; i++) {
            loadingImages[i] = loadImage("/loading" + i + ".png");
        }
        digitImage = loadImage("/number.png");
        showLoadingScreen("");
        dialogLines = null;
        stagePack = new Dialog("/cctv1.tv");
        barImages = new Image[1];
        SpriteSheet spriteSheet = null;

        try {
            spriteSheet = new SpriteSheet(1, getClass().getResourceAsStream("/common.png"), screenWidth, screenHeight);
        } catch (IOException e) {
        }
        // Frames 0 to 15 of common.png are handed out in this fixed order; reordering the sheet
        // changes every image below.
        chargeBurstFrames = new Image[4];
        for (int i = 0; i < chargeBurstFrames.length; i++) {
            chargeBurstFrames[i] = spriteSheet.getFrame(i);
        }
        barImage = spriteSheet.getFrame(4);
        commonImage4 = spriteSheet.getFrame(5);
        commonImage5 = spriteSheet.getFrame(6);
        buttonImage = spriteSheet.getFrame(7);
        commonImage3 = spriteSheet.getFrame(8);
        commonImage7 = spriteSheet.getFrame(9);
        commonImage1 = spriteSheet.getFrame(10);
        arrowImage = spriteSheet.getFrame(11);
        barImages[0] = spriteSheet.getFrame(12);
        hudPanelImage = spriteSheet.getFrame(13);
        minimapImage = spriteSheet.getFrame(14);
        skillIconImage = spriteSheet.getFrame(15);

        boxImages = new Image[7];
        for (int i = 0; i < boxImages.length; i++) {
            // Box images come from the stage pack and must be read before stagePack.release()
            // below.
            boxImages[i] = stagePack.getImage("/box" + i + ".png");
        }

        loadExtraImages();
        stagePack.release();
        commonPack = new Dialog("/co");

        cameraY = 0;
        cameraX = 0;
        // The hero is built only once and reused across calls; it is only re-registered in actors.
        if (hero == null) {
            hero = new Actor(heroKind, 0);
            hero.team = 1;
            actors[actorCount++] = hero;
            hero.init();
            hero.state = 0;
        } else {
            actors[actorCount++] = hero;
        }
        // The script is stepped scriptLineCount times to bring it back to the stored position.
        if (firstRun) {
            loadScript(commonPack, "/var.s");
            for (int i = 0; i < scriptLineCount; i++) {
                stepScript();
            }
        }
        if (!loadSave) {
            questFlags = new byte[5];
            taskProgress = new byte[5];
            npcStates = new byte[12];
            setTaskText(1);
            wornEquipment = new byte[4];
            bagSlots = new byte[36];
            // Starting bag contents for a new game; equipped slot 1 holds item 5.
            bagSlots[0] = 4;
            bagSlots[1] = 1;
            bagSlots[2] = 2;
            bagSlots[3] = 8;
            bagSlots[4] = 8;
            bagSlots[5] = 9;
            wornEquipment[1] = 5;
            hero.equip(wornEquipment[1]);
            itemBox = new byte[36];
            // Option 47 starts the help script with the start position 80, 128 and sets
            // tutorialMode.
            if (actionCodeA != 47) {
                loadScript(commonPack, "/start.s");
            } else {
                loadScript(commonPack, "/help.s");
                damageDealt = 80;
                damageTaken = 128;
                tutorialMode = true;
                showHelp(0);
            }
        } else {
            questFlags = new byte[5];
            taskProgress = new byte[5];
            npcStates = new byte[12];
            loadData();
            // The equip must come after loadData, because wornEquipment is only filled from the save
            // at that point.
            hero.equip(wornEquipment[1]);
            loadedFromSave = true;
            damageDealt = hero.x;
            damageTaken = hero.y;
            // Task text: 1 while taskProgress[0] is 0. Otherwise, if taskProgress[1] is set and
            // questFlags[0] is not 1, the highest set flag among 3, 2 and 1 gives 5, 4 or 3; with
            // none of them set, the text stays unchanged. All remaining cases get 2.
            if (taskProgress[0] == 0) {
                setTaskText(1);
            } else if (taskProgress[1] != 0 && questFlags[0] != 1) {
                if (questFlags[3] == 1) {
                    setTaskText(3 + 1 + 1);
                } else if (questFlags[2] == 1) {
                    setTaskText(3 + 1);
                } else if (questFlags[1] == 1) {
                    setTaskText(3);
                }
            } else {
                setTaskText(2);
            }
            // The stage pack name is heroes[2].value, which was restored by loadData.
            loadStage("/" + heroes[2].value);
            loadScript(stagePack, "/0.s");
        }
        // The page arrays are allocated on the first start only, then the flag is cleared.
        if (firstGameStart) {
            bagPage = new byte[3];
            itemBoxPage = new byte[9];
            shopPage = new byte[6];
            firstGameStart = false;
        }
        inTransition = false;
    }

    private static void clearActors() {
        // Only the first actorCount entries are cleared. actorCount is reset last so the loop
        // still sees the old count.
        for (int i = 0; i < actorCount; i++) {
            actors[i] = null;
        }

        // Drops the per-stage image arrays so a new stage can load its own.
        if (roadImages != null) {
            roadImages = null;
        }
        spriteSet2 = null;
        floorImages = null;
        cloudImages = null;

        if (spriteSet5 != null) {
            spriteSet5 = null;
        }
        if (rockImages != null) {
            rockImages = null;
        }
        if (houseImages != null) {
            houseImages = null;
        }
        if (signImages != null) {
            signImages = null;
        }
        if (menuImages != null) {
            menuImages = null;
        }
        if (effectImageA != null) {
            effectImageA = null;
        }
        if (effectImageB != null) {
            effectImageB = null;
        }
        if (effectImageC != null) {
            effectImageC = null;
        }
        actorCount = 0;
    }

    private void clearCachedImages() {
        // Drops the cached images held by this canvas.
        if (bridgeImage != null) {
            bridgeImage = null;
        }
        if (rainImage != null) {
            rainImage = null;
        }
        if (waterImage != null) {
            waterImage = null;
        }
        if (foregroundImages != null) {
            foregroundImages = null;
        }
    }

    /**
     * Clears actors and effects before swapping in the new stage pack.
     */
    private void loadStage(String stage) {
        clearActors();
        clearTiles();
        stagePack = new Dialog(stage);
        loadSpriteData();
    }

    /**
     * Resets the camera and map state, reloads the tile sheet and parses the map bytes from the
     * current stage pack.
     */
    private boolean loadMap(String mapPath, String tileSheetPath) {
        cameraX = 0;
        cameraY = 0;
        changingMap = true;
        clearActors();
        clearTiles();
        lastActorId = 0;
        if (hero == null) {
            hero = new Actor(heroKind, 0);
            hero.team = 1;
            // clearActors reset actorCount, so the hero always goes back into slot 0.
            actors[actorCount++] = hero;
            hero.init();
            hero.equip(wornEquipment[1]);
            hero.state = 0;
        } else {
            actors[actorCount++] = hero;
        }
        mapReadIndex = 0;
        loadTileSheet(tileSheetPath);
        byte[] mapBytes = stagePack.getBytes(mapPath);
        // The header is cols, rows, tile width and tile height as signed bytes, so each is at most
        // 127.
        mapCols = mapBytes[mapReadIndex++];
        mapRows = mapBytes[mapReadIndex++];
        tileWidth = mapBytes[mapReadIndex++];
        tileHeight = mapBytes[mapReadIndex++];
        lowerTiles = new byte[mapCols][mapRows];
        upperTiles = new byte[mapCols][mapRows];
        // Cells are stored row by row as (tile, map) pairs but indexed [x][y].
        for (int y = 0; y < mapRows; y++) {
            for (int x = 0; x < mapCols; x++) {
                lowerTiles[x][y] = mapBytes[mapReadIndex++];
                upperTiles[x][y] = mapBytes[mapReadIndex++];
            }
        }
        int count = mapBytes[mapReadIndex++];
        triggerScripts = new String[count];
        triggerTiles = new int[count];
        for (int i = 0; i < count; i++) {
            // The ID is a big-endian 16-bit value whose high byte keeps its sign: 0x01,0x2C gives
            // 300, and 0xFF,0x00 gives -256.
            int id = mapBytes[mapReadIndex++] << 8 | mapBytes[mapReadIndex++] & 0xFF;
            int len = mapBytes[mapReadIndex++];
            triggerTiles[i] = id;
            // Name bytes are decoded with the platform default encoding.
            triggerScripts[i] = new String(mapBytes, mapReadIndex, len);
            mapReadIndex += len;
        }

        // This is how many tiles are needed to cover the screen. If the screen is narrower than a
        // tile it stays 0; otherwise one extra covers a partial tile, so 240 / 16 = 15 becomes 16.
        if (screenWidth / tileWidth == 0) {
            viewColumns = screenWidth / tileWidth;
        } else {
            viewColumns = screenWidth / tileWidth + 1;
        }
        if (screenHeight / tileHeight == 0) {
            viewRows = screenHeight / tileHeight;
        } else {
            viewRows = screenHeight / tileHeight + 1;
        }

        if (mapBufferImage == null) {
            // Shift binds looser than +, so this is (viewColumns + 1) * 16; for viewColumns 16 that is 272
            // px. It is created only once, so later maps keep the first map's size.
            mapBufferImage = Image.createImage(viewColumns + 1 << 4, viewRows + 1 << 4);
        }
        if (rowBufferImage == null) {
            // This buffer is one tile row high.
            rowBufferImage = Image.createImage(viewColumns + 1 << 4, tileHeight);
        }
        mapBufferGraphics = mapBufferImage.getGraphics();
        rowBufferGraphics = rowBufferImage.getGraphics();

        tileSheetImage.getWidth();
        tileSheetImage.getHeight();
        return true;
    }

    private void beginGame() {
        // Loading images are reloaded before the first stage so they are ready while it loads.
        loadingImages = new Image[2];
        for (int i = 0; i < loadingImages.length; i++) {
            loadingImages[i] = loadImage("/loading" + i + ".png");
        }
        animStep = 0;
        // A new run starts with scriptState 3, stage pack /0 and script /1.s.
        scriptState = 3;
        loadStage("/0");
        loadScript(stagePack, "/1.s");
    }

    private void clearTiles() {
        // Only the first effectCount slots are nulled. tileSheetImage is cleared here, so loadTileSheet
        // will reload it.
        for (int i = 0; i < effectCount; i++) {
            effects[i] = null;
        }
        effectCount = 0;
        tileSheetImage = null;
    }

    private void loadTileSheet(String path) {
        // map0 comes from the jar, while 1.png and 2.png come from the stage pack; each is loaded
        // only when tileSheetImage is empty.
        if (path.compareTo("/map0.png") == 0) {
            if (tileSheetImage == null) {
                tileSheetImage = loadImage(path);
            }
        } else if (path.compareTo("/1.png") == 0) {
            if (tileSheetImage == null) {
                tileSheetImage = stagePack.getImage(path);
            }
        } else if (path.compareTo("/2.png") == 0) {
            if (tileSheetImage == null) {
                tileSheetImage = stagePack.getImage(path);
            }
        } else {
            // Any other path is cut as frame 0 of a sheet. On IOException, tileSheetImage keeps its
            // previous value.
            try {
                tileSheetImage = new SpriteSheet(1, getClass().getResourceAsStream(path), screenWidth, screenHeight).getFrame(0);
            } catch (IOException e) {
            }

        }

    }

    // number keys are mapped onto the soft and direction key codes they stand for
    public static int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case -7: {
                return -7;
            }
            // -6 is folded into -5 along with KEY_NUM5.
            case -6:
            case -5:
            case KEY_NUM5: {
                return -5;
            }
            case -4:
            case KEY_NUM6: {
                return -4;
            }
            case -3:
            case KEY_NUM4: {
                return -3;
            }
            case -2:
            case KEY_NUM8: {
                return -2;
            }
            case -1:
            case KEY_NUM2: {
                return -1;
            }
            // Unlisted codes return -1, the same as KEY_NUM2 and -1.
            default: {
                return -1;
            }
        }
    }

    /**
     * Keys are dropped during a transition, after game over, and while a skill charges.
     */
    public final void keyPressed(int keyCode) {
        if (!inTransition && !gameOver) {
            if (!skillCharging) {
                // The flag marks a pending key, and pressedKeyCode holds its translated code for the
                // game loop.
                keyPending = true;
                pressedKeyCode = translateKey(keyCode);
            }
        }
    }

    // Builds the detail text of the selected entry; source tells which list the entry comes from.
    private void showItemDetails(int source) {
        frameCounter = 0;
        buttonFocus = 0;
        textScrollY = 0;
        // The caller's screen is kept before phase is replaced below.
        actionCodeA = phase;
        int itemIndex = 0;
        if (source == 0) {
            if (equipmentFocus < 4) {
                // The lists store 1-based ids, so an empty slot (0) would give index -1.
                // equipmentFocus 0-3 selects a worn slot, and higher values select a bag row.
                itemIndex = wornEquipment[equipmentFocus] - 1;
            } else {
                // The bag shows one entry per row, so cursor minus scroll is the array index.
                itemIndex = bagPage[bagCursor - bagScroll] - 1;
            }
            phase = 18;
        } else if (source == 1) {
            // The item box grid has three entries per row: cursor 7 with scroll 2 reads itemBoxPage[1].
            itemIndex = itemBoxPage[itemOrSkillCursor - itemBoxScroll * 3] - 1;
            phase = 20;
        } else if (source == 2) {
            // These lists have two entries per row: cursor 5 with scroll 2 reads index 1.
            itemIndex = itemBoxPage[leftListCursor - leftListScroll * 2] - 1;
            phase = 24;
        } else if (source == 3) {
            itemIndex = shopPage[rightListCursor - rightListScroll * 2] - 1;
            phase = 25;
        } else if (source == 4) {
            itemIndex = bagPage[leftListCursor - leftListScroll * 2] - 1;
            phase = 24;
        } else if (source == 5) {
            itemIndex = shopPage[rightListCursor - rightListScroll * 2] - 1;
            phase = 25;
        } else if (source == 6) {
            itemIndex = bagPage[rightListCursor - rightListScroll * 2] - 1;
            phase = 33;
        } else if (source == 7) {
            itemIndex = craftingPage[leftListCursor - leftListScroll * 2] - 1;
            phase = 34;
        } else if (source == 8) {
            // Magic entries use the cursor directly, with no 1-based shift.
            itemIndex = itemOrSkillCursor;
            phase = 4;
        }
        // Sources 0, 4 and 5 use the equipment tables, and 1-3 use the item tables. 6 and 7 fall
        // to the equipment branch further down, and 8 uses the magic table.
        if (source != 0 && source != 4 && source != 5) {
            if (source >= 1 && source <= 3) {
                int price = consumableStats[itemIndex][5];
                if (source == 2) {
                    // Source 2 shows half the price, rounded down by integer division: 75 becomes
                    // 37.
                    price /= 2;
                }
                String bonusLine = "";
                // Only effect types 0 and 1 add a bonus line. Type 0 shows column 1 and type 1
                // shows column 4. Other types add nothing.
                if (consumableStats[itemIndex][0] == 0) {
                    bonusLine = new StringBuffer(String.valueOf(hpMpLabels[0])).append("\uff1a").append("+")
                            .append(consumableStats[itemIndex][1]).append("\n").toString();
                } else if (consumableStats[itemIndex][0] == 1) {
                    bonusLine = new StringBuffer(String.valueOf(hpMpLabels[1])).append("\uff1a").append("+")
                            .append(consumableStats[itemIndex][4]).append("\n").toString();
                }
                dialogLines = wrapText(new StringBuffer(String.valueOf(attrLabels[0])).append("\uff1a")
                        .append(consumableTexts[itemIndex][1]).append("\n").append(attrLabels[1]).append("\uff1a")
                        .append(consumableTexts[itemIndex][2]).append("\n").append(bonusLine).append("\u4ef7\u683c")
                        .append("\uff1a").append(price).append("\u91d1\u5e01").toString(), 100);
            } else if (source != 6 && source != 7) {
                if (source == 8) {
                    // The first three rows are placeholders, so row numbers match itemIndex and
                    // the rows of magicStats.
                    String[][] magicTexts = {{"0", " ", "", ""}, {"1", " ", "", ""}, {"2", " ", "", ""},
                            {"3", "\u51b0\u51bd\u6676", "\u51b0\u7cfb\u9b54\u6cd5 ",
                            "\u5f15\u6d77\u5e95\u6d77\u773c\u4e2d\u4e07\u5e74\u6c34\u51b0\u6676\u653b\u51fb\u654c\u4eba\uff0c\u5bd2\u6c14\u903c\u4eba\u3002"},
                            {"4", "\u5723\u5929\u6676", "\u51b0\u7cfb\u9b54\u6cd5",
                            "\u4ee5\u4e5d\u5929\u4e4b\u4e0a\u5bd2\u6c14\u6240\u5316\u51b0\u6676\u653b\u51fb\u654c\u4eba\uff0c\u5a01\u529b\u65e0\u8fb9."},
                            {"5", "\u7384\u6b66\u4e4b\u51bb\u606f", "\u51b0\u7cfb\u9b54\u6cd5",
                            "\u7384\u6b66\u672c\u5b88\u62a4\u6781\u5317\u4e4b\u5730\u7684\u5b88\u62a4\u795e\u517d\uff0c\u5f15\u4e07\u5e74\u51bb\u571f\u4e4b\u606f\u653b\u51fb\uff0c\u4e07\u7269\u51bb\u7ed3"},
                            {"6", "\u5929\u96f7\u9e23", "\u7535\u7cfb\u9b54\u6cd5",
                            "\u5929\u754c\u795e\u96f7\uff0c\u53d1\u52a8\u65f6\u96f7\u58f0\u5982\u540c\u602a\u517d\u54c0\u9e23\uff0c\u5a01\u529b\u5de8\u5927"},
                            {"7", "\u96f7\u7535\u6012\u6d9b", "\u7535\u7cfb\u9b54\u6cd5",
                            "\u5f15\u6570\u9053\u795e\u96f7\uff0c\u8fde\u7eed\u653b\u51fb\u5982\u60ca\u6d77\u6012\u6d9b\u822c\u6c79\u6d8c\u800c\u6765."},
                            {"8", "\u767d\u864e\u4e4b\u6012\u543c", "\u7535\u7cfb\u9b54\u6cd5",
                            "\u767d\u864e\u672c\u5b88\u62a4\u6781\u897f\u4e4b\u5730\u7684\u5b88\u62a4\u795e\u517d\uff0c\u5f15\u5929\u5730\u96f7\u7535\u4e4b\u529b\u653b\u51fb\uff0c\u4e07\u91cc\u7126\u571f"},
                            {"9", "\u4e09\u6627\u706b", "\u706b\u7cfb\u9b54\u6cd5",
                            "\u706b\u529b\u7eaf\u6b63\uff0c\u80fd\u878d\u5316\u4e16\u95f4\u4e07\u7269\uff0c\u5a01\u529b\u60ca\u4eba\u3002"},
                            {"10", "\u7ea2\u83b2\u706b", "\u706b\u7cfb\u9b54\u6cd5",
                            "\u706b\u8000\u661f\u541b\u624b\u4e2d\u6cd5\u5b9d\u7ea2\u83b2\u53d1\u51fa\uff0c\u6bd4\u4e09\u6627\u771f\u706b\u5a01\u529b\u66f4\u80dc\u4e00\u7b79"},
                            {"11", "\u6731\u96c0\u4e4b\u7fbd\u7130", "\u706b\u7cfb\u9b54\u6cd5",
                            "\u6731\u96c0\u672c\u5b88\u62a4\u6781\u5357\u4e4b\u5730\u7684\u5b88\u62a4\u795e\u517d\uff0c\u6240\u53d1\u51fa\u7684\u706b\u5143\u529b\u66f4\u80fd\u6bc1\u5929\u706d\u5730\uff0c."},
                            {"12", "\u4e5d\u5929\u51b0\u96f7\u6012", "\u51b0\u7535\u7cfb\u9b54\u6cd5",
                            "\u540c\u65f6\u91ca\u653e\u7384\u6b66\u4e4b\u51bb\u606f\u4e0e\u767d\u864e\u4e4b\u6012\u543c\uff0c\u4ee5\u51b0\u7535\u4e4b\u5143\u529b\u653b\u51fb."},
                            {"13", "\u82cd\u7a79\u7535\u706b\u7a9f ", "\u7535\u706b\u7cfb\u9b54\u6cd5",
                            "\u540c\u65f6\u91ca\u653e\u767d\u864e\u4e4b\u6012\u543c\u4e0e\u6731\u96c0\u4e4b\u7fbd\u7130\uff0c\u4ee5\u6216\u706b\u7535\u4e4b\u5143\u529b\u653b\u51fb."},
                            {"14", "\u56db\u6d77\u51b0\u706b\u754c ", "\u51b0\u706b\u7cfb\u9b54\u6cd5",
                            "\u540c\u65f6\u91ca\u653e\u7384\u6b66\u4e4b\u51bb\u606f\u4e0e\u6731\u96c0\u4e4b\u7fbd\u7130\uff0c\u4ee5\u51b0\u706b\u4e4b\u5143\u529b\u653b\u51fb."},
                            {"15", "\u6df7\u6c8c\u4e07\u5143\u7075", "\u7ec8\u6781\u9b54\u6cd5",
                            "\u76d8\u53e4\u5f00\u5929\u540e\u7531\u6df7\u6c8c\u4e4b\u6c14\u7ed3\u5408\u51b0\u3001\u706b\u3001\u7535\u4e09\u79cd\u5143\u529b\uff0c\u5a01\u529b\u80fd\u4ece\u521b\u5929\u5730"}};
                    String[] magicStatLabels = {"\u653b\u51fb\u529b", "\u653b\u51fb\u8303\u56f4", "\u6d88\u8017\u9b54\u6cd5",
                            "\u9700\u5929\u8d4b\u70b9"};
                    dialogLines = wrapText(new StringBuffer(String.valueOf(attrLabels[0])).append("\uff1a")
                            .append(magicTexts[itemIndex][2]).append("\n").append(attrLabels[1]).append("\uff1a")
                            .append(magicTexts[itemIndex][3]).append("\n").append(magicStatLabels[0]).append("\uff1a")
                            .append("+").append(magicStats[itemIndex][1]).append("\n").append(magicStatLabels[1])
                            .append("\uff1a").append("+").append(magicStats[itemIndex][2]).append("\n")
                            .append(magicStatLabels[2]).append("\uff1a").append("+").append(magicStats[itemIndex][3])
                            .append("\n").append(magicStatLabels[3]).append("\uff1a").append(magicStats[itemIndex][4])
                            .append("\n").toString(), 100);
                }
            } else {
                byte price = statTable[itemIndex][5];
                dialogLines = wrapText(new StringBuffer(String.valueOf(attrLabels[0])).append("\uff1a")
                        .append(itemTable[itemIndex][2]).append("\n").append(attrLabels[1]).append("\uff1a")
                        .append(itemTable[itemIndex][3]).append("\n").append(bonusLabels[0]).append("\uff1a")
                        .append("+").append(statTable[itemIndex][1]).append("\n").append(bonusLabels[1])
                        .append("\uff1a").append("+").append(statTable[itemIndex][2]).append("\n")
                        .append(bonusLabels[2]).append("\uff1a").append("+").append(statTable[itemIndex][3])
                        .append("\n").append(bonusLabels[3]).append("\uff1a").append(statTable[itemIndex][4])
                        .append("\n").append(bonusLabels[4]).append("\uff1a").append("+")
                        .append(statTable[itemIndex][6]).append("\n").append("\u4ef7\u683c").append("\uff1a")
                        .append(price).append("\u91d1\u5e01").toString(), 100);
            }
        } else {
            int price = statTable[itemIndex][5];
            // selling from the bag gives half the price
            if (source == 4) {
                price >>= 1;
            }
            dialogLines = wrapText(new StringBuffer(String.valueOf(attrLabels[0])).append("\uff1a")
                    .append(itemTable[itemIndex][2]).append("\n").append(attrLabels[1]).append("\uff1a")
                    .append(itemTable[itemIndex][3]).append("\n").append(bonusLabels[0]).append("\uff1a")
                    .append("+").append(statTable[itemIndex][1]).append("\n").append(bonusLabels[1])
                    .append("\uff1a").append("+").append(statTable[itemIndex][2]).append("\n")
                    .append(bonusLabels[2]).append("\uff1a").append("+").append(statTable[itemIndex][3])
                    .append("\n").append(bonusLabels[3]).append("\uff1a").append(statTable[itemIndex][4])
                    .append("\n").append(bonusLabels[4]).append("\uff1a").append("+")
                    .append(statTable[itemIndex][6]).append("\n").append("\u4ef7\u683c").append("\uff1a")
                    .append(price).append("\u91d1\u5e01").toString(), 100);
        }
        // entry 7 only shows its name, description and price
        if (itemIndex == 7 && phase != 4) {
            byte price = statTable[itemIndex][5];
            dialogLines = wrapText(new StringBuffer(String.valueOf(attrLabels[0])).append("\uff1a")
                    .append(itemTable[itemIndex][2]).append("\n").append(attrLabels[1]).append("\uff1a")
                    .append(itemTable[itemIndex][3]).append("\n").append("\u4ef7\u683c").append("\uff1a")
                    .append(price).append("\u91d1\u5e01").toString(), 100);
        }
        // statTable is read with itemIndex whatever the source, so it needs a row for every
        // index any list can yield. A column 6 value outside 0-2 leaves itemColorCode as it was
        // before.
        if (statTable[itemIndex][6] == 0) {
            itemColorCode = 1;
        } else if (statTable[itemIndex][6] == 1) {
            itemColorCode = 2;
        } else if (statTable[itemIndex][6] == 2) {
            itemColorCode = 3;
        }
        if (itemIndex == 7) {
            itemColorCode = 4;
        }
        // The width is fixed, and the height allows one font line plus margin and padding.
        dialogWidth = 124;
        dialogHeight = listTextBottom + lineHeight + 8;
    }

    // Sizes the message box for the given message and switches to its screen.
    private void showMessage(int messageId) {
        // Only ids -1 and 0 reset frameCounter. Ids 5 and 6, and any id not listed, change nothing.
        if (messageId == -1) {
            frameCounter = 0;
            dialogLines = wrapText(storyTexts[2], screenWidth - 20);
            // The division happens first: a height of 321 gives 80*3 = 240, so the text starts
            // three quarters of the way down.
            textScrollY = screenHeight / 4 * 3;
            phase = 30;
        } else if (messageId == 0) {
            frameCounter = 0;
            dialogWidth = font.stringWidth("\u996e\u6068.....") + 44;
            dialogHeight = lineHeight + 48;
            phase = 13;
        } else if (messageId == 1) {
            // Each plain message box is the text width plus 4 and one font line plus 8.
            dialogWidth = font.stringWidth("\u91d1\u94b1\u4e0d\u591f\uff01") + 4;
            dialogHeight = lineHeight + 8;
            phase = 26;
        } else if (messageId == 2) {
            dialogWidth = font.stringWidth("\u7b49\u7ea7\u4e0d\u591f\uff01") + 4;
            dialogHeight = lineHeight + 8;
            phase = 27;
        } else if (messageId == 3) {
            dialogWidth = font.stringWidth("\u7bb1\u5b50\u5df2\u6ee1\uff01") + 4;
            dialogHeight = lineHeight + 8;
            phase = 28;
        } else if (messageId == 4) {
            dialogWidth = font.stringWidth("\u6b63\u5728\u4fdd\u5b58\u6570\u636e...") + 4;
            dialogHeight = lineHeight + 8;
            phase = 29;
        } else if (messageId == 7) {
            // Ids 7 to 10 size the box from the string held in the matching field, so that field
            // must be set before this call.
            dialogWidth = font.stringWidth(itemsFullText) + 4;
            dialogHeight = lineHeight + 8;
            phase = 35;
        } else if (messageId == 8) {
            dialogWidth = font.stringWidth(notEnoughItemsText) + 4;
            dialogHeight = lineHeight + 8;
            phase = 32;
        } else if (messageId == 9) {
            dialogWidth = font.stringWidth(itemUnchangedText) + 4;
            dialogHeight = lineHeight + 8;
            phase = 36;
        } else if (messageId == 10) {
            dialogWidth = font.stringWidth(itemStatsRaisedText) + 4;
            dialogHeight = lineHeight + 8;
            phase = 37;
        } else if (messageId == 11) {
            dialogWidth = font.stringWidth("\u5929\u8d4b\u70b9\u6570\u4e0d\u8db3") + 4;
            dialogHeight = lineHeight + 8;
            phase = 5;
        } else if (messageId == 12) {
            dialogWidth = font.stringWidth("\u5df2\u7ecf\u5177\u6709\u6b64\u5929\u8d4b") + 4;
            dialogHeight = lineHeight + 8;
            phase = 12;
        } else if (messageId == 13) {
            dialogWidth = font.stringWidth("\u672a\u5177\u6709\u524d\u4e00\u7b49\u7ea7\u5929\u8d4b") + 4;
            dialogHeight = lineHeight + 8;
            phase = 14;
        } else if (messageId == 14) {
            dialogWidth = font.stringWidth("\u8d4b\u4e88\u6b64\u5929\u8d4b\u6210\u529f!") + 4;
            dialogHeight = lineHeight + 8;
            phase = 7;
        } else if (messageId == 15) {
            dialogWidth = font.stringWidth("\u5bfc\u5165\u5feb\u6377\u680f\u6210\u529f!") + 4;
            dialogHeight = lineHeight + 8;
            phase = 10;
        } else if (messageId == 16) {
            dialogWidth = font.stringWidth("\u8fd8\u672a\u5177\u6709\u6b64\u5929\u8d4b") + 4;
            dialogHeight = lineHeight + 8;
            phase = 41;
        } else if (messageId == 17) {
            dialogWidth = font.stringWidth("\u5b9d\u77f3\u4e0d\u80fd\u88c5\u5907") + 4;
            dialogHeight = lineHeight + 8;
            phase = 45;
        } else if (messageId == 18) {
            dialogWidth = font.stringWidth(goldBonusText) + 4;
            dialogHeight = lineHeight + 8;
            phase = 73;
        } else if (messageId == 19) {
            dialogWidth = font.stringWidth(skillBonusText) + 4;
            dialogHeight = lineHeight + 8;
            phase = 74;
        } else if (messageId == 20) {
            // Id 20 only changes the screen and keeps whatever box size was set last.
            phase = -20;
        } else if (messageId == 21) {
            dialogWidth = font.stringWidth(levelUpText) + 4;
            dialogHeight = lineHeight + 8;
            phase = -22;
        }
    }

    // Draws digits, '/' and '%' from a strip image whose glyphs are digitWidth wide.
    private static void drawDigits(Graphics graphics, String text, Image digits, int x, int y, int digitWidth) {
        int height = digits.getHeight();
        for (int i = 0; i < text.length(); i++) {
            int glyph;
            if (text.charAt(i) == '/') {
                glyph = 10;
            } else if (text.charAt(i) == '%') {
                glyph = 11;
            } else {
                // Only '0'-'9', '/' and '%' map into the strip. Any other character gives a glyph
                // number outside 0..11.
                glyph = text.charAt(i) - 48;
            }
            // The clip is not restored after the loop, so callers must reset it before drawing
            // anything else.
            graphics.setClip(x + i * digitWidth, y, digitWidth, height);
            // The strip holds glyphs 0-9, then '/' at 10 and '%' at 11, each digitWidth wide. The
            // clip keeps one cell, and the strip is shifted left so the wanted glyph lands in it.
            // Example: with digitWidth 6, a '3' as the second character clips x+6..x+12 and draws
            // the strip at x-12, so glyph 3 (offset 18) appears at x+6.
            graphics.drawImage(digits, x + (i - glyph) * digitWidth, y, 0);
        }
    }

    private void openMenu() {
        phase = 15;
        frameCounter = 0;
    }

    private void loadSkillImages() {
        chargeGaugeImages = new Image[2];
        for (int i = 0; i < chargeGaugeImages.length; i++) {
            // Loads /pskill0.png and /pskill1.png, one image per array slot.
            chargeGaugeImages[i] = loadImage(new StringBuffer("/pskill").append(i).append(".png").toString());
        }
        chargeLevel = 0;
    }

    public final void keyReleased(int keyCode) {
        // Any release clears every key flag, even if other keys are still down.
        keyPending = false;
        attackHeld = false;
        skillCharging = false;
        rightHeld = false;
        leftHeld = false;
        downHeld = false;
        upHeld = false;
        // a key held long enough casts the selected skill on release
        if (chargeLevel >= 10) {
            // A hold of 10 or more ticks casts on release. Slot values are stored 4 above the
            // number passed to spawnEffect, and chargeLevel returns to 0 on both paths.
            spawnEffect(quickSlots[selectedQuickSlot] - 4);
            chargeLevel = 0;
            flashPending = true;
            return;
        }
        chargeLevel = 0;
    }

    // Turns the pressed keys into the player's movement or action and picks the matching animation for its facing.
    private void handlePlayerInput() {
        // The order sets priority: diagonals, then attack, then skill, then charge release, then
        // idle. Only one branch runs per call. Diagonal codes are up-left 6, up-right 8, down-left
        // 5 and down-right 7.
        if (upHeld && leftHeld) {
            moveHero(6);
            return;
        }
        if (upHeld && rightHeld) {
            moveHero(8);
            return;
        }
        if (downHeld && leftHeld) {
            moveHero(5);
            return;
        }
        if (downHeld && rightHeld) {
            moveHero(7);
            return;
        }
        // Animations come in blocks of five per facing: facing 7 uses 0-4, 5 uses 5-9, 8 uses
        // 10-14 and 6 uses 15-19. Within a block, offset 0 is idle, 2 skill, 3 charged release and
        // 4 attack. A facing outside 5..8 keeps the current animation but still clears ready.
        if (skillCharging) {
            hero.setState((byte) 4);
            if (hero.facing == 5) {
                hero.animation = 9;
                hero.frame = 0;
                hero.frameTick = 0;
            } else if (hero.facing == 6) {
                hero.frame = 0;
                hero.frameTick = 0;
                hero.animation = 19;
            } else if (hero.facing == 7) {
                hero.frame = 0;
                hero.frameTick = 0;
                hero.animation = 4;
            } else if (hero.facing == 8) {
                hero.frame = 0;
                hero.frameTick = 0;
                hero.animation = 14;
            }
            hero.ready = false;
            return;
        }
        // Unlike attack, skill is refused while hero.state is 2 or 3, and the call then falls
        // through to the charge and idle checks.
        if (attackHeld && hero.state != 2 && hero.state != 3) {
            hero.setState((byte) 2);
            if (hero.facing == 5) {
                hero.animation = 7;
                hero.frame = 0;
                hero.frameTick = 0;
            } else if (hero.facing == 6) {
                hero.frame = 0;
                hero.frameTick = 0;
                hero.animation = 17;
            } else if (hero.facing == 7) {
                hero.frame = 0;
                hero.frameTick = 0;
                hero.animation = 2;
            } else if (hero.facing == 8) {
                hero.frame = 0;
                hero.frameTick = 0;
                hero.animation = 12;
            }
            hero.ready = false;
            return;
        }
        // A charge fires only after more than 7 ticks and while ready. comboCount and attackCooldown
        // restart at 0 so the next charge counts from zero, and chargeReleased records the
        // release.
        if (comboCount > 7 && hero.ready) {
            if (hero.facing == 5) {
                hero.animation = 8;
                hero.frame = 0;
                hero.frameTick = 0;
            } else if (hero.facing == 6) {
                hero.frame = 0;
                hero.frameTick = 0;
                hero.animation = 18;
            } else if (hero.facing == 7) {
                hero.frame = 0;
                hero.frameTick = 0;
                hero.animation = 3;
            } else if (hero.facing == 8) {
                hero.frame = 0;
                hero.frameTick = 0;
                hero.animation = 13;
            }
            hero.ready = false;
            chargeReleased = true;
            hero.attackCooldown = 0;
            comboCount = 0;
            return;
        }
        // The idle reset runs only while ready and clears ready, so it repeats only after
        // something sets ready again.
        if (hero.ready) {
            switch (hero.facing) {
                case 5:
                    hero.animation = 5;
                    break;
                case 6:
                    hero.animation = 15;
                    break;
                case 7:
                    hero.animation = 0;
                    break;
                case 8:
                    hero.animation = 10;
                    break;
                default:
                    break;
            }
            hero.frame = 0;
            hero.frameTick = 0;
            hero.setState((byte) 0);
            hero.ready = false;
        }
    }

    /**
     * 敌人靠近主角时转向主角，并移动、掉头或攻击
     * @param enemy 要控制的敌人角色
     * @return 始终为 false
     */
    private boolean chasePlayer(Actor enemy) {
        // Removed or inactive enemies, and every enemy once the game has ended, neither turn,
        // move nor attack.
        if (enemy.removed || !enemy.active || gameOver) {
            return false;
        }
        
        // Distances are whole tiles, rounded down. With 16-pixel tiles, 40 pixels apart counts as
        // 2.
        int xDistance = Math.abs(enemy.x - hero.x) / tileWidth;
        int yDistance = Math.abs(enemy.y - hero.y) / tileHeight;
        
        for (int i = 0; i < 2; i++) {
            // Enemies in state 2 or 5 keep their facing. Directions are: 5 toward smaller y, 8
            // toward larger y, 7 toward smaller x, 6 toward larger x.
            if (enemy.state != 2 && enemy.state != 5) {
                // For the first 10 frames of every 20, the horizontal test is tried first; for the
                // other 10, the vertical one. An enemy close on both axes therefore alternates
                // which way it faces.
                if (frameCounter % 20 < 10) {
                    // An enemy turns toward the hero only within 2 tiles on the tested axis. One
                    // with exactly the same coordinate on that axis does not turn.
                    if (xDistance <= 2 && xDistance >= 0) {
                        if (enemy.x > hero.x) {
                            enemy.setDirection(7);
                        } else if (enemy.x < hero.x) {
                            enemy.setDirection(6);
                        }
                    } else if (xDistance == 0 && yDistance <= 2 && yDistance >= 0) {
                        if (enemy.y > hero.y) {
                            enemy.setDirection(5);
                        } else if (enemy.y < hero.y) {
                            enemy.setDirection(8);
                        }
                    }
                } else if (yDistance <= 2 && yDistance >= 0) {
                    if (enemy.y > hero.y) {
                        enemy.setDirection(5);
                    } else if (enemy.y < hero.y) {
                        enemy.setDirection(8);
                    }
                } else if (yDistance == 0 && xDistance <= 2 && xDistance >= 0) {
                    if (enemy.x > hero.x) {
                        enemy.setDirection(7);
                    } else if (enemy.x < hero.x) {
                        enemy.setDirection(6);
                    }
                }
            }
        }
        
        // A blocked enemy either reverses (blockedByTile) or attacks, when blockedByHero with its
        // hitFlash at 0 or below. Otherwise it does nothing this call.
        if (!canMove(enemy)) {
            int newDirection = 5;
            if (blockedByTile) {
                // 5 and 8, and 6 and 7, are opposite pairs. Any other direction becomes 5.
                switch (enemy.facing) {
                    case 5: newDirection = 8; break;
                    case 6: newDirection = 7; break;
                    case 7: newDirection = 6; break;
                    case 8: newDirection = 5; break;
                }
                setFacing(enemy, (byte)newDirection);
            } else if (blockedByHero && enemy.hitFlash <= 0 && !gameOver) {
                enemy.setState((byte)2);
                // The attack action is set either way, but the hero only takes the hit while
                // heroInvincible is false.
                if (!heroInvincible) {
                    hurtHero(enemy);
                }
            }
        } else {
            // Only an enemy that can move advances its sprite.
            updateSprite(enemy);
        }
        
        return false;
    }

    /**
     * 处理主角被敌人攻击
     * @param enemy 攻击主角的敌人实例
     */
    private void hurtHero(Actor enemy) {
        // An hp of exactly 0 still counts as alive here, and a hit can push hp below 0. The
        // game-over branch runs only on a later hit, once hp is already negative.
        if (hero.hp >= 0) {
            // Hit reaction sets hitFlash 7, clears both counters and picks a pose by facing: 5 to
            // 21, 6 to 23, 7 to 20, 8 to 22. Any other facing keeps the current animation.
            hero.hitFlash = 7;
            comboCount = 0;
            chargeLevel = 0;
            switch (hero.facing) {
                case 5:
                    hero.animation = 21;
                    break;
                case 6:
                    hero.animation = 23;
                    break;
                case 7:
                    hero.animation = 20;
                    break;
                case 8:
                    hero.animation = 22;
                    break;
            }
            // Pending steps are cleared so the hit does not finish a move in progress.
            hero.stepX = 0;
            hero.stepY = 0;
            hero.moving = false;
            
            // Example: attack 30 against defense 12 deals 18. When defense equals or exceeds
            // attack, randomBelow(10) + 10 replaces the zero or negative result.
            int damage = enemy.attack - hero.defense;
            if (damage <= 0) {
                damage = randomBelow(10) + 10;
            }
            hero.hp -= damage;
        } else {
            // hp is clamped to 0 and phase becomes -21. messages[5] is then wrapped to 10 pixels
            // less than the screen width into menuItems3.
            hero.hp = 0;
            phase = -21;
            this.menuItems3 = wrapText(this.messages[5], screenWidth - 10);
        }
    }

    /**
     * 重绘地图，根据相机位置和地图数据更新屏幕上的地图显示
     */
    private void redrawMap() {
        if (changingMap) {
            redrawFullMap();
            changingMap = false;
        } else {
            // The shifts by 4 assume 16-pixel tiles, and tileWidth and tileHeight must stay 16 to
            // agree with them. cameraX is the negated scroll, so -cameraX >> 4 is the leftmost
            // visible column, floored for negative values.
            int startX = -cameraX >> 4;
            int startY = -cameraY >> 4;
            int endX = startX + viewColumns;
            int endY = startY + viewRows;
            
            // damageDealt and damageTaken hold the column and row the buffer was last built for.
            // While they still match, the buffer is reused untouched. Every branch below moves the
            // buffer by exactly one tile. This path therefore stays correct only while the view
            // moves at most one tile per axis between calls; larger jumps need changingMap.
            if (damageDealt != startX || damageTaken != startY) {
                int tileId = 0;
                int offsetX = 0;
                int offsetY = 0;
                int tilesPerRow = tileSheetImage.getWidth() >> 4;
                
                // Earlier tile draws leave the clip narrowed to one cell, so it is widened to the
                // whole buffer before contents are moved.
                mapBufferGraphics.setClip(0, 0, mapBufferImage.getWidth(), mapBufferImage.getHeight());
                
                if (damageDealt != startX && damageTaken != startY) {
                    mapBufferGraphics.setColor(0);
                    rowBufferGraphics.setColor(0);
                    
                    if (damageDealt > startX && damageTaken > startY) {
                        // The view moved left and up, so buffer contents shift one tile right and
                        // down. Rows go through rowBufferImage from the bottom up, so each source row
                        // is read before the row above lands on it.
                        for (int row = viewRows - 1; row >= 0; row--) {
                            rowBufferGraphics.fillRect(0, 0, rowBufferImage.getWidth(), rowBufferImage.getHeight());
                            rowBufferGraphics.drawImage(mapBufferImage, 0, -(row * tileHeight), 0);
                            mapBufferGraphics.drawImage(rowBufferImage, tileWidth, tileHeight * (row + 1), 0);
                        }
                        
                        // The exposed left column is drawn for every row. The top row then starts
                        // at startX + 1, so the corner cell is drawn only once. Columns and rows
                        // outside the map are skipped.
                        if (startX >= 0 && startX < mapCols) {
                            for (int row = startY; row < startY + viewRows + 1; row++) {
                                if (row >= 0 && row < mapRows) {
                                    offsetY = row - startY << 4;
                                    // Each exposed cell is clipped to itself and filled with the
                                    // current colour first. This keeps an empty cell, or one with
                                    // a transparent layer, from showing what was shifted there.
                                    mapBufferGraphics.setClip(0, offsetY, tileWidth, tileHeight);
                                    mapBufferGraphics.fillRect(0, offsetY, tileWidth, tileHeight);
                                    // Ids are read as absolute values, so the sign never changes
                                    // the picture, and 0 draws nothing. Id n uses atlas cell n - 1
                                    // in row-major order. Example: with a 128-pixel-wide atlas,
                                    // tilesPerRow is 8, and id 11 maps to column 2, row 1. The
                                    // atlas is then drawn 32 pixels left and 16 pixels up of the
                                    // cell.
                                    tileId = Math.abs(lowerTiles[startX][row]);
                                    if (tileId != 0) {
                                        mapBufferGraphics.drawImage(tileSheetImage, -((tileId - 1) % tilesPerRow << 4), offsetY - ((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                    // The upper layer is drawn after the lower one so it covers
                                    // it.
                                    tileId = Math.abs(upperTiles[startX][row]);
                                    if (tileId != 0) {
                                        mapBufferGraphics.drawImage(tileSheetImage, -((tileId - 1) % tilesPerRow << 4), offsetY - ((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                }
                            }
                        }
                        
                        if (startY >= 0 && startY < mapRows) {
                            for (int col = startX + 1; col < startX + viewColumns + 1; col++) {
                                if (col >= 0 && col < mapCols) {
                                    offsetX = col - startX << 4;
                                    mapBufferGraphics.setClip(offsetX, 0, tileWidth, tileHeight);
                                    mapBufferGraphics.fillRect(offsetX, 0, tileWidth, tileHeight);
                                    tileId = Math.abs(lowerTiles[col][startY]);
                                    if (tileId != 0) {
                                        mapBufferGraphics.drawImage(tileSheetImage, offsetX - ((tileId - 1) % tilesPerRow << 4), -((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                    tileId = Math.abs(upperTiles[col][startY]);
                                    if (tileId != 0) {
                                        mapBufferGraphics.drawImage(tileSheetImage, offsetX - ((tileId - 1) % tilesPerRow << 4), -((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                }
                            }
                        }
                    } else if (damageDealt < startX && damageTaken > startY) {
                        // The view moved right and up, so contents shift one tile left and down,
                        // again copying bottom-up.
                        for (int row = viewRows - 1; row >= 0; row--) {
                            rowBufferGraphics.fillRect(0, 0, rowBufferImage.getWidth(), rowBufferImage.getHeight());
                            rowBufferGraphics.drawImage(mapBufferImage, -tileWidth, -(row * tileHeight), 0);
                            mapBufferGraphics.drawImage(rowBufferImage, 0, tileHeight * (row + 1), 0);
                        }
                        
                        // The exposed right column starts at startY + 1 because the top row below
                        // already covers the corner.
                        if (endX >= 0 && endX < mapCols) {
                            for (int row = startY + 1; row < startY + viewRows + 1; row++) {
                                if (row >= 0 && row < mapRows) {
                                    offsetX = endX - startX << 4;
                                    offsetY = row - startY << 4;
                                    mapBufferGraphics.setClip(offsetX, offsetY, tileWidth, tileHeight);
                                    mapBufferGraphics.fillRect(offsetX, offsetY, tileWidth, tileHeight);
                                    tileId = Math.abs(lowerTiles[endX][row]);
                                    if (tileId != 0) {
                                        mapBufferGraphics.drawImage(tileSheetImage, offsetX - ((tileId - 1) % tilesPerRow << 4), offsetY - ((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                    tileId = Math.abs(upperTiles[endX][row]);
                                    if (tileId != 0) {
                                        mapBufferGraphics.drawImage(tileSheetImage, offsetX - ((tileId - 1) % tilesPerRow << 4), offsetY - ((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                }
                            }
                        }
                        
                        if (startY >= 0 && startY < mapRows) {
                            for (int col = startX; col < startX + viewColumns + 1; col++) {
                                if (col >= 0 && col < mapCols) {
                                    offsetX = col - startX << 4;
                                    mapBufferGraphics.setClip(offsetX, 0, tileWidth, tileHeight);
                                    mapBufferGraphics.fillRect(offsetX, 0, tileWidth, tileHeight);
                                    tileId = Math.abs(lowerTiles[col][startY]);
                                    if (tileId != 0) {
                                        mapBufferGraphics.drawImage(tileSheetImage, offsetX - ((tileId - 1) % tilesPerRow << 4), -((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                    tileId = Math.abs(upperTiles[col][startY]);
                                    if (tileId != 0) {
                                        mapBufferGraphics.drawImage(tileSheetImage, offsetX - ((tileId - 1) % tilesPerRow << 4), -((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                }
                            }
                        }
                    } else if (damageDealt > startX && damageTaken < startY) {
                        // The view moved left and down, so contents shift one tile right and up.
                        // Rows go through rowBufferImage from the top down, so each source row is read
                        // before the row beneath it lands on it.
                        for (int row = 1; row <= viewRows; row++) {
                            rowBufferGraphics.fillRect(0, 0, rowBufferImage.getWidth(), rowBufferImage.getHeight());
                            rowBufferGraphics.drawImage(mapBufferImage, 0, -row * tileHeight, 0);
                            mapBufferGraphics.drawImage(rowBufferImage, tileWidth, (row - 1) * tileHeight, 0);
                        }
                        
                        if (startX >= 0 && startX < mapCols) {
                            for (int row = startY; row < startY + viewRows + 1; row++) {
                                if (row >= 0 && row < mapRows) {
                                    offsetY = row - startY << 4;
                                    mapBufferGraphics.setClip(0, offsetY, tileWidth, tileHeight);
                                    mapBufferGraphics.fillRect(0, offsetY, tileWidth, tileHeight);
                                    tileId = Math.abs(lowerTiles[startX][row]);
                                    if (tileId != 0) {
                                        mapBufferGraphics.drawImage(tileSheetImage, -((tileId - 1) % tilesPerRow << 4), offsetY - ((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                    tileId = Math.abs(upperTiles[startX][row]);
                                    if (tileId != 0) {
                                        mapBufferGraphics.drawImage(tileSheetImage, -((tileId - 1) % tilesPerRow << 4), offsetY - ((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                }
                            }
                        }
                        
                        if (endY >= 0 && endY < mapRows) {
                            for (int col = startX + 1; col < startX + viewColumns + 1; col++) {
                                if (col >= 0 && col < mapCols) {
                                    offsetX = col - startX << 4;
                                    offsetY = endY - startY << 4;
                                    mapBufferGraphics.setClip(offsetX, offsetY, tileWidth, tileHeight);
                                    mapBufferGraphics.fillRect(offsetX, offsetY, tileWidth, tileHeight);
                                    tileId = Math.abs(lowerTiles[col][endY]);
                                    if (tileId != 0) {
                                        mapBufferGraphics.drawImage(tileSheetImage, offsetX - ((tileId - 1) % tilesPerRow << 4), offsetY - ((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                    tileId = Math.abs(upperTiles[col][endY]);
                                    if (tileId != 0) {
                                        mapBufferGraphics.drawImage(tileSheetImage, offsetX - ((tileId - 1) % tilesPerRow << 4), offsetY - ((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                }
                            }
                        }
                    } else if (damageDealt < startX && damageTaken < startY) {
                        // The view moved right and down. The whole buffer is drawn one tile left
                        // and up in a single call.
                        mapBufferGraphics.drawImage(mapBufferImage, -tileWidth, -tileHeight, 0);
                        
                        if (endX >= 0 && endX < mapCols) {
                            for (int row = startY; row < startY + viewRows + 1; row++) {
                                if (row >= 0 && row < mapRows) {
                                    offsetX = endX - startX << 4;
                                    offsetY = row - startY << 4;
                                    mapBufferGraphics.setClip(offsetX, offsetY, tileWidth, tileHeight);
                                    mapBufferGraphics.fillRect(offsetX, offsetY, tileWidth, tileHeight);
                                    tileId = Math.abs(lowerTiles[endX][row]);
                                    if (tileId != 0) {
                                        mapBufferGraphics.drawImage(tileSheetImage, offsetX - ((tileId - 1) % tilesPerRow << 4), offsetY - ((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                    tileId = Math.abs(upperTiles[endX][row]);
                                    if (tileId != 0) {
                                        mapBufferGraphics.drawImage(tileSheetImage, offsetX - ((tileId - 1) % tilesPerRow << 4), offsetY - ((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                }
                            }
                        }
                        
                        if (endY >= 0 && endY < mapRows) {
                            // This row stops before endX because the column pass above already
                            // drew that corner.
                            for (int col = startX; col < startX + viewColumns; col++) {
                                if (col >= 0 && col < mapCols) {
                                    offsetX = col - startX << 4;
                                    offsetY = endY - startY << 4;
                                    mapBufferGraphics.setClip(offsetX, offsetY, tileWidth, tileHeight);
                                    mapBufferGraphics.fillRect(offsetX, offsetY, tileWidth, tileHeight);
                                    tileId = Math.abs(lowerTiles[col][endY]);
                                    if (tileId != 0) {
                                        mapBufferGraphics.drawImage(tileSheetImage, offsetX - ((tileId - 1) % tilesPerRow << 4), offsetY - ((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                    tileId = Math.abs(upperTiles[col][endY]);
                                    if (tileId != 0) {
                                        mapBufferGraphics.drawImage(tileSheetImage, offsetX - ((tileId - 1) % tilesPerRow << 4), offsetY - ((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                }
                            }
                        }
                    }
                    
                    // Only the column is recorded here. The row is recorded once, after all three
                    // kinds of move.
                    damageDealt = startX;
                }
                
                else if (damageDealt != startX) {
                    if (damageDealt > startX) {
                        // Column-only moves copy viewRows + 1 rows, the full buffer height, since
                        // every row gains a new cell.
                        for (int row = viewRows; row >= 0; row--) {
                            rowBufferGraphics.fillRect(0, 0, rowBufferImage.getWidth(), rowBufferImage.getHeight());
                            rowBufferGraphics.drawImage(mapBufferImage, 0, -(row << 4), 0);
                            mapBufferGraphics.drawImage(rowBufferImage, tileWidth, row << 4, 0);
                        }
                        
                        if (startX >= 0 && startX < mapCols) {
                            for (int row = startY; row < startY + viewRows + 1; row++) {
                                if (row >= 0 && row < mapRows) {
                                    offsetY = row - startY << 4;
                                    mapBufferGraphics.setClip(0, offsetY, tileWidth, tileHeight);
                                    mapBufferGraphics.fillRect(0, offsetY, tileWidth, tileHeight);
                                    tileId = Math.abs(lowerTiles[startX][row]);
                                    if (tileId != 0) {
                                        mapBufferGraphics.drawImage(tileSheetImage, -((tileId - 1) % tilesPerRow << 4), offsetY - ((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                    tileId = Math.abs(upperTiles[startX][row]);
                                    if (tileId != 0) {
                                        mapBufferGraphics.drawImage(tileSheetImage, -((tileId - 1) % tilesPerRow << 4), offsetY - ((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                }
                            }
                        }
                    } else if (damageDealt < startX) {
                        for (int row = viewRows; row >= 0; row--) {
                            offsetY = row * tileWidth;
                            rowBufferGraphics.fillRect(0, 0, rowBufferImage.getWidth(), rowBufferImage.getHeight());
                            rowBufferGraphics.drawImage(mapBufferImage, -tileWidth, -offsetY, 0);
                            mapBufferGraphics.drawImage(rowBufferImage, 0, offsetY, 0);
                        }
                        
                        if (endX >= 0 && endX < mapCols) {
                            for (int row = startY; row < startY + viewRows + 1; row++) {
                                if (row >= 0 && row < mapRows) {
                                    offsetX = endX - startX << 4;
                                    offsetY = row - startY << 4;
                                    mapBufferGraphics.setClip(offsetX, offsetY, tileWidth, tileHeight);
                                    mapBufferGraphics.fillRect(offsetX, offsetY, tileWidth, tileHeight);
                                    tileId = Math.abs(lowerTiles[endX][row]);
                                    if (tileId != 0) {
                                        mapBufferGraphics.drawImage(tileSheetImage, offsetX - ((tileId - 1) % tilesPerRow << 4), offsetY - ((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                    tileId = Math.abs(upperTiles[endX][row]);
                                    if (tileId != 0) {
                                        mapBufferGraphics.drawImage(tileSheetImage, offsetX - ((tileId - 1) % tilesPerRow << 4), offsetY - ((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                }
                            }
                        }
                    }
                    
                    damageDealt = startX;
                }
                
                else if (damageTaken != startY) {
                    if (damageTaken < startY) {
                        // The view moved down, so contents shift up one tile. Copying from the top
                        // row downward reads each row before the row beneath it is written over
                        // it.
                        for (int row = 1; row <= viewRows; row++) {
                            rowBufferGraphics.fillRect(0, 0, rowBufferImage.getWidth(), rowBufferImage.getHeight());
                            rowBufferGraphics.drawImage(mapBufferImage, 0, -row * tileHeight, 0);
                            mapBufferGraphics.drawImage(rowBufferImage, 0, (row - 1) * tileHeight, 0);
                        }
                        
                        // endY is the last row the buffer holds (viewRows plus one extra), and it
                        // is the one this move exposes.
                        if (endY >= 0 && endY < mapRows) {
                            for (int col = startX; col < startX + viewColumns + 1; col++) {
                                if (col >= 0 && col < mapCols) {
                                    offsetX = col - startX << 4;
                                    offsetY = endY - startY << 4;
                                    mapBufferGraphics.setClip(offsetX, offsetY, tileWidth, tileHeight);
                                    mapBufferGraphics.fillRect(offsetX, offsetY, tileWidth, tileHeight);
                                    tileId = Math.abs(lowerTiles[col][endY]);
                                    if (tileId != 0) {
                                        mapBufferGraphics.drawImage(tileSheetImage, offsetX - ((tileId - 1) % tilesPerRow << 4), offsetY - ((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                    tileId = Math.abs(upperTiles[col][endY]);
                                    if (tileId != 0) {
                                        mapBufferGraphics.drawImage(tileSheetImage, offsetX - ((tileId - 1) % tilesPerRow << 4), offsetY - ((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                }
                            }
                        }
                    } else if (damageTaken > startY) {
                        // The view moved up, so contents shift down one tile, copied bottom-up for
                        // the same reason as above.
                        for (int row = viewRows; row >= 0; row--) {
                            rowBufferGraphics.fillRect(0, 0, rowBufferImage.getWidth(), rowBufferImage.getHeight());
                            rowBufferGraphics.drawImage(mapBufferImage, 0, -(row << 4), 0);
                            mapBufferGraphics.drawImage(rowBufferImage, 0, row + 1 << 4, 0);
                        }
                        
                        if (startY >= 0 && startY < mapRows) {
                            for (int col = startX; col < startX + viewColumns + 1; col++) {
                                if (col >= 0 && col < mapCols) {
                                    offsetX = col - startX << 4;
                                    mapBufferGraphics.setClip(offsetX, 0, tileWidth, tileHeight);
                                    mapBufferGraphics.fillRect(offsetX, 0, tileWidth, tileHeight);
                                    tileId = Math.abs(lowerTiles[col][startY]);
                                    if (tileId != 0) {
                                        mapBufferGraphics.drawImage(tileSheetImage, offsetX - ((tileId - 1) % tilesPerRow << 4), -((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                    tileId = Math.abs(upperTiles[col][startY]);
                                    if (tileId != 0) {
                                        mapBufferGraphics.drawImage(tileSheetImage, offsetX - ((tileId - 1) % tilesPerRow << 4), -((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                }
                            }
                        }
                    }
                }
                
                // This sits after all branches so the row is recorded whatever the move. In a
                // column-only move, startY already equals damageTaken.
                damageTaken = startY;
            }
        }
    }

    /**
     * 重画整个地图屏幕区域
     */
    private void redrawFullMap() {
        mapBufferGraphics.setColor(0);
        // Clears the whole buffer with colour 0, so cells outside the map stay filled instead of
        // keeping old tiles. A scroll leaves the clip on one cell, so it is widened first.
        mapBufferGraphics.setClip(0, 0, mapBufferImage.getWidth(), mapBufferImage.getHeight());
        mapBufferGraphics.fillRect(0, 0, mapBufferImage.getWidth(), mapBufferImage.getHeight());
        
        int startX = -cameraX >> 4;
        int startY = -cameraY >> 4;
        // The buffer holds one tile more than the view on each axis. This covers the partial tile
        // that paintMap's 0..15 pixel offset reveals.
        int endX = startX + viewColumns + 1;
        int endY = startY + viewRows + 1;
        
        int offsetX = 0;
        int offsetY = 0;
        int tileId = 0;
        int tilesPerRow = tileSheetImage.getWidth() >> 4;
        
        for (int tileY = startY; tileY < endY; tileY++) {
            offsetY = tileY - startY << 4;
            if (tileY >= 0 && tileY < mapRows) {
                for (int tileX = startX; tileX < endX; tileX++) {
                    if (tileX >= 0 && tileX < mapCols) {
                        tileId = Math.abs(lowerTiles[tileX][tileY]);
                        offsetX = tileX - startX << 4;
                        mapBufferGraphics.setClip(offsetX, offsetY, tileWidth, tileHeight);
                        
                        if (tileId != 0) {
                            mapBufferGraphics.drawImage(tileSheetImage, offsetX - ((tileId - 1) % tilesPerRow << 4), offsetY - ((tileId - 1) / tilesPerRow << 4), 0);
                        }
                        
                        tileId = Math.abs(upperTiles[tileX][tileY]);
                        if (tileId != 0) {
                            mapBufferGraphics.drawImage(tileSheetImage, offsetX - ((tileId - 1) % tilesPerRow << 4), offsetY - ((tileId - 1) / tilesPerRow << 4), 0);
                        }
                    }
                }
            }
        }
        
        // Records where the buffer now starts, so redrawMap can continue with one-tile shifts from
        // here.
        damageDealt = startX;
        damageTaken = startY;
        // Restores a screen-sized clip after the per-cell clips used above.
        mapBufferGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * 按视口在瓦片内的余量偏移，把地图缓冲画到屏幕上
     */
    private void paintMap(Graphics g) {
        // Rounds the scroll back to a whole tile with an arithmetic shift. The shift floors, so
        // offsetX and offsetY always fall in -15..0. Example: cameraX -40 gives 40 >> 4 = 2, so
        // startX is 32 and offsetX is -8. cameraX 8 gives -8 >> 4 = -1, so startX is -16 and
        // offsetX is again -8.
        int startX = (-cameraX >> 4) << 4;
        int startY = (-cameraY >> 4) << 4;
        int offsetX = cameraX + startX;
        int offsetY = cameraY + startY;
        // The clip is reset to the full screen, since earlier drawing on g may have narrowed it.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(mapBufferImage, offsetX, offsetY, 0);
    }

    /**
     * Each case must cover the full screen itself or draw over the previous frame, because nothing
     * is cleared first.
     */
    public final void paint(Graphics g) {

        g.setFont(font);

        switch (phase) {
            case -23:
            case -22:
            case -21:
            case -20:

            case 70:

            case 71:

            case 73:

            case 74:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawListFrame(g, 0, 0, screenWidth, screenHeight);
                g.setColor(16777215);
                for (int i = 0; i < menuItems3.length; i++) {
                    g.drawString(menuItems3[i], 5, 10 + i * lineHeight, 0);

                }
                // All the list phases share one screen, and only 73, 74 and -22 add the message
                // box on top.
                if (phase == 73 || phase == 74 || phase == -22) {

                    drawMessageBox(g);
                }
                g.drawString("确定", 10, screenHeight - lineHeight, 0);

                g.drawString("返回", screenWidth - 40, screenHeight - lineHeight, 0);
                break;
            case 72:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawListFrame(g, 0, 0, screenWidth, screenHeight);
                g.setColor(16777215);
                for (int i = 0; i < dialogLines.length; i++) {
                    g.drawString(dialogLines[i], 5, 5 + i * lineHeight, 0);

                }
                g.drawString("确定", 10, screenHeight - lineHeight, 0);

                g.drawString("返回", screenWidth - 40, screenHeight - lineHeight, 0);
                break;
            case -13:
                // These are the MIDP face, style and size constants for a proportional, plain,
                // small font. It applies only to this screen, and later screens set their own
                // font.
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.drawImage(background, 0, 0, 0);

                g.setColor(16777215);
                for (int i = 0; i < dialogLines.length; i++) {

                    // The sum is divided by 3, so lines are 15 pixels apart. For example, a 320
                    // screen puts them at y 106, 121 and 136.
                    g.drawString(dialogLines[i], screenWidth >> 1, (screenHeight + i * 45) / 3, Graphics.HCENTER | Graphics.TOP);

                }
                g.drawString("访问", 5, screenHeight - lineHeight - 3, 0);
                g.drawString("退出", screenWidth - 35, screenHeight - lineHeight - 3, 0);
                break;
            case -12:
                g.setFont(font);
                g.drawImage(background, 0, 0, 0);
                g.setColor(16777215);
                g.drawString("购买失败请重试", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                g.drawString("确定", 5, screenHeight - lineHeight - 3, 0);
                g.drawString("返回", screenWidth - 35, screenHeight - lineHeight - 3, 0);
                break;
            case -11:
                g.setFont(font);
                g.drawImage(background, 0, 0, 0);
                g.setColor(16777215);
                g.drawString("购买成功!", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                g.drawString("确定", 5, screenHeight - lineHeight - 3, 0);
                break;
            case -10:
                g.setFont(font);
                g.drawImage(background, 0, 0, 0);
                g.setColor(16777215);
                // The clip stops 2 font heights plus 7 pixels above the bottom, so scrolled lines
                // never cover the footer. For example, height 16 on a 320 screen gives a clip of
                // 281. The line position depends on textScrollY plus pageScrollY.
                g.setClip(0, 0, screenWidth, screenHeight - 2 * font.getHeight() - 3 - 4);
                for (int i = 0; i < dialogLines.length; i++) {
                    g.drawString(dialogLines[i], 1, textScrollY + i * font.getHeight() + pageScrollY, 0);

                }
                // The full clip is restored before the footer, otherwise the counter and soft-key
                // labels would be cut off.
                g.setClip(0, 0, screenWidth, screenHeight);
                // This shows level over the static difficulty3, which starts at 1, centred just
                // under the scroll area.
                g.drawString(new StringBuffer("已发送").append(level).append("/").append(difficulty3).append("条").toString(), screenWidth / 2, screenHeight - 2 * font.getHeight() - 4, Graphics.HCENTER | Graphics.TOP);
                g.drawString("确定", 5, screenHeight - lineHeight - 1, 0);
                g.drawString("返回", screenWidth - 35, screenHeight - lineHeight - 1, 0);
                break;
            case 1:

                if (logoImage != null) {

                    g.setColor(16777215);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // Nothing is drawn until logoImage has been loaded.
                    g.drawImage(logoImage, screenWidth / 2, screenHeight / 3, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            case 2: {
                if (menuArrowImage == null) {
                    menuArrowImage = loadImage("/arr.png");

                }
                if (menuTextImage == null) {
                    menuTextImage = loadImage("/txt.png");
                }

                g.drawImage(titleImage, 0, 0, 0);
                // Entering this screen sets the frame delay for the run loop to 80.
                frameDelay = 80;

                int charIndex = 0;
                int charTotalWidth = 0;
                Object textStyle = null;

                String playerName = menuOptions[cursorIndex];

                if (deviceType != 3 && cursorIndex == 2) {
                    new StringBuffer(String.valueOf(playerName)).append(offOnLabels[soundSetting]).toString();
                }

                smallFont.stringWidth(menuOptions[0]);

                int arrowBaseX = 90;
                int arrowY = 287;

                // frameCounter % 7 runs from 0 to 6, so the two arrows move apart and back in a
                // seven-frame cycle. At frameCounter 10 the left arrow is at x 87 and the right
                // one at screenWidth - 94.
                drawMirrored(g, menuArrowImage, arrowBaseX - (frameCounter % 7), arrowY, 0);

                arrowBaseX = screenWidth - 90;
                g.drawImage(menuArrowImage, (arrowBaseX + frameCounter % 7) - 7, arrowY, 0);

                int leftSpace = 76;

                int rightSpace = 88;

                // menuTextImage is a vertical strip of 11-pixel rows. Raising it by 11 * cursorIndex
                // puts the selected row inside the 88 by 11 clip at y 285. For example,
                // cursorIndex 2 draws the strip at y 263.
                int scrollOffset = 11 * cursorIndex;

                int clipHeight = 11;

                g.setClip(leftSpace, 285, rightSpace, clipHeight);

                int centerX = screenWidth >> 1;
                int baseY = 285 - scrollOffset;

                g.drawImage(menuTextImage, centerX, baseY, Graphics.HCENTER | Graphics.TOP);
                break;
            }
            case 3:
            case 44:
                g.setFont(font);

                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawList(g, dialogLines, 0, 0, screenWidth, screenHeight);
                break;
            case 4:
            case 5:
            case 7:
            case 10:
            case 12:
            case 14:
            case 39:
            case 41:
                if (skillsPanel != null) {
                    skillsPanel.update();

                    skillsPanel.draw(g);
                }
                if (phase == 4) {
                    // screenWidth - dialogWidth >> 1 parses as (screenWidth - dialogWidth) >> 1,
                    // which centres the panel. The same holds for the other list panels below.
                    drawList(g, dialogLines, screenWidth - dialogWidth >> 1, screenHeight - dialogHeight >> 1, dialogWidth, dialogHeight);
                }
                if (phase == 5 || phase == 7 || phase == 10 || phase == 12 || phase == 14 || phase == 41) {
                    drawMessageBox(g);
                }
                break;
            case 6:
            case 8:
            case 11:
            case 13:
            case 15:
            case 29:
            case 30:
            case 47: {

                redrawMap();

                paintMap(g);
                // heroes must hold at least three entries, because the value of heroes[2] chooses
                // which backdrop extras are drawn.
                if (heroes[2].value == 13) {

                    g.drawImage(bridgeImage, cameraX + 144 + 2, cameraY + 320, 0);
                    drawRainAndWater(g);
                } else if (heroes[2].value == 14) {

                    g.drawImage(bridgeImage, cameraX + 288, cameraY + 64, 0);
                    g.drawImage(bridgeImage, cameraX + 560, cameraY + 192 + 4, 0);
                    int centerX = cameraX + 208;

                    int baseY = cameraY + 400;

                    byte flip = 0;

                    drawMirrored(g, bridgeImage, centerX, baseY, flip);

                }
                // The black fill leaves the bottom 29 pixels, so the HUD drawn later stays on a
                // visible strip.
                if (gameOver) {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight - 29);
                }

                drawChargeEffect(g, cameraX, cameraY);

                int[] array = new int[actorCount];
                int[] sortArray = new int[actorCount];
                int count = 0;

                // Only actors that pass isOnScreen go into the sort. count ends up at or below
                // actorCount, and actors must hold at least actorCount entries.
                for (int i = 0; i < sortArray.length; i++) {
                    if (isOnScreen(actors[i])) {
                        sortArray[count] = actors[i].y + actors[i].offsetY;
                        array[count] = i;
                        count++;
                    }
                }

                // 按绘制深度排序
                for (int tempv = 0; tempv < count; tempv++) {
                    // This exchange sort orders ascending by y plus offsetY. Lower actors
                    // are drawn later and so appear on top. Equal keys keep no guaranteed order.
                    for (int j = tempv + 1; j < count; j++) {
                        if (sortArray[tempv] > sortArray[j]) {
                            int sortElem = sortArray[tempv];
                            sortArray[tempv] = sortArray[j];
                            sortArray[j] = sortElem;
                            int indexElem = array[tempv];
                            array[tempv] = array[j];
                            array[j] = indexElem;
                        }
                    }
                }

                for (int tempv = 0; tempv < count; tempv++) {
                    actors[array[tempv]].draw(g, cameraX, cameraY);
                }

                for (int i = 0; i < effectCount; i++) {
                    // Effect slots up to effectCount may be null and are skipped.
                    if (effects[i] != null) {
                        effects[i].draw(g, cameraX, cameraY);
                    }
                }
                if (heroes[2].value == 0) {
                    drawForegroundTiles(g);
                }
                g.setColor(0);
                drawMessage(g);
                drawHud(g);
                drawMinimap(g);
                if (tipPanel != null) {
                    tipPanel.update();

                    tipPanel.draw(g);
                }
                if (helpPanel != null) {
                    helpPanel.update();
                    helpPanel.draw(g);
                }
                // The map screen is shared by several phases, and only these phases add their own
                // panel over it.
                if (phase == 11) {
                    drawMenu(g, (screenWidth - dialogWidth) / 2, (screenHeight - dialogHeight) / 2);

                } else if (phase == 13) {
                    if (frameCounter >= 30) {
                        wornEquipment = new byte[4];
                        bagSlots = new byte[36];
                        itemBox = new byte[36];
                        craftingPage = new byte[4];
                        craftingSlots = new byte[4];
                        clearAll(true);
                        openTitleMenu();
                        // Leaving the switch here skips the fade, the flash and the message box
                        // for this frame, because the game is restarted from openTitleMenu.
                        break;
                    }
                    drawListFrame(g, (screenWidth - dialogWidth) / 2, (screenHeight - dialogHeight) / 2, dialogWidth, dialogHeight);
                    g.setColor(14211288);
                    g.setClip((screenWidth - dialogWidth) / 2, (screenHeight - dialogHeight) / 2, dialogWidth, dialogHeight);
                    g.drawString((phase == 13) ? "饮恨....." : "任务完成！", screenWidth >> 1, (screenHeight >> 1) - lineHeight, Graphics.HCENTER | Graphics.TOP);
                } else if (phase == 30) {
                    if (frameCounter >= 100) {
                        wornEquipment = new byte[4];
                        bagSlots = new byte[36];
                        itemBox = new byte[36];
                        craftingPage = new byte[4];
                        craftingSlots = new byte[4];
                        clearAll(true);
                        openTitleMenu();
                        break;
                    }
                    g.setFont(font);
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    drawList(g, dialogLines, 0, 0, screenWidth, screenHeight);
                } else if (phase == 15) {

                    if (heroMenuPanel != null) {
                        heroMenuPanel.update();
                        heroMenuPanel.draw(g);
                    }
                } else if (phase == 8 && bannerPanel != null) {
                    bannerPanel.update();

                    bannerPanel.draw(g);
                }
                // The screen wipe is drawn while fadeFrame is below 16.
                if (fadeFrame < 16) {
                    drawScreenWipe(g, 1);
                }
                g.setColor(0);
                g.setClip(0, 0, screenWidth, screenHeight);
                // The flag is cleared before drawing, so each request produces exactly one flashed
                // frame.
                if (flashPending) {
                    flashPending = false;
                    // The flash colour depends on quickSlots[selectedQuickSlot] minus 4, in bands below
                    // 3, 6, 9 and 13. For example, a value of 10 gives 6, which is the third band.
                    // Values of 17 or more match no band and keep the black set just before.
                    if (quickSlots[selectedQuickSlot] - 4 < 3) {
                        g.setColor(65535);
                    } else if (quickSlots[selectedQuickSlot] - 4 < 6) {
                        g.setColor(16777215);

                    } else if (quickSlots[selectedQuickSlot] - 4 < 9) {
                        g.setColor(255, 0, 0);
                    } else if (quickSlots[selectedQuickSlot] - 4 < 13) {
                        g.setColor(16777215);
                    }
                    // The bottom 30 pixels are left out of the flash, just as the game-over fill
                    // leaves out the bottom 29.
                    g.fillRect(0, 0, screenWidth, screenHeight - 30);
                }
                if (phase == 29) {
                    drawMessageBox(g);
                }
                break;
            }
            case 9:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setClip(0, 0, screenWidth, screenHeight);

                // Subtraction binds tighter than >>, so this y is (screenHeight - height) >> 1,
                // which vertically centres the image.
                g.drawImage(loadingImages[1], screenWidth >> 1, screenHeight - loadingImages[0].getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
                // The clip starts below the image top by loadingImages[1] height / 10 * animStep +
                // 4. Integer division comes first: a height of 100 and animStep 3 give an offset
                // of 34. The clip keeps the full loadingImages[0] height, so the part of that
                // image showing through shrinks as animStep grows.
                g.setClip(screenWidth - loadingImages[0].getWidth() >> 1, (screenHeight - loadingImages[0].getHeight() >> 1) + loadingImages[1].getHeight() / 10 * animStep + 4, loadingImages[0].getWidth(), loadingImages[0].getHeight());

                g.drawImage(loadingImages[0], screenWidth >> 1, screenHeight - loadingImages[0].getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
                break;
            case 16:
                if (statusPanel != null) {
                    statusPanel.update();
                    statusPanel.draw(g);
                }
                break;
            case 17:
            case 18:
            case 27:
            case 45:
                if (equipmentPanel != null) {
                    equipmentPanel.update();
                    equipmentPanel.draw(g);
                }
                if (phase == 18) {
                    drawList(g, dialogLines, screenWidth - dialogWidth >> 1, screenHeight - dialogHeight >> 1, dialogWidth, dialogHeight);
                }
                if (phase == 27 || phase == 45) {
                    drawMessageBox(g);
                }
                break;
            case 19:
            case 20:
                if (itemsPanel != null) {
                    itemsPanel.update();
                    itemsPanel.draw(g);
                }
                if (phase == 20) {
                    drawList(g, dialogLines, screenWidth - dialogWidth >> 1, screenHeight - dialogHeight >> 1, dialogWidth, dialogHeight);
                }
                break;
            case 21:
                if (taskPanel != null) {
                    taskPanel.update();

                    taskPanel.draw(g);
                }
                break;
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 28:
                if (shopPanel != null) {
                    shopPanel.update();
                    shopPanel.draw(g);
                }
                if (phase == 24 || phase == 25) {
                    drawList(g, dialogLines, screenWidth - dialogWidth >> 1, screenHeight - dialogHeight >> 1, dialogWidth, dialogHeight);
                }
                if (phase == 26 || phase == 28) {
                    drawMessageBox(g);
                }
                break;
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
                if (craftingPanel != null) {
                    craftingPanel.update();

                    craftingPanel.draw(g);
                }
                if (phase == 33 || phase == 34) {
                    drawList(g, dialogLines, screenWidth - dialogWidth >> 1, screenHeight - dialogHeight >> 1, dialogWidth, dialogHeight);
                }
                if (phase == 35 || phase == 36 || phase == 37 || phase == 32) {
                    drawMessageBox(g);
                }
                break;
            case 40:

                drawWorldMap(g);
                break;
            case 42:
                drawScreenWipe(g, 0);
                break;
            case 43:

                drawScreenWipe(g, 1);
                break;
            case 46:

                // The image shows only while animStep is 50 or less, and after that this phase
                // draws nothing.
                if (animStep <= 50) {
                    g.drawImage(exitImage, 0, 0, 0);
                }
                break;
            case 50:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(soundPromptImage, screenWidth >> 1, screenHeight - soundPromptImage.getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
                g.setColor(16777215);
                g.drawString("需要开启声音？", screenWidth >> 1, (screenHeight - soundPromptImage.getHeight() >> 1) + soundPromptImage.getHeight() + 10, Graphics.HCENTER | Graphics.TOP);

                // Yes is anchored bottom-left and No bottom-right, matching the soft-key sides.
                g.drawString("是", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString("否", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 119:
                g.setFont(font);
                g.drawImage(background, 0, 0, 0);
                g.setColor(16777215);
                g.setClip(0, 0, screenWidth, screenHeight - 2 * font.getHeight() - 3 - 4);
                for (int i = 0; i < dialogLines.length; i++) {
                    g.drawString(dialogLines[i], 1, textScrollY + i * font.getHeight() + pageScrollY, 0);

                }
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawString("下一页", 5, screenHeight - lineHeight - 1, 0);
                g.drawString("返回", screenWidth - 35, screenHeight - lineHeight - 1, 0);
                break;
            case 120:
                g.setFont(font);
                g.drawImage(background, 0, 0, 0);
                g.setColor(16777215);
                g.setClip(0, 0, screenWidth, screenHeight - 2 * font.getHeight() - 3 - 4);
                for (int i = 0; i < dialogLines.length; i++) {
                    g.drawString(dialogLines[i], 1, textScrollY + i * font.getHeight() + pageScrollY, 0);

                }
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawString("下一页", 5, screenHeight - lineHeight - 1, 0);
                g.drawString("返回", screenWidth - 35, screenHeight - lineHeight - 1, 0);
                break;
            default:
                break;
        }

        // Every paint sets framePainted to 1, whichever phase was drawn, including phases with no case.
        framePainted = 1;
    }

    private void drawRainAndWater(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // Forty copies are scattered at new random positions on every paint, so the pattern
        // changes each frame.
        for (int i = 0; i < 40; i++) {
            g.drawImage(rainImage, randomBelow(screenWidth), randomBelow(screenHeight), 0);

        }
        if (heroes[2].value == 13) {
            randomBelow(5);
            randomBelow(3);
            // The clip is half the width of waterImage, so the image is treated as two frames
            // side by side. Shifting the image left by half its width shows the second frame
            // through the same window.
            g.setClip(cameraX + 48, cameraY + 16, waterImage.getWidth() >> 1, waterImage.getHeight());
            if (blinkPhase < 2) {
                g.drawImage(waterImage, cameraX + 48, cameraY + 16, 0);
            } else if (blinkPhase < 3) {
                g.drawImage(waterImage, (cameraX + 48) -
                        (waterImage.getWidth() >> 1), cameraY + 16, 0);
            } else {
                blinkPhase = 0;
            }
            // Since blinkPhase is reset to 0 at 3 and then incremented here, the cycle after the
            // first pass is 1, 2, 3. That draws the left half, then the right half, then nothing
            // for one frame.
            blinkPhase = ++blinkPhase;
        }
    }

	// Draws the foreground tiles that cover the hero while he stands behind them.
	private void drawForegroundTiles(Graphics graphics) {
		// The clip is reset to the full screen because earlier HUD and message drawing narrow it.
		// foregroundImages must hold at least ten images, since indices 0 to 9 are used below.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// Depth of the hero's feet in map pixels. Each tile below is drawn only while this is less
		// than its own threshold, so the hero goes behind it when higher up and in front of it
		// when lower. For example, the tile at cameraY + 240 covers him only while progress < 256.
		int progress = hero.y + hero.offsetY;
		if (progress < 256) {
			graphics.drawImage(foregroundImages[0], cameraX + 96, cameraY + 240, 0);
			graphics.drawImage(foregroundImages[1], cameraX + 96, cameraY + 256, 0);
		}
		if (progress < 244) {
			graphics.drawImage(foregroundImages[2], cameraX + 112, cameraY + 240, 0);
		}
		if (progress < 240) {
			graphics.drawImage(foregroundImages[0], cameraX + 128, cameraY + 224, 0);
		}
		if (progress < 228) {
			graphics.drawImage(foregroundImages[2], cameraX + 144, cameraY + 224, 0);
		}
		if (progress < 224) {
			graphics.drawImage(foregroundImages[0], cameraX + 160, cameraY + 208, 0);
		}
		if (progress < 212) {
			graphics.drawImage(foregroundImages[2], cameraX + 176, cameraY + 208, 0);
		}
		if (progress < 208) {
			graphics.drawImage(foregroundImages[0], cameraX + 192, cameraY + 192, 0);
		}
		if (progress < 196) {
			graphics.drawImage(foregroundImages[2], cameraX + 208, cameraY + 192, 0);
		}
		if (progress < 288) {
			graphics.drawImage(foregroundImages[0], cameraX + 32, cameraY + 272, 0);
		}
		if (progress < 276) {
			graphics.drawImage(foregroundImages[2], cameraX + 48, cameraY + 272, 0);
		}
		if (progress < 320) {
			graphics.drawImage(foregroundImages[0], cameraX + 208, cameraY + 304, 0);
		}
		if (progress < 308) {
			graphics.drawImage(foregroundImages[2], cameraX + 224, cameraY + 304, 0);
		}
		if (progress < 304) {
			graphics.drawImage(foregroundImages[0], cameraX + 240, cameraY + 288, 0);
		}
		if (progress < 292) {
			graphics.drawImage(foregroundImages[2], cameraX + 256, cameraY + 288, 0);
		}
		if (progress < 288) {
			graphics.drawImage(foregroundImages[0], cameraX + 272, cameraY + 272, 0);
		}
		if (progress < 276) {
			graphics.drawImage(foregroundImages[2], cameraX + 288, cameraY + 272, 0);
		}
		if (progress < 272) {
			graphics.drawImage(foregroundImages[0], cameraX + 304, cameraY + 256, 0);
		}
		if (progress < 260) {
			graphics.drawImage(foregroundImages[2], cameraX + 320, cameraY + 256, 0);
		}
		if (progress < 272) {
			graphics.drawImage(foregroundImages[3], cameraX + 112, cameraY + 256, 0);
		}
		if (progress < 282) {
			graphics.drawImage(foregroundImages[1], cameraX + 128, cameraY + 272, 0);
		}
		if (progress < 288) {
			graphics.drawImage(foregroundImages[3], cameraX + 144, cameraY + 272, 0);
		}
		if (progress < 218) {
			graphics.drawImage(foregroundImages[1], cameraX + 304, cameraY + 208, 0);
		}
		if (progress < 224) {
			graphics.drawImage(foregroundImages[3], cameraX + 320, cameraY + 208, 0);
		}
		if (progress < 234) {
			graphics.drawImage(foregroundImages[1], cameraX + 336, cameraY + 224, 0);
		}
		if (progress < 240) {
			graphics.drawImage(foregroundImages[3], cameraX + 352, cameraY + 224, 0);
		}
		if (progress < 256) {
			graphics.drawImage(foregroundImages[0], cameraX + 336, cameraY + 240, 0);
		}
		if (progress < 244) {
			graphics.drawImage(foregroundImages[2], cameraX + 352, cameraY + 240, 0);
		}
		if (progress < 224) {
			graphics.drawImage(foregroundImages[0], cameraX + 432, cameraY + 208, 0);
			graphics.drawImage(foregroundImages[1], cameraX + 432, cameraY + 224, 0);
		}
		// These draws have no depth test, so they cover the hero at any position.
		graphics.drawImage(foregroundImages[2], cameraX + 448, cameraY + 208, 0);
		graphics.drawImage(foregroundImages[0], cameraX + 464, cameraY + 192, 0);
		if (progress < 304) {
			graphics.drawImage(foregroundImages[0], cameraX + 416, cameraY + 288, 0);
			graphics.drawImage(foregroundImages[1], cameraX + 416, cameraY + 304, 0);
		}
		graphics.drawImage(foregroundImages[2], cameraX + 432, cameraY + 288, 0);
		graphics.drawImage(foregroundImages[0], cameraX + 448, cameraY + 272, 0);
		graphics.drawImage(foregroundImages[2], cameraX + 464, cameraY + 272, 0);
		if (progress < 170) {
			graphics.drawImage(foregroundImages[4], cameraX + 160, cameraY + 160, 0);
		}
		if (progress < 197) {
			graphics.drawImage(foregroundImages[5], cameraX + 48, cameraY + 192, 0);
		}
		if (progress < 352) {
			graphics.drawImage(foregroundImages[6], cameraX + 32, cameraY + 304, 0);
		}
		if (progress < 224) {
			graphics.drawImage(foregroundImages[6], cameraX + 256, cameraY + 176, 0);
		}
		if (progress < 112) {
			graphics.drawImage(foregroundImages[6], cameraX + 208, cameraY + 64, 0);
		}
		if (progress < 144) {
			graphics.drawImage(foregroundImages[6], cameraX + 208, cameraY + 96, 0);
		}
		if (progress < 96) {
			graphics.drawImage(foregroundImages[6], cameraX + 336, cameraY + 48, 0);
		}
		if (progress < 112) {
			graphics.drawImage(foregroundImages[6], cameraX + 80, cameraY + 64, 0);
		}
		if (progress < 352) {
			graphics.drawImage(foregroundImages[6], cameraX - 16, cameraY + 304, 0);
		}
		if (progress < 400) {
			graphics.drawImage(foregroundImages[7], cameraX + 272, cameraY + 368, 0);
		}
		if (progress < 384) {
			graphics.drawImage(foregroundImages[7], cameraX + 304, cameraY + 352, 0);
		}
		if (progress < 448) {
			graphics.drawImage(foregroundImages[7], cameraX + 368, cameraY + 416, 0);
		}
		if (progress < 160) {
			graphics.drawImage(foregroundImages[7], cameraX + 432, cameraY + 128, 0);
		}
		if (progress < 128) {
			graphics.drawImage(foregroundImages[7], cameraX + 368, cameraY + 96, 0);
		}
		if (progress < 160) {
			graphics.drawImage(foregroundImages[7], cameraX + 240, cameraY + 128, 0);
		}
		if (progress < 192) {
			graphics.drawImage(foregroundImages[7], cameraX + 272, cameraY + 160, 0);
		}
		if (progress < 224) {
			graphics.drawImage(foregroundImages[7], cameraX + 224, cameraY + 192, 0);
		}
		if (progress < 128) {
			graphics.drawImage(foregroundImages[7], cameraX + 48, cameraY + 96, 0);
		}
		if (progress < 144) {
			graphics.drawImage(foregroundImages[7], cameraX + 64, cameraY + 112, 0);
		}
		if (progress < 378) {
			graphics.drawImage(foregroundImages[4], cameraX + 224, cameraY + 368, 0);
		}
		graphics.drawImage(foregroundImages[7], cameraX + 176, cameraY + 400, 0);
		graphics.drawImage(foregroundImages[7], cameraX + 48, cameraY + 432, 0);
		graphics.drawImage(foregroundImages[7], cameraX + 96, cameraY + 448, 0);
		graphics.drawImage(foregroundImages[6], cameraX + 112, cameraY + 400, 0);
		graphics.drawImage(foregroundImages[8], cameraX + 144, cameraY + 448, 0);
		graphics.drawImage(foregroundImages[8], cameraX + 208, cameraY + 416, 0);
		graphics.drawImage(foregroundImages[9], cameraX + 224, cameraY + 416, 0);
		graphics.drawImage(foregroundImages[9], cameraX + 256, cameraY + 416, 0);
		graphics.drawImage(foregroundImages[9], cameraX + 288, cameraY + 416, 0);
	}

	// Releases panels that have finished, together with the images they used.
	private void clearFinishedPanels() {
		// Only phases 6 and 15 release anything. Dropping both the panel and its images lets them
		// be garbage collected; other phases keep everything alive.
		switch (phase) {
		case 6:
			if (heroMenuPanel != null && heroMenuPanel.finished) {
				heroMenuPanel = null;
				boxIndexImage = null;
			}
			if (bannerPanel != null && bannerPanel.finished) {
				// The content reference is cleared before the panel is dropped.
				bannerPanel.content = null;
				bannerPanel = null;
				bulletImages = null;
			}
			if (shopPanel != null && shopPanel.finished) {
				shopPanel = null;
				shopPhase = 0;
				// iconSheetImage is shared. It is cleared when any of shopPanel, itemsPanel or craftingPanel
				// finishes.
				iconSheetImage = null;
				moneyImage = null;
			}
			break;
		case 16:
			break;
		case 15:
			if (statusPanel != null && statusPanel.finished) {
				statusPanel = null;
				mapImage2 = null;
			}
			if (equipmentPanel != null && equipmentPanel.finished) {
				equipmentPanel = null;
			}
			if (itemsPanel != null && itemsPanel.finished) {
				itemsPanel = null;
				iconSheetImage = null;
			}
			if (craftingPanel != null && craftingPanel.finished) {
				craftingPanel = null;
				iconSheetImage = null;
				moneyImage = null;
			}
			if (taskPanel != null && taskPanel.finished) {
				taskPanel = null;
			}
			if (skillsPanel != null && skillsPanel.finished) {
				shadeImage = null;
				skillsPanel = null;
			}
			if (skillsPanel != null && skillsPanel.finished) {
				skillsPanel = null;
				return;
			}
			break;
		}
	}

	private static void drawMessage(Graphics graphics) {
		if (message != null) {
			// Limits the message to the top 50 pixels of the screen.
			graphics.setClip(0, 0, screenWidth, 50);
			drawOutlinedText(graphics, message, 4, 4, 0, 65280);
		}
	}

	private void drawHud(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// The images rest on the bottom edge.
		graphics.drawImage(hudPanelImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		graphics.drawImage(arrowImage, 7, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		drawDigits(graphics, new StringBuffer().append(hero.level).toString(),
				digitImage, 37, screenHeight - 10, 7);
		// The bar image is 33 pixels wide at full health, and the clip width scales it. For
		// example, hp 50 of maxHp 100 shows 16 pixels. A maxHp of 0 throws ArithmeticException.
		graphics.setClip(7 + arrowImage.getWidth(),
				screenHeight - 20, hero.hp * 33 / hero.maxHp, 5);
		graphics.drawImage(barImages[0], 7 + arrowImage.getWidth(),
				screenHeight - 20, 0);
		// The clip is moved 5 pixels down but the image is drawn at the same place, so this shows
		// the lower half of barImages[0] as the MP bar.
		graphics.setClip(7 + arrowImage.getWidth(),
				screenHeight - 20 + 5, hero.mp * 33 / hero.maxMp, 5);
		graphics.drawImage(barImages[0], 7 + arrowImage.getWidth(),
				screenHeight - 20, 0);
		for (int k = 0; k < visibleQuickSlots.length; k++) {
			// Zero marks an empty slot. A value v picks an 18x18 cell of skillIconImage, four cells to a
			// row: column (v-1)%4, row (v-1)/4. For example, v = 6 shifts the sheet 18 left and 18
			// up to show column 1, row 1.
			if (visibleQuickSlots[k] > 0) {
				graphics.setClip(
						screenWidth - 4 - boxImages[1].getWidth()
								* (4 - k),
						screenHeight - boxImages[1].getHeight()
								+ 5, 18, 18);
				graphics
						.drawImage(
								skillIconImage,
								screenWidth
										- 4
										- boxImages[1].getWidth()
										* (4 - k)
										- 18
										* ((visibleQuickSlots[k] - 1) % 4),
								screenHeight
										- boxImages[1].getHeight()
										+ 5
										- 18
										* ((visibleQuickSlots[k] - 1) / 4),
								0);
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// While skillCharging in state 4, the gauge grows by one segment every second frame.
		if (skillCharging && hero.state == 4 && frameCounter % 2 == 0) {
			chargeLevel++;
		}
		if (chargeLevel > 0) {
			// (screenWidth - 83) >> 1 centres an 83-pixel gauge; subtraction binds tighter than
			// the shift. The right cap is the left cap mirrored, placed 69 pixels to the right.
			graphics.drawImage(chargeGaugeImages[0],
					screenWidth - 83 >> 1, screenHeight
							- hudPanelImage.getHeight()
							- chargeGaugeImages[0].getHeight(), 0);
			drawMirrored(graphics,
					chargeGaugeImages[0],
					(screenWidth - 83 >> 1) + 69,
					screenHeight - hudPanelImage.getHeight()
							- chargeGaugeImages[0].getHeight(), 0);
			// A full gauge blinks all 11 segments on even frames instead of drawing chargeLevel of
			// them.
			if (chargeLevel >= 10) {
				for (int k = 0; k < 11; k++) {
					if (frameCounter % 2 == 0) {
						graphics.drawImage(chargeGaugeImages[1],
								(screenWidth - 83 >> 1)
										+ k
										* chargeGaugeImages[1].getWidth()
										+ chargeGaugeImages[0].getWidth(),
								screenHeight
										- hudPanelImage.getHeight()
										- chargeGaugeImages[1].getHeight() - 1, 0);
					}
				}
			} else {
				for (int k = 0; k < chargeLevel; k++) {
					graphics
							.drawImage(
									chargeGaugeImages[1],
									(screenWidth - 83 >> 1)
											+ k
											* chargeGaugeImages[1].getWidth()
											+ chargeGaugeImages[0].getWidth(),
									screenHeight - hudPanelImage.getHeight()
											- chargeGaugeImages[1].getHeight() - 1, 0);
				}
			}
			// castEffectImage is chosen only on the frame the gauge reaches 7. It uses
			// skillEffectImages[quickSlots[selectedQuickSlot] - 4] for values 4 to 16, and any other value leaves it
			// unchanged.
			if (chargeLevel == 7) {
				switch (quickSlots[selectedQuickSlot] - 4) {
				default:
					break;
				case 0:
				case 1:
				case 2:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
					castEffectImage = skillEffectImages[quickSlots[selectedQuickSlot] - 4];
					break;
				case 3:
				case 4:
				case 5:
					castEffectImage = skillEffectImages[quickSlots[selectedQuickSlot] - 4];
					break;
				}
			}
			// The count is clamped after drawing, so the value 10 keeps the blinking branch above
			// active.
			if (chargeLevel >= 10) {
				chargeLevel = 10;
			}
		}
		// The box at index highlightedQuickBox cycles through boxImages[1..6]; the rest show boxImages[1].
		// boxImages needs at least seven entries.
		for (int k = 0; k < 4; k++) {
			if (highlightedQuickBox == k) {
				graphics.drawImage(boxImages[frameCounter % 6 + 1],
						screenWidth - 7 - boxImages[1].getWidth()
								* k, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
			} else {
				graphics.drawImage(boxImages[1],
						screenWidth - 7 - boxImages[1].getWidth()
								* k, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}

	}

	private void drawMinimap(Graphics graphics) {
		graphics.setClip(
				screenWidth - minimapImage.getWidth(), 4, minimapImage.getWidth(),
				minimapImage.getHeight());
		graphics.drawImage(
				minimapImage, screenWidth - minimapImage.getWidth(), 4, 0);
		graphics.setColor(65280);

		// Scales the hero's map position into a 20-pixel square. For example, 40 columns of 16
		// pixels with x 320 gives px = 10. A zero map size throws ArithmeticException.
		int px = 20 * hero.x / (mapCols * tileWidth);
		int py = 20 * hero.y / (mapRows * tileHeight);
		graphics
				.fillRect(
						screenWidth
								- minimapImage.getWidth() + 7 + px,
						10 + py, 1, 1);

	}

	// Animates the marker on the overview map; each of the three frames lasts four calls.
	private void drawWorldMap(Graphics graphics) {
		// mapMarkerImage is a strip of three frames. Clipping to one frame's width and shifting the
		// strip left by frame * step shows that frame alone.
		int step = mapMarkerImage.getWidth() / 3;
		graphics.drawImage(worldMapImage, 0, 0, 0);
		// Indexed by heroes[2].value, so value must be 0 to 14.
		int[] xs = { 104, 104, 104, 101, 156, 145, 188, 188,
				188, 188, 82, 37, 127, 76, 168 };
		int[] ys = { 104, 104, 104, 72, 33, 134, 134, 134, 134,
				134, 137, 148, 176, 220, 258 };

		animStep++;
		// Location 13 uses its table entry only while the hero's feet are above y 345. Lower than
		// that, the marker is drawn at the fixed point 80, 179.
		if (heroes[2].value != 13) {
			graphics.setClip(xs[heroes[2].value], ys[heroes[2].value],
					mapMarkerImage.getWidth() / 3, mapMarkerImage.getHeight());
			if (animStep < 4) {
				graphics.drawImage(mapMarkerImage, xs[heroes[2].value],
						ys[heroes[2].value], 0);
			} else if (animStep < 8) {
				graphics.drawImage(mapMarkerImage, xs[heroes[2].value] - 1
						* step, ys[heroes[2].value], 0);
			} else if (animStep < 12) {
				graphics.drawImage(mapMarkerImage, xs[heroes[2].value] - 2
						* step, ys[heroes[2].value], 0);
			} else {
				// animStep is incremented before the test, so resetting here and drawing frame 0
				// makes this call the first of frame 0's four calls.
				animStep = 0;

				graphics.drawImage(mapMarkerImage, xs[heroes[2].value],
						ys[heroes[2].value], 0);
			}
		} else if (hero.y + hero.offsetY < 345) {
			graphics.setClip(xs[heroes[2].value], ys[heroes[2].value],
					mapMarkerImage.getWidth() / 3, mapMarkerImage.getHeight());
			if (animStep < 4) {
				graphics.drawImage(mapMarkerImage, xs[heroes[2].value],
						ys[heroes[2].value], 0);
			} else if (animStep < 8) {
				graphics.drawImage(mapMarkerImage, xs[heroes[2].value] - 1
						* step, ys[heroes[2].value], 0);
			} else if (animStep < 12) {
				graphics.drawImage(mapMarkerImage, xs[heroes[2].value] - 2
						* step, ys[heroes[2].value], 0);
			} else {
				animStep = 0;

				graphics.drawImage(mapMarkerImage, xs[heroes[2].value],
						ys[heroes[2].value], 0);
			}
		} else {
			graphics.setClip(80, 179, step, mapMarkerImage.getHeight());
			if (animStep < 4) {
				graphics.drawImage(mapMarkerImage, 80, 179,
						0);
			} else if (animStep < 8) {
				graphics.drawImage(mapMarkerImage, 80 - 1
						* step, 179, 0);
			} else if (animStep < 12) {
				graphics.drawImage(mapMarkerImage, 80 - 2
						* step, 179, 0);
			} else {
				graphics.drawImage(mapMarkerImage, 80,
						179, 0);
				animStep = 0;
			}
		}
	}

	private void drawMenu(Graphics graphics, int x, int y) {
		drawListFrame(graphics, x, y, dialogWidth,
				dialogHeight);
		graphics.setClip(x, y, dialogWidth, dialogHeight);
		Object unused = null;
		// Row y is y + 10 + row * lineHeight, so dialogHeight must fit every entry of systemMenu.
		// 16777215 is white.
		for (int row = 0; row < systemMenu.length; row++) {
			graphics.setColor(16777215);
			String text = systemMenu[row];
			// Row 1 gets its off/on label appended, except when deviceType is 3. soundSetting
			// must be a valid index into offOnLabels.
			if (deviceType != 3 && row == 1) {
				text = (new StringBuffer(String.valueOf(systemMenu[row])))
						.append(offOnLabels[soundSetting]).toString();
			}
			// The row at cursorIndex is drawn outlined instead of plain.
			if (row == cursorIndex) {
				drawOutlinedText(graphics, text, x + 9,
						y + 10 + row * lineHeight, 65280, 16777215);
			} else {
				graphics
						.drawString(text, x + 9, y + 10 + row * lineHeight, 0);
			}
		}
	}

	public static void showTip(int id) {
		// An id with no case leaves the text empty, and the tip panel below is still created.
		String text = "";
		switch (id) {
		default:
			break;
		case 1:
			text = "\u6ca1\u6709\u5e93\u5b58\u4e86";
			break;
		case 2:
			text = "\u751f\u547d\u503c\u5df2\u6ee1";
			break;
		case 3:
			text = "\u6cd5\u529b\u503c\u5df2\u6ee1";
			break;
		case 4:
			text = "\u6cd5\u529b\u503c\u4e0d\u8db3";
			break;
		case 5:
			text = "\u606d\u559c\u86a9\u5c24\u5347\u7ea7";
			break;
		case 6:
			text = "\u57ce\u91cc\u7684\u8001\u5976\u5976\u9700\u8981\u4f60\u5e2e\u52a9";
			break;
		case 7:
			text = "\u5492\u8bed\u5df2\u7ecf\u89e3\u9664\u3002\u8d76\u7d27\u628a\u8fd9\u4e2a\u597d\u6d88\u606f\u544a\u8bc9\u662d\u9732\u6751\u7684\u8001\u5976\u5976\u5427";
			break;
		case 8:
			text = "\u83b7\u5f97 100 \u91d1\u94b1";
			break;
		case 9:
			text = "\u5171\u5de5\u5df2\u88ab\u964d\u4f0f\uff0c\u4e5d\u9ece\u6751\u9886\u5730\u6536\u590d";
			break;
		case 10:
			// Shows the count kept in taskProgress[2] until questFlags[2] becomes non-zero.
			if (questFlags[2] == 0) {
				text = (new StringBuffer("\u5df2\u7ecf\u89e3\u6551\u4e86"))
						.append(taskProgress[2])
						.append("\u4e2a\u5144\u5f1f").toString();
			} else {
				text = "\u89e3\u6551\u4efb\u52a1\u5df2\u7ecf\u5b8c\u6210!\u548c\u65cf\u957f\u4f1a\u5408\u5427";
			}
			break;
		case 11:
			text = "\u65f1\u9b43\u5df2\u88ab\u964d\u670d\uff0c\u6325\u519b\u5357\u4e0b\u6e21\u9ec4\u6cb3";
			break;
		case 12:
			text = "\u9700\u8981\u6536\u590d\u4e5d\u9ece\u6751\u5931\u5730\u540e\u624d\u80fd\u8fdb\u5165\u5730\u4e0b\u56da\u57ce";
			break;
		case 13:
			text = "\u9700\u8981\u6551\u52a9\u60a8\u7684\u4e5d\u4e2a\u5144\u5f1f\u624d\u80fd\u8fdb\u5165\u987f\u4e18";
			break;
		case 14:
			text = "\u9700\u8981\u6218\u8d25\u65f1\u9b43";
			break;
		case 101:
			// These cases also overwrite the static taskName as a side effect. A null currentTaskLabel is
			// appended as the text "null" by String.valueOf.
			taskName = "\u7d2b\u971e\u5c71\u89e3\u5492";
			text = (new StringBuffer(String.valueOf(currentTaskLabel)))
					.append(taskName).toString();
			break;
		case 102:
			taskName = "\u6536\u590d\u4e5d\u9ece\u65cf";
			text = (new StringBuffer(String.valueOf(currentTaskLabel)))
					.append(taskName).toString();
			break;
		case 103:
			taskName = "\u62ef\u6551\u4e5d\u5144\u5f1f";
			text = (new StringBuffer(String.valueOf(currentTaskLabel)))
					.append(taskName).toString();
			break;
		case 104:
			taskName = "\u51fb\u9000\u65f1\u9b43";
			text = (new StringBuffer(String.valueOf(currentTaskLabel)))
					.append(taskName).toString();
			break;
		case 105:
			taskName = "\u9010\u9e7f\u4e2d\u539f";
			text = (new StringBuffer(String.valueOf(currentTaskLabel)))
					.append(taskName).toString();
			break;
		case 1000:
			text = hero.message;
			break;
		}
		// Every call replaces tipPanel, so only the latest tip is kept. The text is wrapped to
		// 50 pixels less than the screen width.
		tipPanel = new AudioManager(bulletImages,
				wrapText(text, screenWidth - 50), 0, -30, 10,
				0, 0, 1, 30, (byte) 3);
	}
	

   private static void showHelp(int tip) {
      String text = "";
      switch (tip) {
         case 0:
            text = "【左软键】：确定。游戏中调用主角相关菜单";
            break;
         case 1:
            text = "【右软键】：取消。游戏中调用系统菜单";
            break;
         case 2:
            text = "【确定键和5键】：确定。攻击。NPC对话。";
            break;
         case 3:
            text = "【0 键】:游戏中调用世界地图";
            break;
         case 4:
            text = "【* 键】：游戏中选择当前快捷方式";
            break;
         case 5:
            text = "【# 键】：游戏中使用当前快捷功能";
            break;
         case 6:
            text = "进入技能菜单，5或确认键可以学习技能，把技能移动到快捷栏中使用";
            break;
         case 7:
            text = "长按#键可以释放当前快捷栏选中的魔法";
            break;
         case 8:
            text = "主角属性，道具，任务提示都可以按左软键，通过主角相关菜单进入";
            break;
         case 9:
            text = "主角技能，物品合成都可以按左软键，通过主角相关菜单进入";
            break;
         case 10:
            text = "在购买，合成，技能系统菜单中，按确认键可以看到相应的信息";
            break;
      }
      helpPanel = new AudioManager(bulletImages, wrapText(text, screenWidth - 60), -(screenWidth - 50), 5, 0, 5, 1, 0, 30, (byte) 3);
   }

   private void runTriggerScript(int index) {
      phase = 42;
      loadingImages = new Image[2];
      for (int i = 0; i < loadingImages.length; i++) {
         loadingImages[i] = loadImage("/loading" + i + ".png");
      }
      animStep = 0;
      loadScript(stagePack, "/" + triggerScripts[index]);
      scriptState = 3;
   }

   private int findTriggerIndex(int id) {
      for (int i = 0; i < triggerTiles.length; i++) {
         if (id == triggerTiles[i] && triggerScripts[i] != null) {
            return i;
         }
      }
      return -1;
   }

   private void moveHero(int newFacing) {
      hero.setDirection(newFacing);
      // tile index under the centre of the hero's collision box
      int tileNumber = ((hero.y + hero.boxOffsetY + hero.boxHeight / 2) / tileHeight) * mapCols + ((hero.x + hero.boxOffsetX + hero.boxWidth / 2) / tileWidth);
      int mapIndex = findTriggerIndex(tileNumber);
      if (mapIndex != -1) {
         if (lastTileIndex != tileNumber && scriptState == 5 && !tutorialMode) {
            if (heroes[2].value == 3 || heroes[2].value == 5 || heroes[2].value == 12) {
               if (heroes[2].value == 3) {
                  if (mapIndex <= 3 && heroes[0].value != 1) {
                     showTip(6);
                  } else {
                     runTriggerScript(mapIndex);
                     return;
                  }
               } else if (heroes[2].value == 5) {
                  if (mapIndex == 0) {
                     runTriggerScript(mapIndex);
                     return;
                  } else if (mapIndex == 6) {
                     if (questFlags[1] == 1) {
                        runTriggerScript(mapIndex);
                        return;
                     } else {
                        showTip(12);
                     }
                  } else if (mapIndex == 12) {
                     if (questFlags[2] == 1) {
                        runTriggerScript(mapIndex);
                        return;
                     } else {
                        showTip(13);
                     }
                  }
               } else if (heroes[2].value == 12) {
                  if (questFlags[3] == 1) {
                     runTriggerScript(mapIndex);
                     return;
                  } else {
                     showTip(14);
                  }
               }
            } else {
               runTriggerScript(mapIndex);
               return;
            }
         }
      }
      lastTileIndex = tileNumber;
      // try each of the hero's directions, then restore its facing
      int direction = hero.facing;
      for (int i = 0; i < hero.directions.length; i++) {
         hero.turnTo(hero.directions[i]);
         if (canMove(hero)) {
            stepHero(hero.directions[i]);
         }
      }
      hero.setDirection(direction);
   }

   private boolean checkDialogue(int x, int y, int requiredFacing) {
      int skill = 0;

      // the hero must stand on the given tile, facing the given direction
      int tileX = hero.x / tileWidth;
      int tileY = hero.y / tileHeight;
      if (tileX != x) {
         return false;
      }
      if (tileY != y) {
         return false;
      }
      if (hero.facing != requiredFacing) {
         return false;
      }

      if (heroes[2].value == 0) {
         if (tileX >= 23) {
            if (questFlags[0] == 1) {
               if (heroes[0].value != 2) {
                  loadScript(stagePack, "/dia4.s");
                  scriptState = 3;
                  hero.gold += 100;
               } else {
                  loadScript(stagePack, "/dia3.s");
                  scriptState = 3;
               }
            } else {
               loadScript(stagePack, "/dia2.s");
               scriptState = 3;
            }
            return true;
         } else {
            if (heroes[1].value == 0) {
               loadScript(stagePack, "/dia.s");
               scriptState = 3;
               return true;
            } else if (heroes[1].value == 1) {
               loadScript(stagePack, "/dia1.s");
               scriptState = 3;
               return true;
            }
         }
      } else if (heroes[2].value == 1) {
         if (questFlags[0] == 0) {
            loadScript(stagePack, "/dia.s");
            scriptState = 3;
            return true;
         }
         if (questFlags[1] == 0) {
            taskProgress[0] = 1;
            if (taskProgress[1] == 0) {
               taskProgress[1] = 1;
               setTaskText(2);
            }
            loadScript(stagePack, "/dia1.s");
            scriptState = 3;
            return true;
         } else if (questFlags[1] == 1 && questFlags[2] == 0) {
            if (taskProgress[2] == 0) {
               taskProgress[2] = 1;
               setTaskText(3);
            }
            loadScript(stagePack, "/dia2.s");
            scriptState = 3;
            return true;
         }
         if (questFlags[3] == 0) {
            if (taskProgress[3] == 0) {
               taskProgress[3] = 1;
               setTaskText(4);
            }
            loadScript(stagePack, "/dia3.s");
            scriptState = 3;
            return true;
         }
      } else if (heroes[2].value == 2) {
         loadScript(stagePack, "/dia.s");
         scriptState = 3;
         return true;
      } else if (heroes[2].value == 7 || heroes[2].value == 8) {
         switch (heroes[3].value) {
            case 1:
            case 7:
            case 9:return true;
            default:for (int i = 0; i < actorCount; ++i) {
                  if (actors[i].kind == 19 && actors[i].state == 0) {
                     actors[i].state = 1;
                     if (taskProgress[2] > 8) {
                        questFlags[2] = 1;
                     }
                     npcStates[heroes[3].value] = 1;
                     showTip(10);
                     if (questFlags[2] == 0) {
                        taskProgress[2]++;
                     }
                     return true;
                  }
               }
               return true;
         }
      }
      return false;
   }

   public final boolean canMove(Actor actor) {
      blockedByTile = false;
      blockedByHero = false;

      // calculate actor's coordinates based on its direction
      int actorLeft = actor.x + actor.boxOffsetX;
      int actorRight = actor.y + actor.boxOffsetY;
      int actorTop = actor.x;
      int actorBottom = actor.y;

      // adjust actor's coordinates based on its direction and movement speed
      switch (actor.facing) {
         case 1:
            actorRight -= actor.speed;
            actorBottom -= actor.speed;
            break;
         case 2:
            actorRight += actor.speed;
            actorBottom += actor.speed;
            break;
         case 3:
            actorLeft -= actor.speed << 1;
            actorTop -= actor.speed << 1;
            break;
         case 4:
            actorLeft += actor.speed << 1;
            actorTop += actor.speed << 1;
            break;
         case 5:
            actorRight -= actor.speed;
            actorBottom -= actor.speed;
            actorLeft -= actor.speed << 1;
            actorTop -= actor.speed << 1;
            break;
         case 6:
            actorRight -= actor.speed;
            actorBottom -= actor.speed;
            actorLeft += actor.speed << 1;
            actorTop += actor.speed << 1;
            break;
         case 7:
            actorRight += actor.speed;
            actorBottom += actor.speed;
            actorLeft -= actor.speed << 1;
            actorTop -= actor.speed << 1;
            break;
         case 8:
            actorRight += actor.speed;
            actorBottom += actor.speed;
            actorLeft += actor.speed << 1;
            actorTop += actor.speed << 1;
            break;
      }

      // check if the actor's coordinates are within the map's bounds
      if (actorTop < 0 || actorBottom < 0 || actorTop + actor.width >= mapCols * tileWidth || actorBottom + actor.height >= mapRows * tileHeight) {
         return false;
      }

      // check if the actor's midpoints are walkable
      if (!isWalkable((actorLeft + actor.boxWidth / 2) / tileWidth, actorRight / tileHeight)) {
         blockedByTile = true;
         return false;
      }
      if (!isWalkable((actorLeft + actor.boxWidth / 2) / tileWidth, (actorRight + actor.boxHeight) / tileHeight)) {
         blockedByTile = true;
         return false;
      }
      if (!isWalkable(actorLeft / tileWidth, (actorRight + actor.boxHeight / 2) / tileHeight)) {
         blockedByTile = true;
         return false;
      }
      if (!isWalkable((actorLeft + actor.boxWidth) / tileWidth, (actorRight + actor.boxHeight / 2) / tileHeight)) {
         blockedByTile = true;
         return false;
      }

      // check if the actor's four corners are walkable
      if (!isWalkable(actorLeft / tileWidth, actorRight / tileHeight)) {
         blockedByTile = true;
         return false;
      }
      if (!isWalkable((actorLeft + actor.boxWidth) / tileWidth, actorRight / tileHeight)) {
         blockedByTile = true;
         return false;
      }
      if (!isWalkable((actorLeft + actor.boxWidth) / tileWidth, (actorRight + actor.boxHeight) / tileHeight)) {
         blockedByTile = true;
         return false;
      }
      if (!isWalkable(actorLeft / tileWidth, (actorRight + actor.boxHeight) / tileHeight)) {
         blockedByTile = true;
         return false;
      }
      if (!isWalkable((actorLeft + actor.boxWidth / 2) / tileWidth, (actorRight + actor.boxHeight / 2) / tileHeight)) {
         blockedByTile = true;
         return false;
      }

      boolean isClear = true;
      int difX;
      int difY;

      for (int i = 0; i < actorCount; ++i) {
         if (!isOnScreen(actors[i]) || actors[i].state == 6) {
            continue;
         }
         difX = Math.abs(actors[i].x - actor.x) / tileWidth;
         difY = Math.abs(actors[i].y - actor.y) / tileHeight;

         if (actors[i].id == actor.id || difX >= 6 || difY >= 6) {
            continue;
         }

         if (actors[i].containsPoint(actorLeft, actorRight)) {
            isClear = false;
         } else if (actors[i].containsPoint(actorLeft + actor.boxWidth, actorRight)) {
            isClear = false;
         } else if (actors[i].containsPoint(actorLeft, actorRight + actor.boxHeight)) {
            isClear = false;
         } else if (actors[i].containsPoint(actorLeft + actor.boxWidth, actorRight + actor.boxHeight)) {
            isClear = false;
         } else if (actors[i].containsPoint(actorLeft + actor.boxWidth / 2, actorRight + actor.boxHeight / 2)) {
            isClear = false;
         }
         if (isClear == false) {
            if (actor.team != 1 || actors[i].hp <= 0) {
               if (actor.team == 1 || i != 0 || actor.hp <= 0) {
                  return false;
               }
               this.blockedByHero = true;
               return false;
            }
            return false;
         }

      }
      return true;
   }

   private static void setFacing(Actor actor, byte newFacing) {
      switch (newFacing) {
         case 5:
            actor.setDirection(5);
            break;
         case 6:
            actor.setDirection(6);
            break;
         case 7:
            actor.setDirection(7);
            break;
         case 8:
            actor.setDirection(8);
            break;
      }
   }

   private static void updateSprite(Actor actor) {
      if (actor == null || actor.state == 6 || actor.state == 4 || actor.state == 1 || actor.state == 3) {
         return;
      }
      actor.tick++;

      if (actor.moving && actor.state != 2 && actor.state != 5) {
         switch (actor.facing) {
            case 5:
               actor.y -= actor.speed;
               actor.x -= actor.speed << 1;
               break;
            case 6:
               actor.x += actor.speed << 1;
               actor.y -= actor.speed;
               break;
            case 7:
               actor.x -= actor.speed << 1;
               actor.y += actor.speed;
               break;
            case 8:
               actor.y += actor.speed;
               actor.x += actor.speed << 1;
               break;
         }
      }

   }

   private boolean isWalkable(int tileX, int tileY) {
      if (tileX < 0 || tileX >= mapCols || tileY < 0 || tileY >= mapRows) {
         return false;
      }
      if (lowerTiles[tileX][tileY] <= 0 || upperTiles[tileX][tileY] < 0) {
         return false;
      }
      return true;
   }

   private boolean isOnScreen(Actor actor) {
      if (actor == null || actor.removed) {
         return false;
      }
      if (actor.x + actor.width <= Math.abs(cameraX) || actor.y + actor.height <= Math.abs(cameraY) || actor.x >= Math.abs(cameraX) + screenWidth || actor.y >= Math.abs(cameraY) + screenHeight) {
         return false;
      }
      return true;
   }

   private static boolean isHeroPastCenter(int direction) {
      int x = hero.screenX + (hero.width / 2);
      int y = hero.screenY + (hero.height / 2);
      int halfScreenWidth = screenWidth >> 1;
      int halfScreenHeight = screenHeight >> 1;

      if (direction == 3) {
         if (x < halfScreenWidth) {
            return false;
         }
      } else if (direction == 4) {
         if (x > halfScreenWidth) {
            return false;
         }
      } else if (direction == 1) {
         if (y < halfScreenHeight) {
            return false;
         }
      } else if (direction == 2) {
         if (y > halfScreenHeight) {
            return false;
         }
      }

      return true;
   }

   private static Actor findSprite(int id) {
      // Check if the id is valid
      if (id < 0) {
         return null;
      }

      // Iterate through the array to find the matching actor id
      for (int i = 0; i < actorCount; i++) {
         if (actors[i].id == id) {
            return actors[i];
         }
      }

      // Return null if no actor with the given id is found
      return null;
   }

   private boolean scrollCamera(int direction, int pixels) {
      switch (direction) {
         case 1:
            if ((cameraY - pixels) > (screenHeight - mapRows * tileHeight) - pixels) {
               cameraY -= pixels;
               return true;
            }
            return false;
         case 2:
            if (cameraY < 0) {
               cameraY += pixels;
               return true;
            }
            return false;
         case 3:
            if ((cameraX - (pixels << 1)) > (screenWidth - mapCols * tileWidth) - (pixels << 1)) {
               cameraX -= (pixels << 1);
               return true;
            }
            return false;
         case 4:
            if (cameraX < 0) {
               cameraX += pixels << 1;
               return true;
            }
            return false;
      }

      return true;
   }

   private void stepHero(int direction) {
      if (!isHeroPastCenter(direction)) {
         hero.moveWithin(direction, 0, 0, screenWidth, screenHeight);
      } else if (scrollCamera(direction, hero.speed)) {
         hero.move(direction);
      } else {
         hero.moveWithin(direction, 0, 0, screenWidth, screenHeight);
      }

   }

   private void placeHero(int tileX, int tileY) {
      cameraY = 0;
      cameraX = 0;
      hero.resetPosition();
      for (int n2 = 0; n2 < tileX * tileWidth; n2 += hero.speed << 1) {
         stepHero(3);
      }
      for (int n3 = 0; n3 < tileY * tileHeight; n3 += hero.speed) {
         stepHero(1);
      }
   }

   private static boolean sendSms(String phoneNumber, String message) {
      Connection connection = null;
      boolean success = true;
      try {
         String address = "sms://" + phoneNumber;

         Connection connection2;
         if (address.startsWith("sms")) {
            connection2 = new XConnection();
         } else {
            connection2 = Connector.open(address);
         }
         connection = (MessageConnection) connection2;

         TextMessage phoneMessage = (TextMessage) new XMessage();

         phoneMessage.setAddress(address);
         phoneMessage.setPayloadText(message);

         System.out.println("someone cracked");
      } catch (Throwable t) {
         success = false;
      }
      if (connection != null) {
         try {
            if (connection != null) {
               connection.close();
            }
            return success;
         } catch (Exception e2) {
            return false;
         }
      }

      return false;
   }

   private void clearAll(boolean clearHero) {
      if (clearHero) {
         hero = null;
      }
      for (int i = 0; i < actorCount; ++i) {
         actors[i] = null;
      }
      for (int i = 0; i < effectCount; ++i) {
         effects[i] = null;
      }
      actorCount = 0;
      effectCount = 0;
      tileSheetImage = null;
      barImages = null;
      mapBufferImage = null;
      rowBufferImage = null;
      bulletImages = null;
      boxIndexImage = null;
      clearActors();
      clearCachedImages();
      upperTiles = null;
      lowerTiles = null;
      commonPack = null;
      animStep = 0;

   }

   private Actor addSprite(int id, int direction, int tileX, int tileY, String opt2, String opt3) {
      ++lastActorId;
      Actor enemy = new Actor(id, lastActorId);
      enemy.setDirection(direction);
      enemy.x = tileX * tileWidth;
      enemy.y = tileY * tileHeight;
      actors[actorCount] = enemy;
      ++actorCount;
      if (enemy.kind == 19) {
         enemy.state = npcStates[heroes[3].value];
      }
      return enemy;
   }

   private void showLoadingScreen(String text) {
      inTransition = true;
      frameCounter = 0;
      message = text;
      phase = 9;
   }



    /**
     * Prepares a scene. It frees transition resources, redraws the map if needed, then sets phase:
     * 47, 6 (no story) or 72 (story dialog ready in dialogLines).
     */
    private void updateState() {
        String lvlBg;
        String nextStory;

        // From level 13 on, three scene images are loaded once each; the null checks keep later
        // calls from reloading them.
        if (heroes[2].value >= 13) {
            if (bridgeImage == null) {
                bridgeImage = loadImage("/bridge.png");
            }
            if (rainImage == null) {
                rainImage = loadImage("/rain.png");
            }
            if (waterImage == null) {
                waterImage = loadImage("/water.png");
            }
        }

        // At level 0 the ten frames /1_0.png to /1_9.png are reloaded on every call, not cached.
        if (heroes[2].value == 0) {
            foregroundImages = new Image[10];
            for (int k = 0; k < foregroundImages.length; k++) {
                foregroundImages[k] = loadImage(new StringBuffer("/1_").append(k).append(".png").toString());
            }
            spawnEffect(101);
            spawnEffect(102);
        }

        loadingImages = null;
        commonPack = null;
        inTransition = false;
        animStep = 0;

        // placeHero must run before loadedFromSave and actionCodeA are cleared. Its arguments are tile
        // indices: damageDealt 100 with tileWidth 16 gives column 6.
        if (loadedFromSave || actionCodeA == 3) {
            placeHero(damageDealt / tileWidth, damageTaken / tileHeight);
            loadedFromSave = false;
            // Clearing here means an action code of 3 never falls through to the 47 check below.
            actionCodeA = 0;
        }

        if (actionCodeA == 47) {
            phase = 47;
            return;
        }

        if (paidFlag > 5) {
            phase = 6;
            return;
        }

        // Story text is shown only when the third hero reaches the level tied to the current stage
        if (!((paidFlag == 1 && heroes[2].value == 4)
                || (paidFlag == 2 && heroes[2].value == 11)
                || (paidFlag == 3 && heroes[2].value == 9)
                || (paidFlag == 4 && heroes[2].value == 12)
                || (paidFlag == 5 && heroes[2].value == 14))) {
            phase = 6;
            return;
        }

        if (paidFlag == 0) {
            String prefix = storyTexts[paidFlag + 3];
            // The text is wrapped 5 px narrower than the screen.
            dialogLines = wrapText(prefix, screenWidth - 5);
        } else {
            // Stage n uses storyTexts[n + 3] followed by storyTexts[9]; for example, paidFlag 2
            // joins storyTexts[5] and storyTexts[9].
            lvlBg = storyTexts[paidFlag + 3];
            nextStory = storyTexts[9];
            dialogLines = wrapText(new StringBuffer(String.valueOf(lvlBg)).append(nextStory).toString(), screenWidth - 5);
        }
        phase = 72;
    }

    private static void drawMirrored(Graphics g, Image img, int x, int y, int anchor) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
    }

    private static void drawRotated180(Graphics g, Image img, int x, int y, int anchor) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_ROT180, x, y, anchor);
    }

    private static void drawRotated90(Graphics g, Image img, int x, int y, int anchor) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_ROT90, x, y, anchor);
    }

    private static void drawRotated270(Graphics g, Image img, int x, int y, int anchor) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_ROT270, x, y, anchor);
    }

    /**
     * Screen-wipe transition over a 15 x 20 grid of 16 px cells, which covers 240 x 320.
     */
    private void drawScreenWipe(Graphics g, int wipeMode) {
        g.setColor(0);
        g.setClip(0, 0, screenWidth, screenHeight);

        for (int i = 0; i < 15; i++) {
            for (int j = 0; j < 20; j++) {
                g.fillRect(wipeOriginX + i * 16, wipeOriginY + j * 16, wipeCellWidth, wipeCellHeight);
            }
        }

        // Mode 0 grows each cell by up to 6 px per call until it is 16 px, while the origin moves
        // to -1. From 0 the sizes go 6, 12, 16, so the screen is covered after three calls.
        if (wipeMode == 0) {
            for (int i = 0; i < 6; i++) {
                if (wipeOriginX >= 0) wipeOriginX--;
                if (wipeCellWidth < 16) wipeCellWidth++;
                if (wipeOriginY >= 0) wipeOriginY--;
                if (wipeCellHeight < 16) wipeCellHeight++;
            }
        } else if (wipeMode == 1) {
            for (int i = 0; i < 6; i++) {
                if (wipeOriginX < 8) wipeOriginX++;
                if (wipeCellWidth > 0) wipeCellWidth--;
                if (wipeOriginY < 8) wipeOriginY++;
                if (wipeCellHeight > 0) wipeCellHeight--;
            }
        }
    }

    /**
     * Draws four nested fills inset 1, 2, 3 and 5 px, then the corner image at each corner. MIDP
     * draws nothing for a zero or negative fill size, so boxes under 10 px lose their inner
     * layers.
     */
    private void drawFramedBox(Graphics g, Image img, int x, int y, int w, int h) {
        g.setFont(font);

        g.setColor(206, 177, 105);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);

        g.setColor(48, 24, 21);
        g.fillRect(x + 2, y + 2, w - 4, h - 4);

        g.setColor(8616822);
        g.fillRect(x + 3, y + 3, w - 6, h - 6);

        g.setColor(43, 32, 21);
        g.fillRect(x + 5, y + 5, w - 10, h - 10);

        // A single top-left corner image is mirrored or rotated to serve all four corners. Each
        // call's anchor pins the image to its own corner.
        g.drawImage(img, x, y, 0);
        drawMirrored(g, img, x + w, y, Graphics.RIGHT | Graphics.TOP);
        drawRotated270(g, img, x, y + h, Graphics.LEFT | Graphics.BOTTOM);
        drawRotated180(g, img, x + w, y + h, Graphics.RIGHT | Graphics.BOTTOM);
    }

    private void drawChargeEffect(Graphics g, int mapX, int mapY) {
        if (chargeLevel <= 0) {
            return;
        }

        if (chargeEffectImage == null) {
            chargeEffectImage = loadImage("/eskill.png");
        }

        // chargeEffectImage holds two frames side by side. The clip shows one half-width frame, and odd
        // frameCounter values shift the image left by that half. With a 40 px wide image, odd
        // frames are drawn 20 px left.
        if (hero.facing == 5) {
            g.setClip(mapX + hero.x + 2, hero.y + 31 + mapY, chargeEffectImage.getWidth() >> 1, chargeEffectImage.getHeight());
            g.drawImage(chargeEffectImage, mapX + hero.x + 2 - (frameCounter % 2) * (chargeEffectImage.getWidth() >> 1), mapY + hero.y + 31, 0);
        } else if (hero.facing == 7) {
            g.setClip(mapX + hero.x + 5, hero.y + 26 + mapY, chargeEffectImage.getWidth() >> 1, chargeEffectImage.getHeight());
            g.drawImage(chargeEffectImage, mapX + hero.x + 5 - (frameCounter % 2) * (chargeEffectImage.getWidth() >> 1), mapY + hero.y + 26, 0);
        } else if (hero.facing == 8) {
            g.setClip(mapX + hero.x - 15, hero.y + 23 + mapY, chargeEffectImage.getWidth() >> 1, chargeEffectImage.getHeight());
            g.drawImage(chargeEffectImage, mapX + hero.x - 15 - (frameCounter % 2) * (chargeEffectImage.getWidth() >> 1), mapY + hero.y + 23, 0);
        } else if (hero.facing == 6) {
            g.setClip(mapX + hero.x - 11, hero.y + 34 + mapY, chargeEffectImage.getWidth() >> 1, chargeEffectImage.getHeight());
            g.drawImage(chargeEffectImage, mapX + hero.x - 11 - (frameCounter % 2) * (chargeEffectImage.getWidth() >> 1), mapY + hero.y + 34, 0);
        }

        // The burst animation runs inside a 126 x 122 window. hero.frame is advanced before the
        // test, so after a reset it runs 1..11 and shows effect frames 0,1,1,2,2,1,1,2,2,3,3. On
        // the call where it reaches 12, nothing is drawn and the count restarts.
        if (chargeLevel < 10) {
            if (hero.facing == 5) {
                g.setClip(mapX + hero.x + 28 - 63, 6 + mapY + hero.y - 61, 126, 122);
                hero.frame++;
                if (hero.frame < 2) {
                    g.drawImage(chargeBurstFrames[0], mapX + hero.x + 28 - 63, 6 + mapY + hero.y - 61, 0);
                } else if (hero.frame < 4) {
                    g.drawImage(chargeBurstFrames[1], mapX + hero.x + 28 - 63 + 7, 6 + mapY + hero.y - 61 + 12, 0);
                } else if (hero.frame < 6) {
                    g.drawImage(chargeBurstFrames[2], mapX + hero.x + 28 - 63 + 49, 6 + mapY + hero.y - 61 + 29, 0);
                } else if (hero.frame < 8) {
                    g.drawImage(chargeBurstFrames[1], mapX + hero.x + 28 - 63 + 7, 6 + mapY + hero.y - 61 + 12, 0);
                } else if (hero.frame < 10) {
                    g.drawImage(chargeBurstFrames[2], mapX + hero.x + 28 - 63 + 49, 6 + mapY + hero.y - 61 + 29, 0);
                } else if (hero.frame < 12) {
                    g.drawImage(chargeBurstFrames[3], mapX + hero.x + 28 - 63 + 41, 6 + mapY + hero.y - 61 + 28, 0);
                } else {
                    hero.frame = 0;
                }
            } else if (hero.facing == 7) {
                g.setClip(mapX + hero.x + 28 - 63, mapY + hero.y - 61, 126, 122);
                hero.frame++;
                if (hero.frame < 2) {
                    g.drawImage(chargeBurstFrames[0], mapX + hero.x + 28 - 63, mapY + hero.y - 61, 0);
                } else if (hero.frame < 4) {
                    g.drawImage(chargeBurstFrames[1], mapX + hero.x + 28 - 63 + 7, mapY + hero.y - 61 + 12, 0);
                } else if (hero.frame < 6) {
                    g.drawImage(chargeBurstFrames[2], mapX + hero.x + 28 - 63 + 49, mapY + hero.y - 61 + 29, 0);
                } else if (hero.frame < 8) {
                    g.drawImage(chargeBurstFrames[1], mapX + hero.x + 28 - 63 + 7, mapY + hero.y - 61 + 12, 0);
                } else if (hero.frame < 10) {
                    g.drawImage(chargeBurstFrames[2], mapX + hero.x + 28 - 63 + 49, mapY + hero.y - 61 + 29, 0);
                } else if (hero.frame < 12) {
                    g.drawImage(chargeBurstFrames[3], mapX + hero.x + 28 - 63 + 41, mapY + hero.y - 61 + 28, 0);
                } else {
                    hero.frame = 0;
                }
            } else if (hero.facing == 8) {
                g.setClip(mapX + hero.x - 20 - 63, mapY + hero.y - 61, 126, 122);
                hero.frame++;
                if (hero.frame < 2) {
                    g.drawImage(chargeBurstFrames[0], mapX + hero.x - 20 - 63, mapY + hero.y - 61, 0);
                } else if (hero.frame < 4) {
                    g.drawImage(chargeBurstFrames[1], mapX + hero.x - 20 - 63 + 7, mapY + hero.y - 61 + 12, 0);
                } else if (hero.frame < 6) {
                    g.drawImage(chargeBurstFrames[2], mapX + hero.x - 20 - 63 + 49, mapY + hero.y - 61 + 29, 0);
                } else if (hero.frame < 8) {
                    g.drawImage(chargeBurstFrames[1], mapX + hero.x - 20 - 63 + 7, mapY + hero.y - 61 + 12, 0);
                } else if (hero.frame < 10) {
                    g.drawImage(chargeBurstFrames[2], mapX + hero.x - 20 - 63 + 49, mapY + hero.y - 61 + 29, 0);
                } else if (hero.frame < 12) {
                    g.drawImage(chargeBurstFrames[3], mapX + hero.x - 20 - 63 + 41, mapY + hero.y - 61 + 28, 0);
                } else {
                    hero.frame = 0;
                }
            } else if (hero.facing == 6) {
                g.setClip(mapX + hero.x - 23 - 63, 6 + mapY + hero.y - 61, 126, 122);
                hero.frame++;
                if (hero.frame < 2) {
                    g.drawImage(chargeBurstFrames[0], mapX + hero.x - 23 - 63, 9 + mapY + hero.y - 61, 0);
                } else if (hero.frame < 4) {
                    g.drawImage(chargeBurstFrames[1], mapX + hero.x - 23 - 63 + 7, 9 + mapY + hero.y - 61 + 12, 0);
                } else if (hero.frame < 6) {
                    g.drawImage(chargeBurstFrames[2], mapX + hero.x - 23 - 63 + 49, 9 + mapY + hero.y - 61 + 29, 0);
                } else if (hero.frame < 8) {
                    g.drawImage(chargeBurstFrames[1], mapX + hero.x - 23 - 63 + 7, 9 + mapY + hero.y - 61 + 12, 0);
                } else if (hero.frame < 10) {
                    g.drawImage(chargeBurstFrames[2], mapX + hero.x - 23 - 63 + 49, 9 + mapY + hero.y - 61 + 29, 0);
                } else if (hero.frame < 12) {
                    g.drawImage(chargeBurstFrames[3], mapX + hero.x - 23 - 63 + 41, 9 + mapY + hero.y - 61 + 28, 0);
                } else {
                    hero.frame = 0;
                }
            }
        }
    }

    private void drawMessageBox(Graphics g) {
        g.setFont(font);
        // Centers a box 20 px wider and 10 px taller than the dialog. With a 240 px screen and a
        // dialogWidth of 180, boxX is 20.
        int boxX = (screenWidth - dialogWidth - 20) >> 1;
        int boxY = (screenHeight - dialogHeight - 10) >> 1;

        drawListFrame(g, boxX, boxY, dialogWidth + 20, dialogHeight + 10);
        g.setColor(14211288);
        g.setClip(boxX + 4, boxY + 4, dialogWidth + 20, dialogHeight + 10);

        if (phase == 26) {
            g.drawString("金钱不够！", screenWidth >> 1, boxY + 8, Graphics.HCENTER | Graphics.TOP);
        } else if (phase == 27) {
            g.drawString("等级不够！", screenWidth >> 1, boxY + 8, Graphics.HCENTER | Graphics.TOP);
        } else if (phase == 45) {
            g.drawString("宝石不能装备", screenWidth >> 1, boxY + 8, Graphics.HCENTER | Graphics.TOP);
        } else if (phase == 28) {
            g.drawString("箱子已满！", screenWidth >> 1, boxY + 8, Graphics.HCENTER | Graphics.TOP);
        } else if (phase == 35) {
            g.drawString(itemsFullText, screenWidth >> 1, boxY + 8, Graphics.HCENTER | Graphics.TOP);
        } else if (phase == 36) {
            g.drawString(itemUnchangedText, screenWidth >> 1, boxY + 8, Graphics.HCENTER | Graphics.TOP);
        } else if (phase == 37) {
            g.drawString(itemStatsRaisedText, screenWidth >> 1, boxY + 8, Graphics.HCENTER | Graphics.TOP);
        } else if (phase == 32) {
            g.drawString(notEnoughItemsText, screenWidth >> 1, boxY + 8, Graphics.HCENTER | Graphics.TOP);
        } else if (phase == 5) {
            g.drawString("天赋点数不足", screenWidth >> 1, boxY + 8, Graphics.HCENTER | Graphics.TOP);
        } else if (phase == 7) {
            g.drawString("赋予此天赋成功!", screenWidth >> 1, boxY + 8, Graphics.HCENTER | Graphics.TOP);
        } else if (phase == 10) {
            g.drawString("导入快捷栏成功!", screenWidth >> 1, boxY + 8, Graphics.HCENTER | Graphics.TOP);
        } else if (phase == 12) {
            g.drawString("已经具有此天赋", screenWidth >> 1, boxY + 8, Graphics.HCENTER | Graphics.TOP);
        } else if (phase == 14) {
            g.drawString("未具有前一等级天赋", screenWidth >> 1, boxY + 8, Graphics.HCENTER | Graphics.TOP);
        } else if (phase == 41) {
            g.drawString("还未具有此天赋", screenWidth >> 1, boxY + 8, Graphics.HCENTER | Graphics.TOP);
        } else if (phase == 29) {
            // The save runs inside this paint call. Switching phase to 6 afterwards makes it
            // happen only once, so the saving text appears for a single frame.
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawString("正在保存数据...", boxX + 4, boxY + 4, 0);
            saveRecord();
            phase = 6;
        } else if (phase == 73) {
            g.drawString(goldBonusText, screenWidth >> 1, boxY + 8, Graphics.HCENTER | Graphics.TOP);
            // The clip is widened to the full screen because the three footer lines are drawn near
            // the bottom, outside the box. They sit 4, 3 and 2 line heights above the bottom edge,
            // minus 4 px.
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawString("亲爱的玩家,感谢您的付费", screenWidth >> 1, screenHeight - lineHeight * 4 - 4, Graphics.HCENTER | Graphics.TOP);
            g.drawString("为了保持您数据的正确性", screenWidth >> 1, screenHeight - lineHeight * 3 - 4, Graphics.HCENTER | Graphics.TOP);
            g.drawString("请在退出游戏前保存游戏", screenWidth >> 1, screenHeight - lineHeight * 2 - 4, Graphics.HCENTER | Graphics.TOP);
        } else if (phase == 74) {
            g.drawString(skillBonusText, screenWidth >> 1, boxY + 8, Graphics.HCENTER | Graphics.TOP);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawString("亲爱的玩家,感谢您的付费", screenWidth >> 1, screenHeight - lineHeight * 4 - 4, Graphics.HCENTER | Graphics.TOP);
            g.drawString("为了保持您数据的正确性", screenWidth >> 1, screenHeight - lineHeight * 3 - 4, Graphics.HCENTER | Graphics.TOP);
            g.drawString("请在退出游戏前保存游戏", screenWidth >> 1, screenHeight - lineHeight * 2 - 4, Graphics.HCENTER | Graphics.TOP);
        } else if (phase == -22) {
            g.drawString(levelUpText, screenWidth >> 1, boxY + 8, Graphics.HCENTER | Graphics.TOP);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawString("亲爱的玩家,感谢您的付费", screenWidth >> 1, screenHeight - lineHeight * 4 - 4, Graphics.HCENTER | Graphics.TOP);
            g.drawString("为了保持您数据的正确性", screenWidth >> 1, screenHeight - lineHeight * 3 - 4, Graphics.HCENTER | Graphics.TOP);
            g.drawString("请在退出游戏前保存游戏", screenWidth >> 1, screenHeight - lineHeight * 2 - 4, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Loads list.png once on first use. The clip is left set to the frame rectangle after this
     * returns.
     */
    public final void drawListFrame(Graphics g, int x, int y, int w, int h) {
        if (listImage == null) {
            listImage = loadImage("/list.png");
        }
        g.setClip(x, y, w, h);
        drawFramedBox(g, listImage, x, y, w, h);
    }

    public final void drawFilledPanel(Graphics g, int x, int y, int w, int h) {
        // Order matters: the background fill comes first, then the frame, then drawPanelContent on
        // top, still under the clip left by drawListFrame.
        g.setColor(2826261);
        g.fillRect(x, y, w, h);
        drawListFrame(g, x, y, w, h);
        drawPanelContent(g, x, y, w, h);
    }

    /**
     * Draws the panel for the current phase, shifted by x and y. Phases not listed here draw
     * nothing. setClip replaces the previous clip instead of narrowing it. So each block sets its
     * own clip, and resets it to the full screen before text, or the text would be cut to the last
     * icon cell.
     */
    private void drawPanelContent(Graphics graphics, int x, int y, int width, int height) {
		int offsetX = 0;
		graphics.setFont(font);
		switch (phase) {
			case 4:
			case 5:
			case 7:
			case 10:
			case 12:
			case 14:
			case 39:
			case 41: {
				// Position tables for the 16 slots, relative to x and y. Slots 0 to 2 sit 50px
				// left of x and carry no slotYs value, so they stay at y.
				int[] slotXs = new int[]{-50, -50, -50, 46, 46, 46, 79, 79, 79, 112, 112, 112, 46, 79, 112, 46};
				int[] slotYs = new int[16];
				slotYs[3] = 174;
				slotYs[4] = 139;
				slotYs[5] = 105;
				slotYs[6] = 158;
				slotYs[7] = 122;
				slotYs[8] = 87;
				slotYs[9] = 140;
				slotYs[10] = 104;
				slotYs[11] = 68;
				slotYs[12] = 70;
				slotYs[13] = 51;
				slotYs[14] = 32;
				slotYs[15] = 20;
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(13882065);
				graphics.drawLine(58, 44, 58, 174);
				graphics.drawLine(91, 75, 91, 158);
				graphics.drawLine(123, 56, 123, 140);
				graphics.drawLine(59, 46, 112, 46);
				graphics.drawLine(59, 61, 79, 61);
				graphics.drawLine(92, 80, 112, 80);
				graphics.drawLine(59, 101, 79, 101);
				for (int i = 0; i < slotXs.length; i++) {
					int posX = x + slotXs[i];
					int posY = y + slotYs[i];
					graphics.setClip(posX, posY, 24, 24);
					graphics.drawImage(this.boxImages[0], posX, posY, 0);
					int clipX = posX + 3;
					int clipY = posY + 3;
					graphics.setClip(clipX, clipY, 18, 18);
					// The icon sheet is cut by clipping to one 18x18 cell and drawing the whole
					// sheet shifted left and up. Slot i uses column i % 4 and row i / 4, so slot 6
					// draws the sheet 36px left and 18px up, and the sheet must hold 16 cells.
					graphics.drawImage(this.skillIconImage, clipX - 18 * (i % 4), clipY - 18 * (i / 4), 0);
					// An entry below 1 gets shadeImage drawn over its icon.
					if (learnedSkills[i] < 1) {
						graphics.drawImage(this.shadeImage, clipX, clipY, 0);
					}
				}
				int pointerX = 0;
				int pointerY = 0;
				// The cursor loop starts at 3, so slots 0 to 2 never get the pointer. The pointer
				// is placed 12px into the slot from the table values alone.
				for (int i = 3; i < slotXs.length; i++) {
					if (itemOrSkillCursor == i) {
						pointerX += slotXs[i] + 12;
						pointerY += slotYs[i] + 12;
						graphics.setClip(pointerX, pointerY, this.slotCursorImage.getWidth() + this.frameCounter / 2 % 2, this.slotCursorImage.getHeight() + this.frameCounter / 2 % 2);
						graphics.drawImage(this.slotCursorImage, pointerX + this.frameCounter / 2 % 2, pointerY + this.frameCounter / 2 % 2, 0);
					}
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);
				// Right edge room is kept for about eight wide characters of the label and count.
				graphics.drawString(new StringBuffer().append("可用天赋点数").append(hero.skillPoints).toString(), screenWidth - 8 * font.charWidth('中'), screenHeight - lineHeight - 6, 0);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				if (menuItems3 != null) {
					for (int i = 0; i < menuItems3.length; i++) {
						graphics.drawString(menuItems3[i], screenWidth >> 1, screenHeight - 5 * lineHeight + i * lineHeight, Graphics.HCENTER | Graphics.TOP);
					}
				}
				break;
			}
			case 16: {
				graphics.setClip(0, 0, screenWidth, screenHeight);
				// digitImage is split into 11 equal glyph cells.
				int digitWidth = this.digitImage.getWidth() / 11;
				int rightX = x + 92;
				int startY = y + (screenHeight - 107) / 2 + 7;
				int labelY = startY - 2;
				int maxLabelWidth = smallFont.stringWidth("金币");
				graphics.setColor(65280);
				String[] labels = new String[]{"金币", "等级", "经验", "生命", "魔法", "攻击", "防御", "天赋", };
				for (int i = 0; i < 8; i++) {
					// Labels are 25px apart to line up with the number rows below, each drawn at
					// startY + 25 * k + 4.
					graphics.drawString(labels[i], rightX - maxLabelWidth - 25, labelY + 25 * i, 0);
				}
				drawDigits(graphics, new StringBuffer().append(this.hero.gold).toString(), this.digitImage, rightX + 15, startY + 4, digitWidth);
				drawDigits(graphics, new StringBuffer().append(this.hero.level).toString(), this.digitImage, rightX + 15, startY + 25 + 4, digitWidth);
				drawDigits(graphics, new StringBuffer().append(this.hero.exp).toString(), this.digitImage, rightX + 15, startY + 50 + 4, digitWidth);
				drawDigits(graphics, new StringBuffer().append(this.hero.hp).append("/").append(this.hero.maxHp).toString(), this.digitImage, rightX + 15, startY + 75 + 4, digitWidth);
				drawDigits(graphics, new StringBuffer().append(this.hero.mp).append("/").append(this.hero.maxMp).toString(), this.digitImage, rightX + 15, startY + 100 + 4, digitWidth);
				drawDigits(graphics, new StringBuffer().append(this.hero.attack).toString(), this.digitImage, rightX + 15, startY + 125 + 4, digitWidth);
				drawDigits(graphics, new StringBuffer().append(this.hero.defense).toString(), this.digitImage, rightX + 15, startY + 150 + 4, digitWidth);
				drawDigits(graphics, new StringBuffer().append(this.hero.skillPoints).toString(), this.digitImage, rightX + 15, startY + 175 + 4, digitWidth);
				// The clip width crops the bar image to hp / maxHp of 33 pixels. Multiplying
				// before dividing keeps the fraction, so hp 50 of maxHp 200 gives 8. A maxHp of 0
				// throws ArithmeticException.
				graphics.setClip(7 + this.arrowImage.getWidth(), screenHeight - 20 - 268, 33 * this.hero.hp / this.hero.maxHp, 5);
				graphics.drawImage(this.barImages[0], 7 + this.arrowImage.getWidth(), screenHeight - 20 - 268, 0);
				// The image is drawn at the HP bar's y while the clip starts 5 pixels lower, so
				// this shows rows 5 to 9 of barImages[0].
				graphics.setClip(7 + this.arrowImage.getWidth(), screenHeight - 20 + 5 - 268, 33 * this.hero.mp / this.hero.maxMp, 5);
				graphics.drawImage(this.barImages[0], 7 + this.arrowImage.getWidth(), screenHeight - 20 - 268, 0);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.drawImage(this.arrowImage, 8, 20, 0);
				graphics.setColor(16777215);
				if (menuItems3 != null) {
					for (int i = 0; i < menuItems3.length; i++) {
						graphics.drawString(menuItems3[i], screenWidth / 2, screenHeight - (menuItems3.length - i) * lineHeight, 0);
					}
				}
				break;
			}
			case 17:
			case 18:
			case 27:
			case 45: {
				int[] slotXs = new int[]{108, 68, 108, 148, 77, 106, 135, };
				int[] slotYs = new int[]{25, 48, 107, 48, 145, 145, 145, };
				graphics.setClip(x, y, screenWidth, screenHeight);
				// equipmentScreenImages[0] and equipmentScreenImages[1] alternate each frame, centred
				// horizontally on screenWidth / 2 with the top at y + 40.
				graphics.drawImage(this.equipmentScreenImages[this.frameCounter % 2], screenWidth >> 1, y + 40, Graphics.HCENTER | Graphics.TOP);
				int itemsPerRow = this.equipmentIconImage.getWidth() / 18;
				for (int i = 0; i < slotXs.length; i++) {
					int px = x + slotXs[i];
					int py = y + slotYs[i];
					boolean isRightColumn = false;
					if (i >= 4) {
						isRightColumn = true;
					}
					// The slot under the cursor skips its plain box here. The second loop draws
					// the animated frame there instead, after all icons, so the frame ends up on
					// top.
					if (!isRightColumn && i != equipmentFocus) {
						// 绘制格子框
						graphics.setClip(px, py, this.boxImages[0].getWidth(), this.boxImages[0].getWidth());
						graphics.drawImage(this.boxImages[0], px, py, 0);
						if (equipmentFocus != 4) {
							graphics.setClip(x + slotXs[4], y + slotYs[4], this.boxImages[0].getWidth(), this.boxImages[0].getWidth());
							graphics.drawImage(this.boxImages[0], x + slotXs[4], y + slotYs[4], 0);
							graphics.setClip(x + slotXs[5], y + slotYs[5], this.boxImages[0].getWidth(), this.boxImages[0].getWidth());
							graphics.drawImage(this.boxImages[0], x + slotXs[5], y + slotYs[5], 0);
							graphics.setClip(x + slotXs[6], y + slotYs[6], this.boxImages[0].getWidth(), this.boxImages[0].getWidth());
							graphics.drawImage(this.boxImages[0], x + slotXs[6], y + slotYs[6], 0);
						}
					}
					// Slots 4 to 6 show bag entries; the visible column under the cursor is
					// bagCursor - bagScroll.
					if (isRightColumn && i != 4 + (bagCursor - bagScroll)) {
						graphics.setClip(px, py, this.boxImages[0].getWidth(), this.boxImages[0].getWidth());
						graphics.drawImage(this.boxImages[0], px, py, 0);
					}
					// 绘制装备图标
					if (i < 4 && wornEquipment[i] >= 1 || i >= 4 && bagPage[i - 4] >= 1) {
						// Slots 0 to 3 read wornEquipment and slots 4 to 6 read bagPage[i - 4], so
						// bagPage needs at least three entries here.
						byte itemId = i < 4 && wornEquipment[i] >= 1 ? wornEquipment[i] : bagPage[i - 4];
						int iconClipX = px + (this.boxImages[0].getWidth() - 18) / 2;
						int iconClipY = py + (this.boxImages[0].getHeight() - 18) / 2;
						graphics.setClip(iconClipX, iconClipY, 18, 18);
						// Item ids start at 1 and id - 1 picks the sheet cell, row by row. With a
						// 90px-wide sheet, itemsPerRow is 5 and id 7 falls in column 1, row 1, so
						// the sheet is shifted 18px left and 18px up. An id of 0 or below means
						// empty and draws no icon.
						graphics.drawImage(this.equipmentIconImage, iconClipX - 18 * ((itemId - 1) % itemsPerRow), iconClipY - 18 * ((itemId - 1) / itemsPerRow), 0);
					}
				}
				for (int i = 0; i < slotXs.length; i++) {
					int px = x + slotXs[i];
					int py = y + slotYs[i];
					// The cursor frame and pointer appear only in phase 17. equipmentFocus below 4 puts
					// them on an equipment slot, 4 or more on the bag row.
					if (phase == 17) {
						if (equipmentFocus < 4 && i == equipmentFocus) {
							if (wornEquipment[i] > 0) {
								graphics.setClip(px - 1, py - 1, this.boxImages[1].getWidth(), this.boxImages[1].getHeight());
								// frameCounter % 6 + 1 cycles boxImages[1] through boxImages[6],
								// so boxImages needs at least seven entries. The frame sits one
								// pixel up and left of the slot and is clipped to the size of
								// boxImages[1].
								graphics.drawImage(this.boxImages[this.frameCounter % 6 + 1], px - 1, py - 1, 0);
							} else {
								graphics.setClip(px, py, this.boxImages[0].getWidth(), this.boxImages[0].getHeight());
								graphics.drawImage(this.boxImages[0], px, py, 0);
							}
							// frameCounter / 2 % 2 is 0 on frames 0 and 1 and 1 on frames 2 and 3,
							// so the pointer drawn from the slot centre bobs by one pixel every
							// two frames.
							graphics.setClip(px + this.boxImages[0].getWidth() / 2 + this.frameCounter / 2 % 2, py + this.boxImages[0].getHeight() / 2 + this.frameCounter / 2 % 2, this.boxImages[0].getWidth(), this.boxImages[0].getHeight());
							graphics.drawImage(this.slotCursorImage, px + this.boxImages[0].getWidth() / 2 + this.frameCounter / 2 % 2, py + this.boxImages[0].getHeight() / 2 + this.frameCounter / 2 % 2, 0);
						} else if (equipmentFocus >= 4 && i == 4 + (bagCursor - bagScroll)) {
							if (bagSlots[bagCursor] > 0) {
								graphics.setClip(px - 1, py - 1, this.boxImages[1].getWidth(), this.boxImages[1].getHeight());
								graphics.drawImage(this.boxImages[this.frameCounter % 6 + 1], px - 1, py - 1, 0);
							} else {
								graphics.setClip(px, py, this.boxImages[0].getWidth(), this.boxImages[0].getHeight());
								graphics.drawImage(this.boxImages[0], px, py, 0);
							}
							graphics.setClip(px + this.boxImages[0].getWidth() / 2 + this.frameCounter / 2 % 2, py + this.boxImages[0].getHeight() / 2 + this.frameCounter / 2 % 2, this.boxImages[0].getWidth(), this.boxImages[0].getHeight());
							graphics.drawImage(this.slotCursorImage, px + this.boxImages[0].getWidth() / 2 + this.frameCounter / 2 % 2, py + this.boxImages[0].getHeight() / 2 + this.frameCounter / 2 % 2, 0);
						}
					}
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.drawImage(this.scrollBarImages[0], screenWidth >> 1, screenHeight - 30, Graphics.HCENTER | Graphics.TOP);
				// The thumb moves one pixel right for each step of bagCursor, starting 12px inside
				// the left edge of the centred track.
				graphics.drawImage(this.scrollBarImages[1], 12 + (screenWidth - this.scrollBarImages[0].getWidth() >> 1) + bagCursor, screenHeight - 30, 0);
				// 绘制当前选中格的名称
				graphics.setClip(x + 72 + 32, y + 55, 50, 30);
				// equipmentFocus is clamped to the last name. With five names, a equipmentFocus of 6 shows
				// name 4, so all bag positions share the last entry.
				drawOutlinedText(graphics, equipSlotNames[equipmentFocus > equipSlotNames.length - 1 ? equipSlotNames.length - 1 : equipmentFocus], x + 72 + 32, y + 55, 16711680, 16777215);
				graphics.setColor(16777215);
				// 底部提示文字
				graphics.setClip(0, 0, screenWidth, screenHeight);
				if (menuItems3 != null) {
					for (int i = 0; i < menuItems3.length; i++) {
						graphics.drawString(menuItems3[i], 5, screenHeight - lineHeight + i * lineHeight, 0);
					}
				}
				break;
			}
			case 19:
			case 20: {
				drawOutlinedText(graphics, screenTitles[3], x + (screenWidth - smallFont.stringWidth(screenTitles[3])) / 2, y + 10, 65280, 16777215);
				int itemsPerRow = this.iconSheetImage.getWidth() / 18;
				graphics.setClip(0, 0, screenWidth, screenHeight);
				// Centres the 3x3 grid. With screenWidth 240 and 24px boxes this gives 84.
				int gridOffsetX = (screenWidth - this.boxImages[0].getWidth() * 3) / 2;
				for (int i = 0; i < 9; i++) {
					int px = x + gridOffsetX + this.boxImages[0].getWidth() * (i % 3);
					int py = y + 60 + this.boxImages[0].getHeight() * (i / 3);
					// itemOrSkillCursor - itemBoxScroll * 3 is the cursor's position inside the nine visible
					// slots, with three slots per scrolled row.
					if (phase != 19 || itemOrSkillCursor - itemBoxScroll * 3 != i || !(itemBoxPage[i] > 0)) {
						graphics.setClip(px, py, this.boxImages[0].getWidth(), this.boxImages[0].getHeight());
						graphics.drawImage(this.boxImages[0], px, py, 0);
					}
					if (itemBoxPage[i] > 0) {
						int iconClipX = px + (this.boxImages[0].getWidth() - 18) / 2;
						int iconClipY = py + (this.boxImages[0].getHeight() - 18) / 2;
						graphics.setClip(iconClipX, iconClipY, 18, 18);
						graphics.drawImage(this.iconSheetImage, iconClipX - 18 * ((itemBoxPage[i] - 1) % itemsPerRow), iconClipY - 18 * ((itemBoxPage[i] - 1) / itemsPerRow), 0);
					}
				}
				for (int i = 0; i < 9; i++) {
					int px = x + gridOffsetX + this.boxImages[0].getWidth() * (i % 3);
					int py = y + 60 + this.boxImages[0].getHeight() * (i / 3);
					if (phase == 19 && itemOrSkillCursor - itemBoxScroll * 3 == i) {
						if (itemBoxPage[i] > 0) {
							graphics.setClip(px - 1, py - 1, this.boxImages[1].getWidth(), this.boxImages[1].getHeight());
							graphics.drawImage(this.boxImages[this.frameCounter % 6 + 1], px - 1, py - 1, 0);
						}
						graphics.setClip(px + this.boxImages[0].getWidth() / 2 + this.frameCounter / 2 % 2, py + this.boxImages[0].getHeight() / 2 + this.frameCounter / 2 % 2, this.boxImages[0].getWidth(), this.boxImages[0].getHeight());
						graphics.drawImage(this.slotCursorImage, px + this.boxImages[0].getWidth() / 2 + this.frameCounter / 2 % 2, py + this.boxImages[0].getHeight() / 2 + this.frameCounter / 2 % 2, 0);
					}
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);
				drawRotated90(graphics, this.scrollBarImages[0], screenWidth - 30, 63, Graphics.HCENTER | Graphics.TOP);
				// The thumb moves 4px per row. From itemBoxScroll 9 it sits 3px higher: 8 gives 108,
				// 9 gives 109.
				drawRotated180(graphics, this.scrollBarImages[1], screenWidth - 30 - 28, itemBoxScroll < 9 ? 76 + 4 * itemBoxScroll : 73 + 4 * itemBoxScroll, Graphics.HCENTER | Graphics.TOP);
				graphics.setColor(16777215);
				if (menuItems3 != null) {
					for (int i = 0; i < menuItems3.length; i++) {
						graphics.drawString(menuItems3[i], 5, screenHeight - 4 * lineHeight + i * lineHeight, 0);
					}
				}
				break;
			}
			case 21: {
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(14211288);
				// Dialog lines are spaced lineHeight plus 4 pixels apart.
				for (int i = 0; i < dialogLines.length; i++) {
					graphics.drawString(dialogLines[i], 9, 10 + i * (lineHeight + 4), 0);
				}
				break;
			}
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 28: {
				int itemsPerRow = this.iconSheetImage.getWidth() / 18;
				byte itemId = 0;
				// Clips the title and gold counter to a 60px band at the top.
				graphics.setClip(x, y, screenWidth, 60);
				int typeIndex = 0;
				// shopPhase 22 uses itemBoxPage and title 0, shopPhase 23 uses bagPage and title 1. Any
				// other mode shows title 0, and itemId stays 0, so the left grid gets boxes but no
				// icons.
				if (shopPhase == 22) {
					typeIndex = 0;
				} else if (shopPhase == 23) {
					typeIndex = 1;
				}
				drawOutlinedText(graphics, screenTitles[typeIndex], x + (screenWidth - smallFont.stringWidth(screenTitles[typeIndex])) / 2, y + 10, 65280, 16777215);
				graphics.drawImage(this.moneyImage, x + 15, y + 40, 0);
				// The glyph width is passed as a fixed 7 rather than derived from digitImage.
				drawDigits(graphics, new StringBuffer().append(this.hero.gold).toString(), this.digitImage, x + 15 + this.moneyImage.getWidth() + 5, y + 42, 7);
				int boxW = this.boxImages[0].getWidth();
				int boxH = this.boxImages[0].getHeight();
				// The left grid shows six slots in two columns. leftListCursor - leftListScroll * 2
				// gives the visible slot, at two slots per scrolled row. bagPage needs six
				// entries here.
				for (int i = 0; i < 6; i++) {
					int px = x + 10 + i % 2 * boxW;
					int py = y + 60 + i / 2 * boxH;
					if (shopPhase == 22) {
						if (i != leftListCursor - leftListScroll * 2 || !(itemBoxPage[i] > 0) || gridFocus != 0) {
							graphics.setClip(px, py, boxW, boxH);
							graphics.drawImage(this.boxImages[0], px, py, 0);
						}
						itemId = itemBoxPage[i];
					} else if (shopPhase == 23) {
						if (i != leftListCursor - leftListScroll * 2 || !(bagPage[i] > 0) || gridFocus != 0) {
							graphics.setClip(px, py, boxW, boxH);
							graphics.drawImage(this.boxImages[0], px, py, 0);
						}
						itemId = bagPage[i];
					}
					if (itemId > 0) {
						int iconClipX = px + (boxW - 18) / 2;
						int iconClipY = py + (boxH - 18) / 2;
						graphics.setClip(iconClipX, iconClipY, 18, 18);
						graphics.drawImage(this.iconSheetImage, iconClipX - 18 * ((itemId - 1) % itemsPerRow), iconClipY - 18 * ((itemId - 1) / itemsPerRow), 0);
					}
				}
				for (int i = 0; i < 6; i++) {
					int px = x + 10 + i % 2 * boxW;
					int py = y + 60 + i / 2 * boxH;
					if (phase == 22 || phase == 23) {
						// gridFocus 0 puts the cursor on the left grid and gridFocus 1 on the right
						// shop grid. Only phases 22 and 23 show it.
						if (gridFocus == 0 && leftListCursor - leftListScroll * 2 == i) {
							if (shopPhase == 22) {
								if (itemBoxPage[i] > 0) {
									graphics.setClip(px - 1, py - 1, this.boxImages[1].getWidth(), this.boxImages[1].getHeight());
									graphics.drawImage(this.boxImages[this.frameCounter % 6 + 1], px - 1, py - 1, 0);
								}
							} else if (shopPhase == 23) {
								if (bagPage[i] > 0) {
									graphics.setClip(px - 1, py - 1, this.boxImages[1].getWidth(), this.boxImages[1].getHeight());
									graphics.drawImage(this.boxImages[this.frameCounter % 6 + 1], px - 1, py - 1, 0);
								}
							}
							graphics.setClip(px + this.boxImages[0].getWidth() / 2 + this.frameCounter / 2 % 2, py + this.boxImages[0].getHeight() / 2 + this.frameCounter / 2 % 2, this.boxImages[0].getWidth(), this.boxImages[0].getHeight());
							graphics.drawImage(this.slotCursorImage, px + this.boxImages[0].getWidth() / 2 + this.frameCounter / 2 % 2, py + this.boxImages[0].getHeight() / 2 + this.frameCounter / 2 % 2, 0);
						}
					}
				}
				// The shop grid mirrors the left one, 100px right of x.
				for (int i = 0; i < 6; i++) {
					int px = x + 100 + i % 2 * boxW;
					int py = y + 60 + i / 2 * boxH;
					if (i != rightListCursor - rightListScroll * 2 || !(shopPage[i] > 0) || gridFocus != 1) {
						graphics.setClip(px, py, boxW, boxH);
						graphics.drawImage(this.boxImages[0], px, py, 0);
					}
					if (shopPage[i] > 0) {
						int iconClipX = px + (boxW - 18) / 2;
						int iconClipY = py + (boxH - 18) / 2;
						graphics.setClip(iconClipX, iconClipY, 18, 18);
						graphics.drawImage(this.iconSheetImage, iconClipX - 18 * ((shopPage[i] - 1) % itemsPerRow), iconClipY - 18 * ((shopPage[i] - 1) / itemsPerRow), 0);
					}
				}
				for (int i = 0; i < 6; i++) {
					int px = x + 100 + i % 2 * boxW;
					int py = y + 60 + i / 2 * boxH;
					if (phase == 22 || phase == 23) {
						if (gridFocus == 1 && rightListCursor - rightListScroll * 2 == i) {
							if (shopPage[i] > 0) {
								graphics.setClip(px - 1, py - 1, this.boxImages[1].getWidth(), this.boxImages[1].getHeight());
								graphics.drawImage(this.boxImages[this.frameCounter % 6 + 1], px - 1, py - 1, 0);
							}
							graphics.setClip(px + this.boxImages[0].getWidth() / 2 + this.frameCounter / 2 % 2, py + this.boxImages[0].getHeight() / 2 + this.frameCounter / 2 % 2, this.boxImages[0].getWidth(), this.boxImages[0].getHeight());
							graphics.drawImage(this.slotCursorImage, px + this.boxImages[0].getWidth() / 2 + this.frameCounter / 2 % 2, py + this.boxImages[0].getHeight() / 2 + this.frameCounter / 2 % 2, 0);
						}
					}
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);
				drawRotated90(graphics, this.scrollBarImages[0], (screenWidth >> 1) - 20, 63, Graphics.HCENTER | Graphics.TOP);
				drawRotated90(graphics, this.scrollBarImages[0], screenWidth - 20, 63, Graphics.HCENTER | Graphics.TOP);
				// The thumb moves 2px per step. From a scroll of 15 it sits 2px lower: 14 gives
				// 104, 15 gives 108.
				drawRotated180(graphics, this.scrollBarImages[1], (screenWidth >> 1) - 20, leftListScroll < 15 ? 76 + 2 * leftListScroll : 78 + 2 * leftListScroll, Graphics.HCENTER | Graphics.TOP);
				drawRotated180(graphics, this.scrollBarImages[1], screenWidth - 20, rightListScroll < 15 ? 76 + 2 * rightListScroll : 78 + 2 * rightListScroll, Graphics.HCENTER | Graphics.TOP);
				graphics.setColor(16777215);
				if (menuItems3 != null) {
					for (int i = 0; i < menuItems3.length; i++) {
						graphics.drawString(menuItems3[i], 5, screenHeight - 4 * lineHeight + i * lineHeight, 0);
					}
				}
				break;
			}
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37: {
				int itemsPerRow = this.iconSheetImage.getWidth() / 18;
				graphics.setClip(x, y, screenWidth, 60);
				drawOutlinedText(graphics, screenTitles[2], x + (screenWidth - smallFont.stringWidth(screenTitles[2])) / 2, y + 10, 65280, 16777215);
				graphics.drawImage(this.moneyImage, x + 15, y + 40, 0);
				drawDigits(graphics, new StringBuffer().append(this.hero.gold).toString(), this.digitImage, x + 15 + this.moneyImage.getWidth() + 5, y + 42, 7);
				int boxW = this.boxImages[0].getWidth();
				int boxH = this.boxImages[0].getHeight();
				for (int i = 0; i < 4; i++) {
					int px = x + 10 + i % 2 * boxW;
					int py = y + 60 + i / 2 * boxH;
					graphics.setClip(px, py, boxW, boxH);
					// Only the top two of the four slots get a box. The lower row is covered by
					// the craftButtonImages row drawn after it.
					if (i < 2) {
						graphics.drawImage(this.boxImages[0], px, py, 0);
					}
					byte itemId;
					if ((itemId = craftingPage[i]) > 0) {
						int iconClipX = px + (boxW - 18) / 2;
						int iconClipY = py + (boxH - 18) / 2;
						graphics.setClip(iconClipX, iconClipY, 18, 18);
						graphics.drawImage(this.iconSheetImage, iconClipX - 18 * ((itemId - 1) % itemsPerRow), iconClipY - 18 * ((itemId - 1) / itemsPerRow), 0);
					}
				}
				// With the cursor on the left, leftListCursor 2 or 3 picks craftButtonImages[1] or [2] for
				// the lower row; every other case uses craftButtonImages[0]. It is drawn after the
				// icons, so it covers them.
				if (gridFocus == 0) {
					if (leftListCursor == 2) {
						graphics.setClip(0, 0, screenWidth, screenHeight);
						graphics.drawImage(this.craftButtonImages[1], x + 10, y + 60 + boxH, 0);
					} else if (leftListCursor == 3) {
						graphics.setClip(0, 0, screenWidth, screenHeight);
						graphics.drawImage(this.craftButtonImages[2], x + 10, y + 60 + boxH, 0);
					} else {
						graphics.setClip(0, 0, screenWidth, screenHeight);
						graphics.drawImage(this.craftButtonImages[0], x + 10, y + 60 + boxH, 0);
					}
				} else {
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.drawImage(this.craftButtonImages[0], x + 10, y + 60 + boxH, 0);
				}
				for (int i = 0; i < 4; i++) {
					int px = x + 10 + i % 2 * boxW;
					int py = y + 60 + i / 2 * boxH;
					if (phase == 31) {
						if (gridFocus == 0 && leftListCursor - leftListScroll * 2 == i) {
							graphics.setClip(px + this.boxImages[0].getWidth() / 2 + this.frameCounter / 2 % 2, py + this.boxImages[0].getHeight() / 2 + this.frameCounter / 2 % 2, this.boxImages[0].getWidth(), this.boxImages[0].getHeight());
							graphics.drawImage(this.slotCursorImage, px + this.boxImages[0].getWidth() / 2 + this.frameCounter / 2 % 2, py + this.boxImages[0].getHeight() / 2 + this.frameCounter / 2 % 2, 0);
						}
					}
				}
				for (int i = 0; i < 6; i++) {
					int px = x + 100 + i % 2 * boxW;
					int py = y + 60 + i / 2 * boxH;
					graphics.setClip(px, py, boxW, boxH);
					graphics.drawImage(this.boxImages[0], px, py, 0);
					if (bagPage[i] > 0) {
						int iconClipX = px + (boxW - 18) / 2;
						int iconClipY = py + (boxH - 18) / 2;
						graphics.setClip(iconClipX, iconClipY, 18, 18);
						graphics.drawImage(this.iconSheetImage, iconClipX - 18 * ((bagPage[i] - 1) % itemsPerRow), iconClipY - 18 * ((bagPage[i] - 1) / itemsPerRow), 0);
					}
				}
				for (int i = 0; i < 6; i++) {
					int px = x + 100 + i % 2 * boxW;
					int py = y + 60 + i / 2 * boxH;
					if (phase == 31) {
						if (gridFocus == 1 && rightListCursor - rightListScroll * 2 == i) {
							graphics.setClip(px + this.boxImages[0].getWidth() / 2 + this.frameCounter / 2 % 2, py + this.boxImages[0].getHeight() / 2 + this.frameCounter / 2 % 2, this.boxImages[0].getWidth(), this.boxImages[0].getHeight());
							graphics.drawImage(this.slotCursorImage, px + this.boxImages[0].getWidth() / 2 + this.frameCounter / 2 % 2, py + this.boxImages[0].getHeight() / 2 + this.frameCounter / 2 % 2, 0);
						}
					}
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);
				drawRotated90(graphics, this.scrollBarImages[0], screenWidth - 20, 63, Graphics.HCENTER | Graphics.TOP);
				drawRotated180(graphics, this.scrollBarImages[1], screenWidth - 20 - 28, rightListScroll < 15 ? 76 + 2 * rightListScroll : 78 + 2 * rightListScroll, Graphics.HCENTER | Graphics.TOP);
				graphics.setColor(16777215);
				if (menuItems3 != null) {
					for (int i = 0; i < menuItems3.length; i++) {
						graphics.drawString(menuItems3[i], 5, screenHeight - 4 * lineHeight + i * lineHeight, 0);
					}
				}
				break;
			}
			default:
				break;
		}
	}

    public static int bytesToInt(byte[] arr) {
        // Packs four bytes big-endian, arr[0] most significant, so {0, 0, 1, 2} gives 258. The
        // array needs at least four elements, and anything past arr[3] is ignored.
        return ((arr[0] << 24) | (arr[1] << 16) | (arr[2] << 8) | arr[3] & 0xff);
    }

    /**
     * 绘制带滚动效果的功能列表
     *
     * @param g      Graphics对象
     * @param textLines 消息内容数组
     * @param x      起始X坐标
     * @param y      起始Y坐标
     * @param width  内容区域宽度
     * @param height 内容区域高度
     */
    private void drawList(Graphics g, String[] textLines, int x, int y, int width, int height) {
        // The frame is drawn first so the text and icon paint over it.
        drawListFrame(g, x, y, width, height);

        // The caller's colour is saved here and put back at the end. The clip is left as the last
        // branch set it.
        int backup = g.getColor();
        g.setColor(0xD8D8D8);

        // Modes 3, 44 and 30 scroll textLines one pixel per frame across the whole frame. All other
        // modes use the two-frame scroll bounded by dialogLines inside listTextBottom.
        if (phase == 3 || phase == 44 || phase == 30) {
            g.setClip(x, y + 5, width, height - 10);

            // 计算内容总高度
            int contentHeight = (lineHeight + 1) * textLines.length;

            // 文本向上滚动
            if (contentHeight > screenHeight - textScrollY) {
                // Steps up one pixel and undoes it if the step makes the content fit. With screenHeight
                // 200, a content height of 210 and textScrollY starting at 0, textScrollY stops at -9.
                textScrollY--;
                if (contentHeight <= screenHeight - textScrollY) {
                    textScrollY++;
                }
            }

            // 绘制文本
            for (int i = 0; i < textLines.length; i++) {
                // Lines are spaced by lineHeight, but the height check above counts lineHeight + 1 per line.
                int contentY = textScrollY + i * lineHeight;
                g.drawString(textLines[i], x + 10, y + contentY, 0);
            }
        } else {
            // Keeps a 26 px header and 2 px borders outside the scrolling text, leaving listTextBottom -
            // 26 pixels visible.
            g.setClip(x + 2, y + 26, width - 4, listTextBottom - 26);

            // 每隔一帧滚动一次
            if (frameCounter % 2 == 0) {
                // Only a lower limit is checked, so the stop applies only when scrollStep moves textScrollY
                // downward.
                textScrollY += scrollStep;

                // 检查内容是否需要滚动
                if (dialogLines.length * lineHeight > listTextBottom - 26) {
                    // 内容超出可视区，滚动到底部时停止
                    if (textScrollY < -dialogLines.length * lineHeight) {
                        textScrollY -= scrollStep; // 停止滚动
                    }
                } else {
                    // 内容较少，只需滚动到显示区域底部
                    if (textScrollY < -(listTextBottom - 26)) {
                        textScrollY -= scrollStep; // 停止滚动
                    }
                }
            }

            // 设置文本颜色
            if (itemColorCode == 1) {
                g.setColor(0xFFFFFF);
            } else if (itemColorCode == 2) {
                g.setColor(0xC000FF);
            } else if (itemColorCode == 3) {
                g.setColor(0xFFFC00);
            } else if (itemColorCode == 4) {
                g.setColor(0xE3047D);
            }

            // Mode 4 overrides the colour picked by itemColorCode.
            if (phase == 4) {
                g.setColor(0xDEF802);
            }

            // 绘制文本
            for (int i = 0; i < textLines.length; i++) {
                // Text starts listTextBottom below y, the bottom of the clip. So with textScrollY at 0 the first
                // line sits just under the visible area and scrolls up into view.
                int contentY = listTextBottom + textScrollY + i * lineHeight;
                g.drawString(textLines[i], x + 5, y + contentY, 0);
            }
        }

        // 图标区域
        if (phase == 34 || phase == 33 || phase == 18 || phase == 20 || phase == 24
                || phase == 25 || phase == 4) {
            // Limits the icon drawn below to the 18x18 box at (x + 11, y + 7).
            g.setClip(x + 11, y + 7, 18, 18);
            g.setColor(0xFFFF00);
            g.setColor(0x0000FF);
        }

        // 根据当前状态绘制不同的功能界面
        int iconIndex = 0;
        // iconIndex is shared by the shop and bag cases and stays 0 for modes that do not set it.
        switch (phase) {
            case 4: {
                // 魔法界面
                String[][] magics = {{"0", " ", "", ""}, {"1", " ", "", ""}, {"2", " ", "", ""},
                        {"3", "\u51b0\u51bd\u6676", "\u51b0\u7cfb\u9b54\u6cd5 ",
                        "\u5f15\u6d77\u5e95\u6d77\u773c\u4e2d\u4e07\u5e74\u6c34\u51b0\u6676\u653b\u51fb\u654c\u4eba\uff0c\u5bd2\u6c14\u903c\u4eba\u3002"},
                        {"4", "\u5723\u5929\u6676", "\u51b0\u7cfb\u9b54\u6cd5",
                        "\u4ee5\u4e5d\u5929\u4e4b\u4e0a\u5bd2\u6c14\u6240\u5316\u51b0\u6676\u653b\u51fb\u654c\u4eba\uff0c\u5a01\u529b\u65e0\u8fb9."},
                        {"5", "\u7384\u6b66\u4e4b\u51bb\u606f", "\u51b0\u7cfb\u9b54\u6cd5",
                        "\u7384\u6b66\u672c\u5b88\u62a4\u6781\u5317\u4e4b\u5730\u7684\u5b88\u62a4\u795e\u517d\uff0c\u5f15\u4e07\u5e74\u51bb\u571f\u4e4b\u606f\u653b\u51fb\uff0c\u4e07\u7269\u51bb\u7ed3"},
                        {"6", "\u5929\u96f7\u9e23", "\u7535\u7cfb\u9b54\u6cd5",
                        "\u5929\u754c\u795e\u96f7\uff0c\u53d1\u52a8\u65f6\u96f7\u58f0\u5982\u540c\u602a\u517d\u54c0\u9e23\uff0c\u5a01\u529b\u5de8\u5927"},
                        {"7", "\u96f7\u7535\u6012\u6d9b", "\u7535\u7cfb\u9b54\u6cd5",
                        "\u5f15\u6570\u9053\u795e\u96f7\uff0c\u8fde\u7eed\u653b\u51fb\u5982\u60ca\u6d77\u6012\u6d9b\u822c\u6c79\u6d8c\u800c\u6765."},
                        {"8", "\u767d\u864e\u4e4b\u6012\u543c", "\u7535\u7cfb\u9b54\u6cd5",
                        "\u767d\u864e\u672c\u5b88\u62a4\u6781\u897f\u4e4b\u5730\u7684\u5b88\u62a4\u795e\u517d\uff0c\u5f15\u5929\u5730\u96f7\u7535\u4e4b\u529b\u653b\u51fb\uff0c\u4e07\u91cc\u7126\u571f"},
                        {"9", "\u4e09\u6627\u706b", "\u706b\u7cfb\u9b54\u6cd5",
                        "\u706b\u529b\u7eaf\u6b63\uff0c\u80fd\u878d\u5316\u4e16\u95f4\u4e07\u7269\uff0c\u5a01\u529b\u60ca\u4eba\u3002"},
                        {"10", "\u7ea2\u83b2\u706b", "\u706b\u7cfb\u9b54\u6cd5",
                        "\u706b\u8000\u661f\u541b\u624b\u4e2d\u6cd5\u5b9d\u7ea2\u83b2\u53d1\u51fa\uff0c\u6bd4\u4e09\u6627\u771f\u706b\u5a01\u529b\u66f4\u80dc\u4e00\u7b79"},
                        {"11", "\u6731\u96c0\u4e4b\u7fbd\u7130", "\u706b\u7cfb\u9b54\u6cd5",
                        "\u6731\u96c0\u672c\u5b88\u62a4\u6781\u5357\u4e4b\u5730\u7684\u5b88\u62a4\u795e\u517d\uff0c\u6240\u53d1\u51fa\u7684\u706b\u5143\u529b\u66f4\u80fd\u6bc1\u5929\u706d\u5730\uff0c."},
                        {"12", "\u4e5d\u5929\u51b0\u96f7\u6012", "\u51b0\u7535\u7cfb\u9b54\u6cd5",
                        "\u540c\u65f6\u91ca\u653e\u7384\u6b66\u4e4b\u51bb\u606f\u4e0e\u767d\u864e\u4e4b\u6012\u543c\uff0c\u4ee5\u51b0\u7535\u4e4b\u5143\u529b\u653b\u51fb."},
                        {"13", "\u82cd\u7a79\u7535\u706b\u7a9f ", "\u7535\u706b\u7cfb\u9b54\u6cd5",
                        "\u540c\u65f6\u91ca\u653e\u767d\u864e\u4e4b\u6012\u543c\u4e0e\u6731\u96c0\u4e4b\u7fbd\u7130\uff0c\u4ee5\u6216\u706b\u7535\u4e4b\u5143\u529b\u653b\u51fb."},
                        {"14", "\u56db\u6d77\u51b0\u706b\u754c ", "\u51b0\u706b\u7cfb\u9b54\u6cd5",
                        "\u540c\u65f6\u91ca\u653e\u7384\u6b66\u4e4b\u51bb\u606f\u4e0e\u6731\u96c0\u4e4b\u7fbd\u7130\uff0c\u4ee5\u51b0\u706b\u4e4b\u5143\u529b\u653b\u51fb."},
                        {"15", "\u6df7\u6c8c\u4e07\u5143\u7075", "\u7ec8\u6781\u9b54\u6cd5",
                        "\u76d8\u53e4\u5f00\u5929\u540e\u7531\u6df7\u6c8c\u4e4b\u6c14\u7ed3\u5408\u51b0\u3001\u706b\u3001\u7535\u4e09\u79cd\u5143\u529b\uff0c\u5a01\u529b\u80fd\u4ece\u521b\u5929\u5730"}};

                // 绘制图标
                int magicIndex = itemOrSkillCursor;
                // The sheet holds 4 icons of 18px per row. Shifting the image left and up and
                // clipping to 18x18 shows one tile. Index 6 shifts by 36 px left and 18 px up.
                g.drawImage(skillIconImage, x + 11 - magicIndex % 4 * 18, y - magicIndex / 4 * 18 + 7, 0);

                // 绘制魔法名称
                g.setClip(x, y, width, height);
                g.setColor(0x028ED6);
                // Centred on the canvas rather than on the box.
                g.drawString(magics[magicIndex][1], screenWidth >> 1, y + 4, Graphics.HCENTER | Graphics.TOP);

                // 操作菜单
                String[] s = {"\u8d4b\u4e88", "\u4f7f\u7528", "\u53d6\u6d88"};
                int offset = 0;

                for (int i = 0; i < s.length; i++) {
                    g.setColor(0x00FF00);
                    int blink = 0;

                    if (buttonFocus == i) {
                        g.setColor(0xFF0000);
                        // Alternates 0 and 1 every two frameCounter ticks, nudging the selected label right
                        // by one pixel.
                        blink = (frameCounter / 2) % 2; // 闪烁效果
                    }

                    // Evaluates as (i * (width - textWidth - 5)) / 2. With width 100 and a 24 px
                    // label, the offsets are 0, 35 and 71.
                    g.drawString(s[i], x + 5 + i * (width - font.stringWidth(s[i]) - 5) / 2 + blink,
                            y + height - lineHeight - 4, 0);
                }
                break;
            }

            case 18: {
                // 装备界面

                // 确定图标索引
                int iconRow = equipmentIconImage.getWidth() / 18;
                int equipIcon;
                // Slots 0 to 3 read wornEquipment by slot; higher slots read bagPage relative to the
                // scroll offset. Entries are 1-based, so an entry of 0 gives -1 and the itemTable
                // lookup throws.
                if (equipmentFocus < 4) {
                    equipIcon = wornEquipment[equipmentFocus] - 1;
                } else {
                    equipIcon = bagPage[bagCursor - bagScroll] - 1;
                }

                // 绘制图标
                g.drawImage(equipmentIconImage, x + 11 - equipIcon % iconRow * 18, y - equipIcon / iconRow * 18 + 7, 0);

                g.setClip(x, y, width, height);

                // 设置颜色
                if (itemColorCode == 1) {
                    g.setColor(0xFFFFFF);
                } else if (itemColorCode == 2) {
                    g.setColor(0xC000FF);
                } else if (itemColorCode == 3) {
                    g.setColor(0xFFFC00);
                } else if (itemColorCode == 4) {
                    g.setColor(0xE3047D);
                }

                // 绘制装备名称
                g.drawString(itemTable[equipIcon][1], screenWidth >> 1, y + 4, Graphics.HCENTER | Graphics.TOP);

                // 确定选择按钮文本
                String[] actions = unequipMenu;
                if (equipmentFocus >= 4) {
                    actions = useMenu;
                }

                // 绘制按钮
                for (int i = 0; i < actions.length; i++) {
                    g.setColor(0xFFFF00);
                    int blink = 0;

                    if (buttonFocus == i) {
                        g.setColor(0xFF0000);
                        blink = (frameCounter / 2) % 2; // 闪烁效果
                    }

                    // No action buttons are drawn for equipment id 8, which is icon 7.
                    if (equipIcon != 7) {
                        g.drawString(actions[i], x + 5 + i * (width - font.stringWidth(actions[i]) - 5) + blink,
                                y + height - lineHeight - 4, 0);
                    }
                }
                break;
            }

            case 20: {
                // 道具界面

                // 绘制图标
                int iconRow = iconSheetImage.getWidth() / 18;
                // The item grid scrolls three entries per row. With itemOrSkillCursor 7 and itemBoxScroll 2,
                // entry 1 of itemBoxPage is read.
                int itemIcon = itemBoxPage[itemOrSkillCursor - itemBoxScroll * 3] - 1;
                g.drawImage(iconSheetImage, x + 11 - itemIcon % iconRow * 18, y - itemIcon / iconRow * 18 + 7, 0);

                g.setClip(x, y, width, height);

                // 设置颜色
                if (itemColorCode == 1) {
                    g.setColor(0xFFFFFF);
                } else if (itemColorCode == 2) {
                    g.setColor(0xC000FF);
                } else if (itemColorCode == 3) {
                    g.setColor(0xFFFC00);
                } else if (itemColorCode == 4) {
                    g.setColor(0xE3047D);
                }

                // 绘制道具名称
                g.drawString(consumableTexts[itemIcon][0], screenWidth >> 1, y + 4, Graphics.HCENTER | Graphics.TOP);

                // 绘制按钮
                for (int i = 0; i < useMenu.length; i++) {
                    g.setColor(0xFFFF00);
                    int blink = 0;

                    if (buttonFocus == i) {
                        g.setColor(0xFF0000);
                        blink = (frameCounter / 2) % 2; // 闪烁效果
                    }

                    g.drawString(useMenu[i], x + 5 + i * (width - font.stringWidth(useMenu[i]) - 5) + blink,
                            y + height - lineHeight - 4, 0);
                }
                break;
            }

            case 24:
            case 25: {
                // 计算图标
                int itemsPerRow = iconSheetImage.getWidth() / 18;

                if (phase == 24) {
                    if (shopPhase == 22) {
                        // Shop and bag grids scroll two entries per row, so the top row's entries
                        // are subtracted from the absolute index.
                        iconIndex = itemBoxPage[leftListCursor - leftListScroll * 2] - 1;
                    } else if (shopPhase == 23) {
                        iconIndex = bagPage[leftListCursor - leftListScroll * 2] - 1;
                    }
                } else if (phase == 25) {
                    iconIndex = shopPage[rightListCursor - rightListScroll * 2] - 1;
                }

                // 绘制图标
                g.drawImage(iconSheetImage, x + 11 - iconIndex % itemsPerRow * 18, y - iconIndex / itemsPerRow * 18 + 7, 0);

                // 绘制名称
                g.setClip(x, y, width, height);

                // 设置颜色
                if (itemColorCode == 1) {
                    g.setColor(0xFFFFFF);
                } else if (itemColorCode == 2) {
                    g.setColor(0xC000FF);
                } else if (itemColorCode == 3) {
                    g.setColor(0xFFFC00);
                } else if (itemColorCode == 4) {
                    g.setColor(0xE3047D);
                }

                // Stays empty unless shopPhase is 22 or 23. The name table depends on shopPhase even
                // when phase is 25.
                String name = "";
                if (shopPhase == 22) {
                    name = consumableTexts[iconIndex][0];
                } else if (shopPhase == 23) {
                    name = itemTable[iconIndex][1];
                }

                g.drawString(name, screenWidth >> 1, y + 4, Graphics.HCENTER | Graphics.TOP);

                // 绘制按钮
                String[] buttons = sellMenu;
                // Mode 25 uses buyMenu buttons, mode 24 sellMenu.
                if (phase == 25) {
                    buttons = buyMenu;
                }

                for (int i = 0; i < buttons.length; i++) {
                    g.setColor(0xFFFF00);
                    int blink = 0;

                    if (buttonFocus == i) {
                        g.setColor(0xFF0000);
                        blink = (frameCounter / 2) % 2; // 闪烁效果
                    }

                    g.drawString(buttons[i], x + 5 + i * (width - font.stringWidth(buttons[i]) - 5) + blink,
                            y + height - lineHeight - 4, 0);
                }
                break;
            }

            case 33:
            case 34: {
                // 计算图标
                int itemsPerRow = iconSheetImage.getWidth() / 18;

                if (phase == 34) {
                    iconIndex = craftingPage[leftListCursor - leftListScroll * 2] - 1;
                } else if (phase == 33) {
                    iconIndex = bagPage[rightListCursor - rightListScroll * 2] - 1;
                }

                // 绘制图标
                g.drawImage(iconSheetImage, x + 11 - iconIndex % itemsPerRow * 18, y - iconIndex / itemsPerRow * 18 + 7, 0);

                // 绘制名称
                g.setClip(x, y, width, height);

                // 设置颜色
                if (itemColorCode == 1) {
                    g.setColor(0xFFFFFF);
                } else if (itemColorCode == 2) {
                    g.setColor(0xC000FF);
                } else if (itemColorCode == 3) {
                    g.setColor(0xFFFC00);
                } else if (itemColorCode == 4) {
                    g.setColor(0xE3047D);
                }

                Object unused = null;
                g.drawString(itemTable[iconIndex][1], screenWidth >> 1, y + 4, Graphics.HCENTER | Graphics.TOP);

                // 绘制按钮
                String[] shopButtons = importMenu;
                // Mode 34 uses removeMenu buttons, mode 33 importMenu.
                if (phase == 34) {
                    shopButtons = removeMenu;
                }

                for (int i = 0; i < shopButtons.length; i++) {
                    g.setColor(0xFFFF00);
                    int blink = 0;

                    if (buttonFocus == i) {
                        g.setColor(0xFF0000);
                        blink = (frameCounter / 2) % 2; // 闪烁效果
                    }

                    g.drawString(shopButtons[i],
                            x + 5 + i * (width - font.stringWidth(shopButtons[i]) - 5) + blink,
                            y + height - lineHeight - 4, 0);
                }
                break;
            }

            default:
                break;
        }

        g.setColor(backup);
    }

  /**
   * Only actor id 0 in state 2 deals damage here. Ids 1 to 19, removed actors and a finished game
   * return at once. Targets must have id 0 or id 20 and above, must be on screen, and must not be
   * in state 6.
   */
  private void attackEnemies(final Actor attackingActor) {
    if ((attackingActor.kind > 0 && attackingActor.kind < 20) || attackingActor.removed || gameOver) {
      return;
    }
    // 默认本次攻击没有伤到人
    int flag = 0;
    if (attackingActor.kind == 0 && attackingActor.state == 2) { // 攻击状态
      // Each branch that lands a hit returns, so at most one target is hit per call.
      for (int j = 0; j < actorCount; j++) { // 测试一些对象
        int enemyHit = 0;
        if (actors[j] != attackingActor && actors[j].state != 6 && isOnScreen(actors[j])) {
          switch (attackingActor.facing) {
            case 5: // 根据面向方向和碰撞矩形判断攻击是否命中目标
            case 8:
              if (attackingActor.facing == 5) {
                if (Math.abs((actors[j].x + actors[j].offsetX) + actors[j].swingOffsetX - (attackingActor.x + attackingActor.offsetX)) < 10
                    && (actors[j].containsPoint(attackingActor.x - 25, attackingActor.y - 3)
                        || (actors[j].containsPoint(attackingActor.x - 25 + attackingActor.width, attackingActor.y - 3))
                        || (actors[j].containsPoint(attackingActor.x - 25 + attackingActor.width / 2, attackingActor.y - 3))
                        || (actors[j].containsPoint(attackingActor.x - 25 + attackingActor.width / 2, attackingActor.y + attackingActor.height / 3 - 3)))
                    && ((actors[j].kind == 0) || (actors[j].kind >= 20))) {
                  int hpLoss = attackingActor.attack - actors[j].defense;
                  // 防止伤害过低
                  if (hpLoss <= 0) {
                    // When attack does not exceed defense, damage is replaced by a random 10 to
                    // 19: the unsigned shift keeps the value non-negative, so the remainder is 0
                    // to 9. For example, attack 30 against defense 45 gives -15, which becomes 10
                    // to 19.
                    hpLoss = (random.nextInt() >>> 1) % 10 + 10;
                  }
                  actors[j].hp = actors[j].hp - hpLoss;
                  enemyHit = 1;
                }
              } else if (Math.abs(attackingActor.x + attackingActor.offsetX + attackingActor.swingOffsetX - actors[j].x - actors[j].offsetX) < 8
                  || Math.abs(attackingActor.x + attackingActor.offsetX - actors[j].x - actors[j].offsetX) < 5) {
                if ((actors[j].containsPoint(attackingActor.x, attackingActor.y + attackingActor.height + 3)
                    || (actors[j].containsPoint(attackingActor.x + attackingActor.width, attackingActor.y + 3 + attackingActor.height))
                    || (actors[j].containsPoint(attackingActor.x + attackingActor.width / 2, attackingActor.y + attackingActor.height + 3))
                    || (actors[j].containsPoint(attackingActor.x + attackingActor.width / 2, attackingActor.y + attackingActor.height * 2 / 3 + 3)))
                    && ((actors[j].kind == 0) || (actors[j].kind >= 20))) {
                  int hpLoss = attackingActor.attack - actors[j].defense;
                  // 防止伤害过低
                  if (hpLoss <= 0) {
                    hpLoss = (random.nextInt() >>> 1) % 10 + 10;
                  }
                  actors[j].hp -= hpLoss;
                  enemyHit = 1;
                }
              }
              break;
            case 6:
            case 7:
              if (attackingActor.facing == 7) {
                if (((attackingActor.offsetY + attackingActor.y < actors[j].y + actors[j].offsetY
                    && Math.abs(attackingActor.offsetY + attackingActor.y - actors[j].y - actors[j].offsetY) < 14)
                    || (attackingActor.offsetY + attackingActor.y > actors[j].y + actors[j].offsetY
                        && Math.abs(attackingActor.offsetY + attackingActor.y - actors[j].y - actors[j].offsetY) < 7))
                    && (actors[j].containsPoint(attackingActor.x - 10, attackingActor.y)
                        || (actors[j].containsPoint(attackingActor.x - 10, attackingActor.y + attackingActor.height / 2))
                        || (actors[j].containsPoint(attackingActor.x - 10, attackingActor.y + attackingActor.height)))
                    && ((actors[j].kind == 0) || (actors[j].kind >= 20))) {
                  int hpLoss = attackingActor.attack - actors[j].defense;
                  // 防止伤害过低
                  if (hpLoss <= 0) {
                    hpLoss = (random.nextInt() >>> 1) % 10 + 10;
                  }
                  actors[j].hp -= hpLoss;
                  enemyHit = 1;
                }
              } else {
                if ((attackingActor.offsetY + attackingActor.y <= actors[j].y + actors[j].offsetY
                    && Math.abs(attackingActor.offsetY + attackingActor.y - actors[j].y - actors[j].offsetY) < 14)
                    || (attackingActor.offsetY + attackingActor.y > actors[j].y + actors[j].offsetY
                        && Math.abs(attackingActor.offsetY + attackingActor.y - actors[j].y - actors[j].offsetY) < 14)) {
                  if ((actors[j].containsPoint(attackingActor.x + attackingActor.width + 10, attackingActor.y)
                      || (actors[j].containsPoint(attackingActor.x + attackingActor.width + 10, attackingActor.y + attackingActor.height / 2))
                      || (actors[j].containsPoint(attackingActor.x + attackingActor.width + 10, attackingActor.y + attackingActor.height)))
                      && ((actors[j].kind == 0) || (actors[j].kind >= 20))) {
                    int hpLoss = attackingActor.attack - actors[j].defense;
                    if (hpLoss <= 0) {
                      hpLoss = (random.nextInt() >>> 1) % 10 + 10;
                    }
                    actors[j].hp -= hpLoss;
                    enemyHit = 1;
                  }
                }
              }
              break;
            default:
              break;
          }
          // 攻击到的情况，执行后续效果
          if (enemyHit != 0) {
            // 命中后击退目标，移动受阻则恢复原坐标
            if ((actors[j].hp > 0) && (actors[j].x > 0) && (actors[j].x + actors[j].width < mapCols * tileWidth - tileWidth)
                && (actors[j].y > 0) && (actors[j].y + actors[j].height < mapRows * tileHeight - tileHeight)) {
              // 暂存原来坐标的位置，可能存在碰撞发生后回退的情况
              int tempX = actors[j].x;
              int tempY = actors[j].y;
              int attackerX = attackingActor.x;
              int attackerY = attackingActor.y;
              // The push direction follows the attacker's facing. Each case moves the target two
              // pixels on its main axis and one pixel on the other.
              switch (attackingActor.facing) {
                case 1:
                case 5:
                  actors[j].y -= 2;
                  actors[j].x--;
                  break;
                case 2:
                case 8:
                  actors[j].y += 2;
                  actors[j].x++;
                  break;
                case 3:
                case 7:
                  actors[j].x -= 2;
                  actors[j].y += 1;
                  break;
                case 4:
                case 6:
                  actors[j].x += 2;
                  actors[j].y -= 1;
                  break;
                default:
                  break;
              }
              // The saved coordinates are restored whenever canMove rejects the new position, so a
              // blocked target stays where it was.
              if (!canMove(actors[j])) {
                actors[j].x = tempX;
                actors[j].y = tempY;
              }
              if (!canMove(attackingActor)) {
                attackingActor.x = attackerX;
                attackingActor.y = attackerY;
              }
            }
            if (actors[j].hp <= 0) {
              // 目标死亡：设置死亡动作并发放奖励
              actors[j].hp = 0;
              actors[j].setState((byte) 6);
              giveKillReward(actors[j]);
              // 击败BOSS逻辑
              if (actors[j].kind == 22 && questFlags[0] == 0 && heroes[2].value == 4) {
                questFlags[0] = 1;
                showTip(7);
                return;
              }
              if (actors[j].kind == 25 && questFlags[0] == 1 && questFlags[1] == 0 && heroes[2].value == 11) {
                questFlags[1] = 1;
                showTip(9);
                return;
              }
              // questFlags[2] must already be 1 here; this method never sets it.
              if (actors[j].kind == 26 && questFlags[2] == 1 && questFlags[3] == 0 && heroes[2].value == 12) {
                questFlags[3] = 1;
                System.out.println("shasi");
                showTip(11);
                setTaskText(5);
                return;
              }
              if (actors[j].kind == 28) {
                showMessage(-1);
                return;
              }
              return;
            } else {
              // 目标受击：闪烁，有几率切换为受击动作
              actors[j].hitFlash = 7;
              if (actors[j] != hero) {
                // Only non-hero targets can switch to action 5, and only when randomBelow returns
                // 7.
                if (randomBelow(10) == 7) {
                  actors[j].setState((byte) 5);
                }
              }
              comboCount++;
              // This derives from the running hit count. For example, the third hit gives 111.
              comboTimer = comboCount * 37;
              return;
            }
          }
        }
      }
    }
  }

  public final void giveKillReward(Actor defeatedEnemy) {
    // 打怪增加经验
    hero.exp += (defeatedEnemy.attack >> 3) + randomBelow(10);
    // This picks one of five outcomes. Values 0 to 2 give gold, a box item or a bag item, and 3
    // or 4 give nothing. Math.abs leaves Integer.MIN_VALUE negative, and that case also gives
    // nothing.
    int i = Math.abs(random.nextInt()) % 5;
    int flag = 0;

    if (i == 0) {
      int gold = defeatedEnemy.attack / 10 + randomBelow(3);
      hero.gold = hero.gold + gold;
      hero.message = new StringBuffer("\u5f97\u5230\u91d1\u5e01 ").append(gold).toString();
      showTip(1000);
    } else if (i == 1) {
      int j = Math.abs(random.nextInt()) % consumableDrops.length;
      // Item ids are stored plus one, so that 0 can mark an empty slot, as fillItemShopPage writes.
      boolean addedToBox = addToBox((byte)(consumableDrops[j] + 1));
      if (addedToBox) {
        hero.message = new StringBuffer("\u5f97\u5230").append(consumableTexts[consumableDrops[j]][0]).toString();
      } else {
        hero.message = new StringBuffer("\u7bb1\u5b50\u5df2\u6ee1\uff01").toString();
      }
      showTip(1000);
    } else if (i == 2) {
      int k = Math.abs(random.nextInt()) % equipmentDrops.length;
      addToBag((byte) (equipmentDrops[k] + 1));
      hero.message = new StringBuffer("\u5f97\u5230").append(itemTable[equipmentDrops[k]][1]).toString();
      showTip(1000);
    }
    // The level check runs after every kill, whether or not a drop was given.
    if (tryLevelUp(hero.level)) {
      flag = 1;
      restoreResult = 10;
      showTip(5);
    }
    if (flag != 0) {
      hero.pose = 7;
    }
  }

  /**
   * This reuses the first null slot below effectCount, or appends at effectCount otherwise. The
   * caller relies on effects having room at that index.
   */
  private static void addEffect(SkillEffect effect) {
    boolean placed = false;
    for (int k = 0; k < effectCount; k++) {
      if (effects[k] == null) {
        effects[k] = effect;
        placed = true;
        break;
      }
    }
    if (!placed) {
      effects[effectCount] = effect;
      effectCount += 1;
    }
  }

  /**
   * 技能施放
   *
   * @param skillIndex 技能的索引，也就是ID
   */
  private void spawnEffect(final int skillIndex) {
    byte width = 0;
    // Indices below 100 are player skills 3 to 15 (index + 3), which read width from their
    // magicStats row's column 1 and MP cost from column 3. Indices of 100 and above are scripted
    // effects at fixed map positions, with width 0 and no MP cost.
    if (skillIndex < 100) {
      width = magicStats[skillIndex + 3][1];
    }
    // 创建技能动画或效果
    switch (skillIndex) {
      // Only facings 5 to 8 place an effect. For any other facing, or an index with no case,
      // nothing is added, but a skill below 100 still costs MP.
      case 0:
        if (hero.facing == 7) {
          addEffect(new SkillEffect(castEffectImage, hero.x - 20, hero.y - 35, width, skillIndex, 0));
        } else if (hero.facing == 6) {
          addEffect(new SkillEffect(castEffectImage, hero.x + 15, hero.y - 50, width, skillIndex, 0));
        } else if (hero.facing == 5) {
          addEffect(new SkillEffect(castEffectImage, hero.x - 35, hero.y - 60, width, skillIndex, 0));
        } else if (hero.facing == 8) {
          addEffect(new SkillEffect(castEffectImage, hero.x + 20, hero.y - 30, width, skillIndex, 0));
        }
        break;
      case 1:
        if (hero.facing == 7) {
          addEffect(new SkillEffect(castEffectImage, hero.x - 20, hero.y, width, skillIndex, 0));
        } else if (hero.facing == 6) {
          addEffect(new SkillEffect(castEffectImage, hero.x + 50, hero.y - 30, width, skillIndex, 0));
        } else if (hero.facing == 5) {
          addEffect(new SkillEffect(castEffectImage, hero.x - 30, hero.y - 30, width, skillIndex, 0));
        } else if (hero.facing == 8) {
          addEffect(new SkillEffect(castEffectImage, hero.x + 40, hero.y, width, skillIndex, 0));
        }
        break;
      case 2:
      case 8:
      case 11:
        if (hero.facing == 7) {
          addEffect(new SkillEffect(castEffectImage, hero.x - 50, hero.y - 60, width, skillIndex, 0));
        } else if (hero.facing == 6) {
          addEffect(new SkillEffect(castEffectImage, hero.x + 20, hero.y - 90, width, skillIndex, 0));
        } else if (hero.facing == 5) {
          addEffect(new SkillEffect(castEffectImage, hero.x - 60, hero.y - 90, width, skillIndex, 0));
        } else if (hero.facing == 8) {
          addEffect(new SkillEffect(castEffectImage, hero.x + 36, hero.y - 71, width, skillIndex, 0));
        }
        break;
      case 3:
      // These use the same offsets as skill 0.
      case 4:
      case 5:
        if (hero.facing == 7) {
          addEffect(new SkillEffect(castEffectImage, hero.x - 20, hero.y - 35, width, skillIndex, 0));
        } else if (hero.facing == 6) {
          addEffect(new SkillEffect(castEffectImage, hero.x + 15, hero.y - 50, width, skillIndex, 0));
        } else if (hero.facing == 5) {
          addEffect(new SkillEffect(castEffectImage, hero.x - 35, hero.y - 60, width, skillIndex, 0));
        } else if (hero.facing == 8) {
          addEffect(new SkillEffect(castEffectImage, hero.x + 20, hero.y - 30, width, skillIndex, 0));
        }
        break;
      case 6:
        if (hero.facing == 7) {
          addEffect(new SkillEffect(castEffectImage, hero.x - 20, hero.y, width, skillIndex, 0));
        } else if (hero.facing == 6) {
          addEffect(new SkillEffect(castEffectImage, hero.x + 50, hero.y - 40, width, skillIndex, 0));
        } else if (hero.facing == 5) {
          addEffect(new SkillEffect(castEffectImage, hero.x - 40, hero.y - 50, width, skillIndex, 0));
        } else if (hero.facing == 8) {
          addEffect(new SkillEffect(castEffectImage, hero.x + 50, hero.y, width, skillIndex, 0));
        }
        break;
      case 7:
        // These are the skill 0 offsets moved 20 pixels down.
        if (hero.facing == 7) {
          addEffect(new SkillEffect(castEffectImage, hero.x - 20, hero.y - 35 + 20, width, skillIndex, 0));
        } else if (hero.facing == 6) {
          addEffect(new SkillEffect(castEffectImage, hero.x + 15, hero.y - 50 + 20, width, skillIndex, 0));
        } else if (hero.facing == 5) {
          addEffect(new SkillEffect(castEffectImage, hero.x - 35, hero.y - 60 + 20, width, skillIndex, 0));
        } else if (hero.facing == 8) {
          addEffect(new SkillEffect(castEffectImage, hero.x + 20, hero.y - 30 + 20, width, skillIndex, 0));
        }
        break;
      case 9:
      case 10:
      case 12:
        if (hero.facing == 7) {
          addEffect(new SkillEffect(castEffectImage, hero.x - 20, hero.y - 70, width, skillIndex, 0));
        } else if (hero.facing == 6) {
          addEffect(new SkillEffect(castEffectImage, hero.x, hero.y - 100, width, skillIndex, 0));
        } else if (hero.facing == 5) {
          addEffect(new SkillEffect(castEffectImage, hero.x - 30, hero.y - 100, width, skillIndex, 0));
        } else if (hero.facing == 8) {
          addEffect(new SkillEffect(castEffectImage, hero.x + 40, hero.y - 70, width, skillIndex, 0));
        }
        break;
      case 101:
        castEffectImage = loadImage("/bird0.png");
        addEffect(new SkillEffect(castEffectImage, 384, 272, 0, skillIndex, 0));
        break;
      case 102:
        castEffectImage = loadImage("/bird0.png");
        addEffect(new SkillEffect(castEffectImage, 32, 320, 0, skillIndex, 0));
        break;
    }
    // 如果是释放技能，消耗MP
    if (skillIndex < 100) {
      // MP is taken even when no effect was added, and no lower bound is checked here.
      hero.mp -= magicStats[skillIndex + 3][3];
    }
  }

  private void showBanner(String message, int imageNumber) {
    // The banner starts one screen width to the left, so it enters from off screen. Text is
    // wrapped to screenWidth minus 45.
    bannerPanel = new AudioManager(bulletImages, wrapText(message, screenWidth - 45), -screenWidth, screenHeight, 0,
        screenHeight, 0, 0, 20, (byte) 0);
    // A nonzero imageNumber loads an image named after it; for example, 3 loads "/3.png". Zero falls
    // back to arrowImage.
    if (imageNumber != 0) {
      bannerPanel.image = loadImage(new StringBuffer("/").append(imageNumber).append(".png").toString());
    } else {
      bannerPanel.image = arrowImage;
    }
    bannerPanel.timer = 0;
    // The banner sets phase 8 and scriptState 4 together.
    phase = 8;
    setScriptState(4);
  }

  private static void setScriptState(int newScriptState) {
    scriptState = newScriptState;
  }

  private static void setPhase(int newPhase) {
    // The cast to byte wraps values above 127.
    phase = (byte) newPhase;
  }

  private void openShop(final int shopIndex) {
    // Cursors and offsets are reset before the pages are filled, because the fill methods start
    // at offset 0.
    gridFocus = 0;
    leftListScroll = 0;
    leftListCursor = 0;
    rightListScroll = 0;
    rightListCursor = 0;
    // Shop 0 fills itemBoxPage from itemBox and uses phase 22. Every other shop fills bagPage
    // from bagSlots and uses phase 23. shopPhase always mirrors the chosen phase.
    if (shopIndex == 0) {
      itemBoxPage = new byte[6];
      fillBoxPage(0);
      fillItemShopPage(0);
      iconSheetImage = loadImage("/arm.png");
      phase = 22;
      shopPhase = phase;
    } else {
      bagPage = new byte[6];
      fillBagPage(0);
      fillEquipmentShopPage(0);
      iconSheetImage = equipmentIconImage;
      phase = 23;
      shopPhase = phase;
    }
    moneyImage = loadImage("/money.png");
    // The box starts one screen height above the view.
    shopPanel = new AudioManager(iconFrames, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
    shopPanel.setOffsetY(-6);
  }

  private void openCraftingScreen() {
    gridFocus = 0;
    leftListScroll = 0;
    leftListCursor = 0;
    rightListScroll = 0;
    rightListCursor = 0;
    bagPage = new byte[6];
    fillBagPage(0);
    fillEquipmentShopPage(0);
    iconSheetImage = equipmentIconImage;
    moneyImage = loadImage("/money.png");
    craftingPanel = new AudioManager(iconFrames, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
    craftingPanel.setOffsetY(-6);
    // heroMenuPanel must already exist. Its highlightedLine and the global phase are both set to 31.
    heroMenuPanel.highlightedLine = phase = 31;
  }

  /**
   * This copies bagPage.length bytes from bagSlots starting at offset. bagSlots must hold at
   * least offset plus 6 entries.
   */
  private static void fillBagPage(final int offset) {
    for (int i = 0; i < bagPage.length; i++) {
      bagPage[i] = bagSlots[offset + i];
    }
  }

  /**
   * The same copy rule applies here: itemBox must reach offset plus itemBoxPage.length.
   */
  private static void fillBoxPage(final int offset) {
    for (int i = 0; i < itemBoxPage.length; i++) {
      itemBoxPage[i] = itemBox[offset + i];
    }
  }

  /**
   * craftingSlots must reach offset plus craftingPage.length.
   */
  private static void fillCraftingPage(final int offset) {
    for (int i = 0; i < craftingPage.length; i++) {
      craftingPage[i] = craftingSlots[offset + i];
    }
  }

  /**
   * quickSlots must reach offset plus visibleQuickSlots.length.
   */
  private void fillQuickBarPage(final int offset) {
    for (int i = 0; i < visibleQuickSlots.length; i++) {
      visibleQuickSlots[i] = quickSlots[offset + i];
    }
  }

  /**
   * Slots past the end of itemShopStock are padded with 0, so a short table leaves empty slots
   * instead of failing.
   */
  private static void fillItemShopPage(final int offset) {
    for (int i = 0; i < shopPage.length; i++) {
      if (i + offset < itemShopStock.length) {
        shopPage[i] = (byte) (itemShopStock[i + offset] + 1);
      } else {
        shopPage[i] = 0;
      }
    }
  }

  private static void fillEquipmentShopPage(final int offset) {
    int index = 0;
    // Heroes above level 5 read row 1 of equipmentShopStock; all others read row 0. The same zero
    // padding applies past the end of the row.
    if (hero.level > 5) {
      index = 1;
    }
    for (int i = 0; i < shopPage.length; i++) {
      if (i + offset < equipmentShopStock[index].length) {
        shopPage[i] = (byte) (equipmentShopStock[index][i + offset] + 1);
      } else {
        shopPage[i] = 0;
      }
    }
  }

  // Upgrades the item paired with item 8; the chance of success drops with the item's upgrade level.
  private void upgradeEquipment() {
    int p = 0;
    if (craftingPage[0] == 0 || craftingPage[1] == 0) {
      showMessage(8);
      actionCodeA = 31;
      return;
    }
    // Exactly one of the two slots must hold item id 8. Both being 8 gives message 9, and neither
    // gives message 8.
    if (craftingPage[0] == 8 || craftingPage[1] == 8) {
      if (craftingPage[0] != 8 || craftingPage[1] != 8) {
        for (int i = 0; i < 2; i++) {
          if (craftingPage[i] == 8) {
            p = i;
            break;
          }
        }
        // Column 6 of the upgraded row is its upgrade count. equipFromBag also reads it as the
        // minimum hero level, so each success raises the level needed to equip the item by one.
        // The row belongs to the item id, so every copy of that id changes together.
        if (statTable[craftingPage[1 - p] - 1][6] == 0) {
          // These are two separate draws. The first is even for 5 of the values 0..9 and the
          // second is a multiple of 3 for 4 of them, so at count 0 success is 1 - 0.5 * 0.6 = 70%.
          if (randomBelow(10) % 2 == 0 || randomBelow(10) % 3 == 0) {
            if (statTable[craftingPage[1 - p] - 1][0] == 0) {
              // Entries are bytes, so each += is narrowed back to the byte range.
              statTable[craftingPage[1 - p] - 1][1] += 3;
              statTable[craftingPage[1 - p] - 1][3] += 3;
              statTable[craftingPage[1 - p] - 1][4] += 5;
              statTable[craftingPage[1 - p] - 1][5] += 10;
              statTable[craftingPage[1 - p] - 1][6] += 1;
            } else {
              if (statTable[craftingPage[1 - p] - 1][0] == 1) {
                statTable[craftingPage[1 - p] - 1][2] += 5;
                statTable[craftingPage[1 - p] - 1][5] += 10;
                statTable[craftingPage[1 - p] - 1][6] += 1;
              } else {
                if (statTable[craftingPage[1 - p] - 1][0] == 2) {
                  statTable[craftingPage[1 - p] - 1][1] += 5;
                  statTable[craftingPage[1 - p] - 1][3] += 5;
                  statTable[craftingPage[1 - p] - 1][4] += 5;
                  statTable[craftingPage[1 - p] - 1][5] += 20;
                  statTable[craftingPage[1 - p] - 1][6] += 1;
                } else {
                  if (statTable[craftingPage[1 - p] - 1][0] == 3) {
                    statTable[craftingPage[1 - p] - 1][1] += 3;
                    statTable[craftingPage[1 - p] - 1][3] += 3;
                    statTable[craftingPage[1 - p] - 1][4] += 5;
                    statTable[craftingPage[1 - p] - 1][5] += 20;
                    statTable[craftingPage[1 - p] - 1][6] += 1;
                  }
                }
              }
            }
          } else {
            // A failure at count 0 only consumes item 8 and leaves the count as it is.
            craftingPage[p] = 0;
            craftingSlots[p] = 0;
            showMessage(9);
            return;
          }
        } else {
          if (statTable[craftingPage[1 - p] - 1][6] == 1) {
            // Success is 50% at count 1, and a failure lowers the count back to 0.
            if (randomBelow(10) % 2 == 0) {
              if (statTable[craftingPage[1 - p] - 1][0] == 0) {
                statTable[craftingPage[1 - p] - 1][1] += 3;
                statTable[craftingPage[1 - p] - 1][3] += 3;
                statTable[craftingPage[1 - p] - 1][4] += 5;
                statTable[craftingPage[1 - p] - 1][5] += 10;
                statTable[craftingPage[1 - p] - 1][6] += 1;
              } else {
                if (statTable[craftingPage[1 - p] - 1][0] == 1) {
                  statTable[craftingPage[1 - p] - 1][2] += 5;
                  statTable[craftingPage[1 - p] - 1][5] += 10;
                  statTable[craftingPage[1 - p] - 1][6] += 1;
                } else {
                  if (statTable[craftingPage[1 - p] - 1][0] == 2) {
                    statTable[craftingPage[1 - p] - 1][1] += 5;
                    statTable[craftingPage[1 - p] - 1][3] += 5;
                    statTable[craftingPage[1 - p] - 1][4] += 5;
                    statTable[craftingPage[1 - p] - 1][5] += 20;
                    statTable[craftingPage[1 - p] - 1][6] += 1;
                  } else {
                    if (statTable[craftingPage[1 - p] - 1][0] == 3) {
                      statTable[craftingPage[1 - p] - 1][1] += 3;
                      statTable[craftingPage[1 - p] - 1][3] += 3;
                      statTable[craftingPage[1 - p] - 1][4] += 5;
                      statTable[craftingPage[1 - p] - 1][5] += 20;
                      statTable[craftingPage[1 - p] - 1][6] += 1;
                    }
                  }
                }
              }
            } else {
              craftingPage[p] = 0;
              craftingSlots[p] = 0;
              statTable[craftingPage[1 - p] - 1][6] -= 1;
              showMessage(9);
              return;
            }
          } else {
            if (statTable[craftingPage[1 - p] - 1][6] == 2) {
              // Success is 40% at count 2, since 0, 3, 6 and 9 are the multiples of 3 in 0..9.
              if (randomBelow(10) % 3 == 0) {
                if (statTable[craftingPage[1 - p] - 1][0] == 0) {
                  statTable[craftingPage[1 - p] - 1][1] += 3;
                  statTable[craftingPage[1 - p] - 1][3] += 3;
                  statTable[craftingPage[1 - p] - 1][4] += 5;
                  statTable[craftingPage[1 - p] - 1][5] += 10;
                  statTable[craftingPage[1 - p] - 1][6] += 1;
                } else {
                  if (statTable[craftingPage[1 - p] - 1][0] == 1) {
                    statTable[craftingPage[1 - p] - 1][2] += 5;
                    statTable[craftingPage[1 - p] - 1][5] += 10;
                    statTable[craftingPage[1 - p] - 1][6] += 1;
                  } else {
                    if (statTable[craftingPage[1 - p] - 1][0] == 2) {
                      statTable[craftingPage[1 - p] - 1][1] += 5;
                      statTable[craftingPage[1 - p] - 1][3] += 5;
                      statTable[craftingPage[1 - p] - 1][4] += 5;
                      statTable[craftingPage[1 - p] - 1][5] += 20;
                      statTable[craftingPage[1 - p] - 1][6] += 1;
                    } else {
                      if (statTable[craftingPage[1 - p] - 1][0] == 3) {
                        statTable[craftingPage[1 - p] - 1][1] += 3;
                        statTable[craftingPage[1 - p] - 1][3] += 3;
                        statTable[craftingPage[1 - p] - 1][4] += 5;
                        statTable[craftingPage[1 - p] - 1][5] += 20;
                        statTable[craftingPage[1 - p] - 1][6] += 1;
                      }
                    }
                  }
                }
              } else {
                craftingPage[p] = 0;
                craftingSlots[p] = 0;
                statTable[craftingPage[1 - p] - 1][6] -= 1;
                showMessage(9);
                return;
              }
            } else {
              // At count 3 or more the attempt always fails and lowers the count by one.
              craftingPage[p] = 0;
              craftingSlots[p] = 0;
              statTable[craftingPage[1 - p] - 1][6] -= 1;
              showMessage(9);
              return;
            }
          }
        }
        // Item 8 is consumed even when column 0 is not 0 to 3 and no stat changed. actionCodeA is left
        // as it is; only an invalid pair sets actionCodeA 31.
        craftingPage[p] = 0;
        craftingSlots[p] = 0;
        showMessage(10);
        return;
      }
      showMessage(9);
      actionCodeA = 31;
      return;
    }
    showMessage(8);
    actionCodeA = 31;
  }

  private static int randomBelow(int max) {
    // The unsigned shift clears the sign bit so the remainder lies in 0..max-1, and
    // randomBelow(10) gives 0..9.
    if (max > 0) return ((random.nextInt() >>> 1) % max);
    // For max below zero the result keeps the sign of nextInt, from max+1 to -max-1. A max of 0
    // throws ArithmeticException.
    return random.nextInt() % (-max);
  }

  // Handles the answer to the confirmation dialog of the current state.
  private void confirmAction() {
    switch (phase) {
      case 4:
        if (buttonFocus == 0) {
          // Learning a skill: the first skill of each row of three has no prerequisite.
          if (itemOrSkillCursor < 6) {
            // Message 12 means already learned and 13 a missing prerequisite; both leave phase
            // as it is. Message 11 means too few points and sets state 5, and message 14 means
            // learned and sets state 7.
            if (itemOrSkillCursor == 3) {
              if (learnedSkills[itemOrSkillCursor] == 1) {
                showMessage(12);
                return;
              }
              if (hero.skillPoints >= magicStats[itemOrSkillCursor][4]) {
                learnedSkills[itemOrSkillCursor] = 1;
                hero.skillPoints -= magicStats[itemOrSkillCursor][4];
                showMessage(14);
                phase = 7;
                return;
              }
              showMessage(11);
              phase = 5;
              return;
            }
            if (learnedSkills[itemOrSkillCursor] == 1) {
              showMessage(12);
              return;
            }
            if (learnedSkills[itemOrSkillCursor - 1] == 0) {
              showMessage(13);
              return;
            }
            if (hero.skillPoints >= magicStats[itemOrSkillCursor][4]) {
              learnedSkills[itemOrSkillCursor] = 1;
              hero.skillPoints -= magicStats[itemOrSkillCursor][4];
              showMessage(14);
              phase = 7;
              return;
            }
            showMessage(11);
            phase = 5;
            return;
          }
          if (itemOrSkillCursor < 9) {
            if (itemOrSkillCursor == 6) {
              if (learnedSkills[itemOrSkillCursor] == 1) {
                showMessage(12);
                return;
              }
              if (hero.skillPoints >= magicStats[itemOrSkillCursor][4]) {
                learnedSkills[itemOrSkillCursor] = 1;
                hero.skillPoints -= magicStats[itemOrSkillCursor][4];
                showMessage(14);
                phase = 7;
                return;
              }
              showMessage(11);
              phase = 5;
              return;
            }
            if (learnedSkills[itemOrSkillCursor] == 1) {
              showMessage(12);
              return;
            }
            if (learnedSkills[itemOrSkillCursor - 1] == 0) {
              showMessage(13);
              return;
            }
            if (hero.skillPoints >= magicStats[itemOrSkillCursor][4]) {
              learnedSkills[itemOrSkillCursor] = 1;
              hero.skillPoints -= magicStats[itemOrSkillCursor][4];
              showMessage(14);
              phase = 7;
              return;
            }
            showMessage(11);
            phase = 5;
            return;
          }
          if (itemOrSkillCursor < 12) {
            if (itemOrSkillCursor == 9) {
              if (learnedSkills[itemOrSkillCursor] == 1) {
                showMessage(12);
                return;
              }
              if (hero.skillPoints >= magicStats[itemOrSkillCursor][4]) {
                learnedSkills[itemOrSkillCursor] = 1;
                hero.skillPoints -= magicStats[itemOrSkillCursor][4];
                showMessage(14);
                phase = 7;
                return;
              }
              showMessage(11);
              phase = 5;
              return;
            }
            if (learnedSkills[itemOrSkillCursor] == 1) {
              showMessage(12);
              return;
            }
            if (learnedSkills[itemOrSkillCursor - 1] == 0) {
              showMessage(13);
              return;
            }
            if (hero.skillPoints >= magicStats[itemOrSkillCursor][4]) {
              learnedSkills[itemOrSkillCursor] = 1;
              hero.skillPoints -= magicStats[itemOrSkillCursor][4];
              showMessage(14);
              phase = 7;
              return;
            }
            showMessage(11);
            phase = 5;
            return;
          }
          // Skill 12 needs skills 5 and 8, 13 needs 8 and 11, 14 needs 5 and 11, and 15 needs all
          // three.
          if (itemOrSkillCursor == 12) {
            if (learnedSkills[itemOrSkillCursor] == 1) {
              showMessage(12);
              return;
            }
            if (learnedSkills[5] != 0 && learnedSkills[8] != 0) {
              if (hero.skillPoints >= magicStats[itemOrSkillCursor][4]) {
                learnedSkills[itemOrSkillCursor] = 1;
                hero.skillPoints -= magicStats[itemOrSkillCursor][4];
                showMessage(14);
                phase = 7;
                return;
              }
              showMessage(11);
              phase = 5;
              return;
            }
            showMessage(13);
            return;
          }
          if (itemOrSkillCursor == 13) {
            if (learnedSkills[itemOrSkillCursor] == 1) {
              showMessage(12);
              return;
            }
            if (learnedSkills[11] != 0 && learnedSkills[8] != 0) {
              if (hero.skillPoints >= magicStats[itemOrSkillCursor][4]) {
                learnedSkills[itemOrSkillCursor] = 1;
                hero.skillPoints -= magicStats[itemOrSkillCursor][4];
                showMessage(14);
                phase = 7;
                return;
              }
              showMessage(11);
              phase = 5;
              return;
            }
            showMessage(13);
            return;
          }
          if (itemOrSkillCursor == 14) {
            if (learnedSkills[itemOrSkillCursor] == 1) {
              showMessage(12);
              return;
            }
            if (learnedSkills[11] != 0 && learnedSkills[5] != 0) {
              if (hero.skillPoints >= magicStats[itemOrSkillCursor][4]) {
                learnedSkills[itemOrSkillCursor] = 1;
                hero.skillPoints -= magicStats[itemOrSkillCursor][4];
                showMessage(14);
                phase = 7;
                return;
              }
              showMessage(11);
              phase = 5;
              return;
            }
            showMessage(13);
            return;
          }
          if (itemOrSkillCursor == 15) {
            if (learnedSkills[itemOrSkillCursor] == 1) {
              showMessage(12);
              return;
            }
            if (learnedSkills[11] != 0 && learnedSkills[8] != 0 && learnedSkills[5] != 0) {
              if (hero.skillPoints >= magicStats[itemOrSkillCursor][4]) {
                learnedSkills[itemOrSkillCursor] = 1;
                hero.skillPoints -= magicStats[itemOrSkillCursor][4];
                showMessage(14);
                phase = 7;
                return;
              }
              showMessage(11);
              phase = 5;
              return;
            }
            showMessage(13);
            return;
          }
          // Cursor values above 15 change nothing.
          break;
        }
        if (buttonFocus == 1) {
          // Putting a learned skill into the first free slot, or slot 3 when all are taken.
          if (learnedSkills[itemOrSkillCursor] > 0) {
            boolean assigned = false;
            for (int i = 3; i < quickSlots.length; i++) {
              if (quickSlots[i] == 0) {
                // Slots store the skill index plus one so that 0 can mark an empty slot. The search
                // starts at slot 3, so slots 0 to 2 are never set here.
                quickSlots[i] = (byte) (itemOrSkillCursor + 1);
                fillQuickBarPage(0);
                selectedQuickSlot = 0;
                highlightedQuickBox = 3;
                assigned = true;
                break;
              }
            }
            if (!assigned) {
              quickSlots[3] = (byte) (itemOrSkillCursor + 1);
              fillQuickBarPage(0);
              selectedQuickSlot = 0;
              highlightedQuickBox = 3;
            }
            showMessage(15);
            return;
          }
          showMessage(16);
          return;
        }
        phase = 39;
        return;
      case 18:
        if (buttonFocus == 0) {
          boolean done = false;
          if (equipmentFocus < 4) {
            done = unequip(equipmentFocus);
          } else if (bagPage[bagCursor - bagScroll] - 1 != 7) {
            done = equipFromBag(bagCursor - bagScroll);
          }
          if (!done) {
            if (equipmentFocus >= 4 && bagPage[bagCursor - bagScroll] - 1 == 7) {
              showMessage(17);
              return;
            }
            // Message 3 is a full bag when unequipping, message 2 a hero level below the item's
            // requirement.
            showMessage(equipmentFocus < 4 ? 3 : 2);
            return;
          }
          phase = 17;
          return;
        }
        phase = 17;
        return;
      case 20:
        if (buttonFocus == 0) {
          // itemBoxPage shows three entries per group, so itemOrSkillCursor 7 in group 2 is view entry 1. The
          // item is consumed even when restoring changed nothing.
          useItem(itemBoxPage[itemOrSkillCursor - itemBoxScroll * 3] - 1);
          itemBox[itemOrSkillCursor] = 0;
          fillBoxPage(itemBoxScroll * 3);
        }
        phase = 19;
        return;
      case 24:
        // Selling returns half of the price.
        if (buttonFocus == 0) {
          if (shopPhase == 22) {
            // Integer division rounds down, so a price of 25 returns 12. Mode 22 sells from
            // itemBox priced by consumableStats, and mode 23 sells from bagSlots priced by
            // statTable.
            hero.gold += consumableStats[itemBox[leftListCursor] - 1][5] / 2;
            itemBox[leftListCursor] = 0;
            fillBoxPage(leftListScroll * 2);
          } else if (shopPhase == 23) {
            hero.gold += statTable[bagSlots[leftListCursor] - 1][5] / 2;
            bagSlots[leftListCursor] = 0;
            fillBagPage(leftListScroll * 2);
          }
        }
        phase = actionCodeA;
        return;
      case 25:
        if (buttonFocus == 0) {
          // 1: not enough gold, 2: no free slot
          int error = 0;
          boolean found = false;
          if (shopPhase == 22) {
            for (int i = 0; i < itemBox.length; i++) {
              if (itemBox[i] == 0) {
                // Only the first empty slot is tried. With too little gold that slot stays empty,
                // found is still set and error 1 is shown. Entries come two per page, so rightListCursor 5
                // on rightListScroll 2 is shopPage entry 1.
                if (hero.gold >= consumableStats[shopPage[rightListCursor - rightListScroll * 2] - 1][5]) {
                  itemBox[i] = shopPage[rightListCursor - rightListScroll * 2];
                  hero.gold -= consumableStats[shopPage[rightListCursor - rightListScroll * 2] - 1][5];
                } else {
                  error = 1;
                }
                found = true;
                break;
              }
            }
            if (found) {
              fillBoxPage(leftListScroll * 2);
            } else {
              error = 2;
            }
          } else if (shopPhase == 23) {
            for (int i = 0; i < bagSlots.length; i++) {
              if (bagSlots[i] == 0) {
                if (hero.gold >= statTable[shopPage[rightListCursor - rightListScroll * 2] - 1][5]) {
                  bagSlots[i] = shopPage[rightListCursor - rightListScroll * 2];
                  hero.gold -= statTable[shopPage[rightListCursor - rightListScroll * 2] - 1][5];
                } else {
                  error = 1;
                }
                found = true;
                break;
              }
            }
            if (found) {
              fillBagPage(leftListScroll * 2);
            } else {
              error = 2;
            }
          }
          if (error == 1) {
            showMessage(1);
            return;
          }
          if (error == 2) {
            showMessage(3);
            return;
          }
          phase = actionCodeA;
          return;
        }
        phase = actionCodeA;
        return;
      case 33:
        if (buttonFocus == 0) {
          int error = 0;
          boolean found = false;
          // The last two entries of craftingSlots are never filled by this move.
          for (int i = 0; i < craftingSlots.length - 2; i++) {
            if (craftingSlots[i] == 0) {
              // The page entry and bagSlots[rightListCursor] are both cleared, so they are expected to
              // name the same item.
              craftingSlots[i] = bagPage[rightListCursor - rightListScroll * 2];
              bagPage[rightListCursor - rightListScroll * 2] = 0;
              bagSlots[rightListCursor] = 0;
              found = true;
              break;
            }
          }
          if (found) {
            fillCraftingPage(leftListScroll * 2);
          } else {
            error = 7;
          }
          if (error == 7) {
            showMessage(7);
            return;
          }
          phase = actionCodeA;
          return;
        }
        phase = actionCodeA;
        return;
      case 34:
        if (buttonFocus == 0) {
          int error = 0;
          boolean found = false;
          for (int i = 0; i < bagSlots.length; i++) {
            if (bagSlots[i] == 0) {
              bagSlots[i] = craftingPage[leftListCursor];
              craftingSlots[leftListCursor] = 0;
              fillCraftingPage(leftListScroll * 2);
              found = true;
              break;
            }
          }
          if (found) {
            fillBagPage(rightListScroll * 2);
          } else {
            error = 7;
          }
          if (error == 7) {
            showMessage(7);
            return;
          }
          phase = actionCodeA;
          return;
        }
        phase = actionCodeA;
        break;
      default:
        break;
    }
  }

  private boolean unequip(int slotOffset) {
    boolean placed = false;
    for (int i = 0; i < bagSlots.length; i++) {
      if (bagSlots[i] == 0) {
        bagSlots[i] = wornEquipment[slotOffset];
        placed = true;
        break;
      }
    }
    if (placed) {
      // Stats are removed only after a free bag slot was found, so with a full bag the piece stays
      // equipped and the stats are unchanged.
      applyStats(wornEquipment[slotOffset] - 1, -1);
      wornEquipment[slotOffset] = 0;
      fillBagPage(bagScroll);
      return true;
    }
    return false;
  }

  private boolean equipFromBag(int cursorPos) {
    // Column 0 picks the slot in wornEquipment, so only one piece per type is equipped.
    byte type = statTable[bagPage[cursorPos] - 1][0];
    // Column 6 is the level requirement, which upgradeEquipment raises with each successful upgrade. A
    // hero below it gets false, and the caller shows message 2.
    if (hero.level >= statTable[bagPage[cursorPos] - 1][6]) {
      if (wornEquipment[type] == 0) {
        wornEquipment[type] = bagPage[cursorPos];
        bagSlots[bagCursor] = 0;
        applyStats(wornEquipment[type] - 1, 1);
      } else {
        // The old piece goes back into the bag slot the new one came from, so a swap needs no free
        // slot. It must be read before wornEquipment[type] is overwritten.
        byte prev = wornEquipment[type];
        applyStats(wornEquipment[type] - 1, -1);
        wornEquipment[type] = bagPage[cursorPos];
        bagSlots[bagCursor] = prev;
        applyStats(wornEquipment[type] - 1, 1);
      }
      // Only type 1, the piece that changes attack, is passed to hero.equip.
      if (type == 1) {
        hero.equip(wornEquipment[type]);
      }
      fillBagPage(bagScroll);
      return true;
    }
    return false;
  }

  /**
   * sign is 1 to add and -1 to remove. Removal subtracts the row's values as they are now, not as
   * they were when the piece was equipped. Types 0, 2 and 3 change maxHp, defense and agility,
   * while type 1 changes attack only.
   */
  private static void applyStats(int index, int sign) {
    switch (statTable[index][0]) {
      case 0:
      case 2:
      case 3:
        hero.maxHp += sign * statTable[index][1];
        hero.defense += sign * statTable[index][3];
        hero.agility += sign * statTable[index][4];
        return;
      case 1:
        hero.attack += sign * statTable[index][2];
        break;
      default:
        break;
    }
  }

  private void useItem(int statId) {
    // Column 0 selects the effect: 0 heals by column 1, 1 restores mp by column 4, and 3 runs
    // applySpecialItem. Any other value does nothing.
    switch (consumableStats[statId][0]) {
      case 0:
        restoreHp(consumableStats[statId][1]);
        return;
      case 1:
        restoreMp(consumableStats[statId][4]);
        return;
      case 3:
        applySpecialItem();
        return;
      default:
        return;
    }
  }

  private static void restoreHp(int amount) {
    // restoreResult 1 means healed and 3 means capped at maxHp; landing exactly on maxHp also
    // reports 3.
    restoreResult = 1;
    hero.hp += amount;
    if (hero.hp >= hero.maxHp) {
      hero.hp = hero.maxHp;
      restoreResult = 3;
    }
  }

  private static void restoreMp(int amount) {
    // restoreResult 4 means restored and 6 means capped. Unlike restoreHp, landing exactly on
    // maxMp reports 4.
    restoreResult = 4;
    hero.mp += amount;
    if (hero.mp > hero.maxMp) {
      hero.mp = hero.maxMp;
      restoreResult = 6;
    }
  }

  /**
   * Returns false when every slot is taken.
   */
  private static boolean addToBox(byte itemId) {
    for (int i = 0; i < itemBox.length; i++) {
      if (itemBox[i] == 0) {
        itemBox[i] = itemId;
        return true;
      }
    }
    return false;
  }

  /**
   * When the bag is full the item is dropped without notice.
   */
  private static void addToBag(byte itemId) {
    for (int i = 0; i < bagSlots.length; i++) {
      if (bagSlots[i] == 0) {
        bagSlots[i] = itemId;
        break;
      }
    }
  }

  /**
   * Levels 1 and 2 need level * 30 (60 at level 2), and levels 3 to 10 need level * 40 (400 at
   * level 10). From 11 to 100 the threshold is level * 40 plus (level % 10) percent of it, so level
   * 23 needs 920 + 27 = 947. Above 100 it is exp itself.
   */
  private static int expForLevel(int level) {
    if (level <= 10) {
      if (level < 3) return level * 30;
      return level * 40;
    }
    if (level <= 100) return level * 40 + (level * 40 * (level - ((level / 10) * 10))) / 100;
    return hero.exp;
  }

  private boolean tryLevelUp(int level) {
    // The threshold uses hero.level, while the argument only decides whether stats grow. Each call
    // raises at most one level.
    hero.nextLevelExp = expForLevel(hero.level);
    if (hero.exp < hero.nextLevelExp) return false;
    hero.level += 1;
    if (level <= 100) {
      hero.maxHp += 5;
      hero.maxMp += 5;
      hero.attack += 1;
      hero.defense += 1;
      // Caps apply after growth and to totals that include equipment bonuses added by applyStats.
      if (hero.maxHp > 200) hero.maxHp = 200;
      if (hero.maxMp > 200) hero.maxMp = 200;
      if (hero.attack > 150) hero.attack = 150;
      if (hero.defense > 100) hero.defense = 100;
      // hp and mp are refilled only when level is at most 100.
      hero.hp = hero.maxHp;
      hero.mp = hero.maxMp;
    }
    return true;
  }

    /**
     * Hands the key that keyPressed left pending to the screen on show. In play it also sets the
     * held-key flags that handlePlayerInput reads until keyReleased clears them. The arrow keys
     * walk the four diagonals: up 6, right 8, down 7 and left 5.
     */
    private void processPendingKey() {
        if (!keyPending) {
            return;
        }
        keyPending = false;
        int key = mapKeyCode(pressedKeyCode);
        byte playPhase = (byte) (tutorialMode ? 47 : 6);
        if (pressedKeyCode == 48 && (phase == 16 || phase == 17 || phase == 19 || phase == 22 || phase == 23 || phase == 31 || phase == 39)) {
            actionCodeA = phase;
            offerPhase = (byte) (phase == 16 ? -20 : phase == 39 ? 71 : 70);
            menuItems3 = wrapText(messages[phase == 16 ? 4 : phase == 39 ? 3 : 1], screenWidth - 10);
            phase = offerPhase;
            return;
        }
        switch (phase) {
            case 50:
                if (key != -5 && key != -7) {
                    return;
                }
                soundSetting = (byte) (key == -5 ? 1 : 0);
                openTitleMenu();
                playMusic(0);
                return;
            case 2:
                if (key == -1 || key == -2) {
                    cursorIndex = (cursorIndex + (key == -1 ? menuOptions.length - 1 : 1)) % menuOptions.length;
                    return;
                }
                if (key != -5) {
                    return;
                }
                switch (cursorIndex) {
                    case 0:
                        actionCodeA = 0;
                        initGame(false);
                        beginGame();
                        return;
                    case 1:
                        if (hasSaveRecord) {
                            actionCodeA = 0;
                            initGame(true);
                            return;
                        }
                        dialogLines = new String[] {noRecordText};
                        textScrollY = 0;
                        phase = 44;
                        return;
                    case 2:
                        soundSetting = (byte) (1 - soundSetting);
                        stopAllPlayers();
                        playMusic(0);
                        return;
                    case 3:
                    case 4:
                        dialogLines = wrapText(storyTexts[cursorIndex - 3], screenWidth - 20);
                        textScrollY = 0;
                        phase = (byte) (cursorIndex == 3 ? 3 : 44);
                        return;
                    case 5:
                        actionCodeA = 47;
                        initGame(false);
                        loadStage("/0");
                        return;
                    default:
                        stopAllPlayers();
                        exitImage = loadImage("/exit.png");
                        animStep = 0;
                        phase = 46;
                        return;
                }
            case 3:
            case 44:
                phase = 2;
                return;
            case 6:
            case 47:
                if (pressedKeyCode == -6) {
                    openMenu();
                    cursorIndex = 0;
                    heroMenuPanel = new AudioManager(bulletImages, new String[] {attrLabels[0], equipSlotNames[4], screenTitles[3], screenTitles[4], "天赋", screenTitles[2]},
                            10, -screenHeight, 10, 30, 0, 8, 20, (byte) 1);
                } else if (pressedKeyCode == -7) {
                    cursorIndex = 0;
                    dialogWidth = 120;
                    dialogHeight = systemMenu.length * lineHeight + 20;
                    phase = 11;
                } else if (pressedKeyCode == KEY_NUM0) {
                    worldMapImage = loadImage("/world.png");
                    mapMarkerImage = loadImage("/marker.png");
                    animStep = 0;
                    phase = 40;
                } else if (key == -5 && pressedKeyCode != -6) {
                    if (!talkToNpc()) {
                        attackHeld = true;
                    }
                } else if (pressedKeyCode == KEY_STAR) {
                    selectedQuickSlot = (byte) ((selectedQuickSlot + 1) % quickSlots.length);
                    fillQuickBarPage(Math.max(0, selectedQuickSlot - 3));
                    highlightedQuickBox = (byte) (3 - selectedQuickSlot + Math.max(0, selectedQuickSlot - 3));
                } else if (pressedKeyCode == KEY_POUND) {
                    useQuickSlot();
                } else if (key == -1) {
                    upHeld = leftHeld = true;
                } else if (key == -2) {
                    downHeld = rightHeld = true;
                } else if (key == -3) {
                    downHeld = leftHeld = true;
                } else if (key == -4) {
                    upHeld = rightHeld = true;
                }
                return;
            case 11:
                if (key == -1 || key == -2) {
                    cursorIndex = (cursorIndex + (key == -1 ? systemMenu.length - 1 : 1)) % systemMenu.length;
                } else if (key == -7 || key == -5 && cursorIndex == 0) {
                    phase = playPhase;
                } else if (key == -5 && cursorIndex == 1) {
                    soundSetting = (byte) (1 - soundSetting);
                    stopAllPlayers();
                    playMusic(0);
                } else if (key == -5 && cursorIndex == 2 && !tutorialMode) {
                    showMessage(4);
                } else if (key == -5) {
                    clearAll(true);
                    openTitleMenu();
                }
                return;
            case 40:
                phase = playPhase;
                return;
            case 15:
                if (key == -1 || key == -2) {
                    heroMenuPanel.highlightedLine = cursorIndex = (cursorIndex + (key == -1 ? 5 : 1)) % 6;
                } else if (key == -7) {
                    heroMenuPanel.finished = true;
                    phase = playPhase;
                } else if (key == -5) {
                    openHeroScreen(cursorIndex);
                }
                return;
            case 16:
                statusPanel.finished = true;
                phase = 15;
                return;
            case 21:
                taskPanel.finished = true;
                phase = 15;
                return;
            case 17:
                if (key == -7) {
                    equipmentPanel.finished = true;
                    phase = 15;
                } else if (key == -5 && (equipmentFocus < 4 ? wornEquipment[equipmentFocus] : bagSlots[bagCursor]) > 0) {
                    showItemDetails(0);
                } else if (equipmentFocus == 4 && (key == -3 || key == -4)) {
                    bagCursor = gridMove(bagCursor, key, 36, 36);
                    bagScroll = keepVisible(bagCursor, bagScroll, 1, 3);
                    fillBagPage(bagScroll);
                } else if (key != -5) {
                    equipmentFocus = key == -1 ? (equipmentFocus == 4 ? 2 : 0) : key == -2 ? (equipmentFocus == 2 ? 4 : 2) : equipmentFocus == 4 ? 4 : key == -3 ? 1 : 3;
                }
                return;
            case 19:
                if (key == -7) {
                    itemsPanel.finished = true;
                    phase = 15;
                } else if (key == -5) {
                    if (itemBoxPage[itemOrSkillCursor - itemBoxScroll * 3] > 0) {
                        showItemDetails(1);
                    }
                } else {
                    itemOrSkillCursor = gridMove(itemOrSkillCursor, key, 3, 36);
                    itemBoxScroll = keepVisible(itemOrSkillCursor, itemBoxScroll, 3, 3);
                    fillBoxPage(itemBoxScroll * 3);
                }
                return;
            case 39:
                if (key == -7) {
                    skillsPanel.finished = true;
                    phase = 15;
                } else if (key == -5) {
                    showItemDetails(8);
                } else {
                    itemOrSkillCursor = (itemOrSkillCursor - 3 + (key == -1 || key == -4 ? 1 : 12)) % 13 + 3;
                }
                return;
            case 22:
            case 23:
            case 31:
                if (key == -7 || key == -5 && phase == 31 && gridFocus == 0 && leftListCursor == 3) {
                    (phase == 31 ? craftingPanel : shopPanel).finished = true;
                    if (phase == 31) {
                        heroMenuPanel.highlightedLine = cursorIndex;
                    }
                    phase = phase == 31 ? 15 : playPhase;
                } else if (key == -5 && phase == 31 && gridFocus == 0 && leftListCursor == 2) {
                    actionCodeA = 31;
                    upgradeEquipment();
                } else if (key == -5) {
                    byte[] view = gridFocus == 1 ? (phase == 31 ? bagPage : shopPage) : phase == 22 ? itemBoxPage : phase == 23 ? bagPage : craftingPage;
                    if (view[gridFocus == 1 ? rightListCursor - rightListScroll * 2 : leftListCursor - leftListScroll * 2] > 0) {
                        showItemDetails(phase == 31 ? 7 - gridFocus : (phase - 22) * 2 + 2 + gridFocus);
                    }
                } else if (gridFocus == 0 && key == -4 && leftListCursor % 2 == 1 || gridFocus == 1 && key == -3 && rightListCursor % 2 == 0) {
                    gridFocus = (byte) (1 - gridFocus);
                } else if (gridFocus == 0) {
                    leftListCursor = gridMove(leftListCursor, key, 2, phase == 31 ? 4 : 36);
                    leftListScroll = phase == 31 ? 0 : keepVisible(leftListCursor, leftListScroll, 2, 3);
                    if (phase == 22) {
                        fillBoxPage(leftListScroll * 2);
                    } else if (phase == 23) {
                        fillBagPage(leftListScroll * 2);
                    }
                } else {
                    rightListCursor = gridMove(rightListCursor, key, 2, phase == 22 ? itemShopStock.length : phase == 23 ? equipmentShopStock[hero.level > 5 ? 1 : 0].length : 36);
                    rightListScroll = keepVisible(rightListCursor, rightListScroll, 2, 3);
                    if (phase == 22) {
                        fillItemShopPage(rightListScroll * 2);
                    } else if (phase == 23) {
                        fillEquipmentShopPage(rightListScroll * 2);
                    } else {
                        fillBagPage(rightListScroll * 2);
                    }
                }
                return;
            case 4:
            case 18:
            case 20:
            case 24:
            case 25:
            case 33:
            case 34:
                if (key == -5) {
                    confirmAction();
                } else if (key == -7) {
                    phase = actionCodeA;
                } else {
                    buttonFocus = (buttonFocus + (key == -1 || key == -3 ? (phase == 4 ? 2 : 1) : 1)) % (phase == 4 ? 3 : 2);
                }
                return;
            case 5:
            case 7:
            case 10:
            case 12:
            case 14:
            case 41:
            case 26:
            case 28:
            case 27:
            case 45:
            case 32:
            case 35:
            case 36:
            case 37:
                phase = actionCodeA;
                return;
            case -21:
            case -20:
            case 70:
            case 71:
            case 72:
                if (key == -5) {
                    offerPhase = phase;
                    // The story page's lines wait in menuItems3, which only the offer screens draw.
                    menuItems3 = phase == 72 ? dialogLines : menuItems3;
                    background = background == null ? loadImage("/page.png") : background;
                    dialogLines = wrapText(confirmPrompt, screenWidth - 4);
                    textScrollY = pageScrollY = 0;
                    phase = -10;
                } else if (key == -7 && phase == -21) {
                    showMessage(0);
                } else if (key == -7 && phase == 72) {
                    applySpecialItem();
                } else if (key == -7) {
                    menuItems3 = wrapText(messages[0], screenWidth - 10);
                    phase = actionCodeA;
                }
                return;
            case -10:
            case -12:
                if (key == -5 && phase == -12) {
                    phase = -10;
                } else if (key == -5 && sendSms(title, message2)) {
                    level++;
                    saveToRecordStore();
                    phase = -11;
                } else if (key == -5) {
                    phase = -12;
                } else if (key == -7) {
                    dialogLines = offerPhase == 72 ? menuItems3 : dialogLines;
                    phase = offerPhase;
                }
                return;
            case -11:
                if (offerPhase == 70) {
                    hero.gold += 400;
                    showMessage(18);
                } else if (offerPhase == 71) {
                    hero.skillPoints += 4;
                    showMessage(19);
                } else if (offerPhase == -20) {
                    hero.exp = Math.max(hero.exp, expForLevel(hero.level));
                    tryLevelUp(hero.level);
                    showMessage(21);
                } else if (offerPhase == -21) {
                    hero.hp = hero.maxHp;
                    phase = playPhase;
                } else {
                    paidFlag++;
                    try {
                        RecordStore paid = RecordStore.openRecordStore("payCY2", true);
                        if (paid.getNumRecords() == 0) {
                            paid.addRecord(new byte[] {paidFlag}, 0, 1);
                        } else {
                            paid.setRecord(1, new byte[] {paidFlag}, 0, 1);
                        }
                        paid.closeRecordStore();
                    } catch (RecordStoreException e) {
                    }
                    phase = playPhase;
                }
                return;
            case 73:
            case 74:
            case -22:
                menuItems3 = wrapText(messages[0], screenWidth - 10);
                phase = actionCodeA;
                return;
            case 8:
                bannerPanel.finished = true;
                scriptState = 3;
                phase = playPhase;
                return;
            case 119:
            case 120:
                pageScrollY -= (screenHeight - 2 * font.getHeight() - 7) / font.getHeight() * font.getHeight();
                if (key == -7 || dialogLines.length * font.getHeight() + textScrollY + pageScrollY <= 0) {
                    scriptState = 3;
                    phase = (byte) (upperTiles == null ? 9 : playPhase);
                }
                return;
            default:
                return;
        }
    }

    /** Opens the hero menu's entry: status, equipment, items, task, skills or crafting. */
    private void openHeroScreen(int entry) {
        menuItems3 = wrapText(messages[0], screenWidth - 10);
        if (entry == 5) {
            openCraftingScreen();
            return;
        }
        AudioManager panel = new AudioManager(iconFrames, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
        panel.setOffsetY(-6);
        if (entry == 0) {
            statusPanel = panel;
            phase = 16;
        } else if (entry == 1) {
            bagPage = new byte[3];
            equipmentFocus = bagCursor = bagScroll = 0;
            fillBagPage(0);
            equipmentPanel = panel;
            phase = 17;
        } else if (entry == 2) {
            itemBoxPage = new byte[9];
            itemOrSkillCursor = itemBoxScroll = 0;
            fillBoxPage(0);
            iconSheetImage = loadImage("/arm.png");
            itemsPanel = panel;
            phase = 19;
        } else if (entry == 3) {
            dialogLines = wrapText(taskName + taskHintText, screenWidth - 18);
            taskPanel = panel;
            phase = 21;
        } else {
            shadeImage = loadImage("/shade.png");
            itemOrSkillCursor = 3;
            skillsPanel = panel;
            phase = 39;
        }
    }

    /** Moves index i in a grid cols wide holding n entries; a step off the grid or its row leaves it. */
    private static int gridMove(int i, int key, int cols, int n) {
        int step = key == -1 ? -cols : key == -2 ? cols : key == -3 ? (i % cols == 0 ? 0 : -1) : (i % cols == cols - 1 ? 0 : 1);
        return i + step >= 0 && i + step < n ? i + step : i;
    }

    /** The first visible row that keeps index i in view, rows rows at a time. */
    private static int keepVisible(int i, int top, int cols, int rows) {
        int row = i / cols;
        return row < top ? row : row > top + rows - 1 ? row - rows + 1 : top;
    }

    /** Script command C: opens the shop (22 items, 23 equipment) or shows the screen it names. */
    private void changeMode(int mode) {
        if (mode == 22 || mode == 23) {
            menuItems3 = wrapText(messages[0], screenWidth - 10);
            openShop(mode - 22);
        } else {
            setPhase(mode);
        }
    }

    /** With an NPC within a tile in front of the hero and half a tile above or below, its dialogue script runs. */
    private boolean talkToNpc() {
        int left = hero.x + hero.boxOffsetX - (hero.facing == 6 || hero.facing == 8 ? 0 : tileWidth);
        int top = hero.y + hero.boxOffsetY - tileHeight / 2;
        for (int i = 0; i < actorCount; i++) {
            Actor npc = actors[i];
            if (scriptState == 5 && npc.kind > 0 && npc.kind < 20 && !npc.removed
                    && npc.x + npc.boxOffsetX < left + hero.boxWidth + tileWidth && npc.x + npc.boxOffsetX + npc.boxWidth > left
                    && npc.y + npc.boxOffsetY < top + hero.boxHeight + tileHeight && npc.y + npc.boxOffsetY + npc.boxHeight > top) {
                return checkDialogue(hero.x / tileWidth, hero.y / tileHeight, hero.facing);
            }
        }
        return false;
    }

    /**
     * # on the quick bar: an item (1 to 3) is taken from the box and used at once; a skill charges
     * while # is held and is cast when it is let go (keyReleased).
     */
    private void useQuickSlot() {
        int slot = quickSlots[selectedQuickSlot];
        if (slot >= 4) {
            if (hero.mp < magicStats[slot - 1][3]) {
                showTip(4);
            } else {
                skillCharging = true;
            }
            return;
        }
        for (int i = 0; slot > 0 && i < itemBox.length; i++) {
            if (itemBox[i] == slot) {
                itemBox[i] = 0;
                useItem(slot - 1);
                if (restoreResult == 3 || restoreResult == 6) {
                    showTip(restoreResult == 3 ? 2 : 3);
                }
                return;
            }
        }
        showTip(1);
    }

    /** Images the text panels and the charge gauge draw, read from the open pack before it is released. */
    private void loadExtraImages() {
        bulletImages = new Image[] {stagePack.getImage("/bullet.png")};
        loadSkillImages();
    }

    /** Shows a script's line on the paged text screen; the script waits until it is closed. */
    private void showDialog(String text) {
        showPage(text, 119);
    }

    private void showNarration(String text) {
        showPage(text, 120);
    }

    private void showPage(String text, int pagePhase) {
        if (background == null) {
            background = loadImage("/page.png");
        }
        dialogLines = wrapText(text, screenWidth - 4);
        textScrollY = font.getHeight();
        pageScrollY = 0;
        scriptState = 4;
        phase = (byte) pagePhase;
    }

    /** Script command H: puts the item into the box. */
    private void giveItem(int itemId) {
        addToBox((byte) itemId);
    }

    /** Script command I: takes the item out of the box. */
    private void removeItem(int itemId) {
        for (int i = 0; i < itemBox.length; i++) {
            if (itemBox[i] == itemId) {
                itemBox[i] = 0;
                return;
            }
        }
    }

    /**
     * The return scroll, and the way back from a story page left unpaid: the home village's map is
     * loaded again by its script, which ends the screen on show.
     */
    private void applySpecialItem() {
        heroes[2].value = 0;
        loadStage("/0");
        loadScript(stagePack, "/0.s");
    }
}
