import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsTheLogoThenTheSoundPrompt() throws Exception {
        Game.start();
        assertNotNull(ARPGMIDlet.canvas);
        Game.waitFor(() -> GameCanvas.logoImage != null && GameCanvas.phase == 1, 20000);
        Game.waitFor(() -> GameCanvas.phase == 50, 20000);
        assertEquals(50, GameCanvas.phase);
    }
}
