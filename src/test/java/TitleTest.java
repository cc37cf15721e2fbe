/*
 * Opens the title with Game.title(n), cursor on entry n, and checks its entries: moving the
 * cursor, the sound toggle, help and about texts, and loading with no save. The title's phase is
 * 2, and the texts appear in dialogLines.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleTest {

    @Test
    public void upAndDownMoveTheCursorAroundTheMenu() throws Exception {
        GameCanvas canvas = Game.title(0);
        Game.press(Game.UP);
        // The cursor wraps: UP from entry 0 goes to entry 6, and DOWN from 6 back to 0.
        assertEquals(6, canvas.cursorIndex);
        Game.press(Game.DOWN);
        assertEquals(0, canvas.cursorIndex);
    }

    @Test
    public void theSoundEntryFlipsTheSound() throws Exception {
        Game.title(2);
        int before = GameCanvas.soundSetting;
        Game.press(Game.FIRE);
        assertEquals(1 - before, GameCanvas.soundSetting);
        assertEquals(2, GameCanvas.phase);
    }

    @Test
    public void helpAndAboutShowTheirTextsAndAKeyGoesBack() throws Exception {
        Game.title(3);
        Game.press(Game.FIRE);
        // Help shows in phase 3 and any key returns to the title.
        assertEquals(3, GameCanvas.phase);
        assertTrue(String.join("", GameCanvas.dialogLines).contains("故事背景"));
        Game.press(Game.FIRE);
        assertEquals(2, GameCanvas.phase);
        Game.title(4);
        Game.press(Game.FIRE);
        // About shows in phase 44 and is closed with the right soft key.
        assertEquals(44, GameCanvas.phase);
        assertTrue(String.join("", GameCanvas.dialogLines).contains("客服"));
        Game.press(Game.RIGHT_SOFT);
        assertEquals(2, GameCanvas.phase);
    }

    @Test
    public void loadingWithNoSaveSaysNoRecord() throws Exception {
        Game.title(1);
        Game.press(Game.FIRE);
        // With no save stored, loading shows the no-record line in phase 44.
        assertEquals(44, GameCanvas.phase);
        assertEquals("没有记录", GameCanvas.dialogLines[0]);
    }
}
