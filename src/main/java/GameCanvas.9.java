import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public byte mode;
	public String message2;
	public Image background;
	public byte level;
	public static byte difficulty3 = 1;
	public boolean dirty;

	public static String clanName;
	public static String hintText;
	public static String[] dialogOptions;
	public static final String[] buttonLabels;
	public static String[] menuItems2;
	public static final String[] itemNames2;
	public static String[] optionLabels;

	public static byte armMode;
	public static byte phase;
	public boolean flashing;
	public static int lineHeight;
	public static int screenWidth;
	public static int screenHeight;

	private Image slotIcon;
	private Image effectImage;
	private Image backdrop;

	private Image panelImage;
	private Image[] bubbleParts;
	private byte bubbleCount;
	public static Image boxIndexImage;
	public static Image[] bulletImages;
	public static Image[] barImages;
	public static Image hudImage;
	public static Image birdImage;
	public static Image[] buffImages;
	public static Image arrowImage;
	public static Image digitImage;
	public static Image[] boxImages;
	public static Image armImage;
	public static Image moneyImage;
	public static Image bossImage;

	public static byte itemType;
	public static Actor hero;
	public int cameraX;
	public int cameraY;
	public int mapCols;
	public int mapRows;
	public int tileWidth;
	public int tileHeight;
	public int frameCounter;
	public int cursorIndex;
	public static int dialogWidth;
	public static int dialogHeight;
	public int animStep;
	public static int deviceType;
	public AudioManager bannerSprite;

	public AudioManager dialogPanel;
	public static AudioManager overlayPanel;
	public AudioManager bossSprite;

	public AudioManager loadPanel;
	public AudioManager eventA;
	public AudioManager armBox;
	public AudioManager bootBox;

	public AudioManager confirmPanel;
	public AudioManager armSprite;
	public static Actor2[] heroes;
	public static String message;

	private byte animCounter;
	private byte flag;
	private byte[] animFrames;
	private byte[] backgroundFrames;
	public static byte[] questFlags;
	public static byte[] itemBytes;
	private Image[] cachedFrames;
	public Image mapImage2;

	// Draws the foreground tiles that cover the hero while he stands behind them.
	private void drawTiles(Graphics graphics) {
		// The clip is reset to the full screen because earlier HUD and message drawing narrow it.
		// cachedFrames must hold at least ten images, since indices 0 to 9 are used below.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// Depth of the hero's feet in map pixels. Each tile below is drawn only while this is less
		// than its own threshold, so the hero goes behind it when higher up and in front of it
		// when lower. For example, the tile at cameraY + 240 covers him only while progress < 256.
		int progress = hero.posY + hero.offsetY;
		if (progress < 256) {
			graphics.drawImage(cachedFrames[0], cameraX + 96, cameraY + 240, 0);
			graphics.drawImage(cachedFrames[1], cameraX + 96, cameraY + 256, 0);
		}
		if (progress < 244) {
			graphics.drawImage(cachedFrames[2], cameraX + 112, cameraY + 240, 0);
		}
		if (progress < 240) {
			graphics.drawImage(cachedFrames[0], cameraX + 128, cameraY + 224, 0);
		}
		if (progress < 228) {
			graphics.drawImage(cachedFrames[2], cameraX + 144, cameraY + 224, 0);
		}
		if (progress < 224) {
			graphics.drawImage(cachedFrames[0], cameraX + 160, cameraY + 208, 0);
		}
		if (progress < 212) {
			graphics.drawImage(cachedFrames[2], cameraX + 176, cameraY + 208, 0);
		}
		if (progress < 208) {
			graphics.drawImage(cachedFrames[0], cameraX + 192, cameraY + 192, 0);
		}
		if (progress < 196) {
			graphics.drawImage(cachedFrames[2], cameraX + 208, cameraY + 192, 0);
		}
		if (progress < 288) {
			graphics.drawImage(cachedFrames[0], cameraX + 32, cameraY + 272, 0);
		}
		if (progress < 276) {
			graphics.drawImage(cachedFrames[2], cameraX + 48, cameraY + 272, 0);
		}
		if (progress < 320) {
			graphics.drawImage(cachedFrames[0], cameraX + 208, cameraY + 304, 0);
		}
		if (progress < 308) {
			graphics.drawImage(cachedFrames[2], cameraX + 224, cameraY + 304, 0);
		}
		if (progress < 304) {
			graphics.drawImage(cachedFrames[0], cameraX + 240, cameraY + 288, 0);
		}
		if (progress < 292) {
			graphics.drawImage(cachedFrames[2], cameraX + 256, cameraY + 288, 0);
		}
		if (progress < 288) {
			graphics.drawImage(cachedFrames[0], cameraX + 272, cameraY + 272, 0);
		}
		if (progress < 276) {
			graphics.drawImage(cachedFrames[2], cameraX + 288, cameraY + 272, 0);
		}
		if (progress < 272) {
			graphics.drawImage(cachedFrames[0], cameraX + 304, cameraY + 256, 0);
		}
		if (progress < 260) {
			graphics.drawImage(cachedFrames[2], cameraX + 320, cameraY + 256, 0);
		}
		if (progress < 272) {
			graphics.drawImage(cachedFrames[3], cameraX + 112, cameraY + 256, 0);
		}
		if (progress < 282) {
			graphics.drawImage(cachedFrames[1], cameraX + 128, cameraY + 272, 0);
		}
		if (progress < 288) {
			graphics.drawImage(cachedFrames[3], cameraX + 144, cameraY + 272, 0);
		}
		if (progress < 218) {
			graphics.drawImage(cachedFrames[1], cameraX + 304, cameraY + 208, 0);
		}
		if (progress < 224) {
			graphics.drawImage(cachedFrames[3], cameraX + 320, cameraY + 208, 0);
		}
		if (progress < 234) {
			graphics.drawImage(cachedFrames[1], cameraX + 336, cameraY + 224, 0);
		}
		if (progress < 240) {
			graphics.drawImage(cachedFrames[3], cameraX + 352, cameraY + 224, 0);
		}
		if (progress < 256) {
			graphics.drawImage(cachedFrames[0], cameraX + 336, cameraY + 240, 0);
		}
		if (progress < 244) {
			graphics.drawImage(cachedFrames[2], cameraX + 352, cameraY + 240, 0);
		}
		if (progress < 224) {
			graphics.drawImage(cachedFrames[0], cameraX + 432, cameraY + 208, 0);
			graphics.drawImage(cachedFrames[1], cameraX + 432, cameraY + 224, 0);
		}
		// These draws have no depth test, so they cover the hero at any position.
		graphics.drawImage(cachedFrames[2], cameraX + 448, cameraY + 208, 0);
		graphics.drawImage(cachedFrames[0], cameraX + 464, cameraY + 192, 0);
		if (progress < 304) {
			graphics.drawImage(cachedFrames[0], cameraX + 416, cameraY + 288, 0);
			graphics.drawImage(cachedFrames[1], cameraX + 416, cameraY + 304, 0);
		}
		graphics.drawImage(cachedFrames[2], cameraX + 432, cameraY + 288, 0);
		graphics.drawImage(cachedFrames[0], cameraX + 448, cameraY + 272, 0);
		graphics.drawImage(cachedFrames[2], cameraX + 464, cameraY + 272, 0);
		if (progress < 170) {
			graphics.drawImage(cachedFrames[4], cameraX + 160, cameraY + 160, 0);
		}
		if (progress < 197) {
			graphics.drawImage(cachedFrames[5], cameraX + 48, cameraY + 192, 0);
		}
		if (progress < 352) {
			graphics.drawImage(cachedFrames[6], cameraX + 32, cameraY + 304, 0);
		}
		if (progress < 224) {
			graphics.drawImage(cachedFrames[6], cameraX + 256, cameraY + 176, 0);
		}
		if (progress < 112) {
			graphics.drawImage(cachedFrames[6], cameraX + 208, cameraY + 64, 0);
		}
		if (progress < 144) {
			graphics.drawImage(cachedFrames[6], cameraX + 208, cameraY + 96, 0);
		}
		if (progress < 96) {
			graphics.drawImage(cachedFrames[6], cameraX + 336, cameraY + 48, 0);
		}
		if (progress < 112) {
			graphics.drawImage(cachedFrames[6], cameraX + 80, cameraY + 64, 0);
		}
		if (progress < 352) {
			graphics.drawImage(cachedFrames[6], cameraX - 16, cameraY + 304, 0);
		}
		if (progress < 400) {
			graphics.drawImage(cachedFrames[7], cameraX + 272, cameraY + 368, 0);
		}
		if (progress < 384) {
			graphics.drawImage(cachedFrames[7], cameraX + 304, cameraY + 352, 0);
		}
		if (progress < 448) {
			graphics.drawImage(cachedFrames[7], cameraX + 368, cameraY + 416, 0);
		}
		if (progress < 160) {
			graphics.drawImage(cachedFrames[7], cameraX + 432, cameraY + 128, 0);
		}
		if (progress < 128) {
			graphics.drawImage(cachedFrames[7], cameraX + 368, cameraY + 96, 0);
		}
		if (progress < 160) {
			graphics.drawImage(cachedFrames[7], cameraX + 240, cameraY + 128, 0);
		}
		if (progress < 192) {
			graphics.drawImage(cachedFrames[7], cameraX + 272, cameraY + 160, 0);
		}
		if (progress < 224) {
			graphics.drawImage(cachedFrames[7], cameraX + 224, cameraY + 192, 0);
		}
		if (progress < 128) {
			graphics.drawImage(cachedFrames[7], cameraX + 48, cameraY + 96, 0);
		}
		if (progress < 144) {
			graphics.drawImage(cachedFrames[7], cameraX + 64, cameraY + 112, 0);
		}
		if (progress < 378) {
			graphics.drawImage(cachedFrames[4], cameraX + 224, cameraY + 368, 0);
		}
		graphics.drawImage(cachedFrames[7], cameraX + 176, cameraY + 400, 0);
		graphics.drawImage(cachedFrames[7], cameraX + 48, cameraY + 432, 0);
		graphics.drawImage(cachedFrames[7], cameraX + 96, cameraY + 448, 0);
		graphics.drawImage(cachedFrames[6], cameraX + 112, cameraY + 400, 0);
		graphics.drawImage(cachedFrames[8], cameraX + 144, cameraY + 448, 0);
		graphics.drawImage(cachedFrames[8], cameraX + 208, cameraY + 416, 0);
		graphics.drawImage(cachedFrames[9], cameraX + 224, cameraY + 416, 0);
		graphics.drawImage(cachedFrames[9], cameraX + 256, cameraY + 416, 0);
		graphics.drawImage(cachedFrames[9], cameraX + 288, cameraY + 416, 0);
	}

	// Releases panels that have finished, together with the images they used.
	private void clearFinishedPanels() {
		// Only phases 6 and 15 release anything. Dropping both the panel and its images lets them
		// be garbage collected; other phases keep everything alive.
		switch (phase) {
		case 6:
			if (bossSprite != null && bossSprite.finished) {
				bossSprite = null;
				boxIndexImage = null;
			}
			if (bannerSprite != null && bannerSprite.finished) {
				// The content reference is cleared before the sprite is dropped.
				bannerSprite.content = null;
				bannerSprite = null;
				bulletImages = null;
			}
			if (bootBox != null && bootBox.finished) {
				bootBox = null;
				armMode = 0;
				// armImage is shared. It is cleared when any of bootBox, armBox or armSprite
				// finishes.
				armImage = null;
				moneyImage = null;
			}
			break;
		case 16:
			break;
		case 15:
			if (loadPanel != null && loadPanel.finished) {
				loadPanel = null;
				mapImage2 = null;
			}
			if (eventA != null && eventA.finished) {
				eventA = null;
			}
			if (armBox != null && armBox.finished) {
				armBox = null;
				armImage = null;
			}
			if (armSprite != null && armSprite.finished) {
				armSprite = null;
				armImage = null;
				moneyImage = null;
			}
			if (confirmPanel != null && confirmPanel.finished) {
				confirmPanel = null;
			}
			if (dialogPanel != null && dialogPanel.finished) {
				effectImage = null;
				dialogPanel = null;
			}
			if (dialogPanel != null && dialogPanel.finished) {
				dialogPanel = null;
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
		// Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so the image rests on the bottom edge.
		graphics.drawImage(bossImage, 0, screenHeight, 36);
		graphics.drawImage(arrowImage, 7, screenHeight, 36);
		drawNumber(graphics, new StringBuffer().append(hero.level).toString(),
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
		for (int k = 0; k < backgroundFrames.length; k++) {
			// Zero marks an empty slot. A value v picks an 18x18 cell of slotIcon, four cells to a
			// row: column (v-1)%4, row (v-1)/4. For example, v = 6 shifts the sheet 18 left and 18
			// up to show column 1, row 1.
			if (backgroundFrames[k] > 0) {
				graphics.setClip(
						screenWidth - 4 - boxImages[1].getWidth()
								* (4 - k),
						screenHeight - boxImages[1].getHeight()
								+ 5, 18, 18);
				graphics
						.drawImage(
								slotIcon,
								screenWidth
										- 4
										- boxImages[1].getWidth()
										* (4 - k)
										- 18
										* ((backgroundFrames[k] - 1) % 4),
								screenHeight
										- boxImages[1].getHeight()
										+ 5
										- 18
										* ((backgroundFrames[k] - 1) / 4),
								0);
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// While flashing in state 4, the gauge grows by one segment every second frame.
		if (flashing && hero.state == 4 && frameCounter % 2 == 0) {
			bubbleCount++;
		}
		if (bubbleCount > 0) {
			// (screenWidth - 83) >> 1 centres an 83-pixel gauge; subtraction binds tighter than
			// the shift. The right cap is the left cap mirrored, placed 69 pixels to the right.
			graphics.drawImage(bubbleParts[0],
					screenWidth - 83 >> 1, screenHeight
							- bossImage.getHeight()
							- bubbleParts[0].getHeight(), 0);
			drawMirrored(graphics,
					bubbleParts[0],
					(screenWidth - 83 >> 1) + 69,
					screenHeight - bossImage.getHeight()
							- bubbleParts[0].getHeight(), 0);
			// A full gauge blinks all 11 segments on even frames instead of drawing bubbleCount of
			// them.
			if (bubbleCount >= 10) {
				for (int k = 0; k < 11; k++) {
					if (frameCounter % 2 == 0) {
						graphics.drawImage(bubbleParts[1],
								(screenWidth - 83 >> 1)
										+ k
										* bubbleParts[1].getWidth()
										+ bubbleParts[0].getWidth(),
								screenHeight
										- bossImage.getHeight()
										- bubbleParts[1].getHeight() - 1, 0);
					}
				}
			} else {
				for (int k = 0; k < bubbleCount; k++) {
					graphics
							.drawImage(
									bubbleParts[1],
									(screenWidth - 83 >> 1)
											+ k
											* bubbleParts[1].getWidth()
											+ bubbleParts[0].getWidth(),
									screenHeight - bossImage.getHeight()
											- bubbleParts[1].getHeight() - 1, 0);
				}
			}
			// birdImage is chosen only on the frame the gauge reaches 7. It uses
			// buffImages[animFrames[flag] - 4] for values 4 to 16, and any other value leaves it
			// unchanged.
			if (bubbleCount == 7) {
				switch (animFrames[flag] - 4) {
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
					birdImage = buffImages[animFrames[flag] - 4];
					break;
				case 3:
				case 4:
				case 5:
					birdImage = buffImages[animFrames[flag] - 4];
					break;
				}
			}
			// The count is clamped after drawing, so the value 10 keeps the blinking branch above
			// active.
			if (bubbleCount >= 10) {
				bubbleCount = 10;
			}
		}
		// The box at index animCounter cycles through boxImages[1..6]; the rest show boxImages[1].
		// boxImages needs at least seven entries. Anchor 40 is Graphics.BOTTOM | Graphics.RIGHT.
		for (int k = 0; k < 4; k++) {
			if (animCounter == k) {
				graphics.drawImage(boxImages[frameCounter % 6 + 1],
						screenWidth - 7 - boxImages[1].getWidth()
								* k, screenHeight, 40);
			} else {
				graphics.drawImage(boxImages[1],
						screenWidth - 7 - boxImages[1].getWidth()
								* k, screenHeight, 40);
			}
		}

	}

	private void drawMinimap(Graphics graphics) {
		graphics.setClip(
				screenWidth - hudImage.getWidth(), 4, hudImage.getWidth(),
				hudImage.getHeight());
		graphics.drawImage(
				hudImage, screenWidth - hudImage.getWidth(), 4, 0);
		graphics.setColor(65280);

		// Scales the hero's map position into a 20-pixel square. For example, 40 columns of 16
		// pixels with posX 320 gives px = 10. A zero map size throws ArithmeticException.
		int px = 20 * hero.posX / (mapCols * tileWidth);
		int py = 20 * hero.posY / (mapRows * tileHeight);
		graphics
				.fillRect(
						screenWidth
								- hudImage.getWidth() + 7 + px,
						10 + py, 1, 1);

	}

	// Animates the marker on the overview map; each of the three frames lasts four calls.
	private void drawWalker(Graphics graphics) {
		// panelImage is a strip of three frames. Clipping to one frame's width and shifting the
		// strip left by frame * step shows that frame alone.
		int step = panelImage.getWidth() / 3;
		graphics.drawImage(backdrop, 0, 0, 0);
		// Indexed by heroes[2].location, so location must be 0 to 14.
		int[] xs = { 104, 104, 104, 101, 156, 145, 188, 188,
				188, 188, 82, 37, 127, 76, 168 };
		int[] ys = { 104, 104, 104, 72, 33, 134, 134, 134, 134,
				134, 137, 148, 176, 220, 258 };

		animStep++;
		// Location 13 uses its table entry only while the hero's feet are above y 345. Lower than
		// that, the marker is drawn at the fixed point 80, 179.
		if (heroes[2].location != 13) {
			graphics.setClip(xs[heroes[2].location], ys[heroes[2].location],
					panelImage.getWidth() / 3, panelImage.getHeight());
			if (animStep < 4) {
				graphics.drawImage(panelImage, xs[heroes[2].location],
						ys[heroes[2].location], 0);
			} else if (animStep < 8) {
				graphics.drawImage(panelImage, xs[heroes[2].location] - 1
						* step, ys[heroes[2].location], 0);
			} else if (animStep < 12) {
				graphics.drawImage(panelImage, xs[heroes[2].location] - 2
						* step, ys[heroes[2].location], 0);
			} else {
				// animStep is incremented before the test, so resetting here and drawing frame 0
				// makes this call the first of frame 0's four calls.
				animStep = 0;

				graphics.drawImage(panelImage, xs[heroes[2].location],
						ys[heroes[2].location], 0);
			}
		} else if (hero.posY + hero.offsetY < 345) {
			graphics.setClip(xs[heroes[2].location], ys[heroes[2].location],
					panelImage.getWidth() / 3, panelImage.getHeight());
			if (animStep < 4) {
				graphics.drawImage(panelImage, xs[heroes[2].location],
						ys[heroes[2].location], 0);
			} else if (animStep < 8) {
				graphics.drawImage(panelImage, xs[heroes[2].location] - 1
						* step, ys[heroes[2].location], 0);
			} else if (animStep < 12) {
				graphics.drawImage(panelImage, xs[heroes[2].location] - 2
						* step, ys[heroes[2].location], 0);
			} else {
				animStep = 0;

				graphics.drawImage(panelImage, xs[heroes[2].location],
						ys[heroes[2].location], 0);
			}
		} else {
			graphics.setClip(80, 179, step, panelImage.getHeight());
			if (animStep < 4) {
				graphics.drawImage(panelImage, 80, 179,
						0);
			} else if (animStep < 8) {
				graphics.drawImage(panelImage, 80 - 1
						* step, 179, 0);
			} else if (animStep < 12) {
				graphics.drawImage(panelImage, 80 - 2
						* step, 179, 0);
			} else {
				graphics.drawImage(panelImage, 80,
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
		// Row y is y + 10 + row * lineHeight, so dialogHeight must fit every entry of menuItems2.
		// 16777215 is white.
		for (int row = 0; row < menuItems2.length; row++) {
			graphics.setColor(16777215);
			String text = menuItems2[row];
			// Row 1 gets the current item name appended, except when deviceType is 3. itemType
			// must be a valid index into itemNames2.
			if (deviceType != 3 && row == 1) {
				text = (new StringBuffer(String.valueOf(menuItems2[row])))
						.append(itemNames2[itemType]).toString();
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
		// An id with no case leaves the text empty, and the overlay below is still created.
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
			// Shows the count kept in itemBytes[2] until questFlags[2] becomes non-zero.
			if (questFlags[2] == 0) {
				text = (new StringBuffer("\u5df2\u7ecf\u89e3\u6551\u4e86"))
						.append(itemBytes[2])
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
			// These cases also overwrite the static hintText as a side effect. A null clanName is
			// appended as the text "null" by String.valueOf.
			hintText = "\u7d2b\u971e\u5c71\u89e3\u5492";
			text = (new StringBuffer(String.valueOf(clanName)))
					.append(hintText).toString();
			break;
		case 102:
			hintText = "\u6536\u590d\u4e5d\u9ece\u65cf";
			text = (new StringBuffer(String.valueOf(clanName)))
					.append(hintText).toString();
			break;
		case 103:
			hintText = "\u62ef\u6551\u4e5d\u5144\u5f1f";
			text = (new StringBuffer(String.valueOf(clanName)))
					.append(hintText).toString();
			break;
		case 104:
			hintText = "\u51fb\u9000\u65f1\u9b43";
			text = (new StringBuffer(String.valueOf(clanName)))
					.append(hintText).toString();
			break;
		case 105:
			hintText = "\u9010\u9e7f\u4e2d\u539f";
			text = (new StringBuffer(String.valueOf(clanName)))
					.append(hintText).toString();
			break;
		case 1000:
			text = hero.tipText;
			break;
		}
		// Every call replaces overlayPanel, so only the latest tip is kept. The text is wrapped to
		// 50 pixels less than the screen width.
		overlayPanel = new AudioManager(bulletImages,
				wrapText(text, screenWidth - 50), 0, -30, 10,
				0, 0, 1, 30, (byte) 3);
	}
	
}
