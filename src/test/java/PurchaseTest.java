import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PurchaseTest {

    /** From an offer screen: OK, then OK on the price notice sends the SMS. */
    private static void buy() throws InterruptedException {
        Game.press(Game.FIRE);
        assertEquals(-10, GameCanvas.phase);
        Game.press(Game.FIRE);
    }

    @Test
    public void unpaidOffersGiveNothingAndSayPurchaseFailed() throws Exception {
        XConnection.paidInTest = false;
        Game.newGame();
        Actor hero = GameCanvas.hero;
        int gold = hero.gold;
        int level = hero.level;
        int points = hero.skillPoints;
        for (int entry : new int[] {0, 4}) {
            HeroMenuTest.open(entry);
            // The '0' key opens the offer from the hero menu page.
            Game.press('0');
            buy();
            assertEquals(-12, GameCanvas.phase);
            // Two right soft presses leave the failure notice and the offer, returning to the menu
            // page, 16 for entry 0 and 39 for entry 4; two more close it.
            Game.press(Game.RIGHT_SOFT);
            Game.press(Game.RIGHT_SOFT);
            assertEquals(entry == 0 ? 16 : 39, GameCanvas.phase);
            Game.press(Game.RIGHT_SOFT);
            Game.press(Game.RIGHT_SOFT);
        }
        assertEquals(level, hero.level);
        assertEquals(points, hero.skillPoints);
        Game.hold(Game.UP, 30);
        Game.waitFor(() -> GameCanvas.phase == 72, 10000);
        buy();
        assertEquals(-12, GameCanvas.phase);
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(() -> GameCanvas.phase == 6, 10000);
        assertEquals(0, GameCanvas.heroes[2].value);
        // A fight against kind 20 that the hero loses ends on phase -21, the offer after a defeat.
        CombatTest.fight(20, false, () -> GameCanvas.phase == -21);
        buy();
        assertEquals(-12, GameCanvas.phase);
        assertEquals(0, hero.hp);
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.RIGHT_SOFT);
        // Declining leaves the hero at 0 hp in phase 13.
        assertEquals(13, GameCanvas.phase);
        assertEquals(gold, hero.gold);
    }

    @Test
    public void aPaidOfferGivesItsRewardAndCountsTheMessage() throws Exception {
        XConnection.paidInTest = true;
        Game.newGame();
        Actor hero = GameCanvas.hero;
        int points = hero.skillPoints;
        // canvas.level is read here as the count of sent messages; one paid purchase must raise it
        // by one.
        int sent = ARPGMIDlet.canvas.level;
        HeroMenuTest.open(4);
        Game.press('0');
        buy();
        assertEquals(-11, GameCanvas.phase);
        Game.press(Game.FIRE);
        assertEquals(74, GameCanvas.phase);
        assertEquals(points + 4, hero.skillPoints);
        assertEquals(sent + 1, ARPGMIDlet.canvas.level);
        Game.press(Game.FIRE);
        assertEquals(39, GameCanvas.phase);
        // Reset so later tests in the same run get unpaid answers again.
        XConnection.paidInTest = false;
    }
}
