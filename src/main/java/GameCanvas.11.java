import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen and its drawing helpers. Much state is static and shared, and the static field phase
 * selects which message or screen is shown.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public String title;
    public byte mode;
    public String message2;
    public int score;
    public boolean dirty;
    public static String goldBonusText = "金币增加400";
    public static String skillBonusText = "技能点增加4";
    public static String levelUpText = "等级+1";
    /**
     * Starts at 1, the first story stage checked in updateState; values above 5 skip the story
     * text entirely.
     */
    private static byte paidFlag = 1;
    private static boolean loaded;

    public static Image bgImage;
    public static String hintText;
    public static String statusText;
    public static String infoText;
    public static String warningText;
    public static String errorText;

    public static byte actionCodeA;
    public static byte phase;
    public boolean inTransition;

    public static final Font font;
    public static int lineHeight;

    public static Dialog commonData;

    public static int screenWidth;
    public static int screenHeight;
    public Image heroImage;
    private Image cachedImageB;
    private Image cachedImageC;

    private byte bubbleCount;
    public static Image[] effectFrames;
    public static Image[] loadingImages;
    public static Image listImage;
    public static Actor hero;
    public int tileWidth;
    public int tileHeight;
    public int frameCounter;
    public static String[] dialogLines;
    public static int dialogWidth;
    public static int dialogHeight;
    public int animStep;
    public int damageDealt;
    public int damageTaken;
    public static Actor2[] heroes;

    private Image[] cachedFrames;
    public Image pageImage;
    public int cursorX;
    public int cursorY;
    public int offsetX;
    public int offsetY;

    /**
     * Prepares a scene. It frees transition resources, redraws the map if needed, then sets phase:
     * 47, 6 (no story) or 72 (story dialog ready in dialogLines).
     */
    private void updateState() {
        String lvlBg;
        String nextStory;

        // From level 13 on, three scene images are loaded once each; the null checks keep later
        // calls from reloading them.
        if (heroes[2].level >= 13) {
            if (heroImage == null) {
                heroImage = loadImage("/bridge.png");
            }
            if (cachedImageB == null) {
                cachedImageB = loadImage("/rain.png");
            }
            if (cachedImageC == null) {
                cachedImageC = loadImage("/water.png");
            }
        }

        // At level 0 the ten frames /1_0.png to /1_9.png are reloaded on every call, not cached.
        if (heroes[2].level == 0) {
            cachedFrames = new Image[10];
            for (int k = 0; k < cachedFrames.length; k++) {
                cachedFrames[k] = loadImage(new StringBuffer("/1_").append(k).append(".png").toString());
            }
            spawnEffect(101);
            spawnEffect(102);
        }

        loadingImages = null;
        commonData = null;
        inTransition = false;
        animStep = 0;

        // renderMap must run before loaded and actionCodeA are cleared. Its arguments are tile
        // indices: damageDealt 100 with tileWidth 16 gives column 6.
        if (loaded || actionCodeA == 3) {
            renderMap(damageDealt / tileWidth, damageTaken / tileHeight);
            loaded = false;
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
        if (!((paidFlag == 1 && heroes[2].level == 4)
                || (paidFlag == 2 && heroes[2].level == 11)
                || (paidFlag == 3 && heroes[2].level == 9)
                || (paidFlag == 4 && heroes[2].level == 12)
                || (paidFlag == 5 && heroes[2].level == 14))) {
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
        // The transform arguments in these four helpers are the MIDP Sprite constants: 2 =
        // TRANS_MIRROR, 3 = TRANS_ROT180, 5 = TRANS_ROT90, 6 = TRANS_ROT270.
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 2, x, y, anchor);
    }

    private static void drawRotated180(Graphics g, Image img, int x, int y, int anchor) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 3, x, y, anchor);
    }

    private static void drawRotated90(Graphics g, Image img, int x, int y, int anchor) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 5, x, y, anchor);
    }

    private static void drawRotated270(Graphics g, Image img, int x, int y, int anchor) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 6, x, y, anchor);
    }

    /**
     * Screen-wipe transition over a 15 x 20 grid of 16 px cells, which covers 240 x 320. The
     * parameter shadows the static phase field.
     */
    private void drawWaveBackground(Graphics g, int phase) {
        g.setColor(0);
        g.setClip(0, 0, screenWidth, screenHeight);

        for (int i = 0; i < 15; i++) {
            for (int j = 0; j < 20; j++) {
                g.fillRect(cursorX + i * 16, cursorY + j * 16, offsetX, offsetY);
            }
        }

        // Mode 0 grows each cell by up to 6 px per call until it is 16 px, while the origin moves
        // to -1. From 0 the sizes go 6, 12, 16, so the screen is covered after three calls.
        if (phase == 0) {
            for (int i = 0; i < 6; i++) {
                if (cursorX >= 0) cursorX--;
                if (offsetX < 16) offsetX++;
                if (cursorY >= 0) cursorY--;
                if (offsetY < 16) offsetY++;
            }
        } else if (phase == 1) {
            for (int i = 0; i < 6; i++) {
                if (cursorX < 8) cursorX++;
                if (offsetX > 0) offsetX--;
                if (cursorY < 8) cursorY++;
                if (offsetY > 0) offsetY--;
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

    private void drawEskillEffect(Graphics g, int mapX, int mapY) {
        if (bubbleCount <= 0) {
            return;
        }

        if (pageImage == null) {
            pageImage = loadImage("/eskill.png");
        }

        // pageImage holds two frames side by side. The clip shows one half-width frame, and odd
        // frameCounter values shift the image left by that half. With a 40 px wide image, odd
        // frames are drawn 20 px left.
        if (hero.skillType == 5) {
            g.setClip(mapX + hero.x + 2, hero.y + 31 + mapY, pageImage.getWidth() >> 1, pageImage.getHeight());
            g.drawImage(pageImage, mapX + hero.x + 2 - (frameCounter % 2) * (pageImage.getWidth() >> 1), mapY + hero.y + 31, 0);
        } else if (hero.skillType == 7) {
            g.setClip(mapX + hero.x + 5, hero.y + 26 + mapY, pageImage.getWidth() >> 1, pageImage.getHeight());
            g.drawImage(pageImage, mapX + hero.x + 5 - (frameCounter % 2) * (pageImage.getWidth() >> 1), mapY + hero.y + 26, 0);
        } else if (hero.skillType == 8) {
            g.setClip(mapX + hero.x - 15, hero.y + 23 + mapY, pageImage.getWidth() >> 1, pageImage.getHeight());
            g.drawImage(pageImage, mapX + hero.x - 15 - (frameCounter % 2) * (pageImage.getWidth() >> 1), mapY + hero.y + 23, 0);
        } else if (hero.skillType == 6) {
            g.setClip(mapX + hero.x - 11, hero.y + 34 + mapY, pageImage.getWidth() >> 1, pageImage.getHeight());
            g.drawImage(pageImage, mapX + hero.x - 11 - (frameCounter % 2) * (pageImage.getWidth() >> 1), mapY + hero.y + 34, 0);
        }

        // The burst animation runs inside a 126 x 122 window. hero.frame is advanced before the
        // test, so after a reset it runs 1..11 and shows effect frames 0,1,1,2,2,1,1,2,2,3,3. On
        // the call where it reaches 12, nothing is drawn and the count restarts.
        if (bubbleCount < 10) {
            if (hero.skillType == 5) {
                g.setClip(mapX + hero.x + 28 - 63, 6 + mapY + hero.y - 61, 126, 122);
                hero.frame++;
                if (hero.frame < 2) {
                    g.drawImage(effectFrames[0], mapX + hero.x + 28 - 63, 6 + mapY + hero.y - 61, 0);
                } else if (hero.frame < 4) {
                    g.drawImage(effectFrames[1], mapX + hero.x + 28 - 63 + 7, 6 + mapY + hero.y - 61 + 12, 0);
                } else if (hero.frame < 6) {
                    g.drawImage(effectFrames[2], mapX + hero.x + 28 - 63 + 49, 6 + mapY + hero.y - 61 + 29, 0);
                } else if (hero.frame < 8) {
                    g.drawImage(effectFrames[1], mapX + hero.x + 28 - 63 + 7, 6 + mapY + hero.y - 61 + 12, 0);
                } else if (hero.frame < 10) {
                    g.drawImage(effectFrames[2], mapX + hero.x + 28 - 63 + 49, 6 + mapY + hero.y - 61 + 29, 0);
                } else if (hero.frame < 12) {
                    g.drawImage(effectFrames[3], mapX + hero.x + 28 - 63 + 41, 6 + mapY + hero.y - 61 + 28, 0);
                } else {
                    hero.frame = 0;
                }
            } else if (hero.skillType == 7) {
                g.setClip(mapX + hero.x + 28 - 63, mapY + hero.y - 61, 126, 122);
                hero.frame++;
                if (hero.frame < 2) {
                    g.drawImage(effectFrames[0], mapX + hero.x + 28 - 63, mapY + hero.y - 61, 0);
                } else if (hero.frame < 4) {
                    g.drawImage(effectFrames[1], mapX + hero.x + 28 - 63 + 7, mapY + hero.y - 61 + 12, 0);
                } else if (hero.frame < 6) {
                    g.drawImage(effectFrames[2], mapX + hero.x + 28 - 63 + 49, mapY + hero.y - 61 + 29, 0);
                } else if (hero.frame < 8) {
                    g.drawImage(effectFrames[1], mapX + hero.x + 28 - 63 + 7, mapY + hero.y - 61 + 12, 0);
                } else if (hero.frame < 10) {
                    g.drawImage(effectFrames[2], mapX + hero.x + 28 - 63 + 49, mapY + hero.y - 61 + 29, 0);
                } else if (hero.frame < 12) {
                    g.drawImage(effectFrames[3], mapX + hero.x + 28 - 63 + 41, mapY + hero.y - 61 + 28, 0);
                } else {
                    hero.frame = 0;
                }
            } else if (hero.skillType == 8) {
                g.setClip(mapX + hero.x - 20 - 63, mapY + hero.y - 61, 126, 122);
                hero.frame++;
                if (hero.frame < 2) {
                    g.drawImage(effectFrames[0], mapX + hero.x - 20 - 63, mapY + hero.y - 61, 0);
                } else if (hero.frame < 4) {
                    g.drawImage(effectFrames[1], mapX + hero.x - 20 - 63 + 7, mapY + hero.y - 61 + 12, 0);
                } else if (hero.frame < 6) {
                    g.drawImage(effectFrames[2], mapX + hero.x - 20 - 63 + 49, mapY + hero.y - 61 + 29, 0);
                } else if (hero.frame < 8) {
                    g.drawImage(effectFrames[1], mapX + hero.x - 20 - 63 + 7, mapY + hero.y - 61 + 12, 0);
                } else if (hero.frame < 10) {
                    g.drawImage(effectFrames[2], mapX + hero.x - 20 - 63 + 49, mapY + hero.y - 61 + 29, 0);
                } else if (hero.frame < 12) {
                    g.drawImage(effectFrames[3], mapX + hero.x - 20 - 63 + 41, mapY + hero.y - 61 + 28, 0);
                } else {
                    hero.frame = 0;
                }
            } else if (hero.skillType == 6) {
                g.setClip(mapX + hero.x - 23 - 63, 6 + mapY + hero.y - 61, 126, 122);
                hero.frame++;
                if (hero.frame < 2) {
                    g.drawImage(effectFrames[0], mapX + hero.x - 23 - 63, 9 + mapY + hero.y - 61, 0);
                } else if (hero.frame < 4) {
                    g.drawImage(effectFrames[1], mapX + hero.x - 23 - 63 + 7, 9 + mapY + hero.y - 61 + 12, 0);
                } else if (hero.frame < 6) {
                    g.drawImage(effectFrames[2], mapX + hero.x - 23 - 63 + 49, 9 + mapY + hero.y - 61 + 29, 0);
                } else if (hero.frame < 8) {
                    g.drawImage(effectFrames[1], mapX + hero.x - 23 - 63 + 7, 9 + mapY + hero.y - 61 + 12, 0);
                } else if (hero.frame < 10) {
                    g.drawImage(effectFrames[2], mapX + hero.x - 23 - 63 + 49, 9 + mapY + hero.y - 61 + 29, 0);
                } else if (hero.frame < 12) {
                    g.drawImage(effectFrames[3], mapX + hero.x - 23 - 63 + 41, 9 + mapY + hero.y - 61 + 28, 0);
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
            g.drawString(errorText, screenWidth >> 1, boxY + 8, Graphics.HCENTER | Graphics.TOP);
        } else if (phase == 36) {
            g.drawString(infoText, screenWidth >> 1, boxY + 8, Graphics.HCENTER | Graphics.TOP);
        } else if (phase == 37) {
            g.drawString(warningText, screenWidth >> 1, boxY + 8, Graphics.HCENTER | Graphics.TOP);
        } else if (phase == 32) {
            g.drawString(statusText, screenWidth >> 1, boxY + 8, Graphics.HCENTER | Graphics.TOP);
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
        // Order matters: the background fill comes first, then the frame, then drawModeScreen on
        // top, still under the clip left by drawListFrame.
        g.setColor(2826261);
        g.fillRect(x, y, w, h);
        drawListFrame(g, x, y, w, h);
        drawModeScreen(g, x, y, w, h);
    }
}
