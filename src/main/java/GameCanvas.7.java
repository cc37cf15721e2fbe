import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主画布类，负责地图绘制与敌人行为等逻辑。
 */
public final class GameCanvas extends Canvas implements Runnable {

    public String title;

    public byte mode;

    public String message2;

    public Image background;

    /**
     * 消息文本数组
     */
    private String[] messages;

    /**
     * 分行后的当前提示文本
     */
    private static String[] menuItems3;

    /**
     * While true, an attacking enemy sets its action but never calls onCaught.
     */
    public static boolean soundOn;

    /**
     * 地图缓冲图像
     */
    public static Image bgImage;

    /**
     * 临时缓冲图像，滚动时用于搬移地图缓冲中的内容
     */
    public static Image frameImage;

    /**
     * 地图缓冲图像的图形上下文
     */
    public static Graphics screenGraphics;

    /**
     * 临时缓冲图像的图形上下文
     */
    public static Graphics bufferGraphics;

    public static String titleText;

    /**
     * 无记录提示文本
     */
    public static String noRecordText = "没有记录";

    public static String statusText;

    public static String warningText;

    public static final String[] menuItems;

    public static final String[] buttonLabels;

    public static final String[] equipLabels;

    public static byte[][] statTable;

    public static final String[][] dialogGrid;

    /**
     * 游戏状态标识
     */
    public static byte phase;

    /**
     * 屏幕宽度
     */
    public static int screenWidth;

    /**
     * 屏幕高度
     */
    public static int screenHeight;

    /**
     * Reset to 0 whenever the hero is hit.
     */
    private byte bubbleCount;

    /**
     * 地图底层瓦片编号
     */
    public byte[][] tileData;

    /**
     * 地图上层瓦片编号，绘制在底层之上
     */
    public byte[][] mapData;

    /**
     * 地图瓦片图集
     */
    public Image mapImage;

    /**
     * 主角色实例，代表游戏中的玩家角色
     */
    public static Actor hero;

    /**
     * 视口X偏移
     */
    public int cameraX;

    /**
     * 视口Y偏移
     */
    public int cameraY;

    /**
     * 地图列数
     */
    public int mapCols;

    /**
     * 地图行数
     */
    public int mapRows;

    /**
     * 瓦片宽度（像素）
     */
    public int tileWidth;

    /**
     * 瓦片高度（像素）
     */
    public int tileHeight;

    /**
     * 视口横向瓦片数，绘制时再多画一列
     */
    public int targetX;

    /**
     * 视口纵向瓦片数，绘制时再多画一行
     */
    public int targetY;

    /**
     * 为真时，无法移动的敌人会掉头
     */
    private boolean blockedByTile;

    /**
     * 为真时，无法移动的敌人会攻击主角
     */
    private boolean aggressive;

    /**
     * 帧计数器
     */
    public int frameCounter;

    /**
     * 上次绘制时视口左上角所在的列
     */
    public int damageDealt;

    /**
     * 上次绘制时视口左上角所在的行
     */
    public int damageTaken;

    /**
     * 为真时下次重绘整个地图缓冲
     */
    public boolean changingMap;

    /**
     * 计数器，主角受伤时清零
     */
    public static int cycleCount;

    /**
     * 游戏结束标志
     */
    public static boolean gameOver;

