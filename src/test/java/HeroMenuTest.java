/*
 * Drives each entry of the hero menu from play and checks what it changes in GameCanvas's static
 * state: status, weapon swaps, potion and return scroll use, learning and placing a skill, the
 * task text and crafting upgrades. Each test starts from Game.newGame or CombatTest.toSecondMap.
 * open enters the menu (phase 15) and moves down to the entry before confirming. Several tests set
 * bag, item box or hero values directly before opening the menu, so the game thread works on those
 * values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HeroMenuTest {

    /** In play, opens the hero menu's entry (0 status ... 5 crafting). */
    static void open(int entry) throws InterruptedException {
        Game.press(Game.LEFT_SOFT);
        assertEquals(15, GameCanvas.phase);
        // Each DOWN press moves one entry, so entry indexes follow the menu's top-to-bottom order.
        for (int i = 0; i < entry; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
    }

    @Test
    public void theHeroMenuOpensTheStatusScreenAndABackKeyLeavesIt() throws Exception {
        Game.newGame();
        open(0);
        assertEquals(16, GameCanvas.phase);
        // Each right soft key backs out one level: status to menu (15), then menu to play (6).
        Game.press(Game.RIGHT_SOFT);
        assertEquals(15, GameCanvas.phase);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(6, GameCanvas.phase);
    }

    @Test
    public void equippingABagWeaponSwapsTheStatsAndTakingItOffRemovesThem() throws Exception {
        Game.newGame();
        Actor hero = GameCanvas.hero;
        int attack = hero.attack;
        open(1);
        assertEquals(17, GameCanvas.phase);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(18, GameCanvas.phase);
        Game.press(Game.FIRE);
        assertEquals(17, GameCanvas.phase);
        // A swap: item 4 from the bag is now worn in slot 1, and the worn item 5 went to bag slot
        // 0.
        assertEquals(4, GameCanvas.wornEquipment[1]);
        assertEquals(5, GameCanvas.bagSlots[0]);
        // statTable rows are item id minus one, so attack loses item 5's column-2 value (row 4)
        // and gains item 4's (row 3).
        assertEquals(attack - GameCanvas.statTable[4][2] + GameCanvas.statTable[3][2], hero.attack);
        // UP and LEFT reach the worn weapon. Two fire presses take it off, leaving slot 1 at 0 and
        // attack without either weapon's bonus.
        Game.press(Game.UP);
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(0, GameCanvas.wornEquipment[1]);
        assertEquals(attack - GameCanvas.statTable[4][2], hero.attack);
    }

    @Test
    public void takingOffAWeaponWithAFullBagSaysTheBagIsFullAndKeepsItWorn() throws Exception {
        Game.newGame();
        // A bag of gems: the cursor rests on one, which must not turn the message into 17.
        java.util.Arrays.fill(GameCanvas.bagSlots, (byte) 8);
        int attack = GameCanvas.hero.attack;
        open(1);
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        assertEquals(18, GameCanvas.phase);
        Game.press(Game.FIRE);
        // Phase 28 is the bag-full message; item 5 stays worn and attack is unchanged.
        assertEquals(28, GameCanvas.phase);
        assertEquals(5, GameCanvas.wornEquipment[1]);
        assertEquals(attack, GameCanvas.hero.attack);
    }

    @Test
    public void usingAPotionHealsAndUsesItUp() throws Exception {
        Game.newGame();
        Actor hero = GameCanvas.hero;
        hero.hp = 50;
        // Item 1 in box slot 0 takes its heal from consumableStats row 0. With hp at 50, the
        // assert adds that heal with no cap.
        GameCanvas.itemBox[0] = 1;
        open(2);
        assertEquals(19, GameCanvas.phase);
        Game.press(Game.FIRE);
        assertEquals(20, GameCanvas.phase);
        Game.press(Game.FIRE);
        assertEquals(19, GameCanvas.phase);
        assertEquals(50 + GameCanvas.consumableStats[0][1], hero.hp);
        assertEquals(0, GameCanvas.itemBox[0]);
    }

    @Test
    public void theReturnScrollTakesTheHeroBackToTheVillage() throws Exception {
        CombatTest.toSecondMap();
        // Item 4 in box slot 0 is used from the item screen. Back in play, heroes[2] must read 0,
        // with 4 actors loaded and the box slot emptied.
        GameCanvas.itemBox[0] = 4;
        open(2);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.waitFor(() -> GameCanvas.phase == 6, 10000);
        assertEquals(0, GameCanvas.heroes[2].value);
        assertEquals(4, GameCanvas.actorCount);
        assertEquals(0, GameCanvas.itemBox[0]);
    }

    @Test
    public void learningASkillSpendsItsPointsAndPutsItOnTheQuickBar() throws Exception {
        Game.newGame();
        Actor hero = GameCanvas.hero;
        int points = hero.skillPoints;
        open(4);
        assertEquals(39, GameCanvas.phase);
        // Fire goes to phase 4 and again to 7, which takes one point. The later keys place the
        // skill through phase 10 and end in 12.
        Game.press(Game.FIRE);
        assertEquals(4, GameCanvas.phase);
        Game.press(Game.FIRE);
        assertEquals(7, GameCanvas.phase);
        assertEquals(points - 1, hero.skillPoints);
        Game.press(Game.FIRE);
        assertEquals(39, GameCanvas.phase);
        Game.press(Game.FIRE);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals(10, GameCanvas.phase);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(12, GameCanvas.phase);
    }

    @Test
    public void theTaskScreenShowsTheCurrentTask() throws Exception {
        Game.newGame();
        open(3);
        assertEquals(21, GameCanvas.phase);
        // The task name may sit on any line, so the lines are joined before the search.
        assertTrue(String.join("", GameCanvas.dialogLines).contains(GameCanvas.taskName));
    }

    @Test
    public void anUpgradeWithTheStoneUsesTheStone() throws Exception {
        Game.newGame();
        open(5);
        assertEquals(31, GameCanvas.phase);
        // From crafting (31), these keys must leave bag slots 0 and 3 both empty as their items go
        // into the upgrade.
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals(33, GameCanvas.phase);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(0, GameCanvas.bagSlots[0] + GameCanvas.bagSlots[3]);
        Game.press(Game.LEFT);
        Game.press(Game.LEFT);
        Game.press(Game.LEFT);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        // The upgrade can succeed (37) or not (36); on success, item 4's column-2 stat goes from
        // 20 to 25.
        assertTrue(GameCanvas.phase == 36 || GameCanvas.phase == 37);
        assertEquals(GameCanvas.phase == 37 ? 25 : 20, GameCanvas.statTable[3][2]);
        Game.press(Game.FIRE);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        // After backing out, exactly one stone (item 8) is left in the bag and item 4 is back in
        // slot 0, whatever the outcome.
        int stones = 0;
        for (byte item : GameCanvas.bagSlots) {
            stones += item == 8 ? 1 : 0;
        }
        assertEquals(1, stones);
        assertEquals(4, GameCanvas.bagSlots[0]);
    }
}
