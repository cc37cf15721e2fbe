import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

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
     * Starts at 1 when the class loads, unlike difficulty and difficulty2, which start at 0.
     */
    public static byte difficulty3 = (byte)1;
    public int score;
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
    private Image arrowImage2;
    private Image textImage;
    private Image overlayImage;
    private RecordStore recordStore;
    /**
     * RecordStore record IDs start at 1, so the initial 0 cannot name an existing record.
     */
    public static int recordId = 0;
    private static boolean loaded;
    public static Player[] players;
    public static boolean soundOn;
    private static boolean bonusUnlocked;
    private static int frameCounter2;
    private static byte animPhase;
    public static Image bgImage;
    public static Image frameImage;
    /**
     * The Graphics passed to paint() may only be drawn on during that call. One obtained from a
     * mutable Image's getGraphics() stays usable afterwards.
     */
    public static Graphics screenGraphics;
    public static Graphics bufferGraphics;
    public static String titleText;
    public static String clanName;
    public static String hintText;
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
    public static String statusText;
    public static String infoText;
    public static String warningText;
    public static String errorText;
    public static String[] importMenu;
    public static String[] dialogOptions;
    /**
     * A static final field with no initializer here must be assigned exactly once in a static
     * initializer. Assigning it anywhere else will not compile. The elements of the array can
     * still be changed at run time.
     */
    public static final String[] equipSlotNames;
    public static final String[] itemNames;
    public static final String[] buyMenu;
    public static final String[] menuItems;
    public static final String[] buttonLabels;
    public static final String[] equipLabels;
    public static String[] menuItems2;
    public static final String[] itemNames2;
    public static final String[] attrLabels;
    public static final String[] bonusLabels;
    public static final String[] npcNames;
    public static String[] currentTexts;
    public static String[] extraTexts;
    public static final String[][] itemTable;
    public static final byte[] dataT;
    public static final byte[] dataU;
    public static byte[][] statTable;
    private byte[][] cellData;
    public static final String[][] dialogGrid;
    public static final int[][] equipTable;
    public static byte armState;
    public static byte armMode;
    public static byte actionCodeA;
    public static byte phase;
    public boolean keyUp;
    public boolean downHeld;
    public boolean keyLeft;
    public boolean keyRight;
    public boolean inTransition;
    public boolean flashing;
    public boolean blocked;
    /**
     * A final field, so both fonts must be created in a static initializer, and assigning them
     * again later will not compile.
     */
    public static final Font smallFont;
    public static final Font font;
    public static int lineHeight;
    private Thread gameThread;
    public static int frameDelay;
    public static Dialog dialogScreen;
    public static Dialog commonData;
    public static int screenWidth;
    public static int screenHeight;
    public static Random random;
    private static Image[] frameImages;
    private static Image dialogImage;
    private Image heroImage;
    private Image cachedImageB;
    private Image cachedImageC;
    private Image slotIcon;
    private Image effectImage;
    private Image backdrop;
    private Image panelImage;
    private Image[] bubbleParts;
    private byte bubbleCount;
    public static Image[] effectFrames;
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
    public static Image backgroundImage;
    public static Image[] barImages;
    public static Image hudImage;
    public static Image[] loadingImages;
    public static Image[] armorImages;
    public static Image listImage;
    public static Image birdImage;
    public static Image[] buffImages;
    public static Image blueEffectImage;
    public static Image redEffectImage;
    public static Image levelEffectImage;
    public static Image arrowImage;
    public static Image digitImage;
    public static Image[] boxImages;
    public static Image boxIndexImage2;
    public static Image armImage;
    public static Image moneyImage;
    public static Image armImageAlt;
    public static Image[] backgrounds;
    public static Image[] iconFrames;
    public static Image bossImage;
    public static Image[] boxProcessImages;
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
    public static byte imageType;
    public byte[][] tileData;
    public byte[][] mapData;
    public static byte levelCap;
    public static byte[] mapBytes;
    public Image mapImage;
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
    public int targetX;
    public int targetY;
    public static byte battleState;
    private boolean blockedByTile;
    private boolean aggressive;
    public int hp;
    public int lastTileIndex;
    public int attack;
    public int frameCounter;
    public int cursorIndex;
    public static String[] dialogLines;
    /**
     * A final field with no initializer, so its value is fixed once in a static initializer and
     * cannot change at run time.
     */
    public static final int maxSaveSlots;
    public static int dialogWidth;
    public static int dialogHeight;
    private byte dialogState;
    public int animStep;
    public boolean battleOver;
    public int hitCount;
    public int damageDealt;
    public int damageTaken;
    public boolean changingMap;
    public static int deviceType;
    /**
     * Final like the other tables, so the field always refers to the same array once set, while
     * its bytes remain writable.
     */
    public static final byte[] equipStatIds;
    public static final byte[] equipStatCodes;
    public AudioManager bannerSprite;
    public AudioManager dialogPanel;
    public static AudioManager overlayPanel;
    public static AudioManager config;
    public AudioManager bossSprite;
    public AudioManager loadPanel;
    public AudioManager eventA;
    public AudioManager armBox;
    public AudioManager bootBox;
    public AudioManager confirmPanel;
    public AudioManager armSprite;
    public static final byte[][] skillIdTable;
    public static final byte[] attrIndexTable;
    public static byte[] encounterA;
    public static byte[] armFrames;
    public static byte[] bagSlots;
    public static byte[] armSlots;
    public static byte[] bodySource;
    public static byte[] bankSlots;
    private static byte[] byteBufferC;
    private static byte[] byteBufferD;
    public static int baseIndex;
    public static int cursor;
    public static int cursorOffset;
    public static int groupIndex;
    public static int cursor2;
    public static int buttonFocus;
    public static int columnIndex;
    public static int columnStride;
    public static int cursorB;
    public static int pageOffsetB;
    public boolean hasSaved;
    public int fadeStep;
    public int scrollStep;
    public static int chapterIndex;
    public boolean canMove;
    public boolean hasSaveRecord;
    public static int endingIndex;
    private static String[] eventNames;
    private static int eventIndexA;
    private static int eventIndexB;
    public static Actor2[] heroes;
    private static int dialogIndexA;
    private static int dialogIndexB;
    private boolean firstRun;
    public String[] mapNames;
    public int[] mapIds;
    public static byte currentTab;
    public static String message;
    public static byte difficulty;
    private byte animCounter;
    private byte flag;
    private byte[] animFrames;
    private byte[] backgroundFrames;
    private static byte[] extraData;
    public static int cycleCount;
    public static boolean gameOver;
    private int musicVolume;
    public static byte difficulty2;
    private int fadeFrame;
    private boolean flashPending;
    public static byte[] questFlags;
    public static byte[] itemBytes;
    public static byte[] extraBytes;
    private Image[] cachedFrames;
    public int blinkPhase;
    public Image pageImage;
    public int cursorX;
    public int cursorY;
    public int offsetX;
    public int offsetY;
    public Image mapImage2;
}
