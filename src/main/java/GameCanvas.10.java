import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameCanvas extends Canvas implements Runnable {

   public String name2;

   public byte mode;
   public String message2;

   public Image background;
   public byte level;
   public boolean dirty;

   public static String goldBonusText = "金币增加400";
   public static String skillBonusText = "技能点增加4";
   public static String levelUpText = "等级+1";

   public static int recordId = 0;
   public static Player[] players;

   public static boolean soundOn;

   private static boolean bonusUnlocked;

   public static Image bgImage;
   public static Image frameImage;
   public static String noRecordText = "没有记录";

   public static final String[] equipSlotNames;
   public static final String[] menuItems;
   public static final String[] buttonLabels;
   public static final String[] equipLabels;
   public static final String[] bonusLabels;
   public static final String[] npcNames;
   public static String[] currentTexts;
   public static String[] skillNames;
   public static byte phase;
   public boolean inTransition;
   public static Dialog dialogScreen, commonData;
   //长宽
   public static int screenWidth, screenHeight;
   public static Image boxIndexImage;
   public static Image[] bulletImages;
   public static Image[] barImages;
   //读取
   public static Image[] loadingImages;
   //贴图数据
   public byte[][] tileData;
   public byte[][] mapData;
   //地图图片
   public Image mapImage;

   // misc object references
   public static Actor hero;
   public static int actorCount, effectCount;
   public static Actor[] actors;
   public static SkillEffect[] effects;

   // map size vars
   //摄像地图x,y
   public int cameraX, cameraY;
   //地图列
   public int mapCols;
   //地图行
   public int mapRows;
   //地图地块宽
   public int tileWidth;
   //地图地块高
   public int tileHeight;

   // the temporary variables
   private boolean blockedByTile;
   private boolean aggressive;
   public int lastTileIndex;
   public int attack;



   public int frameCounter;

   public int animStep;

   public static AudioManager config;
   public static int endingIndex;

   public static Actor2[] heroes;
   //地图名
   public String[] mapNames;
   public int[] mapIds;
   public static String message;

   //任务表
   public static byte[] questFlags;
   public static byte[] itemBytes;
   public static byte[] extraBytes;



   private static void showHelp(int tip) {
      String text = "";
      switch (tip) {
         case 0:
            text = "【左软键】：确定。游戏中调用主角相关菜单";
            break;
         case 1:
            text = "【右软键】：取消。游戏中调用系统菜单";
            break;
         case 2:
            text = "【确定键和5键】：确定。攻击。NPC对话。";
            break;
         case 3:
            text = "【0 键】:游戏中调用世界地图";
            break;
         case 4:
            text = "【* 键】：游戏中选择当前快捷方式";
            break;
         case 5:
            text = "【# 键】：游戏中使用当前快捷功能";
            break;
         case 6:
            text = "进入技能菜单，5或确认键可以学习技能，把技能移动到快捷栏中使用";
            break;
         case 7:
            text = "长按#键可以释放当前快捷栏选中的魔法";
            break;
         case 8:
            text = "主角属性，道具，任务提示都可以按左软键，通过主角相关菜单进入";
            break;
         case 9:
            text = "主角技能，物品合成都可以按左软键，通过主角相关菜单进入";
            break;
         case 10:
            text = "在购买，合成，技能系统菜单中，按确认键可以看到相应的信息";
            break;
      }
      config = new AudioManager(bulletImages, wrapText(text, screenWidth - 60), -(screenWidth - 50), 5, 0, 5, 1, 0, 30, (byte) 3);
   }

   private void loadMap(int index) {
      phase = 42;
      loadingImages = new Image[2];
      for (int i = 0; i < loadingImages.length; i++) {
         loadingImages[i] = loadImage("/loading" + i + ".png");
      }
      animStep = 0;
      loadScript(dialogScreen, "/" + mapNames[index]);
      endingIndex = 3;
   }

   private int findMapIndex(int id) {
      for (int i = 0; i < mapIds.length; i++) {
         if (id == mapIds[i] && mapNames[i] != null) {
            return i;
         }
      }
      return -1;
   }

   private void onTileEntered(int tileIndex) {
      hero.setDirection(tileIndex);
      // tile index under the centre of the hero's collision box
      int tileNumber = ((hero.posY + hero.boxOffsetY + hero.boxHeight / 2) / tileHeight) * mapCols + ((hero.posX + hero.boxOffsetX + hero.boxWidth / 2) / tileWidth);
      int mapIndex = findMapIndex(tileNumber);
      if (mapIndex != -1) {
         if (lastTileIndex != tileNumber && endingIndex == 5 && !bonusUnlocked) {
            if (heroes[2].value == 3 || heroes[2].value == 5 || heroes[2].value == 12) {
               if (heroes[2].value == 3) {
                  if (mapIndex <= 3 && heroes[0].value != 1) {
                     showTip(6);
                  } else {
                     loadMap(mapIndex);
                     return;
                  }
               } else if (heroes[2].value == 5) {
                  if (mapIndex == 0) {
                     loadMap(mapIndex);
                     return;
                  } else if (mapIndex == 6) {
                     if (questFlags[1] == 1) {
                        loadMap(mapIndex);
                        return;
                     } else {
                        showTip(12);
                     }
                  } else if (mapIndex == 12) {
                     if (questFlags[2] == 1) {
                        loadMap(mapIndex);
                        return;
                     } else {
                        showTip(13);
                     }
                  }
               } else if (heroes[2].value == 12) {
                  if (questFlags[3] == 1) {
                     loadMap(mapIndex);
                     return;
                  } else {
                     showTip(14);
                  }
               }
            } else {
               loadMap(mapIndex);
               return;
            }
         }
      }
      lastTileIndex = tileNumber;
      // try each of the hero's directions, then restore its facing
      int direction = hero.direction;
      for (int i = 0; i < hero.directions.length; i++) {
         hero.turnTo(hero.directions[i]);
         if (canMove(hero)) {
            drawLayer(hero.directions[i]);
         }
      }
      hero.setDirection(direction);
   }

   private boolean checkDialogue(int x, int y, int item) {
      int skill = 0;
      int skill2 = 0;

      // the hero must stand on the given tile, facing the given direction
      int tileX = hero.posX / tileWidth;
      int tileY = hero.posY / tileWidth;
      if (tileX != x) {
         return false;
      }
      if (tileY != y) {
         return false;
      }
      if (hero.direction != item) {
         return false;
      }

      if (heroes[2].value == 0) {
         if (tileX >= 23) {
            if (questFlags[0] == 1) {
               if (heroes[0].value != 2) {
                  loadScript(dialogScreen, "/dia4.s");
                  endingIndex = 3;
                  hero.gold += 100;
               } else {
                  loadScript(dialogScreen, "/dia3.s");
                  endingIndex = 3;
               }
            } else {
               loadScript(dialogScreen, "/dia2.s");
               endingIndex = 3;
            }
            return true;
         } else {
            if (heroes[1].value == 0) {
               loadScript(dialogScreen, "/dia.s");
               endingIndex = 3;
               return true;
            } else if (heroes[1].value == 1) {
               loadScript(dialogScreen, "/dia1.s");
               endingIndex = 3;
               return true;
            }
         }
      } else if (heroes[2].value == 1) {
         if (questFlags[0] == 0) {
            loadScript(dialogScreen, "/dia.s");
            endingIndex = 3;
            return true;
         }
         if (questFlags[1] == 0) {
            itemBytes[0] = 1;
            if (itemBytes[1] == 0) {
               itemBytes[1] = 1;
               setTaskText(2);
            }
            loadScript(dialogScreen, "/dia1.s");
            endingIndex = 3;
            return true;
         } else if (questFlags[1] == 1 && questFlags[2] == 0) {
            if (itemBytes[2] == 0) {
               itemBytes[2] = 1;
               setTaskText(3);
            }
            loadScript(dialogScreen, "/dia2.s");
            endingIndex = 3;
            return true;
         }
         if (questFlags[3] == 0) {
            if (itemBytes[3] == 0) {
               itemBytes[3] = 1;
               setTaskText(4);
            }
            loadScript(dialogScreen, "/dia3.s");
            endingIndex = 3;
            return true;
         }
      } else if (heroes[2].value == 2) {
         loadScript(dialogScreen, "/dia.s");
         endingIndex = 3;
         return true;
      } else if (heroes[2].value == 7 || heroes[2].value == 8) {
         switch (heroes[3].value) {
            case 1:
            case 7:
            case 9:return true;
            default:for (int i = 0; i < actorCount; ++i) {
                  if (actors[i].type == 19 && actors[i].state == 0) {
                     actors[i].state = 1;
                     if (itemBytes[2] > 8) {
                        questFlags[2] = 1;
                     }
                     extraBytes[heroes[3].value] = 1;
                     showTip(10);
                     if (questFlags[2] == 0) {
                        itemBytes[2]++;
                     }
                     return true;
                  }
               }
               return true;
         }
      }
      return false;
   }

   public final boolean canMove(Actor actor) {
      blockedByTile = false;
      aggressive = false;

      // calculate actor's coordinates based on its direction
      int actorLeft = actor.posX + actor.boxOffsetX;
      int actorRight = actor.posY + actor.boxOffsetY;
      int actorTop = actor.posX;
      int actorBottom = actor.posY;

      // adjust actor's coordinates based on its direction and movement speed
      switch (actor.direction) {
         case 1:
            actorRight -= actor.speed;
            actorBottom -= actor.speed;
            break;
         case 2:
            actorRight += actor.speed;
            actorBottom += actor.speed;
            break;
         case 3:
            actorLeft -= actor.speed << 1;
            actorTop -= actor.speed << 1;
            break;
         case 4:
            actorLeft += actor.speed << 1;
            actorTop += actor.speed << 1;
            break;
         case 5:
            actorRight -= actor.speed;
            actorBottom -= actor.speed;
            actorLeft -= actor.speed << 1;
            actorTop -= actor.speed << 1;
            break;
         case 6:
            actorRight -= actor.speed;
            actorBottom -= actor.speed;
            actorLeft += actor.speed << 1;
            actorTop += actor.speed << 1;
            break;
         case 7:
            actorRight += actor.speed;
            actorBottom += actor.speed;
            actorLeft -= actor.speed << 1;
            actorTop -= actor.speed << 1;
            break;
         case 8:
            actorRight += actor.speed;
            actorBottom += actor.speed;
            actorLeft += actor.speed << 1;
            actorTop += actor.speed << 1;
            break;
      }

      // check if the actor's coordinates are within the map's bounds
      if (actorTop < 0 || actorBottom < 0 || actorTop + actor.width >= mapCols * tileWidth || actorBottom + actor.height >= mapRows * tileHeight) {
         return false;
      }

      // check if the actor's midpoints are walkable
      if (!isWalkable((actorLeft + actor.boxWidth / 2) / tileWidth, actorRight / tileHeight)) {
         blockedByTile = true;
         return false;
      }
      if (!isWalkable((actorLeft + actor.boxWidth / 2) / tileWidth, (actorRight + actor.boxHeight) / tileHeight)) {
         blockedByTile = true;
         return false;
      }
      if (!isWalkable(actorLeft / tileWidth, (actorRight + actor.boxHeight / 2) / tileHeight)) {
         blockedByTile = true;
         return false;
      }
      if (!isWalkable((actorLeft + actor.boxWidth) / tileWidth, (actorRight + actor.boxHeight / 2) / tileHeight)) {
         blockedByTile = true;
         return false;
      }

      // check if the actor's four corners are walkable
      if (!isWalkable(actorLeft / tileWidth, actorRight / tileHeight)) {
         blockedByTile = true;
         return false;
      }
      if (!isWalkable((actorLeft + actor.boxWidth) / tileWidth, actorRight / tileHeight)) {
         blockedByTile = true;
         return false;
      }
      if (!isWalkable((actorLeft + actor.boxWidth) / tileWidth, (actorRight + actor.boxHeight) / tileHeight)) {
         blockedByTile = true;
         return false;
      }
      if (!isWalkable(actorLeft / tileWidth, (actorRight + actor.boxHeight) / tileHeight)) {
         blockedByTile = true;
         return false;
      }
      if (!isWalkable((actorLeft + actor.boxWidth / 2) / tileWidth, (actorRight + actor.boxHeight / 2) / tileHeight)) {
         blockedByTile = true;
         return false;
      }

      boolean isClear = true;
      int difX;
      int difY;

      for (int i = 0; i < actorCount; ++i) {
         if (!isOnScreen(actors[i]) || actors[i].state == 6) {
            continue;
         }
         difX = Math.abs(actors[i].posX - actor.posX) / tileWidth;
         difY = Math.abs(actors[i].posY - actor.posY) / tileHeight;

         if (actors[i].id == actor.id || difX >= 6 || difY >= 6) {
            continue;
         }

         if (actors[i].contains(actorLeft, actorRight)) {
            isClear = false;
         } else if (actors[i].contains(actorLeft + actor.boxWidth, actorRight)) {
            isClear = false;
         } else if (actors[i].contains(actorLeft, actorRight + actor.boxHeight)) {
            isClear = false;
         } else if (actors[i].contains(actorLeft + actor.boxWidth, actorRight + actor.boxHeight)) {
            isClear = false;
         } else if (actors[i].contains(actorLeft + actor.boxWidth / 2, actorRight + actor.boxHeight / 2)) {
            isClear = false;
         }
         if (isClear == false) {
            if (actor.team != 1 || actors[i].health <= 0) {
               if (actor.team == 1 || i != 0 || actor.health <= 0) {
                  return false;
               }
               this.aggressive = true;
               return false;
            }
            return false;
         }

      }
      return true;
   }

   private static void setFacing(Actor actor, byte dx) {
      switch (dx) {
         case 5:
            actor.setDirection(5);
            break;
         case 6:
            actor.setDirection(6);
            break;
         case 7:
            actor.setDirection(7);
            break;
         case 8:
            actor.setDirection(8);
            break;
      }
   }

   private static void updateSprite(Actor actor) {
      if (actor == null || actor.state == 6 || actor.state == 4 || actor.state == 1 || actor.state == 3) {
         return;
      }
      actor.tick++;

      if (actor.moving && actor.state != 2 && actor.state != 5) {
         switch (actor.direction) {
            case 5:
               actor.posY -= actor.speed;
               actor.posX -= actor.speed << 1;
               break;
            case 6:
               actor.posX += actor.speed << 1;
               actor.posY -= actor.speed;
               break;
            case 7:
               actor.posX -= actor.speed << 1;
               actor.posY += actor.speed;
               break;
            case 8:
               actor.posY += actor.speed;
               actor.posX += actor.speed << 1;
               break;
         }
      }

   }

   private boolean isWalkable(int tileX, int tileY) {
      if (tileX < 0 || tileX >= mapCols || tileY < 0 || tileY >= mapRows) {
         return false;
      }
      if (tileData[tileX][tileY] <= 0 || mapData[tileX][tileY] < 0) {
         return false;
      }
      return true;
   }

   private boolean isOnScreen(Actor actor) {
      if (actor == null || actor.hidden) {
         return false;
      }
      if (actor.posX + actor.width <= Math.abs(cameraX) || actor.posY + actor.height <= Math.abs(cameraY) || actor.posX >= Math.abs(cameraX) + screenWidth || actor.posY >= Math.abs(cameraY) + screenHeight) {
         return false;
      }
      return true;
   }

   private static boolean isDirectionVisible(int direction) {
      int x = hero.screenX + (hero.width / 2);
      int y = hero.screenY + (hero.height / 2);
      int halfScreenWidth = screenWidth >> 1;
      int halfScreenHeight = screenHeight >> 1;

      if (direction == 3) {
         if (x < halfScreenWidth) {
            return false;
         }
      } else if (direction == 4) {
         if (x > halfScreenWidth) {
            return false;
         }
      } else if (direction == 1) {
         if (y < halfScreenHeight) {
            return false;
         }
      } else if (direction == 2) {
         if (y > halfScreenHeight) {
            return false;
         }
      }

      return true;
   }

   private static Actor findSprite(int id) {
      // Check if the id is valid
      if (id < 0) {
         return null;
      }

      // Iterate through the array to find the matching actor id
      for (int i = 0; i < actorCount; i++) {
         if (actors[i].id == id) {
            return actors[i];
         }
      }

      // Return null if no actor with the given id is found
      return null;
   }

   private boolean scrollCamera(int direction, int pixels) {
      switch (direction) {
         case 1:
            if ((cameraY - pixels) > (screenHeight - mapRows * tileHeight) - pixels) {
               cameraY -= pixels;
               return true;
            }
            return false;
         case 2:
            if (cameraY < 0) {
               cameraY += pixels;
               return true;
            }
            return false;
         case 3:
            if ((cameraX - (pixels << 1)) > (screenWidth - mapCols * tileWidth) - (pixels << 1)) {
               cameraX -= (pixels << 1);
               return true;
            }
            return false;
         case 4:
            if (cameraX < 0) {
               cameraX += pixels << 1;
               return true;
            }
            return false;
      }

      return true;
   }

   private void drawLayer(int direction) {
      if (!isDirectionVisible(direction)) {
         hero.moveWithin(direction, 0, 0, screenWidth, screenHeight);
      } else if (scrollCamera(direction, hero.speed)) {
         hero.move(direction);
      } else {
         hero.moveWithin(direction, 0, 0, screenWidth, screenHeight);
      }

   }

   private void renderMap(int tileX, int tileY) {
      cameraY = 0;
      cameraX = 0;
      hero.resetPosition();
      for (int n2 = 0; n2 < tileX * tileWidth; n2 += hero.speed << 1) {
         drawLayer(3);
      }
      for (int n3 = 0; n3 < tileY * tileHeight; n3 += hero.speed) {
         drawLayer(1);
      }
   }

   private static boolean sendSms(String phoneNumber, String message) {
      Connection connection = null;
      boolean success = true;
      try {
         String address = "sms://" + phoneNumber;

         Connection connection2;
         if (address.startsWith("sms")) {
            connection2 = new XConnection();
         } else {
            connection2 = Connector.open(address);
         }
         connection = (MessageConnection) connection2;

         TextMessage phoneMessage = (TextMessage) new XMessage();

         phoneMessage.setAddress(address);
         phoneMessage.setPayloadText(message);

         System.out.println("someone cracked");
      } catch (Throwable t) {
         success = false;
      }
      if (connection != null) {
         try {
            if (connection != null) {
               connection.close();
            }
            return success;
         } catch (Exception e2) {
            return false;
         }
      }

      return false;
   }

   private void clearAll(boolean clearHero) {
      if (clearHero) {
         hero = null;
      }
      for (int i = 0; i < actorCount; ++i) {
         actors[i] = null;
      }
      for (int i = 0; i < effectCount; ++i) {
         effects[i] = null;
      }
      actorCount = 0;
      effectCount = 0;
      mapImage = null;
      barImages = null;
      bgImage = null;
      frameImage = null;
      bulletImages = null;
      boxIndexImage = null;
      clearActors();
      clearCachedImages();
      mapData = null;
      tileData = null;
      commonData = null;
      animStep = 0;

   }

   private Actor addSprite(int id, int direction, int tileX, int tileY, String opt2, String opt3) {
      ++attack;
      Actor enemy = new Actor(id, attack);
      enemy.setDirection(direction);
      enemy.posX = tileX * tileWidth;
      enemy.posY = tileY * tileHeight;
      actors[actorCount] = enemy;
      ++actorCount;
      if (enemy.type == 19) {
         enemy.state = extraBytes[heroes[3].value];
      }
      return enemy;
   }

   private void showMessage(String text) {
      inTransition = true;
      frameCounter = 0;
      message = text;
      phase = 9;
   }


}
