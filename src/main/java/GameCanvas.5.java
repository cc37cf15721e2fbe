import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    public String title;
    public byte mode;
    public String text;
    public Image image;
    public byte level;
    public static byte setType = 1;
    public int score;
    public boolean dirty;

    public static String goldBonusText = "金币增加400";
    public static String skillBonusText = "技能点增加4";
    public static String levelUpText = "等级+1";

    private RecordStore recordStore;
    public static int recordId = 0;
    private static boolean loaded;
    public static Player[] players;
    private static boolean bonusUnlocked;

    public static Image bgImage;
    public static Image frameImage;

    public static Graphics screenGraphics;
    public static Graphics bufferGraphics;

    public static byte[][] statTable;
    public static byte startOption;

    public boolean inTransition;
    public boolean flashing;

    public static Dialog dialogScreen;
    public static Dialog commonData;

    public static int screenWidth;
    public static int screenHeight;

    private Image heroImage;
    private Image cachedImageB;
    private Image cachedImageC;
    private Image slotIcon;

    public static Image[] effectFrames;
    public static Image commonImage1;
    public static Image buttonImage;
    public static Image commonImage3;
    public static Image commonImage4;
    public static Image commonImage5;
    public static Image barImage;
    public static Image commonImage7;
    public static Image[] barImages;
    public static Image hudImage;
    public static Image[] loadingImages;
    public static Image arrowImage;
    public static Image digitImage;
    public static Image[] boxImages;
    public static Image bossImage;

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

    public byte[][] tileData;
    public byte[][] mapData;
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
    public int readPos;
    public int mapStep;

    public static String[] dialogLines;

    public int animStep;
    public boolean battleOver;
    public int hitCount;
    public int hp;
    public int attack;
    public boolean changingMap;

    public static AudioManager config;

    public static byte[] encounterA;
    public static byte[] armFrames;
    public static byte[] bagSlots;
    public static byte[] armSlots;
    public static byte[] bodySource;
    public static byte[] bankSlots;

    public boolean hasSaved;

    public static int endingIndex;
    private static int eventIndexA;
    public static Actor2[] heroes;
    private static int dialogIndexA;
    private static int dialogIndexB;
    private boolean replayScript;

    public String[] mapNames;
    public int[] mapIds;

    public static byte actionCodeA;

    private byte[] animFrames;
    private byte[] backgroundFrames;
    private static byte[] extraData;

    public static boolean gameOver;
    public static byte difficulty2;

    public static byte[] questFlags;
    public static byte[] itemBytes;
    public static byte[] extraBytes;

    private Image[] cachedFrames;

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
                hero.hp = dis.readInt();
                hero.attack = dis.readInt();
                hero.level = dis.readInt();
                hero.exp = dis.readInt();
                hero.gold = dis.readInt();
                hero.maxHp = dis.readInt();
                hero.maxMp = dis.readInt();
                hero.mp = dis.readInt();
                hero.defense = dis.readInt();
                hero.strength = dis.readInt();
                hero.agility = dis.readInt();
                hero.skillPoints = dis.readInt();

                // each slot is followed by its upgrade level, which raises the item's stats
                int count = dis.readInt();
                // Each slot is stored as an item byte then an upgrade byte, and the upgrade byte
                // is read even for an empty slot (0) so the stream stays aligned. A count larger
                // than the target array (4 here, 36 for the bag) throws, and the catch below keeps
                // whatever was read before it.
                for (int i = 0; i < count; i++) {
                    encounterA[i] = dis.readByte();
                    int eq = encounterA[i];
                    int idx = eq > 0 ? eq - 1 : eq;
                    statTable[idx][6] = dis.readByte();
                    // The bonuses are added onto statTable, so it must hold base values when this
                    // runs. Each load with dirty false stacks them again. For example, type 0 at
                    // level 2 adds 6 to columns 1 and 3, 10 to column 4 and 20 to column 5.
                    if (encounterA[i] > 0 && !dirty) {
                        int type = statTable[encounterA[i] - 1][0];
                        if (type == 0) {
                            statTable[encounterA[i] - 1][1] += 3 * statTable[encounterA[i] - 1][6];
                            statTable[encounterA[i] - 1][3] += 3 * statTable[encounterA[i] - 1][6];
                            statTable[encounterA[i] - 1][4] += 5 * statTable[encounterA[i] - 1][6];
                            statTable[encounterA[i] - 1][5] += 10 * statTable[encounterA[i] - 1][6];
                        } else if (type == 1) {
                            statTable[encounterA[i] - 1][2] += 5 * statTable[encounterA[i] - 1][6];
                            statTable[encounterA[i] - 1][5] += 10 * statTable[encounterA[i] - 1][6];
                        } else if (type == 2) {
                            statTable[encounterA[i] - 1][1] += 5 * statTable[encounterA[i] - 1][6];
                            statTable[encounterA[i] - 1][3] += 5 * statTable[encounterA[i] - 1][6];
                            statTable[encounterA[i] - 1][4] += 5 * statTable[encounterA[i] - 1][6];
                            statTable[encounterA[i] - 1][5] += 20 * statTable[encounterA[i] - 1][6];
                        } else if (type == 3) {
                            statTable[encounterA[i] - 1][1] += 3 * statTable[encounterA[i] - 1][6];
                            statTable[encounterA[i] - 1][3] += 3 * statTable[encounterA[i] - 1][6];
                            statTable[encounterA[i] - 1][4] += 5 * statTable[encounterA[i] - 1][6];
                            statTable[encounterA[i] - 1][5] += 20 * statTable[encounterA[i] - 1][6];
                        }
                    }
                }
                count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    bagSlots[i] = dis.readByte();
                    int eq = bagSlots[i];
                    int idx = eq > 0 ? eq - 1 : eq;
                    statTable[idx][6] = dis.readByte();
                    // Same upgrade rule as the equipped slots above, applied to bag items.
                    if (bagSlots[i] > 0 && !dirty) {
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
                    }
                }
                count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    bodySource[i] = dis.readByte();
                }
                count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    extraData[i] = dis.readByte();
                }
                count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    questFlags[i] = dis.readByte();
                }
                count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    itemBytes[i] = dis.readByte();
                }
                count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    extraBytes[i] = dis.readByte();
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
        bonusUnlocked = false;
        config = null;
        clearScript();
        endingIndex = 5;
        dialogIndexA = 0;
        dialogIndexB = 0;
        heroes = new Actor2[4];
        difficulty2 = 0;
        animFrames = new byte[7];
        backgroundFrames = new byte[4];
        extraData = new byte[16];
        // Only the first three entries get 1, 2 and 3; the rest stay 0.
        backgroundFrames[0] = animFrames[0] = 1;
        backgroundFrames[1] = animFrames[1] = 2;
        backgroundFrames[2] = animFrames[2] = 3;

        loadingImages = new Image[2];
        for (int i = 0; i < loadingImages.length; i++) {
            loadingImages[i] = loadImage("/loading" + i + ".png");
        }
        digitImage = loadImage("/number.png");
        showMessage("");
        dialogLines = null;
        dialogScreen = new Dialog("/cctv1.tv");
        barImages = new Image[1];
        SpriteSheet spriteSheet = null;

        try {
            spriteSheet = new SpriteSheet(1, getClass().getResourceAsStream("/common.png"), screenWidth, screenHeight);
        } catch (IOException e) {
        }
        // Frames 0 to 15 of common.png are handed out in this fixed order; reordering the sheet
        // changes every image below.
        effectFrames = new Image[4];
        for (int i = 0; i < effectFrames.length; i++) {
            effectFrames[i] = spriteSheet.getFrame(i);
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
        bossImage = spriteSheet.getFrame(13);
        hudImage = spriteSheet.getFrame(14);
        slotIcon = spriteSheet.getFrame(15);

        boxImages = new Image[7];
        for (int i = 0; i < boxImages.length; i++) {
            // Box images come from the stage pack and must be read before dialogScreen.release()
            // below.
            boxImages[i] = dialogScreen.getImage("/box" + i + ".png");
        }

        loadExtraImages();
        dialogScreen.release();
        commonData = new Dialog("/co");

        cameraY = 0;
        cameraX = 0;
        // The hero is built only once and reused across calls; it is only re-registered in actors.
        if (hero == null) {
            hero = new Actor(actionCodeA, 0);
            hero.team = 1;
            actors[actorCount++] = hero;
            hero.init();
            hero.state = 0;
        } else {
            actors[actorCount++] = hero;
        }
        // The script is stepped eventIndexA times to bring it back to the stored position.
        if (replayScript) {
            loadScript(commonData, "/var.s");
            for (int i = 0; i < eventIndexA; i++) {
                stepScript();
            }
        }
        if (!loadSave) {
            questFlags = new byte[5];
            itemBytes = new byte[5];
            extraBytes = new byte[12];
            setTaskText(1);
            encounterA = new byte[4];
            bagSlots = new byte[36];
            // Starting bag contents for a new game; equipped slot 1 holds item 5.
            bagSlots[0] = 4;
            bagSlots[1] = 1;
            bagSlots[2] = 2;
            bagSlots[3] = 8;
            bagSlots[4] = 8;
            bagSlots[5] = 9;
            encounterA[1] = 5;
            hero.equip(encounterA[1]);
            bodySource = new byte[36];
            // Option 47 starts the help script with fixed hp 80 and attack 128 and sets
            // bonusUnlocked.
            if (startOption != 47) {
                loadScript(commonData, "/start.s");
            } else {
                loadScript(commonData, "/help.s");
                hp = 80;
                attack = 128;
                bonusUnlocked = true;
                showHelp(0);
            }
        } else {
            questFlags = new byte[5];
            itemBytes = new byte[5];
            extraBytes = new byte[12];
            loadData();
            // The equip must come after loadData, because encounterA is only filled from the save
            // at that point.
            hero.equip(encounterA[1]);
            loaded = true;
            hp = hero.hp;
            attack = hero.attack;
            // Task text: 1 while itemBytes[0] is 0. Otherwise, if itemBytes[1] is set and
            // questFlags[0] is not 1, the highest set flag among 3, 2 and 1 gives 5, 4 or 3; with
            // none of them set, the text stays unchanged. All remaining cases get 2.
            if (itemBytes[0] == 0) {
                setTaskText(1);
            } else if (itemBytes[1] != 0 && questFlags[0] != 1) {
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
            loadScript(dialogScreen, "/0.s");
        }
        // The arm and bank arrays are reallocated once per save, then the flag is cleared.
        if (hasSaved) {
            armFrames = new byte[3];
            armSlots = new byte[9];
            bankSlots = new byte[6];
            hasSaved = false;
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
        if (heroImage != null) {
            heroImage = null;
        }
        if (cachedImageB != null) {
            cachedImageB = null;
        }
        if (cachedImageC != null) {
            cachedImageC = null;
        }
        if (cachedFrames != null) {
            cachedFrames = null;
        }
    }

    /**
     * Clears actors and effects before swapping in the new stage pack.
     */
    private void loadStage(String stage) {
        clearActors();
        clearTiles();
        dialogScreen = new Dialog(stage);
    }

    /**
     * Resets the camera and map state, reloads the background and parses the map bytes from the
     * current stage pack.
     */
    private boolean loadMap(String mapPath, String bgPath) {
        cameraX = 0;
        cameraY = 0;
        changingMap = true;
        clearActors();
        clearTiles();
        mapStep = 0;
        if (hero == null) {
            hero = new Actor(actionCodeA, 0);
            hero.team = 1;
            // clearActors reset actorCount, so the hero always goes back into slot 0.
            actors[actorCount++] = hero;
            hero.init();
            hero.equip(encounterA[1]);
            hero.state = 0;
        } else {
            actors[actorCount++] = hero;
        }
        readPos = 0;
        loadBackground(bgPath);
        byte[] mapBytes = dialogScreen.getBytes(mapPath);
        // The header is cols, rows, tile width and tile height as signed bytes, so each is at most
        // 127.
        mapCols = mapBytes[readPos++];
        mapRows = mapBytes[readPos++];
        tileWidth = mapBytes[readPos++];
        tileHeight = mapBytes[readPos++];
        tileData = new byte[mapCols][mapRows];
        mapData = new byte[mapCols][mapRows];
        // Cells are stored row by row as (tile, map) pairs but indexed [x][y].
        for (int y = 0; y < mapRows; y++) {
            for (int x = 0; x < mapCols; x++) {
                tileData[x][y] = mapBytes[readPos++];
                mapData[x][y] = mapBytes[readPos++];
            }
        }
        int count = mapBytes[readPos++];
        mapNames = new String[count];
        mapIds = new int[count];
        for (int i = 0; i < count; i++) {
            // The ID is a big-endian 16-bit value whose high byte keeps its sign: 0x01,0x2C gives
            // 300, and 0xFF,0x00 gives -256.
            int id = mapBytes[readPos++] << 8 | mapBytes[readPos++] & 0xFF;
            int len = mapBytes[readPos++];
            mapIds[i] = id;
            // Name bytes are decoded with the platform default encoding.
            mapNames[i] = new String(mapBytes, readPos, len);
            readPos += len;
        }

        // This is how many tiles are needed to cover the screen. If the screen is narrower than a
        // tile it stays 0; otherwise one extra covers a partial tile, so 240 / 16 = 15 becomes 16.
        if (screenWidth / tileWidth == 0) {
            targetX = screenWidth / tileWidth;
        } else {
            targetX = screenWidth / tileWidth + 1;
        }
        if (screenHeight / tileHeight == 0) {
            targetY = screenHeight / tileHeight;
        } else {
            targetY = screenHeight / tileHeight + 1;
        }

        if (bgImage == null) {
            // Shift binds looser than +, so this is (targetX + 1) * 16; for targetX 16 that is 272
            // px. It is created only once, so later maps keep the first map's size.
            bgImage = Image.createImage(targetX + 1 << 4, targetY + 1 << 4);
        }
        if (frameImage == null) {
            // This buffer is one tile row high.
            frameImage = Image.createImage(targetX + 1 << 4, tileHeight);
        }
        screenGraphics = bgImage.getGraphics();
        bufferGraphics = frameImage.getGraphics();

        mapImage.getWidth();
        mapImage.getHeight();
        return true;
    }

    private void beginGame() {
        // Loading images are reloaded before the first stage so they are ready while it loads.
        loadingImages = new Image[2];
        for (int i = 0; i < loadingImages.length; i++) {
            loadingImages[i] = loadImage("/loading" + i + ".png");
        }
        animStep = 0;
        // A new run starts with ending index 3, stage pack /0 and script /1.s.
        endingIndex = 3;
        loadStage("/0");
        loadScript(dialogScreen, "/1.s");
    }

    private void clearTiles() {
        // Only the first effectCount slots are nulled. mapImage is cleared here, so loadBackground
        // will reload it.
        for (int i = 0; i < effectCount; i++) {
            effects[i] = null;
        }
        effectCount = 0;
        mapImage = null;
    }

    private void loadBackground(String path) {
        // map0 comes from the jar, while 1.png and 2.png come from the stage pack; each is loaded
        // only when mapImage is empty.
        if (path.compareTo("/map0.png") == 0) {
            if (mapImage == null) {
                mapImage = loadImage(path);
            }
        } else if (path.compareTo("/1.png") == 0) {
            if (mapImage == null) {
                mapImage = dialogScreen.getImage(path);
            }
        } else if (path.compareTo("/2.png") == 0) {
            if (mapImage == null) {
                mapImage = dialogScreen.getImage(path);
            }
        } else {
            // Any other path is cut as frame 0 of a sheet. On IOException, mapImage keeps its
            // previous value.
            try {
                mapImage = new SpriteSheet(1, getClass().getResourceAsStream(path), screenWidth, screenHeight).getFrame(0);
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
            // -6 is folded into -5 along with 53.
            case -6:
            case -5:
            case 53: {
                return -5;
            }
            case -4:
            case 54: {
                return -4;
            }
            case -3:
            case 52: {
                return -3;
            }
            case -2:
            case 56: {
                return -2;
            }
            case -1:
            case 50: {
                return -1;
            }
            // Unlisted codes return -1, the same as 50 and -1.
            default: {
                return -1;
            }
        }
    }

    /**
     * Keys are dropped during a transition, after game over, and while flashing.
     */
    public final void keyPressed(int keyCode) {
        if (!inTransition && !gameOver) {
            if (!flashing) {
                // The flag marks a pending key, and hitCount holds its translated code for the
                // game loop.
                battleOver = true;
                hitCount = translateKey(keyCode);
            }
        }
    }
}
