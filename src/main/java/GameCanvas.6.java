import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main canvas. screen selects the menu or message being shown, and most menu, cursor and message
 * state is static, so all instances share it.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public byte phase;
    public String message;
    public static byte stage = 1;
    public int counter;
    public static String goldRewardText = "\u91d1\u5e01\u589e\u52a0400";
    public static String skillPointRewardText = "\u6280\u80fd\u70b9\u589e\u52a04";
    public static String levelUpText = "\u7b49\u7ea7+1";
    public static Image screenImage;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static String rewardMessage;
    public static String itemMessage;
    public static String eventMessage;
    public static String systemMessage;
    public static final String[] detailLabels;
    public static final String[] equipmentStatLabels;
    public static final String[] itemEffectLabels;
    public static final String[][] equipmentTexts;
    public static byte[][] equipmentStats;
    private byte[][] magicStats;
    public static final String[][] itemTexts;
    public static final int[][] itemStats;
    public static byte previousScreen;
    public static byte screen;
    public boolean keyUp;
    public boolean keyDown;
    public boolean keyLeft;
    public boolean keyRight;
    public boolean keyAttack;
    public boolean keySkill;
    public static final Font font;
    public static int fontHeight;
    public static int screenWidth;
    public static int screenHeight;
    private Image[] skillImages;
    private byte holdTicks;
    public static Actor player;
    public int textScroll;
    public static String[] textLines;
    public static final int boxMargin;
    public static int boxWidth;
    public static int boxHeight;
    private byte itemCategory;
    public boolean keyHeld;
    public static byte[] equippedItems;
    public static byte[] bagItems;
    public static byte[] shopItems;
    public static byte[] shopEquipment;
    private static byte[] specialItems;
    /**
     * Values below 4 point at a worn slot, and 4 and above point at the bag.
     */
    public static int equipCursor;
    public static int bagCursor;
    public static int bagScroll;
    public static int shopScroll;
    public static int shopCursor;
    public static int subCursor;
    public static int listCursor;
    public static int listScroll;
    public static int storeCursor;
    public static int storeScroll;
    public int textOffsetY;
    private byte selectedSkill;
    private byte[] skillSlots;
    public static int chargeTicks;
    public static boolean chargeReleased;
    private boolean skillCast;

    // Builds the detail text of the selected entry; source tells which list the entry comes from.
    private void showItemDetails(int source) {
        textScroll = 0;
        subCursor = 0;
        textOffsetY = 0;
        // The caller's screen is kept before screen is replaced below.
        previousScreen = screen;
        int itemIndex = 0;
        if (source == 0) {
            if (equipCursor < 4) {
                // The lists store 1-based ids, so an empty slot (0) would give index -1.
                // equipCursor 0-3 selects a worn slot, and higher values select a bag row.
                itemIndex = equippedItems[equipCursor] - 1;
            } else {
                // The bag shows one entry per row, so cursor minus scroll is the array index.
                itemIndex = bagItems[bagCursor - bagScroll] - 1;
            }
            screen = 18;
        } else if (source == 1) {
            // The shop grid has three entries per row: cursor 7 with scroll 2 reads shopItems[1].
            itemIndex = shopItems[shopCursor - shopScroll * 3] - 1;
            screen = 20;
        } else if (source == 2) {
            // These lists have two entries per row: cursor 5 with scroll 2 reads index 1.
            itemIndex = shopItems[listCursor - listScroll * 2] - 1;
            screen = 24;
        } else if (source == 3) {
            itemIndex = shopEquipment[storeCursor - storeScroll * 2] - 1;
            screen = 25;
        } else if (source == 4) {
            itemIndex = bagItems[listCursor - listScroll * 2] - 1;
            screen = 24;
        } else if (source == 5) {
            itemIndex = shopEquipment[storeCursor - storeScroll * 2] - 1;
            screen = 25;
        } else if (source == 6) {
            itemIndex = bagItems[storeCursor - storeScroll * 2] - 1;
            screen = 33;
        } else if (source == 7) {
            itemIndex = specialItems[listCursor - listScroll * 2] - 1;
            screen = 34;
        } else if (source == 8) {
            // Magic entries use the cursor directly, with no 1-based shift.
            itemIndex = shopCursor;
            screen = 4;
        }
        int i3 = 0;
        // Sources 0, 4 and 5 use the equipment tables, and 1-3 use the item tables. 6 and 7 fall
        // to the equipment branch further down, and 8 uses the magic table.
        if (source != 0 && source != 4 && source != 5) {
            if (source >= 1 && source <= 3) {
                int price = itemStats[itemIndex][5];
                if (source == 2) {
                    // Source 2 shows half the price, rounded down by integer division: 75 becomes
                    // 37.
                    price /= 2;
                }
                String bonusLine = "";
                // Only effect types 0 and 1 add a bonus line. Type 0 shows column 1 and type 1
                // shows column 4. Other types add nothing.
                if (itemStats[itemIndex][0] == 0) {
                    bonusLine = new StringBuffer(String.valueOf(itemEffectLabels[0])).append("\uff1a").append("+")
                            .append(itemStats[itemIndex][1]).append("\n").toString();
                } else if (itemStats[itemIndex][0] == 1) {
                    bonusLine = new StringBuffer(String.valueOf(itemEffectLabels[1])).append("\uff1a").append("+")
                            .append(itemStats[itemIndex][4]).append("\n").toString();
                }
                textLines = wrapText(new StringBuffer(String.valueOf(detailLabels[0])).append("\uff1a")
                        .append(itemTexts[itemIndex][1]).append("\n").append(detailLabels[1]).append("\uff1a")
                        .append(itemTexts[itemIndex][2]).append("\n").append(bonusLine).append("\u4ef7\u683c")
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
                    textLines = wrapText(new StringBuffer(String.valueOf(detailLabels[0])).append("\uff1a")
                            .append(magicTexts[itemIndex][2]).append("\n").append(detailLabels[1]).append("\uff1a")
                            .append(magicTexts[itemIndex][3]).append("\n").append(magicStatLabels[0]).append("\uff1a")
                            .append("+").append(magicStats[itemIndex][1]).append("\n").append(magicStatLabels[1])
                            .append("\uff1a").append("+").append(magicStats[itemIndex][2]).append("\n")
                            .append(magicStatLabels[2]).append("\uff1a").append("+").append(magicStats[itemIndex][3])
                            .append("\n").append(magicStatLabels[3]).append("\uff1a").append(magicStats[itemIndex][4])
                            .append("\n").toString(), 100);
                }
            } else {
                byte price = equipmentStats[itemIndex][5];
                textLines = wrapText(new StringBuffer(String.valueOf(detailLabels[0])).append("\uff1a")
                        .append(equipmentTexts[itemIndex][2]).append("\n").append(detailLabels[1]).append("\uff1a")
                        .append(equipmentTexts[itemIndex][3]).append("\n").append(equipmentStatLabels[0]).append("\uff1a")
                        .append("+").append(equipmentStats[itemIndex][1]).append("\n").append(equipmentStatLabels[1])
                        .append("\uff1a").append("+").append(equipmentStats[itemIndex][2]).append("\n")
                        .append(equipmentStatLabels[2]).append("\uff1a").append("+").append(equipmentStats[itemIndex][3])
                        .append("\n").append(equipmentStatLabels[3]).append("\uff1a").append(equipmentStats[itemIndex][4])
                        .append("\n").append(equipmentStatLabels[4]).append("\uff1a").append("+")
                        .append(equipmentStats[itemIndex][6]).append("\n").append("\u4ef7\u683c").append("\uff1a")
                        .append(price).append("\u91d1\u5e01").toString(), 100);
            }
        } else {
            int price = equipmentStats[itemIndex][5];
            // selling from the bag gives half the price
            if (source == 4) {
                price >>= 1;
            }
            textLines = wrapText(new StringBuffer(String.valueOf(detailLabels[0])).append("\uff1a")
                    .append(equipmentTexts[itemIndex][2]).append("\n").append(detailLabels[1]).append("\uff1a")
                    .append(equipmentTexts[itemIndex][3]).append("\n").append(equipmentStatLabels[0]).append("\uff1a")
                    .append("+").append(equipmentStats[itemIndex][1]).append("\n").append(equipmentStatLabels[1])
                    .append("\uff1a").append("+").append(equipmentStats[itemIndex][2]).append("\n")
                    .append(equipmentStatLabels[2]).append("\uff1a").append("+").append(equipmentStats[itemIndex][3])
                    .append("\n").append(equipmentStatLabels[3]).append("\uff1a").append(equipmentStats[itemIndex][4])
                    .append("\n").append(equipmentStatLabels[4]).append("\uff1a").append("+")
                    .append(equipmentStats[itemIndex][6]).append("\n").append("\u4ef7\u683c").append("\uff1a")
                    .append(price).append("\u91d1\u5e01").toString(), 100);
        }
        // entry 7 only shows its name, description and price
        if (itemIndex == 7 && screen != 4) {
            byte price = equipmentStats[itemIndex][5];
            textLines = wrapText(new StringBuffer(String.valueOf(detailLabels[0])).append("\uff1a")
                    .append(equipmentTexts[itemIndex][2]).append("\n").append(detailLabels[1]).append("\uff1a")
                    .append(equipmentTexts[itemIndex][3]).append("\n").append("\u4ef7\u683c").append("\uff1a")
                    .append(price).append("\u91d1\u5e01").toString(), 100);
        }
        // equipmentStats is read with itemIndex whatever the source, so it needs a row for every
        // index any list can yield. A column 6 value outside 0-2 leaves itemCategory as it was
        // before.
        if (equipmentStats[itemIndex][6] == 0) {
            itemCategory = 1;
        } else if (equipmentStats[itemIndex][6] == 1) {
            itemCategory = 2;
        } else if (equipmentStats[itemIndex][6] == 2) {
            itemCategory = 3;
        }
        if (itemIndex == 7) {
            itemCategory = 4;
        }
        // The width is fixed, and the height allows one font line plus margin and padding.
        boxWidth = 124;
        boxHeight = boxMargin + fontHeight + 8;
    }

    // Sizes the message box for the given message and switches to its screen.
    private void showMessage(int messageId) {
        // Only ids -1 and 0 reset textScroll. Ids 5 and 6, and any id not listed, change nothing.
        if (messageId == -1) {
            textScroll = 0;
            textLines = wrapText(dialogTexts[2], screenWidth - 20);
            // The division happens first: a height of 321 gives 80*3 = 240, so the text starts
            // three quarters of the way down.
            textOffsetY = screenHeight / 4 * 3;
            screen = 30;
        } else if (messageId == 0) {
            textScroll = 0;
            boxWidth = font.stringWidth("\u996e\u6068.....") + 44;
            boxHeight = fontHeight + 48;
            screen = 13;
        } else if (messageId == 1) {
            // Each plain message box is the text width plus 4 and one font line plus 8.
            boxWidth = font.stringWidth("\u91d1\u94b1\u4e0d\u591f\uff01") + 4;
            boxHeight = fontHeight + 8;
            screen = 26;
        } else if (messageId == 2) {
            boxWidth = font.stringWidth("\u7b49\u7ea7\u4e0d\u591f\uff01") + 4;
            boxHeight = fontHeight + 8;
            screen = 27;
        } else if (messageId == 3) {
            boxWidth = font.stringWidth("\u7bb1\u5b50\u5df2\u6ee1\uff01") + 4;
            boxHeight = fontHeight + 8;
            screen = 28;
        } else if (messageId == 4) {
            boxWidth = font.stringWidth("\u6b63\u5728\u4fdd\u5b58\u6570\u636e...") + 4;
            boxHeight = fontHeight + 8;
            screen = 29;
        } else if (messageId == 7) {
            // Ids 7 to 10 size the box from the string held in the matching field, so that field
            // must be set before this call.
            boxWidth = font.stringWidth(systemMessage) + 4;
            boxHeight = fontHeight + 8;
            screen = 35;
        } else if (messageId == 8) {
            boxWidth = font.stringWidth(rewardMessage) + 4;
            boxHeight = fontHeight + 8;
            screen = 32;
        } else if (messageId == 9) {
            boxWidth = font.stringWidth(itemMessage) + 4;
            boxHeight = fontHeight + 8;
            screen = 36;
        } else if (messageId == 10) {
            boxWidth = font.stringWidth(eventMessage) + 4;
            boxHeight = fontHeight + 8;
            screen = 37;
        } else if (messageId == 11) {
            boxWidth = font.stringWidth("\u5929\u8d4b\u70b9\u6570\u4e0d\u8db3") + 4;
            boxHeight = fontHeight + 8;
            screen = 5;
        } else if (messageId == 12) {
            boxWidth = font.stringWidth("\u5df2\u7ecf\u5177\u6709\u6b64\u5929\u8d4b") + 4;
            boxHeight = fontHeight + 8;
            screen = 12;
        } else if (messageId == 13) {
            boxWidth = font.stringWidth("\u672a\u5177\u6709\u524d\u4e00\u7b49\u7ea7\u5929\u8d4b") + 4;
            boxHeight = fontHeight + 8;
            screen = 14;
        } else if (messageId == 14) {
            boxWidth = font.stringWidth("\u8d4b\u4e88\u6b64\u5929\u8d4b\u6210\u529f!") + 4;
            boxHeight = fontHeight + 8;
            screen = 7;
        } else if (messageId == 15) {
            boxWidth = font.stringWidth("\u5bfc\u5165\u5feb\u6377\u680f\u6210\u529f!") + 4;
            boxHeight = fontHeight + 8;
            screen = 10;
        } else if (messageId == 16) {
            boxWidth = font.stringWidth("\u8fd8\u672a\u5177\u6709\u6b64\u5929\u8d4b") + 4;
            boxHeight = fontHeight + 8;
            screen = 41;
        } else if (messageId == 17) {
            boxWidth = font.stringWidth("\u5b9d\u77f3\u4e0d\u80fd\u88c5\u5907") + 4;
            boxHeight = fontHeight + 8;
            screen = 45;
        } else if (messageId == 18) {
            boxWidth = font.stringWidth(goldRewardText) + 4;
            boxHeight = fontHeight + 8;
            screen = 73;
        } else if (messageId == 19) {
            boxWidth = font.stringWidth(skillPointRewardText) + 4;
            boxHeight = fontHeight + 8;
            screen = 74;
        } else if (messageId == 20) {
            // Id 20 only changes the screen and keeps whatever box size was set last.
            screen = -20;
        } else if (messageId == 21) {
            boxWidth = font.stringWidth(levelUpText) + 4;
            boxHeight = fontHeight + 8;
            screen = -22;
        }
    }

    // Draws digits, '/' and '%' from a strip image whose glyphs are digitWidth wide.
    private static void drawDigits(Graphics graphics, String text, Image digits, int x, int y, int digitWidth) {
        int i4 = 0;
        int height = digits.getHeight();
        for (int i5 = 0; i5 < text.length(); i5++) {
            int glyph;
            if (text.charAt(i5) == '/') {
                glyph = 10;
            } else if (text.charAt(i5) == '%') {
                glyph = 11;
            } else {
                // Only '0'-'9', '/' and '%' map into the strip. Any other character gives a glyph
                // number outside 0..11.
                glyph = text.charAt(i5) - 48;
            }
            // The clip is not restored after the loop, so callers must reset it before drawing
            // anything else.
            graphics.setClip(x + i5 * digitWidth, y, digitWidth, height);
            // The strip holds glyphs 0-9, then '/' at 10 and '%' at 11, each digitWidth wide. The
            // clip keeps one cell, and the strip is shifted left so the wanted glyph lands in it.
            // Example: with digitWidth 6, a '3' as the second character clips x+6..x+12 and draws
            // the strip at x-12, so glyph 3 (offset 18) appears at x+6.
            graphics.drawImage(digits, x + (i5 - glyph) * digitWidth, y, 0);
        }
    }

    private void openMenu() {
        screen = 15;
        textScroll = 0;
    }

    private void loadSkillImages() {
        skillImages = new Image[2];
        for (int i = 0; i < skillImages.length; i++) {
            // Loads /pskill0.png and /pskill1.png, one image per array slot.
            skillImages[i] = loadImage(new StringBuffer("/pskill").append(i).append(".png").toString());
        }
        holdTicks = 0;
    }

    public final void keyReleased(int keyCode) {
        // Any release clears every key flag, even if other keys are still down.
        keyHeld = false;
        keySkill = false;
        keyAttack = false;
        keyRight = false;
        keyLeft = false;
        keyDown = false;
        keyUp = false;
        // a key held long enough casts the selected skill on release
        if (holdTicks >= 10) {
            // A hold of 10 or more ticks casts on release. Slot values are stored 4 above the
            // number passed to castSkill, and holdTicks returns to 0 on both paths.
            castSkill(skillSlots[selectedSkill] - 4);
            holdTicks = 0;
            skillCast = true;
            return;
        }
        holdTicks = 0;
    }

    // Turns the pressed keys into the player's movement or action and picks the matching animation for its facing.
    private void handlePlayerInput() {
        // The order sets priority: diagonals, then attack, then skill, then charge release, then
        // idle. Only one branch runs per call. Diagonal codes are up-left 6, up-right 8, down-left
        // 5 and down-right 7.
        if (keyUp && keyLeft) {
            moveDiagonal(6);
            return;
        }
        if (keyUp && keyRight) {
            moveDiagonal(8);
            return;
        }
        if (keyDown && keyLeft) {
            moveDiagonal(5);
            return;
        }
        if (keyDown && keyRight) {
            moveDiagonal(7);
            return;
        }
        // Animations come in blocks of five per facing: facing 7 uses 0-4, 5 uses 5-9, 8 uses
        // 10-14 and 6 uses 15-19. Within a block, offset 0 is idle, 2 skill, 3 charged release and
        // 4 attack. A facing outside 5..8 keeps the current animation but still clears ready.
        if (keyAttack) {
            player.setAction((byte) 4);
            if (player.facing == 5) {
                player.animation = 9;
                player.frame = 0;
                player.frameTick = 0;
            } else if (player.facing == 6) {
                player.frame = 0;
                player.frameTick = 0;
                player.animation = 19;
            } else if (player.facing == 7) {
                player.frame = 0;
                player.frameTick = 0;
                player.animation = 4;
            } else if (player.facing == 8) {
                player.frame = 0;
                player.frameTick = 0;
                player.animation = 14;
            }
            player.ready = false;
            return;
        }
        // Unlike attack, skill is refused while player.state is 2 or 3, and the call then falls
        // through to the charge and idle checks.
        if (keySkill && player.state != 2 && player.state != 3) {
            player.setAction((byte) 2);
            if (player.facing == 5) {
                player.animation = 7;
                player.frame = 0;
                player.frameTick = 0;
            } else if (player.facing == 6) {
                player.frame = 0;
                player.frameTick = 0;
                player.animation = 17;
            } else if (player.facing == 7) {
                player.frame = 0;
                player.frameTick = 0;
                player.animation = 2;
            } else if (player.facing == 8) {
                player.frame = 0;
                player.frameTick = 0;
                player.animation = 12;
            }
            player.ready = false;
            return;
        }
        // A charge fires only after more than 7 ticks and while ready. chargeTicks and attackTimer
        // restart at 0 so the next charge counts from zero, and chargeReleased records the
        // release.
        if (chargeTicks > 7 && player.ready) {
            if (player.facing == 5) {
                player.animation = 8;
                player.frame = 0;
                player.frameTick = 0;
            } else if (player.facing == 6) {
                player.frame = 0;
                player.frameTick = 0;
                player.animation = 18;
            } else if (player.facing == 7) {
                player.frame = 0;
                player.frameTick = 0;
                player.animation = 3;
            } else if (player.facing == 8) {
                player.frame = 0;
                player.frameTick = 0;
                player.animation = 13;
            }
            player.ready = false;
            chargeReleased = true;
            player.attackTimer = 0;
            chargeTicks = 0;
            return;
        }
        // The idle reset runs only while ready and clears ready, so it repeats only after
        // something sets ready again.
        if (player.ready) {
            switch (player.facing) {
                case 5:
                    player.animation = 5;
                    break;
                case 6:
                    player.animation = 15;
                    break;
                case 7:
                    player.animation = 0;
                    break;
                case 8:
                    player.animation = 10;
                    break;
                default:
                    break;
            }
            player.frame = 0;
            player.frameTick = 0;
            player.setAction((byte) 0);
            player.ready = false;
        }
    }
}