    /**
     * 敌人靠近主角时转向主角，并移动、掉头或攻击
     * @param enemy 要控制的敌人角色
     * @return 始终为 false
     */
    private boolean chasePlayer(Actor enemy) {
        // Disabled or inactive enemies, and every enemy once the game has ended, neither turn,
        // move nor attack.
        if (enemy.disabled || !enemy.active || gameOver) {
            return false;
        }
        
        // Distances are whole tiles, rounded down. With 16-pixel tiles, 40 pixels apart counts as
        // 2.
        int xDistance = Math.abs(enemy.posX - hero.posX) / tileWidth;
        int yDistance = Math.abs(enemy.posY - hero.posY) / tileHeight;
        
        for (int i = 0; i < 2; i++) {
            // Enemies in state 2 or 5 keep their facing. Directions are: 5 toward smaller posY, 8
            // toward larger posY, 7 toward smaller posX, 6 toward larger posX.
            if (enemy.state != 2 && enemy.state != 5) {
                // For the first 10 frames of every 20, the horizontal test is tried first; for the
                // other 10, the vertical one. An enemy close on both axes therefore alternates
                // which way it faces.
                if (frameCounter % 20 < 10) {
                    // An enemy turns toward the hero only within 2 tiles on the tested axis. One
                    // with exactly the same coordinate on that axis does not turn.
                    if (xDistance <= 2 && xDistance >= 0) {
                        if (enemy.posX > hero.posX) {
                            enemy.turn(7);
                        } else if (enemy.posX < hero.posX) {
                            enemy.turn(6);
                        }
                    } else if (xDistance == 0 && yDistance <= 2 && yDistance >= 0) {
                        if (enemy.posY > hero.posY) {
                            enemy.turn(5);
                        } else if (enemy.posY < hero.posY) {
                            enemy.turn(8);
                        }
                    }
                } else if (yDistance <= 2 && yDistance >= 0) {
                    if (enemy.posY > hero.posY) {
                        enemy.turn(5);
                    } else if (enemy.posY < hero.posY) {
                        enemy.turn(8);
                    }
                } else if (yDistance == 0 && xDistance <= 2 && xDistance >= 0) {
                    if (enemy.posX > hero.posX) {
                        enemy.turn(7);
                    } else if (enemy.posX < hero.posX) {
                        enemy.turn(6);
                    }
                }
            }
        }
        
        // A blocked enemy either reverses (blockedByTile) or attacks, when aggressive with its
        // cooldown at 0 or below. Otherwise it does nothing this call.
        if (!canMove(enemy)) {
            int newDirection = 5;
            if (blockedByTile) {
                // 5 and 8, and 6 and 7, are opposite pairs. Any other direction becomes 5.
                switch (enemy.direction) {
                    case 5: newDirection = 8; break;
                    case 6: newDirection = 7; break;
                    case 7: newDirection = 6; break;
                    case 8: newDirection = 5; break;
                }
                setFacing(enemy, (byte)newDirection);
            } else if (aggressive && enemy.cooldown <= 0 && !gameOver) {
                enemy.setAction((byte)2);
                // The attack action is set either way, but the hero only takes the hit while
                // soundOn is false.
                if (!soundOn) {
                    onCaught(enemy);
                }
            }
        } else {
            // Only an enemy that can move advances its sprite.
            updateSprite(enemy);
        }
        
        return false;
    }

    /**
     * 处理主角被敌人攻击
     * @param enemy 攻击主角的敌人实例
     */
    private void onCaught(Actor enemy) {
        // An hp of exactly 0 still counts as alive here, and a hit can push hp below 0. The
        // game-over branch runs only on a later catch, once hp is already negative.
        if (hero.hp >= 0) {
            // Hit reaction sets cooldown 7, clears both counters and picks a pose by facing: 5 to
            // 21, 6 to 23, 7 to 20, 8 to 22. Any other facing keeps the current animation.
            hero.cooldown = 7;
            cycleCount = 0;
            bubbleCount = 0;
            switch (hero.direction) {
                case 5:
                    hero.animation = 21;
                    break;
                case 6:
                    hero.animation = 23;
                    break;
                case 7:
                    hero.animation = 20;
                    break;
                case 8:
                    hero.animation = 22;
                    break;
            }
            // Pending steps are cleared so the hit does not finish a move in progress.
            hero.stepX = 0;
            hero.stepY = 0;
            hero.moving = false;
            
            // Example: attack 30 against defense 12 deals 18. When defense equals or exceeds
            // attack, rand(10) + 10 replaces the zero or negative result.
            int damage = enemy.attack - hero.defense;
            if (damage <= 0) {
                damage = rand(10) + 10;
            }
            hero.hp -= damage;
        } else {
            // hp is clamped to 0 and phase becomes -21. messages[5] is then wrapped to 10 pixels
            // less than the screen width into menuItems3.
            hero.hp = 0;
            phase = -21;
            this.menuItems3 = wrapText(this.messages[5], screenWidth - 10);
        }
    }

