import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

  public String title;
  public byte mode;
  public String message2;
  public Image background;
  public byte level;
  public static byte difficulty3 = 1;
  public int score;
  public boolean dirty;
  public static int recordId = 0;
  public static Player[] players;
  public static boolean soundOn;
  public static Image bgImage;
  public static Image frameImage;
  public static Graphics screenGraphics;
  public static Graphics bufferGraphics;
  public static String titleText;
  public static String clanName;
  public static String hintText;
  public static String noRecordText = "\u6ca1\u6709\u8bb0\u5f55";
  public static String statusText;
  public static String warningText;
  public static String importMenu[];
  public static String dialogOptions[];
  public static final String itemNames[];
  public static final String menuItems[];
  public static final String buttonLabels[];
  public static final String equipLabels[];
  public static final String itemNames2[];
  public static final String attrLabels[];
  public static final String bonusLabels[];
  public static final String npcNames[];
  public static String currentTexts[];
  public static final String itemTable[][];
  public static final byte dataT[];
  public static final byte dataU[];
  public static byte statTable[][];
  private byte costTable[][];
  public static final String dialogGrid[][];
  public static byte armState;
  public static byte armMode;
  public static byte phase;
  public static int screenWidth;
  public static int screenHeight;
  public static Random random;
  public static Image bulletImages[];
  public static Image birdImage;
  public static Image arrowImage;
  public static Image armImage;
  public static Image moneyImage;
  public static Image armImageAlt;
  public static Image iconFrames[];
  public static Actor hero;
  public static int actorCount;
  public static int effectCount;
  public static Actor actors[];
  public static SkillEffect effects[];
  public int mapCols;
  public int mapRows;
  public int tileWidth;
  public int tileHeight;
  public AudioManager bannerSprite;
  public AudioManager bossSprite;
  public AudioManager bootBox;
  public AudioManager armSprite;
  public static final byte skillIdTable[][];
  public static final byte attrIndexTable[];
  public static byte[] armFrames;
  public static byte[] bagSlots;
  public static byte[] armSlots;
  public static byte[] bodySource;
  public static byte[] bankSlots;
  private static byte byteBufferC[];
  private static byte byteBufferD[];
  public static int columnIndex;
  public static int columnStride;
  public static int cursorB;
  public static int pageOffsetB;
  public static int endingIndex;
  public static Actor2[] heroes;
  private byte animFrames[];
  private byte backgroundFrames[];
  public static int cycleCount;
  public static boolean gameOver;
  private int musicVolume;
  public static byte difficulty2;
  public static byte[] questFlags;

  /**
   * Only actor id 0 in state 2 deals damage here. Ids 1 to 19, inactive actors and a finished game
   * return at once. Targets must have id 0 or id 20 and above, must be on screen, and must not be
   * in state 6.
   */
  private void attackEnemies(final Actor master) {
    if ((master.id > 0 && master.id < 20) || master.inactive || gameOver) {
      return;
    }
    // 默认本次攻击没有伤到人
    int flag = 0;
    if (master.id == 0 && master.state == 2) { // 攻击状态
      // Each branch that lands a hit returns, so at most one target is hit per call.
      for (int j = 0; j < actorCount; j++) { // 测试一些对象
        int eHurt = 0;
        if (actors[j] != master && actors[j].state != 6 && isOnScreen(actors[j])) {
          switch (master.facing) {
            case 5: // 根据面向方向和碰撞矩形判断攻击是否命中目标
            case 8:
              if (master.facing == 5) {
                if (Math.abs((actors[j].x + actors[j].offsetX) + actors[j].extraX - (master.x + master.offsetX)) < 10
                    && (actors[j].hitsAt(master.x - 25, master.y - 3)
                        || (actors[j].hitsAt(master.x - 25 + master.width, master.y - 3))
                        || (actors[j].hitsAt(master.x - 25 + master.width / 2, master.y - 3))
                        || (actors[j].hitsAt(master.x - 25 + master.width / 2, master.y + master.height / 3 - 3)))
                    && ((actors[j].id == 0) || (actors[j].id >= 20))) {
                  int deta2 = master.attack - actors[j].defense;
                  // 防止伤害过低
                  if (deta2 <= 0) {
                    // When attack does not exceed defense, damage is replaced by a random 10 to
                    // 19: the unsigned shift keeps the value non-negative, so the remainder is 0
                    // to 9. For example, attack 30 against defense 45 gives -15, which becomes 10
                    // to 19.
                    deta2 = (random.nextInt() >>> 1) % 10 + 10;
                  }
                  actors[j].hp = actors[j].hp - deta2;
                  eHurt = 1;
                }
              } else if (Math.abs(master.x + master.offsetX + master.extraX - actors[j].x - actors[j].offsetX) < 8
                  || Math.abs(master.x + master.offsetX - actors[j].x - actors[j].offsetX) < 5) {
                if ((actors[j].hitsAt(master.x, master.y + master.height + 3)
                    || (actors[j].hitsAt(master.x + master.width, master.y + 3 + master.height))
                    || (actors[j].hitsAt(master.x + master.width / 2, master.y + master.height + 3))
                    || (actors[j].hitsAt(master.x + master.width / 2, master.y + master.height * 2 / 3 + 3)))
                    && ((actors[j].id == 0) || (actors[j].id >= 20))) {
                  int deta2 = master.attack - actors[j].defense;
                  // 防止伤害过低
                  if (deta2 <= 0) {
                    deta2 = (random.nextInt() >>> 1) % 10 + 10;
                  }
                  actors[j].hp -= deta2;
                  eHurt = 1;
                }
              }
              break;
            case 6:
            case 7:
              if (master.facing == 7) {
                if (((master.offsetY + master.y < actors[j].y + actors[j].offsetY
                    && Math.abs(master.offsetY + master.y - actors[j].y - actors[j].offsetY) < 14)
                    || (master.offsetY + master.y > actors[j].y + actors[j].offsetY
                        && Math.abs(master.offsetY + master.y - actors[j].y - actors[j].offsetY) < 7))
                    && (actors[j].hitsAt(master.x - 10, master.y)
                        || (actors[j].hitsAt(master.x - 10, master.y + master.height / 2))
                        || (actors[j].hitsAt(master.x - 10, master.y + master.height)))
                    && ((actors[j].id == 0) || (actors[j].id >= 20))) {
                  int deta2 = master.attack - actors[j].defense;
                  // 防止伤害过低
                  if (deta2 <= 0) {
                    deta2 = (random.nextInt() >>> 1) % 10 + 10;
                  }
                  actors[j].hp -= deta2;
                  eHurt = 1;
                }
              } else {
                if ((master.offsetY + master.y <= actors[j].y + actors[j].offsetY
                    && Math.abs(master.offsetY + master.y - actors[j].y - actors[j].offsetY) < 14)
                    || (master.offsetY + master.y > actors[j].y + actors[j].offsetY
                        && Math.abs(master.offsetY + master.y - actors[j].y - actors[j].offsetY) < 14)) {
                  if ((actors[j].hitsAt(master.x + master.width + 10, master.y)
                      || (actors[j].hitsAt(master.x + master.width + 10, master.y + master.height / 2))
                      || (actors[j].hitsAt(master.x + master.width + 10, master.y + master.height)))
                      && ((actors[j].id == 0) || (actors[j].id >= 20))) {
                    int deta2 = master.attack - actors[j].defense;
                    if (deta2 <= 0) {
                      deta2 = (random.nextInt() >>> 1) % 10 + 10;
                    }
                    actors[j].hp -= deta2;
                    eHurt = 1;
                  }
                }
              }
              break;
            default:
              break;
          }
          // 攻击到的情况，执行后续效果
          if (eHurt != 0) {
            // 命中后击退目标，移动受阻则恢复原坐标
            if ((actors[j].hp > 0) && (actors[j].x > 0) && (actors[j].x + actors[j].width < mapCols * tileWidth - tileWidth)
                && (actors[j].y > 0) && (actors[j].y + actors[j].height < mapRows * tileHeight - tileHeight)) {
              // 暂存原来坐标的位置，可能存在碰撞发生后回退的情况
              int tempX = actors[j].x;
              int tempY = actors[j].y;
              int masterX = master.x;
              int masterY = master.y;
              // The push direction follows the attacker's facing. Each case moves the target two
              // pixels on its main axis and one pixel on the other.
              switch (master.facing) {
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
              if (!canMove(master)) {
                master.x = masterX;
                master.y = masterY;
              }
            }
            if (actors[j].hp < 0) {
              // 目标死亡：设置死亡动作并发放奖励
              actors[j].hp = 0;
              actors[j].setAction((byte) 6);
              giveBoxReward(actors[j]);
              // 击败BOSS逻辑
              if (actors[j].id == 22 && questFlags[0] == 0 && heroes[2].questStep == 4) {
                questFlags[0] = 1;
                showTip(7);
                return;
              }
              if (actors[j].id == 25 && questFlags[0] == 1 && questFlags[1] == 0 && heroes[2].questStep == 11) {
                questFlags[1] = 1;
                showTip(9);
                return;
              }
              // questFlags[2] must already be 1 here; this method never sets it.
              if (actors[j].id == 26 && questFlags[2] == 1 && questFlags[3] == 0 && heroes[2].questStep == 12) {
                questFlags[3] = 1;
                System.out.println("shasi");
                showTip(11);
                setTaskText(5);
                return;
              }
              if (actors[j].id == 28) {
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
                  actors[j].setAction((byte) 5);
                }
              }
              cycleCount++;
              // This derives from the running hit count. For example, the third hit gives 111.
              musicVolume = cycleCount * 37;
              return;
            }
          }
        }
      }
    }
  }

  public final void giveBoxReward(Actor actor2) {
    // 打怪增加经验
    hero.exp += (actor2.attack >> 3) + randomBelow(10);
    // This picks one of five outcomes. Values 0 to 2 give gold, a store item or a bag item, and 3
    // or 4 give nothing. Math.abs leaves Integer.MIN_VALUE negative, and that case also gives
    // nothing.
    int i = Math.abs(random.nextInt()) % 5;
    int flag = 0;

    if (i == 0) {
      hero.gold = hero.gold + actor2.attack / 10 + randomBelow(3);
      hero.message = new StringBuffer("\u5f97\u5230\u91d1\u5e01 ").append(actor2.attack / 10).toString();
      showTip(1000);
    } else if (i == 1) {
      int j = Math.abs(random.nextInt()) % dataU.length;
      // Item ids are stored plus one, so that 0 can mark an empty slot, as loadMapRow writes.
      boolean storeGet = addToStore((byte)(dataU[j] + 1));
      if (storeGet) {
        hero.message = new StringBuffer("\u5f97\u5230").append(dialogGrid[dataU[j]][0]).toString();
      } else {
        hero.message = new StringBuffer("\u7bb1\u5b50\u5df2\u6ee1\uff01").toString();
      }
      showTip(1000);
    } else if (i == 2) {
      int k = Math.abs(random.nextInt()) % dataT.length;
      addToBag((byte) (dataT[k] + 1));
      hero.message = new StringBuffer("\u5f97\u5230").append(itemTable[dataT[k]][1]).toString();
      showTip(1000);
    }
    // The level check runs after every kill, whether or not a drop was given.
    if (checkLevelClear(hero.level)) {
      flag = 1;
      difficulty2 = 10;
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
    boolean flag2 = false;
    for (int k = 0; k < effectCount; k++) {
      if (effects[k] == null) {
        effects[k] = effect;
        flag2 = true;
        break;
      }
    }
    if (!flag2) {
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
    // Indices below 100 are player skills, which read width from costTable column 1 and MP cost
    // from column 3. Indices of 100 and above are scripted effects at fixed map positions, with
    // width 0 and no MP cost.
    if (skillIndex < 100) {
      width = costTable[skillIndex][1];
    }
    // 创建技能动画或效果
    switch (skillIndex) {
      // Only facings 5 to 8 place an effect. For any other facing, or an index with no case,
      // nothing is added, but a skill below 100 still costs MP.
      case 0:
        if (hero.facing == 7) {
          addEffect(new SkillEffect(birdImage, hero.x - 20, hero.y - 35, width, skillIndex, 0));
        } else if (hero.facing == 6) {
          addEffect(new SkillEffect(birdImage, hero.x + 15, hero.y - 50, width, skillIndex, 0));
        } else if (hero.facing == 5) {
          addEffect(new SkillEffect(birdImage, hero.x - 35, hero.y - 60, width, skillIndex, 0));
        } else if (hero.facing == 8) {
          addEffect(new SkillEffect(birdImage, hero.x + 20, hero.y - 30, width, skillIndex, 0));
        }
        break;
      case 1:
        if (hero.facing == 7) {
          addEffect(new SkillEffect(birdImage, hero.x - 20, hero.y, width, skillIndex, 0));
        } else if (hero.facing == 6) {
          addEffect(new SkillEffect(birdImage, hero.x + 50, hero.y - 30, width, skillIndex, 0));
        } else if (hero.facing == 5) {
          addEffect(new SkillEffect(birdImage, hero.x - 30, hero.y - 30, width, skillIndex, 0));
        } else if (hero.facing == 8) {
          addEffect(new SkillEffect(birdImage, hero.x + 40, hero.y, width, skillIndex, 0));
        }
        break;
      case 2:
      case 8:
      case 11:
        if (hero.facing == 7) {
          addEffect(new SkillEffect(birdImage, hero.x - 50, hero.y - 60, width, skillIndex, 0));
        } else if (hero.facing == 6) {
          addEffect(new SkillEffect(birdImage, hero.x + 20, hero.y - 90, width, skillIndex, 0));
        } else if (hero.facing == 5) {
          addEffect(new SkillEffect(birdImage, hero.x - 60, hero.y - 90, width, skillIndex, 0));
        } else if (hero.facing == 8) {
          addEffect(new SkillEffect(birdImage, hero.x + 36, hero.y - 71, width, skillIndex, 0));
        }
        break;
      case 3:
      // These use the same offsets as skill 0.
      case 4:
      case 5:
        if (hero.facing == 7) {
          addEffect(new SkillEffect(birdImage, hero.x - 20, hero.y - 35, width, skillIndex, 0));
        } else if (hero.facing == 6) {
          addEffect(new SkillEffect(birdImage, hero.x + 15, hero.y - 50, width, skillIndex, 0));
        } else if (hero.facing == 5) {
          addEffect(new SkillEffect(birdImage, hero.x - 35, hero.y - 60, width, skillIndex, 0));
        } else if (hero.facing == 8) {
          addEffect(new SkillEffect(birdImage, hero.x + 20, hero.y - 30, width, skillIndex, 0));
        }
        break;
      case 6:
        if (hero.facing == 7) {
          addEffect(new SkillEffect(birdImage, hero.x - 20, hero.y, width, skillIndex, 0));
        } else if (hero.facing == 6) {
          addEffect(new SkillEffect(birdImage, hero.x + 50, hero.y - 40, width, skillIndex, 0));
        } else if (hero.facing == 5) {
          addEffect(new SkillEffect(birdImage, hero.x - 40, hero.y - 50, width, skillIndex, 0));
        } else if (hero.facing == 8) {
          addEffect(new SkillEffect(birdImage, hero.x + 50, hero.y, width, skillIndex, 0));
        }
        break;
      case 7:
        // These are the skill 0 offsets moved 20 pixels down.
        if (hero.facing == 7) {
          addEffect(new SkillEffect(birdImage, hero.x - 20, hero.y - 35 + 20, width, skillIndex, 0));
        } else if (hero.facing == 6) {
          addEffect(new SkillEffect(birdImage, hero.x + 15, hero.y - 50 + 20, width, skillIndex, 0));
        } else if (hero.facing == 5) {
          addEffect(new SkillEffect(birdImage, hero.x - 35, hero.y - 60 + 20, width, skillIndex, 0));
        } else if (hero.facing == 8) {
          addEffect(new SkillEffect(birdImage, hero.x + 20, hero.y - 30 + 20, width, skillIndex, 0));
        }
        break;
      case 9:
      case 10:
      case 12:
        if (hero.facing == 7) {
          addEffect(new SkillEffect(birdImage, hero.x - 20, hero.y - 70, width, skillIndex, 0));
        } else if (hero.facing == 6) {
          addEffect(new SkillEffect(birdImage, hero.x, hero.y - 100, width, skillIndex, 0));
        } else if (hero.facing == 5) {
          addEffect(new SkillEffect(birdImage, hero.x - 30, hero.y - 100, width, skillIndex, 0));
        } else if (hero.facing == 8) {
          addEffect(new SkillEffect(birdImage, hero.x + 40, hero.y - 70, width, skillIndex, 0));
        }
        break;
      case 101:
        birdImage = loadImage("/bird0.png");
        addEffect(new SkillEffect(birdImage, 384, 272, 0, skillIndex, 0));
        break;
      case 102:
        birdImage = loadImage("/bird0.png");
        addEffect(new SkillEffect(birdImage, 32, 320, 0, skillIndex, 0));
        break;
    }
    // 如果是释放技能，消耗MP
    if (skillIndex < 100) {
      // MP is taken even when no effect was added, and no lower bound is checked here.
      hero.mp -= costTable[skillIndex][3];
    }
  }

  private void showBanner(String message, int command) {
    // The banner starts one screen width to the left, so it enters from off screen. Text is
    // wrapped to screenWidth minus 45.
    bannerSprite = new AudioManager(bulletImages, wrapText(message, screenWidth - 45), -screenWidth, screenHeight, 0,
        screenHeight, 0, 0, 20, (byte) 0);
    // A nonzero command loads an image named after it; for example, 3 loads "/3.png". Zero falls
    // back to arrowImage.
    if (command != 0) {
      bannerSprite.image = loadImage(new StringBuffer("/").append(command).append(".png").toString());
    } else {
      bannerSprite.image = arrowImage;
    }
    bannerSprite.timer = 0;
    // The banner sets phase 8 and menu phase 4 together.
    phase = 8;
    setMenuPhase(4);
  }

  private static void setMenuPhase(int menuPhase) {
    endingIndex = menuPhase;
  }

  private static void setMode(int mode) {
    // The cast to byte wraps values above 127.
    phase = (byte) mode;
  }

  private void initLevel(final int stage) {
    // Cursors and offsets are reset before any frames or map rows are loaded, because the loaders
    // read from offset 0.
    armState = 0;
    columnStride = 0;
    columnIndex = 0;
    pageOffsetB = 0;
    cursorB = 0;
    // Stage 0 fills armSlots from bodySource and uses phase 22. Every other stage fills armFrames
    // from bagSlots and uses phase 23. armMode always mirrors the chosen phase.
    if (stage == 0) {
      armSlots = new byte[6];
      loadBodyFrames(0);
      loadMapRow(0);
      armImage = loadImage("/arm.png");
      phase = 22;
      armMode = phase;
    } else {
      armFrames = new byte[6];
      loadArmFrames(0);
      loadStageMap(0);
      armImage = armImageAlt;
      phase = 23;
      armMode = phase;
    }
    moneyImage = loadImage("/money.png");
    // The box starts one screen height above the view.
    bootBox = new AudioManager(iconFrames, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
    bootBox.setOffsetY(-6);
  }

  private void initSpecialLevel() {
    columnStride = 0;
    columnIndex = 0;
    pageOffsetB = 0;
    cursorB = 0;
    armFrames = new byte[6];
    loadArmFrames(0);
    loadStageMap(0);
    armImage = armImageAlt;
    armSprite = new AudioManager(iconFrames, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
    armSprite.setOffsetY(-6);
    // bossSprite must already exist. Its stage and the global phase are both set to 31.
    bossSprite.stage = phase = 31;
  }

  /**
   * This copies armFrames.length bytes from bagSlots starting at offset. bagSlots must hold at
   * least offset plus 6 entries.
   */
  private static void loadArmFrames(final int offset) {
    for (int i = 0; i < armFrames.length; i++) {
      armFrames[i] = bagSlots[offset + i];
    }
  }

  /**
   * The same copy rule applies here: bodySource must reach offset plus armSlots.length.
   */
  private static void loadBodyFrames(final int offset) {
    for (int i = 0; i < armSlots.length; i++) {
      armSlots[i] = bodySource[offset + i];
    }
  }

  /**
   * byteBufferD must reach offset plus byteBufferC.length.
   */
  private static void loadTileFrames(final int offset) {
    for (int i = 0; i < byteBufferC.length; i++) {
      byteBufferC[i] = byteBufferD[offset + i];
    }
  }

  /**
   * animFrames must reach offset plus backgroundFrames.length.
   */
  private void loadBackgroundFrames(final int offset) {
    for (int i = 0; i < backgroundFrames.length; i++) {
      backgroundFrames[i] = animFrames[offset + i];
    }
  }

  /**
   * Slots past the end of attrIndexTable are padded with 0, so a short table leaves empty slots
   * instead of failing.
   */
  private static void loadMapRow(final int offset) {
    for (int i = 0; i < bankSlots.length; i++) {
      if (i + offset < attrIndexTable.length) {
        bankSlots[i] = (byte) (attrIndexTable[i + offset] + 1);
      } else {
        bankSlots[i] = 0;
      }
    }
  }

  private static void loadStageMap(final int offset) {
    int index = 0;
    // Heroes above level 5 read row 1 of skillIdTable; all others read row 0. The same zero
    // padding applies past the end of the row.
    if (hero.level > 5) {
      index = 1;
    }
    for (int i = 0; i < bankSlots.length; i++) {
      if (i + offset < skillIdTable[index].length) {
        bankSlots[i] = (byte) (skillIdTable[index][i + offset] + 1);
      } else {
        bankSlots[i] = 0;
      }
    }
  }

}
