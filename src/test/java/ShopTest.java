import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest {

    @Test
    public void buyingSpendsGoldTooLittleGoldSaysSoAndSellingGivesHalfThePrice() throws Exception {
        Game.newGame();
        Actor hero = GameCanvas.hero;
        Game.hold(Game.RIGHT, 15);
        Game.press(Game.FIRE);
        Game.waitFor(() -> GameCanvas.phase == 119, 5000);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.waitFor(() -> GameCanvas.phase == 119, 5000);
        Game.press(Game.FIRE);
        Game.waitFor(() -> GameCanvas.phase == 22, 5000);
        int gold = hero.gold;
        int price = GameCanvas.equipTable[0][5];
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals(25, GameCanvas.phase);
        Game.press(Game.FIRE);
        assertEquals(22, GameCanvas.phase);
        assertEquals(gold - price, hero.gold);
        assertEquals(1, GameCanvas.bodySource[0]);
        hero.gold = price - 1;
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(26, GameCanvas.phase);
        assertEquals(price - 1, hero.gold);
        Game.press(Game.FIRE);
        Game.press(Game.LEFT);
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        assertEquals(24, GameCanvas.phase);
        Game.press(Game.FIRE);
        assertEquals(price - 1 + price / 2, hero.gold);
        assertEquals(0, GameCanvas.bodySource[0]);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(6, GameCanvas.phase);
    }
}
