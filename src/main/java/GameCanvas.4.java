import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Canvas that owns the game loop thread and the line-by-line script interpreter, and saves
 * progress to the record store.
 */
public final class GameCanvas extends Canvas implements Runnable {
   public String message;
   public byte messageType;
   public String title;
   public Image background;
   public byte subState;
   public static byte stage = 1;
   public int counter;
   public boolean dirty;
   public static String goldBonusText = "\u91d1\u5e01\u589e\u52a0400";
   public static String skillPointBonusText = "\u6280\u80fd\u70b9\u589e\u52a04";
   public static String levelUpText = "\u7b49\u7ea7+1";
   private RecordStore recordStore;
   public static int recordId = 0;
   public static Player[] sound;
   public static boolean soundOn;
   private static int paused;
   private static byte helpIndex;
   public static Graphics offscreenGraphics;
   public static Graphics screenGraphics;
   public static String hintText;
   public static String tipText;
   public static final String[] menuItems;
   public static final String[] optionItems;
   public static final String[] helpTexts;
   public static final String[] skillNames;
   public static final String[] dialogLabels;
   public static byte[][] itemTable;
   public static byte mode;
   public static final Font smallFont;
   public static int frameTimes;
   public static Dialog dialogScreen;
   public static Dialog commonData;
   public static Image logoImage;
   public static Actor hero;
   public static int actorCount;
   public static int effectCount;
   public static Actor[] sprites;
   public static Effect[] effects;
   public int frameCount;
   public int animStep;
   public static Config config;
   public static byte[] encounterA;
   public static byte[] bagSlots;
   public static byte[] bodySource;
   public static int paintDone;
   public static int scriptState;
   private static String[] scriptLines;
   private static int scriptLineCount;
   private static int scriptLine;
   public static ScriptVar[] variables;
   private static int varSlot;
   private static int varCount;
   private static byte[] extraData;
   public static int cycleCount;
   private int musicVolume;
   public static byte[] questFlags;
   public static byte[] itemBytes;
   public static byte[] extraBytes;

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
         String left = condition.substring(0, pos - 1).trim();
         String right = condition.substring(pos + 2, condition.length()).trim();
         if (opIndex == 0) {
            if (evalComparison(left) && evalComparison(right)) {
               return true;
            }
            return false;
         }
         if (!evalComparison(left) && !evalComparison(right)) {
            return false;
         }
         return true;
      }
      return evalComparison(condition);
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
      for (int i = 0; i < varCount; i++) {
         if (variables[i].name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
            return variables[i].value;
         }
      }
      return -1;
   }

   private static int toInt(String text) {
      return Integer.valueOf(text).intValue();
   }

   // Returns the comma-separated argument at the given 1-based index, skipping the command character.
   private static String getArgument(String command, int index) {
      String args;
      if ((args = new String(command.substring(1, command.length()).trim())).length() <= 0) {
         return null;
      }
      String list;
      return getField(list = new StringBuffer(String.valueOf(args)).append(",").toString(), index, ",");
   }

   /**
    * A variable name yields its value and anything else is parsed as an integer, so non-numeric
    * text throws NumberFormatException.
    */
   private int getIntArgument(String command, int index) {
      String arg;
      if (variableIndex(arg = getArgument(command, index).trim()) >= 0) {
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
               loadScript(dialogScreen, getArgument(command, 1));
               return;
            }
         case '2':
            showNarration(getArgument(command, 1));
            return;
         case '3':
            {
               showTalk(getArgument(command, 1), getArgument(command, 2));
               return;
            }
         case '4':
            {
               addActor(getIntArgument(command, 1), parseDirection(getArgument(command, 2).toLowerCase()),
                     getIntArgument(command, 3), getIntArgument(command, 4), getArgument(command, 5), getArgument(command, 6));
               return;
            }
         case '5':
            hero.face(parseDirection(getArgument(command, 1).toLowerCase()));
            return;
         case '6':
            {
               int actorId;
               findActor(actorId = getIntArgument(command, 1)).direction = (byte) parseDirection(getArgument(command, 2).toLowerCase());
               return;
            }
         case '7':
            resetScene();
            return;
         case '8':
            moveActor(getIntArgument(command, 1), getIntArgument(command, 2));
            return;
         case '9':
            {
               getArgument(command, 1);
               setActorAction(getArgument(command, 2), getIntArgument(command, 3));
               return;
            }
         // Takes the form "name = value" or "name = a op b", where each operand is a variable name
         // or an integer literal. Only one operator is used: the first of + - * / % that appears
         // anywhere in the text.
         case ':':
            {
               // Assignment: name = value, or name = a op b
               String[] operators = {"+", "-", "*", "/", "%"};
               String expression;
               int target = variableIndex(getField(expression = command.substring(1, command.length()), 1, "=").trim());
               // 61 is the character code of '='.
               int equalsPos = expression.indexOf(61);
               int opPos = 0;
               int opIndex = -1;
               for (int i = 0; i < operators.length; i++) {
                  if ((opPos = expression.indexOf(operators[i])) >= 0) {
                     opIndex = i;
                     break;
                  }
               }
               if (opIndex >= 0) {
                  String leftText = expression.substring(equalsPos + 1, opPos).trim();
                  String rightText = expression.substring(opPos + 1, expression.length()).trim();
                  int left;
                  if ((left = getVariable(leftText)) == -1) {
                     left = toInt(leftText);
                  }
                  int right;
                  if ((right = getVariable(rightText)) == -1) {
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
                  variables[target].value = result;
                  return;
               }
               String valueText;
               if (variableIndex(valueText = expression.substring(equalsPos + 1, expression.length()).trim()) >= 0) {
                  variables[target].value = getVariable(valueText);
                  return;
               }
               variables[target].value = toInt(valueText);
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
      ScriptVar variable;
      (variable = new ScriptVar()).name = name;
      variable.value = value;
      variables[varSlot++] = variable;
      varCount++;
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
            source = commonData;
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
         frameCount++;
         stepScript();
         processPendingKey();
         switch (mode) {
            case 1:
               // The logo loads at frame 50. After frame 100 the loop switches to mode 50 with 80
               // ms frames.
               if (frameCount != 4 && frameCount != 5) {
                  if (frameCount == 50) {
                     logoImage = loadImage("/logo.png");
                     break;
                  }
                  if (frameCount > 100) {
                     frameTimes = 80;
                     mode = 50;
                  }
               }
               break;
            case 6:
            case 47:
               handleInput();
               for (int i = 0; i < actorCount; i++) {
                  if (!sprites[i].deadMan && isOnScreen(sprites[i])) {
                     // Only actors of kind 20 or more receive effects, and they chase the hero
                     // every second frame.
                     if (sprites[i].kind >= 20) {
                        for (int j = 0; j < effectCount; j++) {
                           if (effects[j] != null) {
                              effects[j].applyTo(sprites[i]);
                           }
                        }
                     }
                     if (sprites[i].kind >= 20 && frameCount % 2 == 0) {
                        chasePlayer(sprites[i]);
                     }
                     attackEnemies(sprites[i]);
                  }
               }
               for (int i = 0; i < effectCount; i++) {
                  if (effects[i] != null) {
                     if (effects[i].finished) {
                        // Finished effects leave a null slot without lowering effectCount, which
                        // is why every loop over effects checks for null.
                        effects[i] = null;
                     } else {
                        if (effects[i].fixedPosition) {
                           effects[i].update();
                        }
                        // Kinds 101 and above become fixed once their origin is within 30 px
                        // horizontally and 40 px vertically of the hero's position plus offset.
                        // Fixed effects are then updated every frame.
                        if (effects[i].kind >= 101 && Math.abs(effects[i].originX - hero.x - hero.offsetX) < 30
                              && Math.abs(effects[i].originY - hero.y - hero.offsetY) < 40) {
                           effects[i].fixedPosition = true;
                        }
                     }
                  }
               }
               musicVolume++;
               // Both counters reset when musicVolume passes (cycleCount + 1) * 37, for example
               // after 37 frames when cycleCount is 0.
               if (musicVolume > (cycleCount + 1) * 37) {
                  musicVolume = 0;
                  cycleCount = 0;
               }
               // Slowly regenerate the hero's points
               if (frameCount % 101 == 0) {
                  if (hero.hp < hero.maxHp) {
                     hero.hp++;
                  }
                  if (hero.mp < hero.maxMp) {
                     hero.mp++;
                  }
               }
               if (mode == 47) {
                  paused++;
                  // Every 11th paused frame shows a hint, and helpIndex cycles from 0 to 10.
                  if (paused % 11 == 0 && config.showHints) {
                     showHelp(helpIndex);
                     if (helpIndex < 10) {
                        helpIndex++;
                        break;
                     }
                     helpIndex = 0;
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
         while (paintDone == 0) {
            Thread.yield();
         }
         paintDone = 0;
         // Pads each frame to at least frameTimes milliseconds. Longer frames are not shortened.
         while (System.currentTimeMillis() - startTime < frameTimes) {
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
    * Deleting the store first means the reopened store is normally empty, so the data is added as
    * a new record and recordId is updated.
    */
   private void saveRecord() {
      try {
         RecordStore.deleteRecordStore("HWRMS");
      } catch (RecordStoreException e) {
         System.out.println("delete RMS failure");
      }
      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos;
         (dos = new DataOutputStream(baos)).writeInt(variables[2].value);
         dos.writeInt(variables[3].value);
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
         dos.writeInt(encounterA.length);
         for (int i = 0; i < encounterA.length; i++) {
            dos.writeByte(encounterA[i]);
            // Each equipment byte is followed by column 6 of its item row. Item id n uses row n-1,
            // and id 0 uses row 0.
            dos.writeByte(itemTable[encounterA[i] > 0 ? encounterA[i] - 1 : (int) encounterA[i]][6]);
         }
         dos.writeInt(bagSlots.length);
         for (int i = 0; i < bagSlots.length; i++) {
            dos.writeByte(bagSlots[i]);
            dos.writeByte(itemTable[bagSlots[i] > 0 ? bagSlots[i] - 1 : (int) bagSlots[i]][6]);
         }
         dos.writeInt(bodySource.length);
         for (int i = 0; i < bodySource.length; i++) {
            dos.writeByte(bodySource[i]);
         }
         dos.writeInt(extraData.length);
         for (int i = 0; i < extraData.length; i++) {
            dos.writeByte(extraData[i]);
         }
         dos.writeInt(questFlags.length);
         for (int i = 0; i < questFlags.length; i++) {
            dos.writeByte(questFlags[i]);
         }
         dos.writeInt(itemBytes.length);
         for (int i = 0; i < itemBytes.length; i++) {
            dos.writeByte(itemBytes[i]);
         }
         dos.writeInt(extraBytes.length);
         for (int i = 0; i < extraBytes.length; i++) {
            dos.writeByte(extraBytes[i]);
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
}
