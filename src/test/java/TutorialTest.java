/*
 * Starts the tutorial from title entry 5 and checks that its hints replace one another while phase
 * 47 lasts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class TutorialTest {

    @Test
    public void tutorialStartsPlayAndItsHintsFollowOneAnother() throws Exception {
        Game.title(5);
        Game.press(Game.FIRE);
        Game.waitFor(() -> GameCanvas.phase == 47, 20000);
        assertNotNull(GameCanvas.helpPanel);
        Object firstHint = GameCanvas.helpPanel;
        // A new hint is a different helpPanel object, so identity is compared, not contents.
        Game.waitFor(() -> GameCanvas.helpPanel != firstHint, 30000);
        assertEquals(47, GameCanvas.phase);
    }
}
