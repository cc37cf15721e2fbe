/*
 * Plays fights on the second map through Game's key presses and checks what they leave behind: hp
 * lost per hit, exp and level gains, the mp a charged skill spends, the death path through the
 * revive offer, and the boss ending. Each test begins with toSecondMap. nearest picks a target
 * from GameCanvas.actors, fight walks the hero toward it a frame at a time, and castSlotThree
 * fires the quick-bar skill. The helpers read and write the canvas's static fields while the game
 * thread runs, so they wait on conditions or frame counts rather than on fixed delays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import org.junit.Test;

public class CombatTest {

    /** A new game, through the exit to the second map with its enemies, paying for its story page when it shows. */
    static void toSecondMap() throws InterruptedException {
        XConnection.paidInTest = true;
        Game.newGame();
        // Thirty frames of UP reach the exit. The wait then needs the script variable in heroes[2]
        // to hold 4, and either play (phase 6) or the story page (phase 72) to be up.
        Game.hold(Game.UP, 30);
        Game.waitFor(() -> GameCanvas.heroes[2].value == 4 && (GameCanvas.phase == 6 || GameCanvas.phase == 72), 10000);
        // Three fire presses page through the story page; if it needs more, the assert below
        // fails.
        if (GameCanvas.phase == 72) {
            Game.press(Game.FIRE);
            Game.press(Game.FIRE);
            Game.press(Game.FIRE);
        }
        assertEquals(6, GameCanvas.phase);
    }

    /** The nearest living actor of the given kind (0: any enemy). */
    static Actor nearest(int kind) {
        Actor best = null;
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            Actor a = GameCanvas.actors[i];
            // Distance is the sum of the x and y gaps to the hero in map pixels. Dying (state 6)
            // and removed actors are skipped, and because the compare is strict a tie keeps the
            // earlier actor; null means nothing matched.
            if ((a.kind == kind || kind == 0 && a.kind >= 20) && a.state != 6 && !a.removed && (best == null
                    || Math.abs(a.x - GameCanvas.hero.x) + Math.abs(a.y - GameCanvas.hero.y)
                    < Math.abs(best.x - GameCanvas.hero.x) + Math.abs(best.y - GameCanvas.hero.y))) {
                best = a;
            }
        }
        return best;
    }

    /** Steps toward the nearest enemy of the kind a frame at a time, swinging after each step when told to. */
    static void fight(int kind, boolean swing, BooleanSupplier done) throws InterruptedException {
        Actor hero = GameCanvas.hero;
        // Ends after 1500 rounds, when done holds, or once the phase is neither 6 nor 8. In phase
        // 8 a fire press is spent instead of a step.
        for (int i = 0; i < 1500 && !done.getAsBoolean() && (GameCanvas.phase == 6 || GameCanvas.phase == 8); i++) {
            if (GameCanvas.phase == 8) {
                Game.press(Game.FIRE);
                continue;
            }
            // The target is looked up again each round, so the hero may turn to a closer enemy
            // than the one a test watches.
            Actor enemy = nearest(kind);
            if (enemy == null) {
                Game.frames(1);
                continue;
            }
            // Stand 18 px beside the enemy on its row, then step toward it, which faces it.
            int dx = enemy.x - hero.x;
            // Example: an enemy 40 px to the right gives tx 22, and one 40 px to the left gives
            // -22, so the hero aims for the side it already stands on.
            int tx = dx + (dx >= 0 ? -18 : 18);
            int ty = enemy.y - hero.y;
            // For example, tx 22 with ty -5 picks UP, and tx -22 with ty 5 picks DOWN.
            int key = ty < 0 ? (tx < 0 ? Game.LEFT : Game.UP) : (tx < 0 ? Game.DOWN : Game.RIGHT);
            if (Math.abs(tx) <= 6 && Math.abs(ty) <= 6) {
                key = dx >= 0 ? Game.UP : Game.DOWN;
            }
            Game.hold(key, 1);
            // With swing false the hero only closes in, so any hp change comes from the enemy's
            // side.
            if (swing) {
                Game.press(Game.FIRE);
            }
        }
    }

    /** Picks quick-bar slot 3 with *, holds # until the gauge is full and lets go; returns the mp spent. */
    static int castSlotThree() throws InterruptedException {
        // mp is read before the keys, so the return value is what the cast took.
        int mp = GameCanvas.hero.mp;
        Game.press('*');
        Game.press('*');
        Game.press('*');
        Game.hold('#', 30);
        // One frame after the release lets the cast land before mp is read again.
        Game.frames(1);
        return mp - GameCanvas.hero.mp;
    }

    @Test
    public void hittingAnEnemyLowersItsHpAndAKillGivesExp() throws Exception {
        toSecondMap();
        Actor enemy = nearest(20);
        int hp = enemy.hp;
        fight(20, true, () -> enemy.hp < hp);
        assertTrue(enemy.hp < hp);
        // Fighting goes on until this same enemy reaches state 6, whichever enemy nearest picks in
        // the meantime.
        fight(20, true, () -> enemy.state == 6);
        assertEquals(6, enemy.state);
        assertTrue(GameCanvas.hero.exp > 0);
    }

    @Test
    public void aSkillOnTheQuickBarChargedWithHashSpendsMpAndItsParticlesHurt() throws Exception {
        toSecondMap();
        HeroMenuTest.open(4);
        // The key path learns a skill and places it on the quick bar, as in HeroMenuTest's
        // learning test. The two right soft keys then back out to play.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(6, GameCanvas.phase);
        assertEquals(20, castSlotThree());
        SkillEffect effect = GameCanvas.effects[GameCanvas.effectCount - 1];
        assertEquals(0, effect.kind);
        Actor enemy = nearest(20);
        int hp = enemy.hp;
        // Puts the centre of the particle's frame 2 px inside the top-left of the enemy's box.
        // With a particle at (100, 50), a 16x16 frame and a box offset of (2, 12), x becomes 104,
        // so the box starts at 106 and the centre sits at 108.
        enemy.x = effect.particles[0].x + effect.frameWidth / 2 - enemy.boxOffsetX - 2;
        enemy.y = effect.particles[0].y + effect.frameHeight / 2 - enemy.boxOffsetY - 2;
        Game.waitFor(() -> effect.finished, 5000);
        assertEquals(10 - enemy.defense, hp - enemy.hp);
    }

    @Test
    public void skillEightLearnedWithBoughtPointsGoesOffAndSpendsItsMp() throws Exception {
        toSecondMap();
        HeroMenuTest.open(4);
        // Pressing '0' and confirming four times buys the points, per the test name, and must come
        // back to the skill screen (phase 39).
        Game.press('0');
        for (int i = 0; i < 4; i++) {
            Game.press(Game.FIRE);
        }
        assertEquals(39, GameCanvas.phase);
        // itemOrSkillCursor moves from 3 to 8; skills 6, 7 and 8 each need the one before and take 1, 2 and 3 points.
        for (int skillCursor = 4; skillCursor <= 8; skillCursor++) {
            Game.press(Game.RIGHT);
            // Only cursors 6 to 8 are learned: two fire presses reach phase 7 and a third returns.
            if (skillCursor >= 6) {
                Game.press(Game.FIRE);
                Game.press(Game.FIRE);
                assertEquals(7, GameCanvas.phase);
                Game.press(Game.FIRE);
            }
        }
        // These keys put skill 8 on the quick bar, and the soft keys back out to play before the
        // cast.
        Game.press(Game.FIRE);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals(10, GameCanvas.phase);
        Game.press(Game.FIRE);
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(40, castSlotThree());
        assertEquals(5, GameCanvas.effects[GameCanvas.effectCount - 1].kind);
    }

    @Test
    public void anEnemyThatReachesTheHeroHitsIt() throws Exception {
        toSecondMap();
        Actor hero = GameCanvas.hero;
        // The hero never swings, so the first loss is an enemy hit, expected to be 80 minus the
        // hero's defense.
        fight(20, false, () -> hero.hp < hero.maxHp);
        assertEquals(80 - hero.defense, hero.maxHp - hero.hp);
    }

    @Test
    public void enoughKillsRaiseTheLevelAndTheStats() throws Exception {
        toSecondMap();
        Actor hero = GameCanvas.hero;
        // Any nearest enemy counts toward the level; the asserts pin the stats right after the
        // first level-up.
        fight(20, true, () -> hero.level == 2);
        assertEquals(2, hero.level);
        assertEquals(105, hero.maxHp);
        assertEquals(21, hero.attack);
    }

    @Test
    public void pastLevelTenAKillStillRaisesTheLevel() throws Exception {
        toSecondMap();
        Actor hero = GameCanvas.hero;
        // Level and exp are set directly, so one more kill must still pass the next threshold
        // beyond level 10.
        hero.level = 11;
        hero.exp = 1000;
        fight(20, true, () -> hero.level == 12);
        assertEquals(12, hero.level);
    }

    @Test
    public void theHeroDiesIntoTheReviveOfferAndRefusingItEndsAtTheTitle() throws Exception {
        toSecondMap();
        // Without swinging, the hero takes hits until phase -21. The right soft key refuses the
        // offer, giving phase 13, which then runs on to the title (phase 2).
        fight(20, false, () -> GameCanvas.phase == -21);
        assertEquals(-21, GameCanvas.phase);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(13, GameCanvas.phase);
        Game.waitFor(() -> GameCanvas.phase == 2, 10000);
    }

    @Test
    public void killingTheBossShowsTheEndingThenTheTitle() throws Exception {
        toSecondMap();
        // Fifteen more frames of UP, then a wait until an actor of kind 28, the boss of the test
        // name, is alive and play has resumed.
        Game.hold(Game.UP, 15);
        Game.waitFor(() -> nearest(28) != null && GameCanvas.phase == 6, 10000);
        // Phase 30 with dialogLines set is the ending, which runs on its own back to the title.
        fight(28, true, () -> GameCanvas.phase == 30);
        assertEquals(30, GameCanvas.phase);
        assertNotNull(GameCanvas.dialogLines);
        Game.waitFor(() -> GameCanvas.phase == 2, 20000);
    }
}
