package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** With no "socket" in the description the lines go both ways by HTTP polling. */
public class HttpTest {
    @Test
    public void httpCarriesLinesBothWays() throws Exception {
        Host host = Host.start("Bubble puzzle cmwap");
        assertTrue(GameMidlet.useWap);
        assertFalse(GameMidlet.useSocket);
        assertEquals("1&id=1001", host.expect("1&"));
        host.send("2&seat=1&id=4&name=Cy&ready=1&joined=1&count=4&me=0");
        Host.waitFor("the seat", () -> Config.playerCount == 4);
        assertEquals("Cy", Sprites.playerNames[1]);
    }
}
