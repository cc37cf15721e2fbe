/*
 * Checks the game's start: the logo and phase 1, then the sound prompt, where OK turns sound on
 * and opens the title. NAME_ASCENDING runs the 'a' test first, and the 'b' test relies on the game
 * it started.
 */
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void aStartShowsTheLogoThenTheSoundPrompt() throws Exception {
        Game.start();
        // The logo image must be loaded while phase 1 is shown before the prompt, phase 50, is
        // awaited.
        Game.waitFor(() -> GameCanvas.logoImage != null && GameCanvas.phase == 1, 20000);
        Game.waitFor(() -> GameCanvas.phase == 50, 20000);
    }

    @Test
    public void bOkAtTheSoundPromptTurnsSoundOnAndOpensTheTitle() throws Exception {
        Game.waitFor(() -> GameCanvas.phase == 50, 20000);
        Game.press(Game.FIRE);
        assertEquals(2, GameCanvas.phase);
        assertEquals(1, GameCanvas.soundSetting);
    }
}
