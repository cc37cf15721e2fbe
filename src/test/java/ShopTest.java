/*
 * Runs both shops through key presses: the first test reaches the item shop by talking to the NPC
 * twice, buys, fails to buy with too little gold and sells; the second walks to the equipment shop
 * at level 6 and buys the last entry of its second list. Prices come from column 5 of
 * consumableStats and statTable, and gold is compared against them exactly.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest {

    @Test
    public void buyingSpendsGoldTooLittleGoldSaysSoAndSellingGivesHalfThePrice() throws Exception {
        Game.newGame();
        Actor hero = GameCanvas.hero;
        Game.hold(Game.RIGHT, 15);
        Game.press(Game.FIRE);
        // The first talk shows a line in phase 119; FIRE again talks once more, and the second
        // line leads into the shop, phase 22.
        Game.waitFor(() -> GameCanvas.phase == 119, 5000);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.waitFor(() -> GameCanvas.phase == 119, 5000);
        Game.press(Game.FIRE);
        Game.waitFor(() -> GameCanvas.phase == 22, 5000);
        int gold = hero.gold;
        int price = GameCanvas.consumableStats[0][5];
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        // Two RIGHTs select the first item; FIRE opens the confirm step, phase 25, and a second
        // FIRE buys and returns to 22.
        Game.press(Game.FIRE);
        assertEquals(25, GameCanvas.phase);
        Game.press(Game.FIRE);
        assertEquals(22, GameCanvas.phase);
        assertEquals(gold - price, hero.gold);
        assertEquals(1, GameCanvas.itemBox[0]);
        // One gold short of the price, so the next purchase must end in phase 26 and leave gold
        // unchanged.
        hero.gold = price - 1;
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(26, GameCanvas.phase);
        assertEquals(price - 1, hero.gold);
        Game.press(Game.FIRE);
        // Two LEFTs go to the sell side, where FIRE opens phase 24.
        Game.press(Game.LEFT);
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        assertEquals(24, GameCanvas.phase);
        Game.press(Game.FIRE);
        // Selling pays half the price with integer division, e.g. a price of 15 pays 7.
        assertEquals(price - 1 + price / 2, hero.gold);
        assertEquals(0, GameCanvas.itemBox[0]);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(6, GameCanvas.phase);
    }

    @Test
    public void atLevelSixTheEquipmentShopsLastEntryOpensAndIsBought() throws Exception {
        Game.newGame();
        Actor hero = GameCanvas.hero;
        // Level 6 is what makes the last entry open; 10000 gold covers its price.
        hero.level = 6;
        hero.gold = 10000;
        Game.hold(Game.UP, 10);
        Game.hold(Game.RIGHT, 38);
        Game.hold(Game.UP, 28);
        Game.press(Game.FIRE);
        Game.waitFor(() -> GameCanvas.phase == 119, 5000);
        Game.press(Game.FIRE);
        Game.waitFor(() -> GameCanvas.phase == 23, 5000);
        // Two RIGHTs, five DOWNs and one more RIGHT move the cursor to the last entry of list 1,
        // which rightListCursor must hold after the purchase.
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        for (int i = 0; i < 5; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals(25, GameCanvas.phase);
        Game.press(Game.FIRE);
        assertEquals(23, GameCanvas.phase);
        assertEquals(GameCanvas.equipmentShopStock[1].length - 1, GameCanvas.rightListCursor);
        int last = GameCanvas.equipmentShopStock[1][GameCanvas.rightListCursor];
        assertEquals(10000 - GameCanvas.statTable[last][5], hero.gold);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(6, GameCanvas.phase);
    }
}
