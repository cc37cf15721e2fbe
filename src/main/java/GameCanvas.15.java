import java.util.Random;
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
  public String title;
  public byte animMode;
  public String message2;
  public int score;
  public static int recordId = 0;
  public static String titleText;
  public static String clanName;
  public static String hintText;
  public static String noRecordText = "\u6ca1\u6709\u8bb0\u5f55";
  public static String statusText;
  public static String errorText;
  public static String infoText;
  public static String warningText;
  public static String[] dialogOptions;
  public static String[] importMenu;
  public static final String[] equipSlotNames;
  public static final String[] itemNames;
  /**
   * Rows are indexed by item id minus 1. Column 0 is the type (0 to 3), 1 maxHp, 2 attack, 3
   * defense, 4 agility, 5 price, and 6 the upgrade count that also serves as the level
   * requirement.
   */
  public static byte[][] statTable;
  /**
   * Column 4 is the skill point cost charged in confirmAction.
   */
  private byte[][] costTable;
  /**
   * Rows are indexed by item id minus 1. Column 0 is the effect type, 1 the hp amount, 4 the mp
   * amount and 5 the price.
   */
  public static final int[][] equipTable;
  public static byte shopMode;
  public static byte phase;
  public static byte gameState;
  public static Random random;
  public static Actor hero;
  /**
   * Holds the equipped item id for each type from statTable column 0, with 0 meaning nothing
   * equipped.
   */
  public static byte[] encounterA;
  public static byte[] armFrames;
  /**
   * Holds 1-based item ids with 0 marking a free slot, as bodySource does.
   */
  public static byte[] bagSlots;
  public static byte[] itemView;
  public static byte[] bodySource;
  public static byte[] shopStock;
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
  private byte slotCursor;
  private byte slotScroll;
  private byte[] skillSlots;
  private static byte[] learnedSkills;
  public static byte restoreResult;

  // Upgrades the item paired with item 8; the chance of success drops with the item's upgrade level.
  private void resolveTurn() {
    int p = 0;
    if (byteBufferC[0] == 0 || byteBufferC[1] == 0) {
      showMessage(8);
      phase = (byte) 31;
      return;
    }
    // Exactly one of the two slots must hold item id 8. Both being 8 gives message 9, and neither
    // gives message 8.
    if (byteBufferC[0] == 8 || byteBufferC[1] == 8) {
      if (byteBufferC[0] != 8 || byteBufferC[1] != 8) {
        for (int i = 0; i < 2; i++) {
          if (byteBufferC[i] == 8) {
            p = i;
            break;
          }
        }
        // Column 6 of the upgraded row is its upgrade count. placeCard also reads it as the
        // minimum hero level, so each success raises the level needed to equip the item by one.
        // The row belongs to the item id, so every copy of that id changes together.
        if (statTable[byteBufferC[1 - p] - 1][6] == 0) {
          // These are two separate draws. The first is even for 5 of the values 0..9 and the
          // second is a multiple of 3 for 4 of them, so at count 0 success is 1 - 0.5 * 0.6 = 70%.
          if (randomBelow(10) % 2 == 0 || randomBelow(10) % 3 == 0) {
            if (statTable[byteBufferC[1 - p] - 1][0] == 0) {
              // Entries are bytes, so each += is narrowed back to the byte range.
              statTable[byteBufferC[1 - p] - 1][1] += 3;
              statTable[byteBufferC[1 - p] - 1][3] += 3;
              statTable[byteBufferC[1 - p] - 1][4] += 5;
              statTable[byteBufferC[1 - p] - 1][5] += 10;
              statTable[byteBufferC[1 - p] - 1][6] += 1;
            } else {
              if (statTable[byteBufferC[1 - p] - 1][0] == 1) {
                statTable[byteBufferC[1 - p] - 1][2] += 5;
                statTable[byteBufferC[1 - p] - 1][5] += 10;
                statTable[byteBufferC[1 - p] - 1][6] += 1;
              } else {
                if (statTable[byteBufferC[1 - p] - 1][0] == 2) {
                  statTable[byteBufferC[1 - p] - 1][1] += 5;
                  statTable[byteBufferC[1 - p] - 1][3] += 5;
                  statTable[byteBufferC[1 - p] - 1][4] += 5;
                  statTable[byteBufferC[1 - p] - 1][5] += 20;
                  statTable[byteBufferC[1 - p] - 1][6] += 1;
                } else {
                  if (statTable[byteBufferC[1 - p] - 1][0] == 3) {
                    statTable[byteBufferC[1 - p] - 1][1] += 3;
                    statTable[byteBufferC[1 - p] - 1][3] += 3;
                    statTable[byteBufferC[1 - p] - 1][4] += 5;
                    statTable[byteBufferC[1 - p] - 1][5] += 20;
                    statTable[byteBufferC[1 - p] - 1][6] += 1;
                  }
                }
              }
            }
          } else {
            // A failure at count 0 only consumes item 8 and leaves the count as it is.
            byteBufferC[p] = 0;
            byteBufferD[p] = 0;
            showMessage(9);
            return;
          }
        } else {
          if (statTable[byteBufferC[1 - p] - 1][6] == 1) {
            // Success is 50% at count 1, and a failure lowers the count back to 0.
            if (randomBelow(10) % 2 == 0) {
              if (statTable[byteBufferC[1 - p] - 1][0] == 0) {
                statTable[byteBufferC[1 - p] - 1][1] += 3;
                statTable[byteBufferC[1 - p] - 1][3] += 3;
                statTable[byteBufferC[1 - p] - 1][4] += 5;
                statTable[byteBufferC[1 - p] - 1][5] += 10;
                statTable[byteBufferC[1 - p] - 1][6] += 1;
              } else {
                if (statTable[byteBufferC[1 - p] - 1][0] == 1) {
                  statTable[byteBufferC[1 - p] - 1][2] += 5;
                  statTable[byteBufferC[1 - p] - 1][5] += 10;
                  statTable[byteBufferC[1 - p] - 1][6] += 1;
                } else {
                  if (statTable[byteBufferC[1 - p] - 1][0] == 2) {
                    statTable[byteBufferC[1 - p] - 1][1] += 5;
                    statTable[byteBufferC[1 - p] - 1][3] += 5;
                    statTable[byteBufferC[1 - p] - 1][4] += 5;
                    statTable[byteBufferC[1 - p] - 1][5] += 20;
                    statTable[byteBufferC[1 - p] - 1][6] += 1;
                  } else {
                    if (statTable[byteBufferC[1 - p] - 1][0] == 3) {
                      statTable[byteBufferC[1 - p] - 1][1] += 3;
                      statTable[byteBufferC[1 - p] - 1][3] += 3;
                      statTable[byteBufferC[1 - p] - 1][4] += 5;
                      statTable[byteBufferC[1 - p] - 1][5] += 20;
                      statTable[byteBufferC[1 - p] - 1][6] += 1;
                    }
                  }
                }
              }
            } else {
              byteBufferC[p] = 0;
              byteBufferD[p] = 0;
              statTable[byteBufferC[1 - p] - 1][6] -= 1;
              showMessage(9);
              return;
            }
          } else {
            if (statTable[byteBufferC[1 - p] - 1][6] == 2) {
              // Success is 40% at count 2, since 0, 3, 6 and 9 are the multiples of 3 in 0..9.
              if (randomBelow(10) % 3 == 0) {
                if (statTable[byteBufferC[1 - p] - 1][0] == 0) {
                  statTable[byteBufferC[1 - p] - 1][1] += 3;
                  statTable[byteBufferC[1 - p] - 1][3] += 3;
                  statTable[byteBufferC[1 - p] - 1][4] += 5;
                  statTable[byteBufferC[1 - p] - 1][5] += 10;
                  statTable[byteBufferC[1 - p] - 1][6] += 1;
                } else {
                  if (statTable[byteBufferC[1 - p] - 1][0] == 1) {
                    statTable[byteBufferC[1 - p] - 1][2] += 5;
                    statTable[byteBufferC[1 - p] - 1][5] += 10;
                    statTable[byteBufferC[1 - p] - 1][6] += 1;
                  } else {
                    if (statTable[byteBufferC[1 - p] - 1][0] == 2) {
                      statTable[byteBufferC[1 - p] - 1][1] += 5;
                      statTable[byteBufferC[1 - p] - 1][3] += 5;
                      statTable[byteBufferC[1 - p] - 1][4] += 5;
                      statTable[byteBufferC[1 - p] - 1][5] += 20;
                      statTable[byteBufferC[1 - p] - 1][6] += 1;
                    } else {
                      if (statTable[byteBufferC[1 - p] - 1][0] == 3) {
                        statTable[byteBufferC[1 - p] - 1][1] += 3;
                        statTable[byteBufferC[1 - p] - 1][3] += 3;
                        statTable[byteBufferC[1 - p] - 1][4] += 5;
                        statTable[byteBufferC[1 - p] - 1][5] += 20;
                        statTable[byteBufferC[1 - p] - 1][6] += 1;
                      }
                    }
                  }
                }
              } else {
                byteBufferC[p] = 0;
                byteBufferD[p] = 0;
                statTable[byteBufferC[1 - p] - 1][6] -= 1;
                showMessage(9);
                return;
              }
            } else {
              // At count 3 or more the attempt always fails and lowers the count by one.
              byteBufferC[p] = 0;
              byteBufferD[p] = 0;
              statTable[byteBufferC[1 - p] - 1][6] -= 1;
              showMessage(9);
              return;
            }
          }
        }
        // Item 8 is consumed even when column 0 is not 0 to 3 and no stat changed. phase is left
        // as it is; only an invalid pair sets phase 31.
        byteBufferC[p] = 0;
        byteBufferD[p] = 0;
        showMessage(10);
        return;
      }
      showMessage(9);
      phase = (byte) 31;
      return;
    }
    showMessage(8);
    phase = (byte) 31;
  }

  private static int randomBelow(int max) {
    // The unsigned shift clears the sign bit so the remainder lies in 0..max-1, and
    // randomBelow(10) gives 0..9.
    if (max > 0) return ((random.nextInt() >>> 1) % max);
    // For max below zero the result keeps the sign of nextInt, from max+1 to -max-1. A max of 0
    // throws ArithmeticException.
    return random.nextInt() % (-max);
  }

  // Handles the answer to the confirmation dialog of the current state.
  private void confirmAction() {
    switch (gameState) {
      case 4:
        if (buttonFocus == 0) {
          // Learning a skill: the first skill of each row of three has no prerequisite.
          if (cursor2 < 6) {
            // Message 12 means already learned and 13 a missing prerequisite; both leave gameState
            // as it is. Message 11 means too few points and sets state 5, and message 14 means
            // learned and sets state 7.
            if (cursor2 == 3) {
              if (learnedSkills[cursor2] == 1) {
                showMessage(12);
                return;
              }
              if (hero.skillPoints >= costTable[cursor2][4]) {
                learnedSkills[cursor2] = 1;
                hero.skillPoints -= costTable[cursor2][4];
                showMessage(14);
                gameState = 7;
                return;
              }
              showMessage(11);
              gameState = 5;
              return;
            }
            if (learnedSkills[cursor2] == 1) {
              showMessage(12);
              return;
            }
            if (learnedSkills[cursor2 - 1] == 0) {
              showMessage(13);
              return;
            }
            if (hero.skillPoints >= costTable[cursor2][4]) {
              learnedSkills[cursor2] = 1;
              hero.skillPoints -= costTable[cursor2][4];
              showMessage(14);
              gameState = 7;
              return;
            }
            showMessage(11);
            gameState = 5;
            return;
          }
          if (cursor2 < 9) {
            if (cursor2 == 6) {
              if (learnedSkills[cursor2] == 1) {
                showMessage(12);
                return;
              }
              if (hero.skillPoints >= costTable[cursor2][4]) {
                learnedSkills[cursor2] = 1;
                hero.skillPoints -= costTable[cursor2][4];
                showMessage(14);
                gameState = 7;
                return;
              }
              showMessage(11);
              gameState = 5;
              return;
            }
            if (learnedSkills[cursor2] == 1) {
              showMessage(12);
              return;
            }
            if (learnedSkills[cursor2 - 1] == 0) {
              showMessage(13);
              return;
            }
            if (hero.skillPoints >= costTable[cursor2][4]) {
              learnedSkills[cursor2] = 1;
              hero.skillPoints -= costTable[cursor2][4];
              showMessage(14);
              gameState = 7;
              return;
            }
            showMessage(11);
            gameState = 5;
            return;
          }
          if (cursor2 < 12) {
            if (cursor2 == 9) {
              if (learnedSkills[cursor2] == 1) {
                showMessage(12);
                return;
              }
              if (hero.skillPoints >= costTable[cursor2][4]) {
                learnedSkills[cursor2] = 1;
                hero.skillPoints -= costTable[cursor2][4];
                showMessage(14);
                gameState = 7;
                return;
              }
              showMessage(11);
              gameState = 5;
              return;
            }
            if (learnedSkills[cursor2] == 1) {
              showMessage(12);
              return;
            }
            if (learnedSkills[cursor2 - 1] == 0) {
              showMessage(13);
              return;
            }
            if (hero.skillPoints >= costTable[cursor2][4]) {
              learnedSkills[cursor2] = 1;
              hero.skillPoints -= costTable[cursor2][4];
              showMessage(14);
              gameState = 7;
              return;
            }
            showMessage(11);
            gameState = 5;
            return;
          }
          // Skill 12 needs skills 5 and 8, 13 needs 8 and 11, 14 needs 5 and 11, and 15 needs all
          // three.
          if (cursor2 == 12) {
            if (learnedSkills[cursor2] == 1) {
              showMessage(12);
              return;
            }
            if (learnedSkills[5] != 0 && learnedSkills[8] != 0) {
              if (hero.skillPoints >= costTable[cursor2][4]) {
                learnedSkills[cursor2] = 1;
                hero.skillPoints -= costTable[cursor2][4];
                showMessage(14);
                gameState = 7;
                return;
              }
              showMessage(11);
              gameState = 5;
              return;
            }
            showMessage(13);
            return;
          }
          if (cursor2 == 13) {
            if (learnedSkills[cursor2] == 1) {
              showMessage(12);
              return;
            }
            if (learnedSkills[11] != 0 && learnedSkills[8] != 0) {
              if (hero.skillPoints >= costTable[cursor2][4]) {
                learnedSkills[cursor2] = 1;
                hero.skillPoints -= costTable[cursor2][4];
                showMessage(14);
                gameState = 7;
                return;
              }
              showMessage(11);
              gameState = 5;
              return;
            }
            showMessage(13);
            return;
          }
          if (cursor2 == 14) {
            if (learnedSkills[cursor2] == 1) {
              showMessage(12);
              return;
            }
            if (learnedSkills[11] != 0 && learnedSkills[5] != 0) {
              if (hero.skillPoints >= costTable[cursor2][4]) {
                learnedSkills[cursor2] = 1;
                hero.skillPoints -= costTable[cursor2][4];
                showMessage(14);
                gameState = 7;
                return;
              }
              showMessage(11);
              gameState = 5;
              return;
            }
            showMessage(13);
            return;
          }
          if (cursor2 == 15) {
            if (learnedSkills[cursor2] == 1) {
              showMessage(12);
              return;
            }
            if (learnedSkills[11] != 0 && learnedSkills[8] != 0 && learnedSkills[5] != 0) {
              if (hero.skillPoints >= costTable[cursor2][4]) {
                learnedSkills[cursor2] = 1;
                hero.skillPoints -= costTable[cursor2][4];
                showMessage(14);
                gameState = 7;
                return;
              }
              showMessage(11);
              gameState = 5;
              return;
            }
            showMessage(13);
            return;
          }
          // Cursor values above 15 change nothing.
          break;
        }
        if (buttonFocus == 1) {
          // Putting a learned skill into the first free slot, or slot 3 when all are taken.
          if (learnedSkills[cursor2] > 0) {
            boolean assigned = false;
            for (int i = 3; i < skillSlots.length; i++) {
              if (skillSlots[i] == 0) {
                // Slots store the skill index plus one so that 0 can mark an empty slot, and the
                // pre-increment also leaves cursor2 one higher. The search starts at slot 3, so
                // slots 0 to 2 are never set here.
                skillSlots[i] = (byte) ++cursor2;
                refreshSkillSlots(0);
                slotScroll = 0;
                slotCursor = 3;
                assigned = true;
                break;
              }
            }
            if (!assigned) {
              skillSlots[3] = (byte) ++cursor2;
              refreshSkillSlots(0);
              slotScroll = 0;
              slotCursor = 3;
            }
            showMessage(15);
            return;
          }
          showMessage(16);
          return;
        }
        gameState = 39;
        return;
      case 18:
        if (buttonFocus == 0) {
          boolean done = false;
          if (baseIndex < 4) {
            done = equipSlotInGroup(baseIndex);
          } else if (armFrames[cursor - cursorOffset] - 1 != 7) {
            done = placeCard(cursor - cursorOffset);
          }
          if (!done) {
            if (armFrames[cursor - cursorOffset] - 1 == 7) {
              showMessage(17);
              return;
            }
            // Message 2 covers both a full bag when unequipping and a hero level below the item's
            // requirement.
            showMessage(2);
            return;
          }
          gameState = 17;
          return;
        }
        gameState = 17;
        return;
      case 20:
        if (buttonFocus == 0) {
          // itemView shows three entries per group, so cursor2 7 in group 2 is view entry 1. The
          // item is consumed even when restoring changed nothing.
          applyEffect(itemView[cursor2 - groupIndex * 3] - 1);
          bodySource[cursor2] = 0;
          refreshItemList(groupIndex);
        }
        gameState = 19;
        return;
      case 24:
        // Selling returns half of the price.
        if (buttonFocus == 0) {
          if (shopMode == 22) {
            // Integer division rounds down, so a price of 25 returns 12. Mode 22 sells from
            // bodySource priced by equipTable, and mode 23 sells from bagSlots priced by
            // statTable.
            hero.gold += equipTable[bodySource[columnIndex] - 1][5] / 2;
            bodySource[columnIndex] = 0;
            refreshItemList(columnStride * 2);
          } else if (shopMode == 23) {
            hero.gold += statTable[bagSlots[columnIndex] - 1][5] / 2;
            bagSlots[columnIndex] = 0;
            loadArmFrames(columnStride * 2);
          }
        }
        gameState = phase;
        return;
      case 25:
        if (buttonFocus == 0) {
          // 1: not enough gold, 2: no free slot
          int error = 0;
          boolean found = false;
          if (shopMode == 22) {
            for (int i = 0; i < bodySource.length; i++) {
              if (bodySource[i] == 0) {
                // Only the first empty slot is tried. With too little gold that slot stays empty,
                // found is still set and error 1 is shown. Entries come two per page, so cursorB 5
                // on pageOffsetB 2 is shopStock entry 1.
                if (hero.gold >= equipTable[shopStock[cursorB - pageOffsetB * 2] - 1][5]) {
                  bodySource[i] = shopStock[cursorB - pageOffsetB * 2];
                  hero.gold -= equipTable[shopStock[cursorB - pageOffsetB * 2] - 1][5];
                } else {
                  error = 1;
                }
                found = true;
                break;
              }
            }
            if (found) {
              refreshItemList(columnStride * 2);
            } else {
              error = 2;
            }
          } else if (shopMode == 23) {
            for (int i = 0; i < bagSlots.length; i++) {
              if (bagSlots[i] == 0) {
                if (hero.gold >= statTable[shopStock[cursorB - pageOffsetB * 2] - 1][5]) {
                  bagSlots[i] = shopStock[cursorB - pageOffsetB * 2];
                  hero.gold -= statTable[shopStock[cursorB - pageOffsetB * 2] - 1][5];
                } else {
                  error = 1;
                }
                found = true;
                break;
              }
            }
            if (found) {
              loadArmFrames(columnStride * 2);
            } else {
              error = 2;
            }
          }
          if (error == 1) {
            showMessage(1);
            return;
          }
          if (error == 2) {
            showMessage(3);
            return;
          }
          gameState = phase;
          return;
        }
        gameState = phase;
        return;
      case 33:
        if (buttonFocus == 0) {
          int error = 0;
          boolean found = false;
          // The last two entries of byteBufferD are never filled by this move.
          for (int i = 0; i < byteBufferD.length - 2; i++) {
            if (byteBufferD[i] == 0) {
              // The page entry and bagSlots[cursorB] are both cleared, so they are expected to
              // name the same item.
              byteBufferD[i] = armFrames[cursorB - pageOffsetB * 2];
              armFrames[cursorB - pageOffsetB * 2] = 0;
              bagSlots[cursorB] = 0;
              found = true;
              break;
            }
          }
          if (found) {
            refreshStorageList(columnStride * 2);
          } else {
            error = 7;
          }
          if (error == 7) {
            showMessage(7);
            return;
          }
          gameState = phase;
          return;
        }
        gameState = phase;
        return;
      case 34:
        if (buttonFocus == 0) {
          int error = 0;
          boolean found = false;
          for (int i = 0; i < bagSlots.length; i++) {
            if (bagSlots[i] == 0) {
              bagSlots[i] = byteBufferC[columnIndex];
              byteBufferD[columnIndex] = 0;
              refreshStorageList(columnStride * 2);
              found = true;
              break;
            }
          }
          if (found) {
            loadArmFrames(pageOffsetB * 2);
          } else {
            error = 7;
          }
          if (error == 7) {
            showMessage(7);
            return;
          }
          gameState = phase;
          return;
        }
        gameState = phase;
        break;
      default:
        break;
    }
  }

  private boolean equipSlotInGroup(int slotOffset) {
    boolean placed = false;
    for (int i = 0; i < bagSlots.length; i++) {
      if (bagSlots[i] == 0) {
        bagSlots[i] = encounterA[slotOffset];
        placed = true;
        break;
      }
    }
    if (placed) {
      // Stats are removed only after a free bag slot was found, so with a full bag the piece stays
      // equipped and the stats are unchanged.
      applyStats(encounterA[slotOffset] - 1, -1);
      encounterA[slotOffset] = 0;
      loadArmFrames(cursorOffset);
      return true;
    }
    return false;
  }

  private boolean placeCard(int cursorPos) {
    // Column 0 picks the slot in encounterA, so only one piece per type is equipped.
    byte type = statTable[armFrames[cursorPos] - 1][0];
    // Column 6 is the level requirement, which resolveTurn raises with each successful upgrade. A
    // hero below it gets false, and the caller shows message 2.
    if (hero.level >= statTable[armFrames[cursorPos] - 1][6]) {
      if (encounterA[type] == 0) {
        encounterA[type] = armFrames[cursorPos];
        bagSlots[cursor] = 0;
        applyStats(encounterA[type] - 1, 1);
      } else {
        // The old piece goes back into the bag slot the new one came from, so a swap needs no free
        // slot. It must be read before encounterA[type] is overwritten.
        byte prev = encounterA[type];
        applyStats(encounterA[type] - 1, -1);
        encounterA[type] = armFrames[cursorPos];
        bagSlots[cursor] = prev;
        applyStats(encounterA[type] - 1, 1);
      }
      // Only type 1, the piece that changes attack, is passed to hero.equipItem.
      if (type == 1) {
        hero.equipItem(encounterA[type]);
      }
      loadArmFrames(cursorOffset);
      return true;
    }
    return false;
  }

  /**
   * sign is 1 to add and -1 to remove. Removal subtracts the row's values as they are now, not as
   * they were when the piece was equipped. Types 0, 2 and 3 change maxHp, defense and agility,
   * while type 1 changes attack only.
   */
  private static void applyStats(int index, int sign) {
    switch (statTable[index][0]) {
      case 0:
      case 2:
      case 3:
        hero.maxHp += sign * statTable[index][1];
        hero.defense += sign * statTable[index][3];
        hero.agility += sign * statTable[index][4];
        return;
      case 1:
        hero.attack += sign * statTable[index][2];
        break;
      default:
        break;
    }
  }

  private void applyEffect(int statId) {
    // Column 0 selects the effect: 0 heals by column 1, 1 restores mp by column 4, and 3 runs
    // applySpecialItem. Any other value does nothing.
    switch (equipTable[statId][0]) {
      case 0:
        restoreHp(equipTable[statId][1]);
        return;
      case 1:
        restoreMp(equipTable[statId][4]);
        return;
      case 3:
        applySpecialItem();
        return;
      default:
        return;
    }
  }

  private static void restoreHp(int amount) {
    // restoreResult 1 means healed and 3 means capped at maxHp; landing exactly on maxHp also
    // reports 3.
    restoreResult = (byte) 1;
    hero.hp += amount;
    if (hero.hp >= hero.maxHp) {
      hero.hp = hero.maxHp;
      restoreResult = (byte) 3;
    }
  }

  private static void restoreMp(int amount) {
    // restoreResult 4 means restored and 6 means capped. Unlike restoreHp, landing exactly on
    // maxMp reports 4.
    restoreResult = (byte) 4;
    hero.mp += amount;
    if (hero.mp > hero.maxMp) {
      hero.mp = hero.maxMp;
      restoreResult = (byte) 6;
    }
  }

  /**
   * Returns false when every slot is taken.
   */
  private static boolean addToStore(byte itemId) {
    for (int i = 0; i < bodySource.length; i++) {
      if (bodySource[i] == 0) {
        bodySource[i] = itemId;
        return true;
      }
    }
    return false;
  }

  /**
   * When the bag is full the item is dropped without notice.
   */
  private static void addToBag(byte itemId) {
    for (int i = 0; i < bagSlots.length; i++) {
      if (bagSlots[i] == 0) {
        bagSlots[i] = itemId;
        break;
      }
    }
  }

  /**
   * Levels 1 and 2 need level * 30 (60 at level 2), and levels 3 to 10 need level * 40 (400 at
   * level 10). From 11 to 100 the threshold is the current exp plus (level % 10) percent, so exp
   * 1000 at level 23 gives 1030, and at multiples of 10 it equals exp. Above 100 it is exp itself.
   */
  private static int expForLevel(int level) {
    if (level <= 10) {
      if (level < 3) return level * 30;
      return level * 40;
    }
    if (level <= 100) return hero.exp + (hero.exp * (level - ((level / 10) * 10))) / 100;
    return hero.exp;
  }

  private boolean tryLevelUp(int level) {
    // The threshold uses hero.level, while the argument only decides whether stats grow. Each call
    // raises at most one level.
    hero.nextLevelExp = expForLevel(hero.level);
    if (hero.exp < hero.nextLevelExp) return false;
    hero.level += 1;
    if (level <= 100) {
      hero.maxHp += 5;
      hero.maxMp += 5;
      hero.attack += 1;
      hero.defense += 1;
      // Caps apply after growth and to totals that include equipment bonuses added by applyStats.
      if (hero.maxHp > 200) hero.maxHp = 200;
      if (hero.maxMp > 200) hero.maxMp = 200;
      if (hero.attack > 150) hero.attack = 150;
      if (hero.defense > 100) hero.defense = 100;
      // hp and mp are refilled only when level is at most 100.
      hero.hp = hero.maxHp;
      hero.mp = hero.maxMp;
    }
    return true;
  }
}
