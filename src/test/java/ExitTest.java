/*
 * Picks title entry 6 and confirms it, then expects phase 46 and waits until the emulator no
 * longer runs ARPGMIDlet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitShowsTheExitScreenThenEndsTheMidlet() throws Exception {
        Game.title(6);
        Game.press(Game.FIRE);
        assertEquals(46, GameCanvas.phase);
        Game.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof ARPGMIDlet), 20000);
    }
}
