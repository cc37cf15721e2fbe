import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public String title;
    public byte mode;
    public String message;
    public Image background;
    public byte level;
    public static byte difficulty = 1;
    public int score;
    
    private static String[] menuItems;
    public static int recordId = 0;
	public static Player[] players;
	public static boolean soundOn;
	public static Image bgImage;
	public static Image frameImage;
	public static final String[] equipSlotNames;
	public static final String[] itemNames;
	public static byte armState;
	public static byte armMode;
	public static byte phase;
	public static final Font smallFont;
	public static final Font font;
	public static int lineHeight;
	public static int screenWidth;
	public static int screenHeight;
	private static Image[] frameImages;
	private Image slotIcon;
	private Image effectImage;
	public static Image[] barImages;
	public static Image arrowImage;
	public static Image digitImage;
	public static Image[] boxImages;
	public static Image boxIndexImage;
	public static Image armImage;
	public static Image moneyImage;
	public static Image armImageAlt;
	public static Image[] backgrounds;
	public static Image[] boxProcessImages;
	public static Actor hero;
	public int frameCounter;
	public static String[] dialogLines;
	public static byte[] encounterA;
	public static byte[] armFrames;
	public static byte[] bagSlots;
	public static byte[] armSlots;
	public static byte[] bankSlots;
	private static byte[] byteBufferC;
	public static int baseIndex;
	public static int cursor;
	public static int cursorOffset;
	public static int groupIndex;
	public static int cursor2;
	public static int columnIndex;
	public static int columnStride;
	public static int cursorB;
	public static int pageOffsetB;
	private static byte[] extraData;

    /**
     * Draws the panel for the current phase, shifted by x and y. Phases not listed here draw
     * nothing. setClip replaces the previous clip instead of narrowing it. So each block sets its
     * own clip, and resets it to the full screen before text, or the text would be cut to the last
     * icon cell.
     */
    private void drawModeScreen(Graphics graphics, int x, int y, int width, int height) {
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
				// left of x and carry no arrayB value, so they stay at y.
				int[] arrayA = new int[]{-50, -50, -50, 46, 46, 46, 79, 79, 79, 112, 112, 112, 46, 79, 112, 46};
				int[] arrayB = new int[16];
				arrayB[3] = 174;
				arrayB[4] = 139;
				arrayB[5] = 105;
				arrayB[6] = 158;
				arrayB[7] = 122;
				arrayB[8] = 87;
				arrayB[9] = 140;
				arrayB[10] = 104;
				arrayB[11] = 68;
				arrayB[12] = 70;
				arrayB[13] = 51;
				arrayB[14] = 32;
				arrayB[15] = 20;
				int index = 0;
				int index2 = 0;
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(13882065);
				graphics.drawLine(58, 44, 58, 174);
				graphics.drawLine(91, 75, 91, 158);
				graphics.drawLine(123, 56, 123, 140);
				graphics.drawLine(59, 46, 112, 46);
				graphics.drawLine(59, 61, 79, 61);
				graphics.drawLine(92, 80, 112, 80);
				graphics.drawLine(59, 101, 79, 101);
				for (int i = 0; i < arrayA.length; i++) {
					int posX = x + arrayA[i];
					int posY = y + arrayB[i];
					graphics.setClip(posX, posY, 24, 24);
					graphics.drawImage(this.boxImages[0], posX, posY, 0);
					int clipX = posX + 3;
					int clipY = posY + 3;
					graphics.setClip(clipX, clipY, 18, 18);
					// The icon sheet is cut by clipping to one 18x18 cell and drawing the whole
					// sheet shifted left and up. Slot i uses column i % 4 and row i / 4, so slot 6
					// draws the sheet 36px left and 18px up, and the sheet must hold 16 cells.
					graphics.drawImage(this.slotIcon, clipX - 18 * (i % 4), clipY - 18 * (i / 4), 0);
					// An entry below 1 gets effectImage drawn over its icon.
					if (extraData[i] < 1) {
						graphics.drawImage(this.effectImage, clipX, clipY, 0);
					}
				}
				int clipX2 = 0;
				int clipY2 = 0;
				// The cursor loop starts at 3, so slots 0 to 2 never get the pointer. The pointer
				// is placed 12px into the slot from the table values alone.
				for (int i = 3; i < arrayA.length; i++) {
					if (cursor2 == i) {
						clipX2 += arrayA[i] + 12;
						clipY2 += arrayB[i] + 12;
						graphics.setClip(clipX2, clipY2, this.boxIndexImage.getWidth() + this.frameCounter / 2 % 2, this.boxIndexImage.getHeight() + this.frameCounter / 2 % 2);
						graphics.drawImage(this.boxIndexImage, clipX2 + this.frameCounter / 2 % 2, clipY2 + this.frameCounter / 2 % 2, 0);
					}
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);
				// Right edge room is kept for about eight wide characters of the label and count.
				graphics.drawString(new StringBuffer().append("可用天赋点数").append(hero.talentPoints).toString(), screenWidth - 8 * font.charWidth('中'), screenHeight - lineHeight - 6, 0);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				if (menuItems != null) {
					for (int i = 0; i < menuItems.length; i++) {
						graphics.drawString(menuItems[i], screenWidth >> 1, screenHeight - 5 * lineHeight + i * lineHeight, 17);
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
				drawNumber(graphics, new StringBuffer().append(this.hero.gold).toString(), this.digitImage, rightX + 15, startY + 4, digitWidth);
				drawNumber(graphics, new StringBuffer().append(this.hero.level).toString(), this.digitImage, rightX + 15, startY + 25 + 4, digitWidth);
				drawNumber(graphics, new StringBuffer().append(this.hero.exp).toString(), this.digitImage, rightX + 15, startY + 50 + 4, digitWidth);
				drawNumber(graphics, new StringBuffer().append(this.hero.hp).append("/").append(this.hero.maxHp).toString(), this.digitImage, rightX + 15, startY + 75 + 4, digitWidth);
				drawNumber(graphics, new StringBuffer().append(this.hero.mp).append("/").append(this.hero.maxMp).toString(), this.digitImage, rightX + 15, startY + 100 + 4, digitWidth);
				drawNumber(graphics, new StringBuffer().append(this.hero.attack).toString(), this.digitImage, rightX + 15, startY + 125 + 4, digitWidth);
				drawNumber(graphics, new StringBuffer().append(this.hero.defense).toString(), this.digitImage, rightX + 15, startY + 150 + 4, digitWidth);
				drawNumber(graphics, new StringBuffer().append(this.hero.talentPoints).toString(), this.digitImage, rightX + 15, startY + 175 + 4, digitWidth);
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
				if (menuItems != null) {
					for (int i = 0; i < menuItems.length; i++) {
						graphics.drawString(menuItems[i], screenWidth / 2, screenHeight - 1 * lineHeight, 0);
					}
				}
				break;
			}
			case 17:
			case 18:
			case 27:
			case 45: {
				int[] arrayA = new int[]{108, 68, 108, 148, 77, 106, 135, };
				int[] arrayB = new int[]{25, 48, 107, 48, 145, 145, 145, };
				graphics.setClip(x, y, screenWidth, screenHeight);
				// backgrounds[0] and backgrounds[1] alternate each frame. Anchor 17 centres the
				// image horizontally on screenWidth / 2 with its top at the given y.
				graphics.drawImage(this.backgrounds[this.frameCounter % 2], screenWidth >> 1, y + 40, 17);
				int itemsPerRow = this.armImageAlt.getWidth() / 18;
				int index = 0;
				int index2 = 0;
				int index3 = 0;
				for (int i = 0; i < arrayA.length; i++) {
					int px = x + arrayA[i];
					int py = y + arrayB[i];
					boolean isRightColumn = false;
					if (i >= 4) {
						isRightColumn = true;
					}
					// The slot under the cursor skips its plain box here. The second loop draws
					// the animated frame there instead, after all icons, so the frame ends up on
					// top.
					if (!isRightColumn && i != baseIndex) {
						// 绘制格子框
						graphics.setClip(px, py, this.boxImages[0].getWidth(), this.boxImages[0].getWidth());
						graphics.drawImage(this.boxImages[0], px, py, 0);
						if (baseIndex != 4) {
							graphics.setClip(x + arrayA[4], y + arrayB[4], this.boxImages[0].getWidth(), this.boxImages[0].getWidth());
							graphics.drawImage(this.boxImages[0], x + arrayA[4], y + arrayB[4], 0);
							graphics.setClip(x + arrayA[5], y + arrayB[5], this.boxImages[0].getWidth(), this.boxImages[0].getWidth());
							graphics.drawImage(this.boxImages[0], x + arrayA[5], y + arrayB[5], 0);
							graphics.setClip(x + arrayA[6], y + arrayB[6], this.boxImages[0].getWidth(), this.boxImages[0].getWidth());
							graphics.drawImage(this.boxImages[0], x + arrayA[6], y + arrayB[6], 0);
						}
					}
					// Slots 4 to 6 show bag entries; the visible column under the cursor is cursor
					// - cursorOffset.
					if (isRightColumn && i != 4 + (cursor - cursorOffset)) {
						graphics.setClip(px, py, this.boxImages[0].getWidth(), this.boxImages[0].getWidth());
						graphics.drawImage(this.boxImages[0], px, py, 0);
					}
					// 绘制装备图标
					if (i < 4 && encounterA[i] >= 1 || i >= 4 && armFrames[i - 4] >= 1) {
						// Slots 0 to 3 read encounterA and slots 4 to 6 read armFrames[i - 4], so
						// armFrames needs at least three entries here.
						byte itemId = i < 4 && encounterA[i] >= 1 ? encounterA[i] : armFrames[i - 4];
						int iconClipX = px + (this.boxImages[0].getWidth() - 18) / 2;
						int iconClipY = py + (this.boxImages[0].getHeight() - 18) / 2;
						graphics.setClip(iconClipX, iconClipY, 18, 18);
						// Item ids start at 1 and id - 1 picks the sheet cell, row by row. With a
						// 90px-wide sheet, itemsPerRow is 5 and id 7 falls in column 1, row 1, so
						// the sheet is shifted 18px left and 18px up. An id of 0 or below means
						// empty and draws no icon.
						graphics.drawImage(this.armImageAlt, iconClipX - 18 * ((itemId - 1) % itemsPerRow), iconClipY - 18 * ((itemId - 1) / itemsPerRow), 0);
					}
				}
				for (int i = 0; i < arrayA.length; i++) {
					int px = x + arrayA[i];
					int py = y + arrayB[i];
					// The cursor frame and pointer appear only in phase 17. baseIndex below 4 puts
					// them on an equipment slot, 4 or more on the bag row.
					if (phase == 17) {
						if (baseIndex < 4 && i == baseIndex) {
							if (encounterA[i] > 0) {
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
							graphics.drawImage(this.boxIndexImage, px + this.boxImages[0].getWidth() / 2 + this.frameCounter / 2 % 2, py + this.boxImages[0].getHeight() / 2 + this.frameCounter / 2 % 2, 0);
						} else if (baseIndex >= 4 && i == 4 + (cursor - cursorOffset)) {
							if (bagSlots[cursor] > 0) {
								graphics.setClip(px - 1, py - 1, this.boxImages[1].getWidth(), this.boxImages[1].getHeight());
								graphics.drawImage(this.boxImages[this.frameCounter % 6 + 1], px - 1, py - 1, 0);
							} else {
								graphics.setClip(px, py, this.boxImages[0].getWidth(), this.boxImages[0].getHeight());
								graphics.drawImage(this.boxImages[0], px, py, 0);
							}
							graphics.setClip(px + this.boxImages[0].getWidth() / 2 + this.frameCounter / 2 % 2, py + this.boxImages[0].getHeight() / 2 + this.frameCounter / 2 % 2, this.boxImages[0].getWidth(), this.boxImages[0].getHeight());
							graphics.drawImage(this.boxIndexImage, px + this.boxImages[0].getWidth() / 2 + this.frameCounter / 2 % 2, py + this.boxImages[0].getHeight() / 2 + this.frameCounter / 2 % 2, 0);
						}
					}
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.drawImage(this.boxProcessImages[0], screenWidth >> 1, screenHeight - 30, 17);
				// The thumb moves one pixel right for each step of cursor, starting 12px inside
				// the left edge of the centred track.
				graphics.drawImage(this.boxProcessImages[1], 12 + (screenWidth - this.boxProcessImages[0].getWidth() >> 1) + cursor, screenHeight - 30, 0);
				// 绘制当前选中格的名称
				graphics.setClip(x + 72 + 32, y + 55, 50, 30);
				// baseIndex is clamped to the last name. With five names, a baseIndex of 6 shows
				// name 4, so all bag positions share the last entry.
				drawOutlinedText(graphics, equipSlotNames[baseIndex > equipSlotNames.length - 1 ? equipSlotNames.length - 1 : baseIndex], x + 72 + 32, y + 55, 16711680, 16777215);
				graphics.setColor(16777215);
				// 底部提示文字
				graphics.setClip(0, 0, screenWidth, screenHeight);
				if (menuItems != null) {
					for (int i = 0; i < menuItems.length; i++) {
						graphics.drawString(menuItems[i], 5, screenHeight - lineHeight + i * lineHeight, 0);
					}
				}
				break;
			}
			case 19:
			case 20: {
				drawOutlinedText(graphics, itemNames[3], x + (screenWidth - smallFont.stringWidth(itemNames[3])) / 2, y + 10, 65280, 16777215);
				int itemsPerRow = this.armImage.getWidth() / 18;
				graphics.setClip(0, 0, screenWidth, screenHeight);
				int index = 0;
				// Centres the 3x3 grid. With screenWidth 240 and 24px boxes this gives 84.
				int gridOffsetX = (screenWidth - this.boxImages[0].getWidth() * 3) / 2;
				int index2 = 0;
				int index3 = 0;
				for (int i = 0; i < 9; i++) {
					int px = x + gridOffsetX + this.boxImages[0].getWidth() * (i % 3);
					int py = y + 60 + this.boxImages[0].getHeight() * (i / 3);
					// cursor2 - groupIndex * 3 is the cursor's position inside the nine visible
					// slots, with three slots per scrolled row.
					if (phase != 19 || cursor2 - groupIndex * 3 != i || !(armSlots[i] > 0)) {
						graphics.setClip(px, py, this.boxImages[0].getWidth(), this.boxImages[0].getHeight());
						graphics.drawImage(this.boxImages[0], px, py, 0);
					}
					if (armSlots[i] > 0) {
						int iconClipX = px + (this.boxImages[0].getWidth() - 18) / 2;
						int iconClipY = py + (this.boxImages[0].getHeight() - 18) / 2;
						graphics.setClip(iconClipX, iconClipY, 18, 18);
						graphics.drawImage(this.armImage, iconClipX - 18 * ((armSlots[i] - 1) % itemsPerRow), iconClipY - 18 * ((armSlots[i] - 1) / itemsPerRow), 0);
					}
				}
				for (int i = 0; i < 9; i++) {
					int px = x + gridOffsetX + this.boxImages[0].getWidth() * (i % 3);
					int py = y + 60 + this.boxImages[0].getHeight() * (i / 3);
					if (phase == 19 && cursor2 - groupIndex * 3 == i) {
						if (armSlots[i] > 0) {
							graphics.setClip(px - 1, py - 1, this.boxImages[1].getWidth(), this.boxImages[1].getHeight());
							graphics.drawImage(this.boxImages[this.frameCounter % 6 + 1], px - 1, py - 1, 0);
						}
						graphics.setClip(px + this.boxImages[0].getWidth() / 2 + this.frameCounter / 2 % 2, py + this.boxImages[0].getHeight() / 2 + this.frameCounter / 2 % 2, this.boxImages[0].getWidth(), this.boxImages[0].getHeight());
						graphics.drawImage(this.boxIndexImage, px + this.boxImages[0].getWidth() / 2 + this.frameCounter / 2 % 2, py + this.boxImages[0].getHeight() / 2 + this.frameCounter / 2 % 2, 0);
					}
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);
				drawRotated90(graphics, this.boxProcessImages[0], screenWidth - 30, 63, 17);
				// The thumb moves 4px per row. From groupIndex 9 it sits 3px higher: 8 gives 108,
				// 9 gives 109.
				drawRotated180(graphics, this.boxProcessImages[1], screenWidth - 30 - 28, groupIndex < 9 ? 76 + 4 * groupIndex : 73 + 4 * groupIndex, 17);
				graphics.setColor(16777215);
				if (menuItems != null) {
					for (int i = 0; i < menuItems.length; i++) {
						graphics.drawString(menuItems[i], 5, screenHeight - 4 * lineHeight + i * lineHeight, 0);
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
				int itemsPerRow = this.armImage.getWidth() / 18;
				int index = 0;
				int index2 = 0;
				byte itemId = 0;
				// Clips the title and gold counter to a 60px band at the top.
				graphics.setClip(x, y, screenWidth, 60);
				int typeIndex = 0;
				// armMode 22 uses armSlots and title 0, armMode 23 uses armFrames and title 1. Any
				// other mode shows title 0, and itemId stays 0, so the left grid gets boxes but no
				// icons.
				if (armMode == 22) {
					typeIndex = 0;
				} else if (armMode == 23) {
					typeIndex = 1;
				}
				drawOutlinedText(graphics, itemNames[typeIndex], x + (screenWidth - smallFont.stringWidth(itemNames[typeIndex])) / 2, y + 10, 65280, 16777215);
				graphics.drawImage(this.moneyImage, x + 15, y + 40, 0);
				// The glyph width is passed as a fixed 7 rather than derived from digitImage.
				drawNumber(graphics, new StringBuffer().append(this.hero.gold).toString(), this.digitImage, x + 15 + this.moneyImage.getWidth() + 5, y + 42, 7);
				int boxW = this.boxImages[0].getWidth();
				int boxH = this.boxImages[0].getHeight();
				// The left grid shows six slots in two columns. columnIndex - columnStride * 2
				// gives the visible slot, at two slots per scrolled row. armFrames needs six
				// entries here.
				for (int i = 0; i < 6; i++) {
					int px = x + 10 + i % 2 * boxW;
					int py = y + 60 + i / 2 * boxH;
					if (armMode == 22) {
						if (i != columnIndex - columnStride * 2 || !(armSlots[i] > 0) || armState != 0) {
							graphics.setClip(px, py, boxW, boxH);
							graphics.drawImage(this.boxImages[0], px, py, 0);
						}
						itemId = armSlots[i];
					} else if (armMode == 23) {
						if (i != columnIndex - columnStride * 2 || !(armFrames[i] > 0) || armState != 0) {
							graphics.setClip(px, py, boxW, boxH);
							graphics.drawImage(this.boxImages[0], px, py, 0);
						}
						itemId = armFrames[i];
					}
					if (itemId > 0) {
						int iconClipX = px + (boxW - 18) / 2;
						int iconClipY = py + (boxH - 18) / 2;
						graphics.setClip(iconClipX, iconClipY, 18, 18);
						graphics.drawImage(this.armImage, iconClipX - 18 * ((itemId - 1) % itemsPerRow), iconClipY - 18 * ((itemId - 1) / itemsPerRow), 0);
					}
				}
				for (int i = 0; i < 6; i++) {
					int px = x + 10 + i % 2 * boxW;
					int py = y + 60 + i / 2 * boxH;
					if (phase == 22 || phase == 23) {
						// armState 0 puts the cursor on the left grid and armState 1 on the right
						// bank grid. Only phases 22 and 23 show it.
						if (armState == 0 && columnIndex - columnStride * 2 == i) {
							if (armMode == 22) {
								if (armSlots[i] > 0) {
									graphics.setClip(px - 1, py - 1, this.boxImages[1].getWidth(), this.boxImages[1].getHeight());
									graphics.drawImage(this.boxImages[this.frameCounter % 6 + 1], px - 1, py - 1, 0);
								}
							} else if (armMode == 23) {
								if (armFrames[i] > 0) {
									graphics.setClip(px - 1, py - 1, this.boxImages[1].getWidth(), this.boxImages[1].getHeight());
									graphics.drawImage(this.boxImages[this.frameCounter % 6 + 1], px - 1, py - 1, 0);
								}
							}
							graphics.setClip(px + this.boxImages[0].getWidth() / 2 + this.frameCounter / 2 % 2, py + this.boxImages[0].getHeight() / 2 + this.frameCounter / 2 % 2, this.boxImages[0].getWidth(), this.boxImages[0].getHeight());
							graphics.drawImage(this.boxIndexImage, px + this.boxImages[0].getWidth() / 2 + this.frameCounter / 2 % 2, py + this.boxImages[0].getHeight() / 2 + this.frameCounter / 2 % 2, 0);
						}
					}
				}
				// The bank grid mirrors the left one, 100px right of x.
				for (int i = 0; i < 6; i++) {
					int px = x + 100 + i % 2 * boxW;
					int py = y + 60 + i / 2 * boxH;
					if (i != cursorB - pageOffsetB * 2 || !(bankSlots[i] > 0) || armState != 1) {
						graphics.setClip(px, py, boxW, boxH);
						graphics.drawImage(this.boxImages[0], px, py, 0);
					}
					if (bankSlots[i] > 0) {
						int iconClipX = px + (boxW - 18) / 2;
						int iconClipY = py + (boxH - 18) / 2;
						graphics.setClip(iconClipX, iconClipY, 18, 18);
						graphics.drawImage(this.armImage, iconClipX - 18 * ((bankSlots[i] - 1) % itemsPerRow), iconClipY - 18 * ((bankSlots[i] - 1) / itemsPerRow), 0);
					}
				}
				for (int i = 0; i < 6; i++) {
					int px = x + 100 + i % 2 * boxW;
					int py = y + 60 + i / 2 * boxH;
					if (phase == 22 || phase == 23) {
						if (armState == 1 && cursorB - pageOffsetB * 2 == i) {
							if (bankSlots[i] > 0) {
								graphics.setClip(px - 1, py - 1, this.boxImages[1].getWidth(), this.boxImages[1].getHeight());
								graphics.drawImage(this.boxImages[this.frameCounter % 6 + 1], px - 1, py - 1, 0);
							}
							graphics.setClip(px + this.boxImages[0].getWidth() / 2 + this.frameCounter / 2 % 2, py + this.boxImages[0].getHeight() / 2 + this.frameCounter / 2 % 2, this.boxImages[0].getWidth(), this.boxImages[0].getHeight());
							graphics.drawImage(this.boxIndexImage, px + this.boxImages[0].getWidth() / 2 + this.frameCounter / 2 % 2, py + this.boxImages[0].getHeight() / 2 + this.frameCounter / 2 % 2, 0);
						}
					}
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);
				drawRotated90(graphics, this.boxProcessImages[0], (screenWidth >> 1) - 20, 63, 17);
				drawRotated90(graphics, this.boxProcessImages[0], screenWidth - 20, 63, 17);
				// The thumb moves 2px per step. From a stride of 15 it sits 2px lower: 14 gives
				// 104, 15 gives 108.
				drawRotated180(graphics, this.boxProcessImages[1], (screenWidth >> 1) - 20, columnStride < 15 ? 76 + 2 * columnStride : 78 + 2 * columnStride, 17);
				drawRotated180(graphics, this.boxProcessImages[1], screenWidth - 20, pageOffsetB < 15 ? 76 + 2 * pageOffsetB : 78 + 2 * pageOffsetB, 17);
				graphics.setColor(16777215);
				if (menuItems != null) {
					for (int i = 0; i < menuItems.length; i++) {
						graphics.drawString(menuItems[i], 5, screenHeight - 4 * lineHeight + i * lineHeight, 0);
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
				int itemsPerRow = this.armImage.getWidth() / 18;
				int index = 0;
				int index2 = 0;
				int index3 = 0;
				graphics.setClip(x, y, screenWidth, 60);
				drawOutlinedText(graphics, itemNames[2], x + (screenWidth - smallFont.stringWidth(itemNames[2])) / 2, y + 10, 65280, 16777215);
				graphics.drawImage(this.moneyImage, x + 15, y + 40, 0);
				drawNumber(graphics, new StringBuffer().append(this.hero.gold).toString(), this.digitImage, x + 15 + this.moneyImage.getWidth() + 5, y + 42, 7);
				int boxW = this.boxImages[0].getWidth();
				int boxH = this.boxImages[0].getHeight();
				for (int i = 0; i < 4; i++) {
					int px = x + 10 + i % 2 * boxW;
					int py = y + 60 + i / 2 * boxH;
					graphics.setClip(px, py, boxW, boxH);
					// Only the top two of the four slots get a box. The lower row is covered by
					// the frame image drawn after it.
					if (i < 2) {
						graphics.drawImage(this.boxImages[0], px, py, 0);
					}
					byte itemId;
					if ((itemId = byteBufferC[i]) > 0) {
						int iconClipX = px + (boxW - 18) / 2;
						int iconClipY = py + (boxH - 18) / 2;
						graphics.setClip(iconClipX, iconClipY, 18, 18);
						graphics.drawImage(this.armImage, iconClipX - 18 * ((itemId - 1) % itemsPerRow), iconClipY - 18 * ((itemId - 1) / itemsPerRow), 0);
					}
				}
				// With the cursor on the left, columnIndex 2 or 3 picks frameImages[1] or [2] for
				// the lower row; every other case uses frameImages[0]. It is drawn after the
				// icons, so it covers them.
				if (armState == 0) {
					if (columnIndex == 2) {
						graphics.setClip(0, 0, screenWidth, screenHeight);
						graphics.drawImage(this.frameImages[1], x + 10, y + 60 + boxH, 0);
					} else if (columnIndex == 3) {
						graphics.setClip(0, 0, screenWidth, screenHeight);
						graphics.drawImage(this.frameImages[2], x + 10, y + 60 + boxH, 0);
					} else {
						graphics.setClip(0, 0, screenWidth, screenHeight);
						graphics.drawImage(this.frameImages[0], x + 10, y + 60 + boxH, 0);
					}
				} else {
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.drawImage(this.frameImages[0], x + 10, y + 60 + boxH, 0);
				}
				for (int i = 0; i < 4; i++) {
					int px = x + 10 + i % 2 * boxW;
					int py = y + 60 + i / 2 * boxH;
					if (phase == 31) {
						if (armState == 0 && columnIndex - columnStride * 2 == i) {
							graphics.setClip(px + this.boxImages[0].getWidth() / 2 + this.frameCounter / 2 % 2, py + this.boxImages[0].getHeight() / 2 + this.frameCounter / 2 % 2, this.boxImages[0].getWidth(), this.boxImages[0].getHeight());
							graphics.drawImage(this.boxIndexImage, px + this.boxImages[0].getWidth() / 2 + this.frameCounter / 2 % 2, py + this.boxImages[0].getHeight() / 2 + this.frameCounter / 2 % 2, 0);
						}
					}
				}
				for (int i = 0; i < 6; i++) {
					int px = x + 100 + i % 2 * boxW;
					int py = y + 60 + i / 2 * boxH;
					graphics.setClip(px, py, boxW, boxH);
					graphics.drawImage(this.boxImages[0], px, py, 0);
					if (armFrames[i] > 0) {
						int iconClipX = px + (boxW - 18) / 2;
						int iconClipY = py + (boxH - 18) / 2;
						graphics.setClip(iconClipX, iconClipY, 18, 18);
						graphics.drawImage(this.armImage, iconClipX - 18 * ((armFrames[i] - 1) % itemsPerRow), iconClipY - 18 * ((armFrames[i] - 1) / itemsPerRow), 0);
					}
				}
				for (int i = 0; i < 6; i++) {
					int px = x + 100 + i % 2 * boxW;
					int py = y + 60 + i / 2 * boxH;
					if (phase == 31) {
						if (armState == 1 && cursorB - pageOffsetB * 2 == i) {
							graphics.setClip(px + this.boxImages[0].getWidth() / 2 + this.frameCounter / 2 % 2, py + this.boxImages[0].getHeight() / 2 + this.frameCounter / 2 % 2, this.boxImages[0].getWidth(), this.boxImages[0].getHeight());
							graphics.drawImage(this.boxIndexImage, px + this.boxImages[0].getWidth() / 2 + this.frameCounter / 2 % 2, py + this.boxImages[0].getHeight() / 2 + this.frameCounter / 2 % 2, 0);
						}
					}
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);
				drawRotated90(graphics, this.boxProcessImages[0], screenWidth - 20, 63, 17);
				drawRotated180(graphics, this.boxProcessImages[1], screenWidth - 20 - 28, pageOffsetB < 15 ? 76 + 2 * pageOffsetB : 78 + 2 * pageOffsetB, 17);
				graphics.setColor(16777215);
				if (menuItems != null) {
					for (int i = 0; i < menuItems.length; i++) {
						graphics.drawString(menuItems[i], 5, screenHeight - 4 * lineHeight + i * lineHeight, 0);
					}
				}
				break;
			}
			default:
				break;
		}
	}
}
