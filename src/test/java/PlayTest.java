/*
 * Drives a fresh game through the Game helper and checks the static GameCanvas state that results:
 * the loaded actors, the hero's pixel position and the view, dialog, map changes, the system menu,
 * the world map and script commands. Game.press sends one key, Game.hold repeats a key a given
 * number of times, and Game.waitFor blocks on a condition within a time limit for steps that
 * finish over several frames. All state is static and shared between tests, so each test starts
 * with Game.newGame() rather than relying on what an earlier test left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.Test;

public class PlayTest {

    /**
     * Only the first actorCount slots of actors are searched, so entries beyond the count never
     * match; the first match returns true.
     */
    private static boolean hasKind(int kind) {
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            if (GameCanvas.actors[i].kind == kind) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aNewGameLoadsTheFirstMapWithTheHeroAnNpcAndAnEnemy() throws Exception {
        GameCanvas canvas = Game.newGame();
        assertEquals(GameCanvas.hero, GameCanvas.actors[0]);
        assertEquals(30, canvas.mapCols);
        assertTrue(hasKind(1) && hasKind(20));
        // Positions are in pixels at 16 per tile, so the hero's start column 5 gives 5 * 16 = 80.
        assertEquals(5 * 16, GameCanvas.hero.x);
    }

    @Test
    public void walkingMovesTheHeroAndTheViewUntilAWallStopsIt() throws Exception {
        GameCanvas canvas = Game.newGame();
        Actor hero = GameCanvas.hero;
        Game.hold(Game.RIGHT, 10);
        // Ten steps right must carry the hero past 80 on both axes and scroll the view, which
        // shows as a negative cameraX.
        assertTrue(hero.x > 80 && hero.y > 80);
        assertTrue(canvas.cameraX < 0);
        // Sixty steps left are enough to reach the wall, so ten more must leave both coordinates
        // unchanged.
        Game.hold(Game.LEFT, 60);
        int x = hero.x;
        int y = hero.y;
        Game.hold(Game.LEFT, 10);
        assertEquals(x, hero.x);
        assertEquals(y, hero.y);
        // The hero's box (position plus box offset) must rest at 16 to 19 pixels on both axes,
        // inside tile 1 next to the border.
        assertTrue(x + hero.boxOffsetX >= 16 && x + hero.boxOffsetX < 20 && y + hero.boxOffsetY >= 16 && y + hero.boxOffsetY < 20);
    }

    @Test
    public void fireInFrontOfTheNpcShowsItsLine() throws Exception {
        Game.newGame();
        Game.hold(Game.RIGHT, 15);
        Game.press(Game.FIRE);
        // The line appears only after a delay, so the test polls for phase 119 before reading
        // dialogLines.
        Game.waitFor(() -> GameCanvas.phase == 119, 5000);
        assertEquals("你好。", GameCanvas.dialogLines[0]);
        Game.press(Game.FIRE);
        // A second FIRE closes the line and returns to phase 6, where play resumes in these tests.
        assertEquals(6, GameCanvas.phase);
    }

    @Test
    public void walkingOntoTheExitLoadsTheNextMapWhoseUnpaidStoryPageLeadsBack() throws Exception {
        Game.newGame();
        Game.hold(Game.UP, 30);
        // Thirty steps up reach the exit; the next map's load ends on the story page in phase 72,
        // with slot 2 at 4 and six actors.
        Game.waitFor(() -> GameCanvas.phase == 72, 10000);
        assertEquals(4, GameCanvas.heroes[2].value);
        assertEquals(6, GameCanvas.actorCount);
        // With no paid purchase, the right soft key leads back: slot 2 returns to 0 and the actor
        // count to 4.
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(() -> GameCanvas.phase == 6, 10000);
        assertEquals(0, GameCanvas.heroes[2].value);
        assertEquals(4, GameCanvas.actorCount);
    }

    @Test
    public void theSystemMenuReturnsTogglesSoundSavesAndQuitsToTheTitle() throws Exception {
        GameCanvas canvas = Game.newGame();
        Game.press(Game.RIGHT_SOFT);
        assertEquals(11, GameCanvas.phase);
        Game.press(Game.FIRE);
        assertEquals(6, GameCanvas.phase);
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.DOWN);
        int sound = GameCanvas.soundSetting;
        Game.press(Game.FIRE);
        // The sound entry must flip the setting between 0 and 1, so 1 - sound is the only accepted
        // result.
        assertEquals(1 - sound, GameCanvas.soundSetting);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        // The third entry saves; the test waits until the save returns play to phase 6.
        Game.waitFor(() -> GameCanvas.phase == 6, 5000);
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        // Quitting from the menu lands on the title, phase 2, with the cursor back on its first
        // entry.
        assertEquals(2, GameCanvas.phase);
        assertEquals(0, canvas.cursorIndex);
    }

    @Test
    public void zeroShowsTheWorldMapAndAKeyClosesIt() throws Exception {
        Game.newGame();
        Game.press('0');
        assertEquals(40, GameCanvas.phase);
        Game.press(Game.FIRE);
        assertEquals(6, GameCanvas.phase);
    }

    @Test
    public void scriptLinesTakeSpacedArgumentsNegativeValuesAndVariablesHoldingMinusOne() throws Exception {
        GameCanvas canvas = Game.newGame();
        // executeCommand is private, so it is reached by reflection; setAccessible lets invoke
        // call it without an IllegalAccessException.
        Method line = GameCanvas.class.getDeclaredMethod("executeCommand", String.class);
        line.setAccessible(true);
        Game.press(Game.RIGHT_SOFT);
        // Spaces after commas and empty trailing fields must be accepted; the added actor is the
        // last one, facing 8 and at column 12, so x is 12 * 16 = 192.
        line.invoke(canvas, "4 20, d_r, 12, 6,,");
        Actor added = GameCanvas.actors[GameCanvas.actorCount - 1];
        assertEquals(8, added.facing);
        assertEquals(12 * 16, added.x);
        line.invoke(canvas, ":v0 = -1");
        line.invoke(canvas, ":v1 = v0 + 2");
        line.invoke(canvas, ";v1=v0");
        // After ':v0 = -1' and ':v1 = v0 + 2', v0 is -1 and v1 is -1 + 2 = 1, and the ';' line
        // leaves v1 at 1.
        assertEquals(-1, GameCanvas.heroes[0].value);
        assertEquals(1, GameCanvas.heroes[1].value);
    }
}
