import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable
{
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
    public String title;
    public byte mode;
    public String message2;
    public Image background;
    public byte level;
    public static byte modeFlag = 1;

    private static final int FPS = 20;
    private String[] messages;
    private static byte paidFlag = 1;
    private Image arrowImage2;
    private Image textImage;
    private Image overlayImage;
    public static Player[] players;
    public static String taskHint;
    public static String taskLabel;
    public static String taskName;
    public static String[] nameList;
    public static String[] valueList;
    private byte[][] costTable;
    public static byte phase;
    public static final Font font;
    private Thread gameThread;
    public static int frameDelay;
    public static Dialog dialogScreen;
    public static Dialog commonData;
    public static int screenWidth;
    public static int screenHeight;
    private static Image[] frameImages;

    public static Image logoImage;
    public static Image backgroundImage;
    public static Image[] armorImages;
    public static Image listImage;
    public static Image[] buffImages;
    public static Image blueEffectImage;
    public static Image redEffectImage;
    public static Image levelEffectImage;
    public static Image boxIndexImage2;

    public static Image armImageAlt;
    public static Image[] backgrounds;
    public static Image[] iconFrames;
    public static Image[] boxProcessImages;

    public static byte musicFlag;
    public static byte[] spriteData;
    public static Actor[] actors;
    public static SkillEffect[] effects;

    public int frameCounter;


    public int cursorIndex;
    public int hitCount;

    public static int deviceType;

    public static final byte equipStatIds[];
    public static final byte equipStatCodes[];
    public static byte[] encounterA;
    public static byte[] bagSlots;
    public static byte[] bodySource;
    public boolean hasSaved;
    public int fadeStep;
    public int scrollStep;
    public static int chapterIndex;
    public boolean canMove;
    public boolean hasSaveRecord;
    public static Actor2[] heroes;
    private static int dialogIndexB;
    private boolean firstRun;
    private byte animCounter;
    public int blinkPhase;
    public int cursorX;
    public int cursorY;
    public int offsetX;
    public int offsetY;
    public Image mapImage2;

    public GameCanvas()
    {
        Font.getFont(64, 0, 8);
        messages = new String[]
        {
            "\u63090\u952e\u8fdb\u5165\u77ed\u4fe1\u8d2d\u4e70\n",
            "\u6e38\u620f\u5e01\u53ef\u4ee5\u5728\u88c5\u5907\u548c\u7269\u54c1\u5546\u5e97\u4e2d\u8d2d\u4e70\u88c5\u5907\u548c\u9053\u5177\u7269\u54c1\u3002\n\u53ea\u9700\u53d1\u90011\u6761\u77ed\u4fe1\u79d8\u7c4d\uff082\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\n\u5373\u53ef\u83b7\u5f97400\u91d1\u5e01\uff0c\u662f\u5426\u53d1\u9001\uff1f\n",
            "\u795d\u60a8\u6e38\u620f\u6109\u5feb,\u987a\u5229\u901a\u5173\n",
            "\u6280\u80fd\u70b9\u53ef\u4ee5\u8fc5\u901f\u5b66\u4e60\u9b54\u6cd5\u6280\u80fd,\u8ba9\u4f60\u53d8\u5f97\u66f4\u52a0\u5f3a\u5927\u3002\n\u53ea\u9700\u53d1\u90011\u6761\u77ed\u4fe1\u79d8\u7c4d\uff082\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\n\u5373\u53ef\u83b7\u5f97\u6280\u80fd\u70b9 4\u4e2a\u6280\u80fd\u70b9\uff0c\n \u662f\u5426\u53d1\u9001\uff1f\n",
            "\u7acb\u5373\u63d0\u5347\u4eba\u7269\u7b49\u7ea71\u7ea7\u53ea\u9700\u53d1\u90011\u6761\u77ed\u4fe1\u79d8\u7c4d\uff082\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\n \u662f\u5426\u53d1\u9001\uff1f",
            "\u6218\u6597\u610f\u5916,\u86a9\u5c24\u4e0d\u5e78.\u4e0d\u8fc7\u6ca1\u6709\u5173\u7cfb,\u4e0d\u8fc7\u6ca1\u6709\u5173\u7cfb,\u539f\u5730\u590d\u6d3b,\u54ea\u8dcc\u5012\u54ea\u722c\u8d77\u6765,\u65e0\u9700\u91cd\u5934\u518d\u6765.\n\u53ea\u9700\u53d1\u90011\u6761\u77ed\u4fe1\u79d8\u7c4d\uff082\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\n \u662f\u5426\u53d1\u9001\uff1f"
        };
        costTable = new byte[][]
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
        hasSaved = true;
        fadeStep = 0;
        scrollStep = -4;
        canMove = true;
        hasSaveRecord = false;
        firstRun = true;
        blinkPhase = -176;
        cursorX = 8;
        cursorY = 8;
        offsetX = 0;
        offsetY = 0;
        setFullScreenMode(true);
        if(font.charWidth('\u4e2d') != 0)
            font.charWidth('\u4e2d');
        screenWidth = 240;
        screenHeight = getHeight();
        animCounter = 3;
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
        taskLabel = "\u3010\u5f53\u524d\u4efb\u52a1\u3011";
        taskName = "\u7d2b\u971e\u5c71\u89e3\u5492";
        taskHint = "\n\u3010\u4efb\u52a1\u63d0\u793a\u3011\u65cf\u957f\u662f\u6751\u4e2d\u6700\u6709\u5a01\u671b\u7684\u4eba\u3002\u4ed6\u4f1a\u544a\u8bc9\u60a8\u5177\u4f53\u60c5\u51b5\u7684\u3002\u54e6\uff0c\u7d2b\u971e\u5c71\u5728\u4e1c\u5317\u65b9\u5411\u3002\u63090\u952e\u53ef\u4ee5\u770b\u5230\u4e16\u754c\u5730\u56fe";
        encounterA = new byte[4];
        bagSlots = new byte[36];
        bodySource = new byte[36];
        overlayImage = loadImage("/sound.png");
        logoImage = loadImage("/logo.png");
        listImage = loadImage("/list.png");
        if(arrowImage2 == null)
            arrowImage2 = loadImage("/arr.png");
        if(textImage == null)
            textImage = loadImage("/txt.png");
        buffImages = new Image[13];
        for(int i = 0; i < buffImages.length; i++)
        {
            // frames 4 and 5 are not loaded
            if(i >= 4 && i <= 5)
            {
                continue;
            }
            try
            {
                buffImages[i] = new SpriteSheet(1, getClass().getResourceAsStream(new StringBuffer().append("/mag").append(i).append(".png").toString()), screenWidth, screenHeight).getFrame(0);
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
        backgrounds = new Image[2];
        try
        {
            // One IOException stops the loop, so the remaining frames and armImageAlt stay null.
            for(int i = 0; i < backgrounds.length; i++)
                backgrounds[i] = new SpriteSheet(1, getClass().getResourceAsStream("/rs.png"), screenWidth, screenHeight).getFrame(i);
            armImageAlt = new SpriteSheet(1, getClass().getResourceAsStream("/eq.png"), screenWidth, screenHeight).getFrame(0);
        }
        catch(IOException e) { }
        boxProcessImages = new Image[2];
        for(int i = 0; i < boxProcessImages.length; i++)
            boxProcessImages[i] = loadImage(new StringBuffer().append("/boxprocess").append(i).append(".png").toString());
        if(boxIndexImage2 == null)
        {
            boxIndexImage2 = loadImage("/boxindex.png");
        }
        frameImages = new Image[3];
        for(int i = 0; i < frameImages.length; i++)
        {
            frameImages[i] = loadImage(new StringBuffer().append("/s").append(i).append(".png").toString());
        }
        loadMusic();
        backgroundImage = loadImage("/title.png");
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

    private static void playMusic(int nu)
    {
        // Nothing plays unless musicFlag is 1. Every other player is stopped before one starts, so
        // only one sound plays at a time. Numbers other than 0 to 2 are ignored.
        if(musicFlag == 1)
        {
            switch(nu)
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
        chapterIndex = 1;
    }
//    invoke when leaving this Canvas
    public final void hideNotify()
    {
        // Sound is stopped only once phase has reached 2, and never on deviceType 3.
        if(phase >= 2 && deviceType != 3)
            stopAllPlayers();
        chapterIndex = 1;
        // Calls keyReleased with hitCount, as if that key had been let go while the canvas was
        // hidden.
        keyReleased(hitCount);
    }

    private static int translateKey(int keyCode)
    {
        // On deviceType 1 the sign of the key code is ignored and the code is mapped through the
        // parallel arrays equipStatIds and equipStatCodes. A code with no match still goes through
        // the -11 check below.
        if(deviceType == 1)
        {
            keyCode = Math.abs(keyCode);
            for(int i = 0; i < equipStatIds.length; i++)
                if(keyCode == equipStatIds[i])
                    return equipStatCodes[i];
        }
        // Applies on every device, so -11 is always reported as -7.
        if(keyCode == -11)
            keyCode = -7;
        return keyCode;
    }
    private void loadSpriteData()
    {
        spriteData = dialogScreen.readBytes("/spr.spr");
        // the first two bytes hold the entry count
        nameList = new String[(spriteData[0] << 8) + (spriteData[1] & 0x000000FF)];
        valueList = new String[(spriteData[0] << 8) + (spriteData[1] & 0x000000FF)];
        loadStringTable("/spr.sps", nameList, valueList);
    }

    public static void setTaskText(int taskId)
    {
        switch(taskId)
        {
            case 1:
                taskName = "\u7d2b\u971e\u5c71\u89e3\u5492";
                taskHint = "\n\u3010\u4efb\u52a1\u63d0\u793a\u3011\u65cf\u957f\u662f\u6751\u4e2d\u6700\u6709\u5a01\u671b\u7684\u4eba\u3002\u4ed6\u4f1a\u544a\u8bc9\u60a8\u5177\u4f53\u60c5\u51b5\u7684\u3002\u54e6\uff0c\u7d2b\u971e\u5c71\u5728\u4e1c\u5317\u65b9\u5411\u3002\u63090\u952e\u53ef\u4ee5\u770b\u5230\u4e16\u754c\u5730\u56fe";
                break;
            case 2:
                taskName = "\u6536\u590d\u4e5d\u9ece\u6751";
                taskHint = "\n\u3010\u4efb\u52a1\u63d0\u793a\u3011\u65cf\u957f\u6b63\u4e3a\u5931\u5730\u4e5d\u9ece\u6751\u82e6\u607c\u4e0d\u5df2\u3002\u4e5d\u9ece\u65cf\u5728\u897f\u8fb9\u3002\u63090\u952e\u53ef\u4ee5\u770b\u5230\u4e16\u754c\u5730\u56fe";
                break;
            case 3:
                taskName = "\u62ef\u6551\u4e5d\u5144\u5f1f";
                taskHint = "\n\u3010\u4efb\u52a1\u63d0\u793a\u3011\u65cf\u957f\u5df2\u7ecf\u4e3a\u60a8\u7684\u62ef\u6551\u884c\u52a8\u505a\u597d\u4e86\u8be6\u7ec6\u7684\u8ba1\u5212\u3002\u5730\u4e0b\u7262\u623f\u5728\u4e1c\u8fb9\uff0c\u5206\u4e3a\u4e24\u5c42\u3002\u63090\u952e\u53ef\u4ee5\u770b\u5230\u4e16\u754c\u5730\u56fe";
                break;
            case 4:
                taskName = "\u51fb\u9000\u65f1\u9b43";
                taskHint = "\n\u3010\u4efb\u52a1\u63d0\u793a\u3011\u65cf\u957f\u6709\u597d\u6d88\u606f\u544a\u8bc9\u60a8\u3002\u9ec4\u6cb3\u6e21\u53e3\u5728\u5357\u8fb9\u3002\u63090\u952e\u53ef\u4ee5\u770b\u5230\u4e16\u754c\u5730\u56fe";
                break;
            case 5:
                taskName = "\u9010\u9e7f\u4e2d\u539f";
                taskHint = "\n\u3010\u4efb\u52a1\u63d0\u793a\u3011\u9010\u9e7f\u5728\u4e1c\u5357\u65b9\u5411\u3002\u63090\u952e\u53ef\u4ee5\u770b\u5230\u4e16\u754c\u5730\u56fe";
                break;
            default:
                break;
        }
    }

    // splits '|'-terminated entries, alternating between keys and values
    private static void loadStringTable(String name, String[] keys, String[] values)
    {
        String content = null;
        if(dialogScreen != null)
        {
            content = dialogScreen.readText(name);
        }
        // Falls back to commonData both when dialogScreen is null and when it returned no text.
        if(content == null)
        {
            content = commonData.readText(name);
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
    private void enterGame()
    {
        frameCounter = 0;
        logoImage = null;
        // The title image may have been freed earlier, so it is reloaded if needed.
        if(backgroundImage == null)
            backgroundImage = loadImage("/title.png");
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

    private static int findEntryIndex(String sn)
    {
        // Only the first dialogIndexB heroes are searched. The match ignores case and returns the
        // first hit, or -1 if none matches.
        for(int i = 0; i < dialogIndexB; i++)
        {
            if(heroes[i].sn.toLowerCase().toString().compareTo(sn.toLowerCase()) == 0)
                return i;
        }
        return -1;
    }

    private boolean evaluateCondition(String cond)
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
        operand1 = findVariable(startFlag);
        startFlag = cond.substring(index + 1, cond.length());
        operand2 = findVariable(startFlag);
        // in this case 2nd operand is not a variable
        if(findVariable(startFlag) == -1)
        {
            operand2 = parseInt(startFlag);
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

}
