package game.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import core.Host;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** J16: destroying the MIDlet frees the board and closes the connection. */
public class ExitTest {
    @Test
    public void exitFreesTheBoardAndClosesTheConnection() throws Exception {
        Host host = Host.start("Bubble puzzle socket");
        host.expect("1&");
        MIDletBridge.getMIDletAccess().destroyApp(true);
        assertNull(PuzzleScreen.bg);
        assertNull(PuzzleScreen.effects);
        assertNull(MagicEffect.magicImage);
        assertEquals("EOF", host.expect("EOF"));
    }
}
