/*
 * Saves a game on the second map after setting gold, level, an item, a bag slot and two upgrade
 * counts, then checks that loading restores them. A new game in between must start without the
 * saved item, and the upgrade counts are cleared before loading so only the save can restore them.
 * Loading twice, with an upgrade added after the save in between, shows upgrades are applied once
 * and not stacked.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveTest {

    @Test
    public void aSavedGameLoadsBackWithThePositionStatsItemsStageAndUpgradesAppliedOnce() throws Exception {
        CombatTest.toSecondMap();
        Actor hero = GameCanvas.hero;
        Game.hold(Game.RIGHT, 8);
        hero.gold = 123;
        hero.level = 3;
        GameCanvas.itemBox[2] = 5;
        GameCanvas.bagSlots[6] = 4;
        GameCanvas.statTable[3][6] = 1;
        GameCanvas.statTable[0][6] = 1;
        // Positions are snapped down to the tile edge, e.g. x 213 gives 213 / 16 * 16 = 208, which
        // is the position expected after loading.
        int x = hero.x / 16 * 16;
        int y = hero.y / 16 * 16;
        // Right soft opens the system menu; two DOWNs reach the save entry.
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor(() -> GameCanvas.phase == 6, 5000);
        Game.newGame();
        assertEquals(0, GameCanvas.itemBox[2]);
        Game.toTitle();
        GameCanvas.statTable[3][6] = 0;
        GameCanvas.statTable[0][6] = 0;
        Game.title(1);
        Game.press(Game.FIRE);
        Game.waitFor(() -> GameCanvas.phase == 6, 10000);
        hero = GameCanvas.hero;
        assertEquals(4, GameCanvas.heroes[2].value);
        assertEquals(x, hero.x);
        assertEquals(y, hero.y);
        assertEquals(123, hero.gold);
        assertEquals(3, hero.level);
        assertEquals(5, GameCanvas.itemBox[2]);
        assertEquals(6, GameCanvas.actorCount);
        // Stat 2 of entry 3 must be 20 plus 5 from its one saved upgrade.
        assertEquals(20 + 5, GameCanvas.statTable[3][2]);
        // Item 1 lies in the bag behind the empty first equipment slot.
        assertEquals(3 + 3, GameCanvas.statTable[0][1]);
        // An upgrade made after the save is undone by loading it again.
        GameCanvas.statTable[3][2] += 5;
        GameCanvas.statTable[3][6] += 1;
        Game.toTitle();
        Game.title(1);
        Game.press(Game.FIRE);
        Game.waitFor(() -> GameCanvas.phase == 6, 10000);
        // The upgrade added after the save is gone: the value is 25 again and the count 1.
        assertEquals(20 + 5, GameCanvas.statTable[3][2]);
        assertEquals(1, GameCanvas.statTable[3][6]);
        assertEquals(3 + 3, GameCanvas.statTable[0][1]);
    }
}
