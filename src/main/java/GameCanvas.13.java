import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that draws the scrolling info panel and the item, equipment, magic and shop detail boxes,
 * chosen by menuFun.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /** 当前模式 */
    public byte mode;

    /** 菜单 */
    public static String[] menuM;

    /** 菜单 */
    public static String[] menuT;

    /** 菜单 */
    public static final String[] menuM2;

    public static final String[] menuM3;

    /** 按键 */
    public static final String[] menuM4;

    public static final String[] menuM6;

    /** 装备信息表 */
    public static final String[][] equipInfo;

    /** 道具信息表 */
    public static final String[][] itemInfo;

    /** 装备动作 */
    public static byte armFun;

    /** 菜单动作 */
    public static byte menuFun;

    /** 字体 */
    public static final Font mf;

    /** 行高 */
    public static int mfh;

    /** 宽度 */
    public static int canvasW;

    /** 高度 */
    public static int canvasH;

    /** 魔法图标 */
    private Image arm;

    /** 道具图标 */
    public static Image imag;

    /** 装备图标 */
    public static Image imag2;

    /** 计数值 */
    public int rc;

    /** 字符串描述 */
    public static String[] loadText;

    /** 滚动区域高度 */
    public static final int barPos;

    /** 文字颜色类型 */
    private byte colorType;

    /** 装备列表 */
    public static byte[] arm_list;

    /** 装备列表 */
    public static byte[] arm_list2;

    /** 道具列表 */
    public static byte[] item_list;

    /** 交易列表 */
    public static byte[] trade_list;

    /** 商店列表 */
    private static byte[] shop_list;

    /** 装备栏位 */
    public static int equipSlot;

    /** 装备索引 */
    public static int equipIndex;

    /** 装备列表偏移 */
    public static int equipTop;

    /** 道具列表偏移 */
    public static int itemTop;

    /** 道具索引 */
    public static int itemIndex;

    /** 按键索引 */
    public static int buttonChoose;

    /** 商店索引 */
    public static int shopIndex;

    /** 商店列表偏移 */
    public static int shopTop;

    /** 背包索引 */
    public static int bagIndex;

    /** 背包列表偏移 */
    public static int bagTop;

    /** 滚屏 */
    public int v1;

    /** 滚屏 */
    public int v2;

    public static int bytesToInt(byte[] arr) {
        // Packs four bytes big-endian, arr[0] most significant, so {0, 0, 1, 2} gives 258. The
        // array needs at least four elements, and anything past arr[3] is ignored.
        return ((arr[0] << 24) | (arr[1] << 16) | (arr[2] << 8) | arr[3] & 0xff);
    }

    /**
     * 绘制带滚动效果的功能列表
     *
     * @param g      Graphics对象
     * @param msg    消息内容数组
     * @param x      起始X坐标
     * @param y      起始Y坐标
     * @param width  内容区域宽度
     * @param height 内容区域高度
     */
    private void drawList(Graphics g, String[] msg, int x, int y, int width, int height) {
        // The frame is drawn first so the text and icon paint over it.
        drawListFrame(g, x, y, width, height);

        // The caller's colour is saved here and put back at the end. The clip is left as the last
        // branch set it.
        int backup = g.getColor();
        g.setColor(0xD8D8D8);

        // Modes 3, 44 and 30 scroll msg one pixel per frame across the whole frame. All other
        // modes use the two-frame scroll bounded by loadText inside barPos.
        if (menuFun == 3 || menuFun == 44 || menuFun == 30) {
            g.setClip(x, y + 5, width, height - 10);

            // 计算内容总高度
            int contentHeight = (mfh + 1) * msg.length;

            // 文本向上滚动
            if (contentHeight > canvasH - v1) {
                // Steps up one pixel and undoes it if the step makes the content fit. With canvasH
                // 200, a content height of 210 and v1 starting at 0, v1 stops at -9.
                v1--;
                if (contentHeight <= canvasH - v1) {
                    v1++;
                }
            }

            // 绘制文本
            for (int i = 0; i < msg.length; i++) {
                // Lines are spaced by mfh, but the height check above counts mfh + 1 per line.
                int contentY = v1 + i * mfh;
                g.drawString(msg[i], x + 10, y + contentY, 0);
            }
        } else {
            // Keeps a 26 px header and 2 px borders outside the scrolling text, leaving barPos -
            // 26 pixels visible.
            g.setClip(x + 2, y + 26, width - 4, barPos - 26);

            // 每隔一帧滚动一次
            if (rc % 2 == 0) {
                // Only a lower limit is checked, so the stop applies only when v2 moves v1
                // downward.
                v1 += v2;

                // 检查内容是否需要滚动
                if (loadText.length * mfh > barPos - 26) {
                    // 内容超出可视区，滚动到底部时停止
                    if (v1 < -loadText.length * mfh) {
                        v1 -= v2; // 停止滚动
                    }
                } else {
                    // 内容较少，只需滚动到显示区域底部
                    if (v1 < -(barPos - 26)) {
                        v1 -= v2; // 停止滚动
                    }
                }
            }

            // 设置文本颜色
            if (colorType == 1) {
                g.setColor(0xFFFFFF);
            } else if (colorType == 2) {
                g.setColor(0xC000FF);
            } else if (colorType == 3) {
                g.setColor(0xFFFC00);
            } else if (colorType == 4) {
                g.setColor(0xE3047D);
            }

            // Mode 4 overrides the colour picked by colorType.
            if (menuFun == 4) {
                g.setColor(0xDEF802);
            }

            // 绘制文本
            for (int i = 0; i < msg.length; i++) {
                // Text starts barPos below y, the bottom of the clip. So with v1 at 0 the first
                // line sits just under the visible area and scrolls up into view.
                int contentY = barPos + v1 + i * mfh;
                g.drawString(msg[i], x + 5, y + contentY, 0);
            }
        }

        // 图标区域
        if (menuFun == 34 || menuFun == 33 || menuFun == 18 || menuFun == 20 || menuFun == 24
                || menuFun == 25 || menuFun == 4) {
            // Limits the icon drawn below to the 18x18 box at (x + 11, y + 7).
            g.setClip(x + 11, y + 7, 18, 18);
            g.setColor(0xFFFF00);
            g.setColor(0x0000FF);
        }

        // 根据当前状态绘制不同的功能界面
        int iconIndex = 0;
        // iconIndex is shared by the shop and bag cases and stays 0 for modes that do not set it.
        switch (menuFun) {
            case 4: {
                // 魔法界面
                String[][] magics = {{"0", " ", "", ""}, {"1", " ", "", ""}, {"2", " ", "", ""},
                        {"3", "\u51b0\u51bd\u6676", "\u51b0\u7cfb\u9b54\u6cd5 ",
                        "\u5f15\u6d77\u5e95\u6d77\u773c\u4e2d\u4e07\u5e74\u6c34\u51b0\u6676\u653b\u51fb\u654c\u4eba\uff0c\u5bd2\u6c14\u903c\u4eba\u3002"},
                        {"4", "\u5723\u5929\u6676", "\u51b0\u7cfb\u9b54\u6cd5",
                        "\u4ee5\u4e5d\u5929\u4e4b\u4e0a\u5bd2\u6c14\u6240\u5316\u51b0\u6676\u653b\u51fb\u654c\u4eba\uff0c\u5a01\u529b\u65e0\u8fb9."},
                        {"5", "\u7384\u6b66\u4e4b\u51bb\u606f", "\u51b0\u7cfb\u9b54\u6cd5",
                        "\u7384\u6b66\u672c\u5b88\u62a4\u6781\u5317\u4e4b\u5730\u7684\u5b88\u62a4\u795e\u517d\uff0c\u5f15\u4e07\u5e74\u51bb\u571f\u4e4b\u606f\u653b\u51fb\uff0c\u4e07\u7269\u51bb\u7ed3"},
                        {"6", "\u5929\u96f7\u9e23", "\u7535\u7cfb\u9b54\u6cd5",
                        "\u5929\u754c\u795e\u96f7\uff0c\u53d1\u52a8\u65f6\u96f7\u58f0\u5982\u540c\u602a\u517d\u54c0\u9e23\uff0c\u5a01\u529b\u5de8\u5927"},
                        {"7", "\u96f7\u7535\u6012\u6d9b", "\u7535\u7cfb\u9b54\u6cd5",
                        "\u5f15\u6570\u9053\u795e\u96f7\uff0c\u8fde\u7eed\u653b\u51fb\u5982\u60ca\u6d77\u6012\u6d9b\u822c\u6c79\u6d8c\u800c\u6765."},
                        {"8", "\u767d\u864e\u4e4b\u6012\u543c", "\u7535\u7cfb\u9b54\u6cd5",
                        "\u767d\u864e\u672c\u5b88\u62a4\u6781\u897f\u4e4b\u5730\u7684\u5b88\u62a4\u795e\u517d\uff0c\u5f15\u5929\u5730\u96f7\u7535\u4e4b\u529b\u653b\u51fb\uff0c\u4e07\u91cc\u7126\u571f"},
                        {"9", "\u4e09\u6627\u706b", "\u706b\u7cfb\u9b54\u6cd5",
                        "\u706b\u529b\u7eaf\u6b63\uff0c\u80fd\u878d\u5316\u4e16\u95f4\u4e07\u7269\uff0c\u5a01\u529b\u60ca\u4eba\u3002"},
                        {"10", "\u7ea2\u83b2\u706b", "\u706b\u7cfb\u9b54\u6cd5",
                        "\u706b\u8000\u661f\u541b\u624b\u4e2d\u6cd5\u5b9d\u7ea2\u83b2\u53d1\u51fa\uff0c\u6bd4\u4e09\u6627\u771f\u706b\u5a01\u529b\u66f4\u80dc\u4e00\u7b79"},
                        {"11", "\u6731\u96c0\u4e4b\u7fbd\u7130", "\u706b\u7cfb\u9b54\u6cd5",
                        "\u6731\u96c0\u672c\u5b88\u62a4\u6781\u5357\u4e4b\u5730\u7684\u5b88\u62a4\u795e\u517d\uff0c\u6240\u53d1\u51fa\u7684\u706b\u5143\u529b\u66f4\u80fd\u6bc1\u5929\u706d\u5730\uff0c."},
                        {"12", "\u4e5d\u5929\u51b0\u96f7\u6012", "\u51b0\u7535\u7cfb\u9b54\u6cd5",
                        "\u540c\u65f6\u91ca\u653e\u7384\u6b66\u4e4b\u51bb\u606f\u4e0e\u767d\u864e\u4e4b\u6012\u543c\uff0c\u4ee5\u51b0\u7535\u4e4b\u5143\u529b\u653b\u51fb."},
                        {"13", "\u82cd\u7a79\u7535\u706b\u7a9f ", "\u7535\u706b\u7cfb\u9b54\u6cd5",
                        "\u540c\u65f6\u91ca\u653e\u767d\u864e\u4e4b\u6012\u543c\u4e0e\u6731\u96c0\u4e4b\u7fbd\u7130\uff0c\u4ee5\u6216\u706b\u7535\u4e4b\u5143\u529b\u653b\u51fb."},
                        {"14", "\u56db\u6d77\u51b0\u706b\u754c ", "\u51b0\u706b\u7cfb\u9b54\u6cd5",
                        "\u540c\u65f6\u91ca\u653e\u7384\u6b66\u4e4b\u51bb\u606f\u4e0e\u6731\u96c0\u4e4b\u7fbd\u7130\uff0c\u4ee5\u51b0\u706b\u4e4b\u5143\u529b\u653b\u51fb."},
                        {"15", "\u6df7\u6c8c\u4e07\u5143\u7075", "\u7ec8\u6781\u9b54\u6cd5",
                        "\u76d8\u53e4\u5f00\u5929\u540e\u7531\u6df7\u6c8c\u4e4b\u6c14\u7ed3\u5408\u51b0\u3001\u706b\u3001\u7535\u4e09\u79cd\u5143\u529b\uff0c\u5a01\u529b\u80fd\u4ece\u521b\u5929\u5730"}};

                // 绘制图标
                int magicIndex = itemIndex;
                // The sheet holds 4 icons of 18px per row. Shifting the image left and up and
                // clipping to 18x18 shows one tile. Index 6 shifts by 36 px left and 18 px up.
                g.drawImage(arm, x + 11 - magicIndex % 4 * 18, y - magicIndex / 4 * 18 + 7, 0);

                // 绘制魔法名称
                g.setClip(x, y, width, height);
                g.setColor(0x028ED6);
                // Anchor 17 is HCENTER | TOP, centred on the canvas rather than on the box.
                g.drawString(magics[magicIndex][1], canvasW >> 1, y + 4, 17);

                // 操作菜单
                String[] s = {"\u8d4b\u4e88", "\u4f7f\u7528", "\u53d6\u6d88"};
                int offset = 0;

                for (int i = 0; i < s.length; i++) {
                    g.setColor(0x00FF00);
                    int blink = 0;

                    if (buttonChoose == i) {
                        g.setColor(0xFF0000);
                        // Alternates 0 and 1 every two rc ticks, nudging the selected label right
                        // by one pixel.
                        blink = (rc / 2) % 2; // 闪烁效果
                    }

                    // Evaluates as (i * (width - textWidth - 5)) / 2. With width 100 and a 24 px
                    // label, the offsets are 0, 35 and 71.
                    g.drawString(s[i], x + 5 + i * (width - mf.stringWidth(s[i]) - 5) / 2 + blink,
                            y + height - mfh - 4, 0);
                }
                break;
            }

            case 18: {
                // 装备界面

                // 确定图标索引
                int iconRow = imag2.getWidth() / 18;
                int equipIcon;
                // Slots 0 to 3 read arm_list by slot; higher slots read arm_list2 relative to the
                // scroll offset. Entries are 1-based, so an entry of 0 gives -1 and the equipInfo
                // lookup throws.
                if (equipSlot < 4) {
                    equipIcon = arm_list[equipSlot] - 1;
                } else {
                    equipIcon = arm_list2[equipIndex - equipTop] - 1;
                }

                // 绘制图标
                g.drawImage(imag2, x + 11 - equipIcon % iconRow * 18, y - equipIcon / iconRow * 18 + 7, 0);

                g.setClip(x, y, width, height);

                // 设置颜色
                if (colorType == 1) {
                    g.setColor(0xFFFFFF);
                } else if (colorType == 2) {
                    g.setColor(0xC000FF);
                } else if (colorType == 3) {
                    g.setColor(0xFFFC00);
                } else if (colorType == 4) {
                    g.setColor(0xE3047D);
                }

                // 绘制装备名称
                g.drawString(equipInfo[equipIcon][1], canvasW >> 1, y + 4, 17);

                // 确定选择按钮文本
                int offset2 = 0;
                String[] actions = menuM6;
                if (equipSlot >= 4) {
                    actions = menuM4;
                }

                // 绘制按钮
                for (int i = 0; i < actions.length; i++) {
                    g.setColor(0xFFFF00);
                    int blink = 0;

                    if (buttonChoose == i) {
                        g.setColor(0xFF0000);
                        blink = (rc / 2) % 2; // 闪烁效果
                    }

                    // No action buttons are drawn for equipment id 8, which is icon 7.
                    if (equipIcon != 7) {
                        g.drawString(actions[i], x + 5 + i * (width - mf.stringWidth(actions[i]) - 5) + blink,
                                y + height - mfh - 4, 0);
                    }
                }
                break;
            }

            case 20: {
                // 道具界面

                // 绘制图标
                int iconRow = imag.getWidth() / 18;
                // The item grid scrolls three entries per row. With itemIndex 7 and itemTop 2,
                // entry 1 of item_list is read.
                int itemIcon = item_list[itemIndex - itemTop * 3] - 1;
                g.drawImage(imag, x + 11 - itemIcon % iconRow * 18, y - itemIcon / iconRow * 18 + 7, 0);

                g.setClip(x, y, width, height);

                // 设置颜色
                if (colorType == 1) {
                    g.setColor(0xFFFFFF);
                } else if (colorType == 2) {
                    g.setColor(0xC000FF);
                } else if (colorType == 3) {
                    g.setColor(0xFFFC00);
                } else if (colorType == 4) {
                    g.setColor(0xE3047D);
                }

                // 绘制道具名称
                g.drawString(itemInfo[itemIcon][0], canvasW >> 1, y + 4, 17);

                // 绘制按钮
                for (int i = 0; i < menuM4.length; i++) {
                    g.setColor(0xFFFF00);
                    int blink = 0;

                    if (buttonChoose == i) {
                        g.setColor(0xFF0000);
                        blink = (rc / 2) % 2; // 闪烁效果
                    }

                    g.drawString(menuM4[i], x + 5 + i * (width - mf.stringWidth(menuM4[i]) - 5) + blink,
                            y + height - mfh - 4, 0);
                }
                break;
            }

            case 24:
            case 25: {
                // 计算图标
                int ll2 = imag.getWidth() / 18;

                if (menuFun == 24) {
                    if (armFun == 22) {
                        // Shop and bag grids scroll two entries per row, so the top row's entries
                        // are subtracted from the absolute index.
                        iconIndex = item_list[shopIndex - shopTop * 2] - 1;
                    } else if (armFun == 23) {
                        iconIndex = arm_list2[shopIndex - shopTop * 2] - 1;
                    }
                } else if (menuFun == 25) {
                    iconIndex = trade_list[bagIndex - bagTop * 2] - 1;
                }

                // 绘制图标
                g.drawImage(imag, x + 11 - iconIndex % ll2 * 18, y - iconIndex / ll2 * 18 + 7, 0);

                // 绘制名称
                g.setClip(x, y, width, height);

                // 设置颜色
                if (colorType == 1) {
                    g.setColor(0xFFFFFF);
                } else if (colorType == 2) {
                    g.setColor(0xC000FF);
                } else if (colorType == 3) {
                    g.setColor(0xFFFC00);
                } else if (colorType == 4) {
                    g.setColor(0xE3047D);
                }

                // Stays empty unless armFun is 22 or 23. The name table depends on armFun even
                // when menuFun is 25.
                String tst = "";
                if (armFun == 22) {
                    tst = itemInfo[iconIndex][0];
                } else if (armFun == 23) {
                    tst = equipInfo[iconIndex][1];
                }

                g.drawString(tst, canvasW >> 1, y + 4, 17);

                // 绘制按钮
                String[] buttons = menuM3;
                // Mode 25 uses menuM2 buttons, mode 24 menuM3.
                if (menuFun == 25) {
                    buttons = menuM2;
                }

                for (int i = 0; i < buttons.length; i++) {
                    g.setColor(0xFFFF00);
                    int blink = 0;

                    if (buttonChoose == i) {
                        g.setColor(0xFF0000);
                        blink = (rc / 2) % 2; // 闪烁效果
                    }

                    g.drawString(buttons[i], x + 5 + i * (width - mf.stringWidth(buttons[i]) - 5) + blink,
                            y + height - mfh - 4, 0);
                }
                break;
            }

            case 33:
            case 34: {
                // 计算图标
                int l2 = imag.getWidth() / 18;

                if (menuFun == 34) {
                    iconIndex = shop_list[shopIndex - shopTop * 2] - 1;
                } else if (menuFun == 33) {
                    iconIndex = arm_list2[bagIndex - bagTop * 2] - 1;
                }

                // 绘制图标
                g.drawImage(imag, x + 11 - iconIndex % l2 * 18, y - iconIndex / l2 * 18 + 7, 0);

                // 绘制名称
                g.setClip(x, y, width, height);

                // 设置颜色
                if (colorType == 1) {
                    g.setColor(0xFFFFFF);
                } else if (colorType == 2) {
                    g.setColor(0xC000FF);
                } else if (colorType == 3) {
                    g.setColor(0xFFFC00);
                } else if (colorType == 4) {
                    g.setColor(0xE3047D);
                }

                Object unused = null;
                g.drawString(equipInfo[iconIndex][1], canvasW >> 1, y + 4, 17);

                // 绘制按钮
                String[] shopButtons = menuM;
                // Mode 34 uses menuT buttons, mode 33 menuM.
                if (menuFun == 34) {
                    shopButtons = menuT;
                }

                for (int i = 0; i < shopButtons.length; i++) {
                    g.setColor(0xFFFF00);
                    int blink = 0;

                    if (buttonChoose == i) {
                        g.setColor(0xFF0000);
                        blink = (rc / 2) % 2; // 闪烁效果
                    }

                    g.drawString(shopButtons[i],
                            x + 5 + i * (width - mf.stringWidth(shopButtons[i]) - 5) + blink,
                            y + height - mfh - 4, 0);
                }
                break;
            }

            default:
                break;
        }

        g.setColor(backup);
    }
}
