package game.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import core.GameMidlet;
import core.Host;
import org.junit.Test;

/** Destroying the MIDlet during a round frees the board, stops its timer and closes the connection. */
public class ExitTest {
    @Test
    public void exitFreesTheBoardStopsItsTimerAndClosesTheConnection() throws Exception {
        Host host = Host.startWithOpponent();
        host.deal(Host.map("23232323"));
        // The MIDlet's own destroyApp, without the host's teardown, which ends the MIDlet's timers itself.
        GameMidlet.instance.destroyApp(true);
        assertNull(PuzzleScreen.bg);
        assertNull(PuzzleScreen.effects);
        assertNull(MagicEffect.magicImage);
        assertEquals("EOF", host.expect("EOF"));
        int ticks = PuzzleScreen.tickCount;
        Thread.sleep(100);
        assertEquals(ticks, PuzzleScreen.tickCount);
    }
}
