import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This canvas draws one whole screen per paint, chosen by the static phase. Most screen state is
 * static and shared across instances.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public String name;
    public byte kind;
    public String description;
    public Image background;
    public byte sentCount;

    public static byte totalCount = 1;

    public int score;
    private static String[] menuItems3;

    private Image arrowImage2;
    private Image textImage;
    private Image overlayImage;

    public static Graphics buffer;
    public static String message1;

    public static final String[] buttonLabels;
    public static final String[] itemNames2;
    public static final String[] optionLabels;
    public static byte phase;

    public static final Font smallFont;
    public static final Font font;
    public static int lineHeight;
    public static int frameDelay;
    public static int screenWidth;
    public static int screenHeight;

    private static Image dialogImage;

    private Image heroImage;
    private Image cachedImageB;
    private Image cachedImageC;
    public static Image logoImage;
    public static Image backgroundImage;
    public static Image[] loadingImages;
    public static byte imageType;
    public static int actorCount;
    public static int effectCount;
    public static Actor[] actors;
    public static SkillEffect[] effects;
    public int cameraX;
    public int cameraY;
    public int frameCounter;
    public int cursorIndex;
    public static String[] dialogLines;
    public static int dialogWidth;
    public static int dialogHeight;
    public int animStep;
    public static int deviceType;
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
    public static byte[] encounterA;
    public static byte[] bagSlots;
    public static byte[] bodySource;
    private static byte[] byteBufferC;
    private static byte[] byteBufferD;

    public int fadeStep;
    public static int mode;

    public static Actor2[] heroes;
    private byte flashIndex;
    private byte[] animFrames;
    public static boolean gameOver;
    private int fadeFrame;
    private boolean flashPending;
    public int blinkPhase;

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
                g.setFont(Font.getFont(64, 0, 8));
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
                // 281. The line position depends on fadeStep plus score.
                g.setClip(0, 0, screenWidth, screenHeight - 2 * font.getHeight() - 3 - 4);
                for (int i = 0; i < dialogLines.length; i++) {
                    g.drawString(dialogLines[i], 1, fadeStep + i * font.getHeight() + score, 0);

                }
                // The full clip is restored before the footer, otherwise the counter and soft-key
                // labels would be cut off.
                g.setClip(0, 0, screenWidth, screenHeight);
                // This shows sentCount over the static totalCount, which starts at 1, centred just
                // under the scroll area.
                g.drawString(new StringBuffer("已发送").append(sentCount).append("/").append(totalCount).append("条").toString(), screenWidth / 2, screenHeight - 2 * font.getHeight() - 4, Graphics.HCENTER | Graphics.TOP);
                g.drawString("确定", 5, screenHeight - lineHeight - 1, 0);
                g.drawString("返回", screenWidth - 35, screenHeight - lineHeight - 1, 0);
                break;
            case 1:

                if (logoImage != null) {

                    g.setColor(16777215);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // The anchor 17 is HCENTER | TOP. Nothing is drawn until logoImage has been
                    // loaded.
                    g.drawImage(logoImage, screenWidth / 2, screenHeight / 3, 17);
                }
                break;
            case 2: {
                if (arrowImage2 == null) {
                    arrowImage2 = loadImage("/arr.png");

                }
                if (textImage == null) {
                    textImage = loadImage("/txt.png");
                }

                g.drawImage(backgroundImage, 0, 0, 0);
                // Entering this screen sets the frame delay for the run loop to 80.
                frameDelay = 80;

                int charIndex = 0;
                int charTotalWidth = 0;
                Object textStyle = null;

                String playerName = menuTexts[cursorIndex];

                if (deviceType != 3 && cursorIndex == 2) {
                    new StringBuffer(String.valueOf(playerName)).append(itemNames2[imageType]).toString();
                }

                smallFont.stringWidth(menuTexts[0]);

                int arrowBaseX = 90;
                int arrowY = 287;

                // frameCounter % 7 runs from 0 to 6, so the two arrows move apart and back in a
                // seven-frame cycle. At frameCounter 10 the left arrow is at x 87 and the right
                // one at screenWidth - 94.
                drawMirrored(g, arrowImage2, arrowBaseX - (frameCounter % 7), arrowY, 0);

                arrowBaseX = screenWidth - 90;
                g.drawImage(arrowImage2, (arrowBaseX + frameCounter % 7) - 7, arrowY, 0);

                int leftSpace = 76;

                int rightSpace = 88;

                // textImage is a vertical strip of 11-pixel rows. Raising it by 11 * cursorIndex
                // puts the selected row inside the 88 by 11 clip at y 285. For example,
                // cursorIndex 2 draws the strip at y 263.
                int scrollOffset = 11 * cursorIndex;

                int clipHeight = 11;

                g.setClip(leftSpace, 285, rightSpace, clipHeight);

                int centerX = screenWidth >> 1;
                int baseY = 285 - scrollOffset;

                g.drawImage(textImage, centerX, baseY, Graphics.HCENTER | Graphics.TOP);
                break;
            }
            case 3:
            case 44:
                g.setFont(font);

                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawListPanel(g, dialogLines, 0, 0, screenWidth, screenHeight);
                break;
            case 4:
            case 5:
            case 7:
            case 10:
            case 12:
            case 14:
            case 39:
            case 41:
                if (dialogPanel != null) {
                    dialogPanel.update();

                    dialogPanel.draw(g);
                }
                if (phase == 4) {
                    // screenWidth - dialogWidth >> 1 parses as (screenWidth - dialogWidth) >> 1,
                    // which centres the panel. The same holds for the other list panels below.
                    drawListPanel(g, dialogLines, screenWidth - dialogWidth >> 1, screenHeight - dialogHeight >> 1, dialogWidth, dialogHeight);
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
                // heroes must hold at least three entries, because the type of heroes[2] chooses
                // which backdrop extras are drawn.
                if (heroes[2].type == 13) {

                    g.drawImage(heroImage, cameraX + 144 + 2, cameraY + 320, 0);
                    drawBackdrop(g);
                } else if (heroes[2].type == 14) {

                    g.drawImage(heroImage, cameraX + 288, cameraY + 64, 0);
                    g.drawImage(heroImage, cameraX + 560, cameraY + 192 + 4, 0);
                    int centerX = cameraX + 208;

                    int baseY = cameraY + 400;

                    byte flip = 0;

                    drawMirrored(g, heroImage, centerX, baseY, flip);

                }
                // The black fill leaves the bottom 29 pixels, so the HUD drawn later stays on a
                // visible strip.
                if (gameOver) {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight - 29);
                }

                drawEskillEffect(g, cameraX, cameraY);

                int[] array = new int[actorCount];
                int[] sortArray = new int[actorCount];
                int count = 0;

                // Only actors that pass isOnScreen go into the sort. count ends up at or below
                // actorCount, and actors must hold at least actorCount entries.
                for (int i = 0; i < sortArray.length; i++) {
                    if (isOnScreen(actors[i])) {
                        sortArray[count] = actors[i].posY + actors[i].depthOffset;
                        array[count] = i;
                        count++;
                    }
                }

                // 按绘制深度排序
                for (int tempv = 0; tempv < count; tempv++) {
                    // This exchange sort orders ascending by posY plus depthOffset. Lower actors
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
                if (heroes[2].type == 0) {
                    drawTiles(g);
                }
                g.setColor(0);
                drawMessage(g);
                drawHud(g);
                drawMinimap(g);
                if (overlayPanel != null) {
                    overlayPanel.update();

                    overlayPanel.draw(g);
                }
                if (config != null) {
                    config.update();
                    config.draw(g);
                }
                // The map screen is shared by several phases, and only these phases add their own
                // panel over it.
                if (phase == 11) {
                    drawMenu(g, (screenWidth - dialogWidth) / 2, (screenHeight - dialogHeight) / 2);

                } else if (phase == 13) {
                    if (frameCounter >= 30) {
                        encounterA = new byte[4];
                        bagSlots = new byte[36];
                        bodySource = new byte[36];
                        byteBufferC = new byte[4];
                        byteBufferD = new byte[4];
                        clearAll(true);
                        enterGame();
                        // Leaving the switch here skips the fade, the flash and the message box
                        // for this frame, because the game is restarted from enterGame.
                        break;
                    }
                    drawListFrame(g, (screenWidth - dialogWidth) / 2, (screenHeight - dialogHeight) / 2, dialogWidth, dialogHeight);
                    g.setColor(14211288);
                    g.setClip((screenWidth - dialogWidth) / 2, (screenHeight - dialogHeight) / 2, dialogWidth, dialogHeight);
                    g.drawString((phase == 13) ? "饮恨....." : "任务完成！", screenWidth >> 1, (screenHeight >> 1) - lineHeight, Graphics.HCENTER | Graphics.TOP);
                } else if (phase == 30) {
                    if (frameCounter >= 100) {
                        encounterA = new byte[4];
                        bagSlots = new byte[36];
                        bodySource = new byte[36];
                        byteBufferC = new byte[4];
                        byteBufferD = new byte[4];
                        clearAll(true);
                        enterGame();
                        break;
                    }
                    g.setFont(font);
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    drawListPanel(g, dialogLines, 0, 0, screenWidth, screenHeight);
                } else if (phase == 15) {

                    if (bossSprite != null) {
                        bossSprite.update();
                        bossSprite.draw(g);
                    }
                } else if (phase == 8 && bannerSprite != null) {
                    bannerSprite.update();

                    bannerSprite.draw(g);
                }
                // The wave overlay is drawn while fadeFrame is below 16.
                if (fadeFrame < 16) {
                    drawWaveBackground(g, 1);
                }
                g.setColor(0);
                g.setClip(0, 0, screenWidth, screenHeight);
                // The flag is cleared before drawing, so each request produces exactly one flashed
                // frame.
                if (flashPending) {
                    flashPending = false;
                    // The flash colour depends on animFrames[flashIndex] minus 4, in bands below
                    // 3, 6, 9 and 13. For example, a value of 10 gives 6, which is the third band.
                    // Values of 17 or more match no band and keep the black set just before.
                    if (animFrames[flashIndex] - 4 < 3) {
                        g.setColor(65535);
                    } else if (animFrames[flashIndex] - 4 < 6) {
                        g.setColor(16777215);

                    } else if (animFrames[flashIndex] - 4 < 9) {
                        g.setColor(255, 0, 0);
                    } else if (animFrames[flashIndex] - 4 < 13) {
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
                if (loadPanel != null) {
                    loadPanel.update();
                    loadPanel.draw(g);
                }
                break;
            case 17:
            case 18:
            case 27:
            case 45:
                if (eventA != null) {
                    eventA.update();
                    eventA.draw(g);
                }
                if (phase == 18) {
                    drawListPanel(g, dialogLines, screenWidth - dialogWidth >> 1, screenHeight - dialogHeight >> 1, dialogWidth, dialogHeight);
                }
                if (phase == 27 || phase == 45) {
                    drawMessageBox(g);
                }
                break;
            case 19:
            case 20:
                if (armBox != null) {
                    armBox.update();
                    armBox.draw(g);
                }
                if (phase == 20) {
                    drawListPanel(g, dialogLines, screenWidth - dialogWidth >> 1, screenHeight - dialogHeight >> 1, dialogWidth, dialogHeight);
                }
                break;
            case 21:
                if (confirmPanel != null) {
                    confirmPanel.update();

                    confirmPanel.draw(g);
                }
                break;
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 28:
                if (bootBox != null) {
                    bootBox.update();
                    bootBox.draw(g);
                }
                if (phase == 24 || phase == 25) {
                    drawListPanel(g, dialogLines, screenWidth - dialogWidth >> 1, screenHeight - dialogHeight >> 1, dialogWidth, dialogHeight);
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
                if (armSprite != null) {
                    armSprite.update();

                    armSprite.draw(g);
                }
                if (phase == 33 || phase == 34) {
                    drawListPanel(g, dialogLines, screenWidth - dialogWidth >> 1, screenHeight - dialogHeight >> 1, dialogWidth, dialogHeight);
                }
                if (phase == 35 || phase == 36 || phase == 37 || phase == 32) {
                    drawMessageBox(g);
                }
                break;
            case 40:

                drawWalker(g);
                break;
            case 42:
                drawWaveBackground(g, 0);
                break;
            case 43:

                drawWaveBackground(g, 1);
                break;
            case 46:

                // The image shows only while animStep is 50 or less, and after that this phase
                // draws nothing.
                if (animStep <= 50) {
                    g.drawImage(dialogImage, 0, 0, 0);
                }
                break;
            case 50:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(overlayImage, screenWidth >> 1, screenHeight - overlayImage.getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
                g.setColor(16777215);
                g.drawString("需要开启声音？", screenWidth >> 1, (screenHeight - overlayImage.getHeight() >> 1) + overlayImage.getHeight() + 10, Graphics.HCENTER | Graphics.TOP);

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
                    g.drawString(dialogLines[i], 1, fadeStep + i * font.getHeight() + score, 0);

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
                    g.drawString(dialogLines[i], 1, fadeStep + i * font.getHeight() + score, 0);

                }
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawString("下一页", 5, screenHeight - lineHeight - 1, 0);
                g.drawString("返回", screenWidth - 35, screenHeight - lineHeight - 1, 0);
                break;
            default:
                break;
        }

        // Every paint sets mode to 1, whichever phase was drawn, including phases with no case.
        mode = 1;
    }

    private void drawBackdrop(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // Forty copies are scattered at new random positions on every paint, so the pattern
        // changes each frame.
        for (int i = 0; i < 40; i++) {
            g.drawImage(cachedImageB, randomBelow(screenWidth), randomBelow(screenHeight), 0);

        }
        if (heroes[2].type == 13) {
            randomBelow(5);
            randomBelow(3);
            // The clip is half the width of cachedImageC, so the image is treated as two frames
            // side by side. Shifting the image left by half its width shows the second frame
            // through the same window.
            g.setClip(cameraX + 48, cameraY + 16, cachedImageC.getWidth() >> 1, cachedImageC.getHeight());
            if (blinkPhase < 2) {
                g.drawImage(cachedImageC, cameraX + 48, cameraY + 16, 0);
            } else if (blinkPhase < 3) {
                g.drawImage(cachedImageC, (cameraX + 48) -
                        (cachedImageC.getWidth() >> 1), cameraY + 16, 0);
            } else {
                blinkPhase = 0;
            }
            // Since blinkPhase is reset to 0 at 3 and then incremented here, the cycle after the
            // first pass is 1, 2, 3. That draws the left half, then the right half, then nothing
            // for one frame.
            blinkPhase = ++blinkPhase;
        }
    }
}