    /**
     * 重绘地图，根据相机位置和地图数据更新屏幕上的地图显示
     */
    private void redrawMap() {
        if (changingMap) {
            redrawFullMap();
            changingMap = false;
        } else {
            // The shifts by 4 assume 16-pixel tiles, and tileWidth and tileHeight must stay 16 to
            // agree with them. cameraX is the negated scroll, so -cameraX >> 4 is the leftmost
            // visible column, floored for negative values.
            int startX = -cameraX >> 4;
            int startY = -cameraY >> 4;
            int endX = startX + targetX;
            int endY = startY + targetY;
            
            // damageDealt and damageTaken hold the column and row the buffer was last built for.
            // While they still match, the buffer is reused untouched. Every branch below moves the
            // buffer by exactly one tile. This path therefore stays correct only while the view
            // moves at most one tile per axis between calls; larger jumps need changingMap.
            if (damageDealt != startX || damageTaken != startY) {
                int tileId = 0;
                int offsetX = 0;
                int offsetY = 0;
                int tilesPerRow = mapImage.getWidth() >> 4;
                
                // Earlier tile draws leave the clip narrowed to one cell, so it is widened to the
                // whole buffer before contents are moved.
                screenGraphics.setClip(0, 0, bgImage.getWidth(), bgImage.getHeight());
                
                if (damageDealt != startX && damageTaken != startY) {
                    screenGraphics.setColor(0);
                    bufferGraphics.setColor(0);
                    
                    if (damageDealt > startX && damageTaken > startY) {
                        // The view moved left and up, so buffer contents shift one tile right and
                        // down. Rows go through frameImage from the bottom up, so each source row
                        // is read before the row above lands on it.
                        for (int row = targetY - 1; row >= 0; row--) {
                            bufferGraphics.fillRect(0, 0, frameImage.getWidth(), frameImage.getHeight());
                            bufferGraphics.drawImage(bgImage, 0, -(row * tileHeight), 0);
                            screenGraphics.drawImage(frameImage, tileWidth, tileHeight * (row + 1), 0);
                        }
                        
                        // The exposed left column is drawn for every row. The top row then starts
                        // at startX + 1, so the corner cell is drawn only once. Columns and rows
                        // outside the map are skipped.
                        if (startX >= 0 && startX < mapCols) {
                            for (int row = startY; row < startY + targetY + 1; row++) {
                                if (row >= 0 && row < mapRows) {
                                    offsetY = row - startY << 4;
                                    // Each exposed cell is clipped to itself and filled with the
                                    // current colour first. This keeps an empty cell, or one with
                                    // a transparent layer, from showing what was shifted there.
                                    screenGraphics.setClip(0, offsetY, tileWidth, tileHeight);
                                    screenGraphics.fillRect(0, offsetY, tileWidth, tileHeight);
                                    // Ids are read as absolute values, so the sign never changes
                                    // the picture, and 0 draws nothing. Id n uses atlas cell n - 1
                                    // in row-major order. Example: with a 128-pixel-wide atlas,
                                    // tilesPerRow is 8, and id 11 maps to column 2, row 1. The
                                    // atlas is then drawn 32 pixels left and 16 pixels up of the
                                    // cell.
                                    tileId = Math.abs(tileData[startX][row]);
                                    if (tileId != 0) {
                                        screenGraphics.drawImage(mapImage, -((tileId - 1) % tilesPerRow << 4), offsetY - ((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                    // The upper layer is drawn after the lower one so it covers
                                    // it.
                                    tileId = Math.abs(mapData[startX][row]);
                                    if (tileId != 0) {
                                        screenGraphics.drawImage(mapImage, -((tileId - 1) % tilesPerRow << 4), offsetY - ((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                }
                            }
                        }
                        
                        if (startY >= 0 && startY < mapRows) {
                            for (int col = startX + 1; col < startX + targetX + 1; col++) {
                                if (col >= 0 && col < mapCols) {
                                    offsetX = col - startX << 4;
                                    screenGraphics.setClip(offsetX, 0, tileWidth, tileHeight);
                                    screenGraphics.fillRect(offsetX, 0, tileWidth, tileHeight);
                                    tileId = Math.abs(tileData[col][startY]);
                                    if (tileId != 0) {
                                        screenGraphics.drawImage(mapImage, offsetX - ((tileId - 1) % tilesPerRow << 4), -((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                    tileId = Math.abs(mapData[col][startY]);
                                    if (tileId != 0) {
                                        screenGraphics.drawImage(mapImage, offsetX - ((tileId - 1) % tilesPerRow << 4), -((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                }
                            }
                        }
                    } else if (damageDealt < startX && damageTaken > startY) {
                        // The view moved right and up, so contents shift one tile left and down,
                        // again copying bottom-up.
                        for (int row = targetY - 1; row >= 0; row--) {
                            bufferGraphics.fillRect(0, 0, frameImage.getWidth(), frameImage.getHeight());
                            bufferGraphics.drawImage(bgImage, -tileWidth, -(row * tileHeight), 0);
                            screenGraphics.drawImage(frameImage, 0, tileHeight * (row + 1), 0);
                        }
                        
                        // The exposed right column starts at startY + 1 because the top row below
                        // already covers the corner.
                        if (endX >= 0 && endX < mapCols) {
                            for (int row = startY + 1; row < startY + targetY + 1; row++) {
                                if (row >= 0 && row < mapRows) {
                                    offsetX = endX - startX << 4;
                                    offsetY = row - startY << 4;
                                    screenGraphics.setClip(offsetX, offsetY, tileWidth, tileHeight);
                                    screenGraphics.fillRect(offsetX, offsetY, tileWidth, tileHeight);
                                    tileId = Math.abs(tileData[endX][row]);
                                    if (tileId != 0) {
                                        screenGraphics.drawImage(mapImage, offsetX - ((tileId - 1) % tilesPerRow << 4), offsetY - ((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                    tileId = Math.abs(mapData[endX][row]);
                                    if (tileId != 0) {
                                        screenGraphics.drawImage(mapImage, offsetX - ((tileId - 1) % tilesPerRow << 4), offsetY - ((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                }
                            }
                        }
                        
                        if (startY >= 0 && startY < mapRows) {
                            for (int col = startX; col < startX + targetX + 1; col++) {
                                if (col >= 0 && col < mapCols) {
                                    offsetX = col - startX << 4;
                                    screenGraphics.setClip(offsetX, 0, tileWidth, tileHeight);
                                    screenGraphics.fillRect(offsetX, 0, tileWidth, tileHeight);
                                    tileId = Math.abs(tileData[col][startY]);
                                    if (tileId != 0) {
                                        screenGraphics.drawImage(mapImage, offsetX - ((tileId - 1) % tilesPerRow << 4), -((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                    tileId = Math.abs(mapData[col][startY]);
                                    if (tileId != 0) {
                                        screenGraphics.drawImage(mapImage, offsetX - ((tileId - 1) % tilesPerRow << 4), -((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                }
                            }
                        }
                    } else if (damageDealt > startX && damageTaken < startY) {
                        // The view moved left and down. The whole buffer is drawn one tile right
                        // and up in a single call.
                        screenGraphics.drawImage(bgImage, tileWidth, -tileHeight, 0);
                        
                        if (startX >= 0 && startX < mapCols) {
                            for (int row = startY; row < startY + targetY + 1; row++) {
                                if (row >= 0 && row < mapRows) {
                                    offsetY = row - startY << 4;
                                    screenGraphics.setClip(0, offsetY, tileWidth, tileHeight);
                                    screenGraphics.fillRect(0, offsetY, tileWidth, tileHeight);
                                    tileId = Math.abs(tileData[startX][row]);
                                    if (tileId != 0) {
                                        screenGraphics.drawImage(mapImage, -((tileId - 1) % tilesPerRow << 4), offsetY - ((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                    tileId = Math.abs(mapData[startX][row]);
                                    if (tileId != 0) {
                                        screenGraphics.drawImage(mapImage, -((tileId - 1) % tilesPerRow << 4), offsetY - ((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                }
                            }
                        }
                        
                        if (endY >= 0 && endY < mapRows) {
                            for (int col = startX + 1; col < startX + targetX + 1; col++) {
                                if (col >= 0 && col < mapCols) {
                                    offsetX = col - startX << 4;
                                    offsetY = endY - startY << 4;
                                    screenGraphics.setClip(offsetX, offsetY, tileWidth, tileHeight);
                                    screenGraphics.fillRect(offsetX, offsetY, tileWidth, tileHeight);
                                    tileId = Math.abs(tileData[col][endY]);
                                    if (tileId != 0) {
                                        screenGraphics.drawImage(mapImage, offsetX - ((tileId - 1) % tilesPerRow << 4), offsetY - ((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                    tileId = Math.abs(mapData[col][endY]);
                                    if (tileId != 0) {
                                        screenGraphics.drawImage(mapImage, offsetX - ((tileId - 1) % tilesPerRow << 4), offsetY - ((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                }
                            }
                        }
                    } else if (damageDealt < startX && damageTaken < startY) {
                        // The view moved right and down. The whole buffer is drawn one tile left
                        // and up in a single call.
                        screenGraphics.drawImage(bgImage, -tileWidth, -tileHeight, 0);
                        
                        if (endX >= 0 && endX < mapCols) {
                            for (int row = startY; row < startY + targetY + 1; row++) {
                                if (row >= 0 && row < mapRows) {
                                    offsetX = endX - startX << 4;
                                    offsetY = row - startY << 4;
                                    screenGraphics.setClip(offsetX, offsetY, tileWidth, tileHeight);
                                    screenGraphics.fillRect(offsetX, offsetY, tileWidth, tileHeight);
                                    tileId = Math.abs(tileData[endX][row]);
                                    if (tileId != 0) {
                                        screenGraphics.drawImage(mapImage, offsetX - ((tileId - 1) % tilesPerRow << 4), offsetY - ((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                    tileId = Math.abs(mapData[endX][row]);
                                    if (tileId != 0) {
                                        screenGraphics.drawImage(mapImage, offsetX - ((tileId - 1) % tilesPerRow << 4), offsetY - ((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                }
                            }
                        }
                        
                        if (endY >= 0 && endY < mapRows) {
                            // This row stops before endX because the column pass above already
                            // drew that corner.
                            for (int col = startX; col < startX + targetX; col++) {
                                if (col >= 0 && col < mapCols) {
                                    offsetX = col - startX << 4;
                                    offsetY = endY - startY << 4;
                                    screenGraphics.setClip(offsetX, offsetY, tileWidth, tileHeight);
                                    screenGraphics.fillRect(offsetX, offsetY, tileWidth, tileHeight);
                                    tileId = Math.abs(tileData[col][endY]);
                                    if (tileId != 0) {
                                        screenGraphics.drawImage(mapImage, offsetX - ((tileId - 1) % tilesPerRow << 4), offsetY - ((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                    tileId = Math.abs(mapData[col][endY]);
                                    if (tileId != 0) {
                                        screenGraphics.drawImage(mapImage, offsetX - ((tileId - 1) % tilesPerRow << 4), offsetY - ((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                }
                            }
                        }
                    }
                    
                    // Only the column is recorded here. The row is recorded once, after all three
                    // kinds of move.
                    damageDealt = startX;
                }
                
                else if (damageDealt != startX) {
                    if (damageDealt > startX) {
                        // Column-only moves copy targetY + 1 rows, the full buffer height, since
                        // every row gains a new cell.
                        for (int row = targetY; row >= 0; row--) {
                            bufferGraphics.fillRect(0, 0, frameImage.getWidth(), frameImage.getHeight());
                            bufferGraphics.drawImage(bgImage, 0, -(row << 4), 0);
                            screenGraphics.drawImage(frameImage, tileWidth, row << 4, 0);
                        }
                        
                        if (startX >= 0 && startX < mapCols) {
                            for (int row = startY; row < startY + targetY + 1; row++) {
                                if (row >= 0 && row < mapRows) {
                                    offsetY = row - startY << 4;
                                    screenGraphics.setClip(0, offsetY, tileWidth, tileHeight);
                                    screenGraphics.fillRect(0, offsetY, tileWidth, tileHeight);
                                    tileId = Math.abs(tileData[startX][row]);
                                    if (tileId != 0) {
                                        screenGraphics.drawImage(mapImage, -((tileId - 1) % tilesPerRow << 4), offsetY - ((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                    tileId = Math.abs(mapData[startX][row]);
                                    if (tileId != 0) {
                                        screenGraphics.drawImage(mapImage, -((tileId - 1) % tilesPerRow << 4), offsetY - ((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                }
                            }
                        }
                    } else if (damageDealt < startX) {
                        for (int row = targetY; row >= 0; row--) {
                            offsetY = row * tileWidth;
                            bufferGraphics.fillRect(0, 0, frameImage.getWidth(), frameImage.getHeight());
                            bufferGraphics.drawImage(bgImage, -tileWidth, -offsetY, 0);
                            screenGraphics.drawImage(frameImage, 0, offsetY, 0);
                        }
                        
                        if (endX >= 0 && endX < mapCols) {
                            for (int row = startY; row < startY + targetY + 1; row++) {
                                if (row >= 0 && row < mapRows) {
                                    offsetX = endX - startX << 4;
                                    offsetY = row - startY << 4;
                                    screenGraphics.setClip(offsetX, offsetY, tileWidth, tileHeight);
                                    screenGraphics.fillRect(offsetX, offsetY, tileWidth, tileHeight);
                                    tileId = Math.abs(tileData[endX][row]);
                                    if (tileId != 0) {
                                        screenGraphics.drawImage(mapImage, offsetX - ((tileId - 1) % tilesPerRow << 4), offsetY - ((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                    tileId = Math.abs(mapData[endX][row]);
                                    if (tileId != 0) {
                                        screenGraphics.drawImage(mapImage, offsetX - ((tileId - 1) % tilesPerRow << 4), offsetY - ((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                }
                            }
                        }
                    }
                    
                    damageDealt = startX;
                }
                
                else if (damageTaken != startY) {
                    if (damageTaken < startY) {
                        // The view moved down, so contents shift up one tile. Copying from the top
                        // row downward reads each row before the row beneath it is written over
                        // it.
                        for (int row = 1; row <= targetY; row++) {
                            bufferGraphics.fillRect(0, 0, frameImage.getWidth(), frameImage.getHeight());
                            bufferGraphics.drawImage(bgImage, 0, -row * tileHeight, 0);
                            screenGraphics.drawImage(frameImage, 0, (row - 1) * tileHeight, 0);
                        }
                        
                        // endY is the last row the buffer holds (targetY plus one extra), and it
                        // is the one this move exposes.
                        if (endY >= 0 && endY < mapRows) {
                            for (int col = startX; col < startX + targetX + 1; col++) {
                                if (col >= 0 && col < mapCols) {
                                    offsetX = col - startX << 4;
                                    offsetY = endY - startY << 4;
                                    screenGraphics.setClip(offsetX, offsetY, tileWidth, tileHeight);
                                    screenGraphics.fillRect(offsetX, offsetY, tileWidth, tileHeight);
                                    tileId = Math.abs(tileData[col][endY]);
                                    if (tileId != 0) {
                                        screenGraphics.drawImage(mapImage, offsetX - ((tileId - 1) % tilesPerRow << 4), offsetY - ((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                    tileId = Math.abs(mapData[col][endY]);
                                    if (tileId != 0) {
                                        screenGraphics.drawImage(mapImage, offsetX - ((tileId - 1) % tilesPerRow << 4), offsetY - ((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                }
                            }
                        }
                    } else if (damageTaken > startY) {
                        // The view moved up, so contents shift down one tile, copied bottom-up for
                        // the same reason as above.
                        for (int row = targetY; row >= 0; row--) {
                            bufferGraphics.fillRect(0, 0, frameImage.getWidth(), frameImage.getHeight());
                            bufferGraphics.drawImage(bgImage, 0, -(row << 4), 0);
                            screenGraphics.drawImage(frameImage, 0, row + 1 << 4, 0);
                        }
                        
                        if (startY >= 0 && startY < mapRows) {
                            for (int col = startX; col < startX + targetX + 1; col++) {
                                if (col >= 0 && col < mapCols) {
                                    offsetX = col - startX << 4;
                                    screenGraphics.setClip(offsetX, 0, tileWidth, tileHeight);
                                    screenGraphics.fillRect(offsetX, 0, tileWidth, tileHeight);
                                    tileId = Math.abs(tileData[col][startY]);
                                    if (tileId != 0) {
                                        screenGraphics.drawImage(mapImage, offsetX - ((tileId - 1) % tilesPerRow << 4), -((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                    tileId = Math.abs(mapData[col][startY]);
                                    if (tileId != 0) {
                                        screenGraphics.drawImage(mapImage, offsetX - ((tileId - 1) % tilesPerRow << 4), -((tileId - 1) / tilesPerRow << 4), 0);
                                    }
                                }
                            }
                        }
                    }
                }
                
                // This sits after all branches so the row is recorded whatever the move. In a
                // column-only move, startY already equals damageTaken.
                damageTaken = startY;
            }
        }
    }

    /**
     * 重画整个地图屏幕区域
     */
    private void redrawFullMap() {
        screenGraphics.setColor(0);
        // Clears the whole buffer with colour 0, so cells outside the map stay filled instead of
        // keeping old tiles.
        screenGraphics.fillRect(0, 0, bgImage.getWidth(), bgImage.getHeight());
        
        int startX = -cameraX >> 4;
        int startY = -cameraY >> 4;
        // The buffer holds one tile more than the view on each axis. This covers the partial tile
        // that paintMap's 0..15 pixel offset reveals.
        int endX = startX + targetX + 1;
        int endY = startY + targetY + 1;
        
        int offsetX = 0;
        int offsetY = 0;
        int tileId = 0;
        int tilesPerRow = mapImage.getWidth() >> 4;
        
        for (int tileY = startY; tileY < endY; tileY++) {
            offsetY = tileY - startY << 4;
            if (tileY >= 0 && tileY < mapRows) {
                for (int tileX = startX; tileX < endX; tileX++) {
                    if (tileX >= 0 && tileX < mapCols) {
                        tileId = Math.abs(tileData[tileX][tileY]);
                        offsetX = tileX - startX << 4;
                        screenGraphics.setClip(offsetX, offsetY, tileWidth, tileHeight);
                        
                        if (tileId != 0) {
                            screenGraphics.drawImage(mapImage, offsetX - ((tileId - 1) % tilesPerRow << 4), offsetY - ((tileId - 1) / tilesPerRow << 4), 0);
                        }
                        
                        tileId = Math.abs(mapData[tileX][tileY]);
                        if (tileId != 0) {
                            screenGraphics.drawImage(mapImage, offsetX - ((tileId - 1) % tilesPerRow << 4), offsetY - ((tileId - 1) / tilesPerRow << 4), 0);
                        }
                    }
                }
            }
        }
        
        // Records where the buffer now starts, so redrawMap can continue with one-tile shifts from
        // here.
        damageDealt = startX;
        damageTaken = startY;
        // Restores a screen-sized clip after the per-cell clips used above.
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * 按视口在瓦片内的余量偏移，把地图缓冲画到屏幕上
     */
    private void paintMap(Graphics g) {
        // Rounds the scroll back to a whole tile with an arithmetic shift. The shift floors, so
        // offsetX and offsetY always fall in -15..0. Example: cameraX -40 gives 40 >> 4 = 2, so
        // startX is 32 and offsetX is -8. cameraX 8 gives -8 >> 4 = -1, so startX is -16 and
        // offsetX is again -8.
        int startX = (-cameraX >> 4) << 4;
        int startY = (-cameraY >> 4) << 4;
        int offsetX = cameraX + startX;
        int offsetY = cameraY + startY;
        // The clip is reset to the full screen, since earlier drawing on g may have narrowed it.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(bgImage, offsetX, offsetY, 0);
    }
}
