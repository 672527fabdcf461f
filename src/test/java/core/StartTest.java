/*
 * Starts the MIDlet once for the whole class over a loopback socket and keeps the join line it
 * sends first, so every test shares one running MIDlet and its static seat fields. Each test feeds
 * seat lines through Host.send, waits with Host.waitFor until the shell has stored them, then
 * checks Sprites' fields or samples pixels of a painted copy of the screen. A later seat line
 * overwrites earlier ones, so each test checks only what its own lines set.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start and the waiting room, over a socket, through the MIDlet as MicroEmulator starts it. */
public class StartTest {
    static Host host;
    static String join;

    @BeforeClass
    public static void start() throws Exception {
        // The description contains "socket", so Host serves a ServerSocket instead of HTTP.
        host = Host.start("Bubble puzzle over socket .h");
        // expect skips other lines and waits up to 10 s for the JOIN that joinRoom sends, "1&id="
        // plus the user id.
        join = host.expect("1&");
    }

    @Test
    public void startReadsTheJadShowsTheShellAndJoins() throws Exception {
        assertTrue(GameMidlet.useSocket);
        assertFalse(GameMidlet.useWap);
        assertEquals(1, GameMidlet.variant);
        assertEquals("1001", Config.userId);
        assertEquals("0", Config.mediaPrice);
        assertSame(GameMidlet.game, MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
        assertEquals("1&id=1001", join);
        // Pausing and resuming must flip GameMidlet.paused, which Startup's beat checks before
        // each tick.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(GameMidlet.paused);
        MIDletBridge.getMIDletAccess().startApp();
        assertFalse(GameMidlet.paused);
    }

    @Test
    public void waitingRoomPaintsTheReadySeats() throws Exception {
        // The shell keeps each seat line itself: seat picks the slot, ready=1 sets playerShown,
        // joined and me overwrite joinedCount and mySeat.
        host.send("2&seat=0&id=7&name=Ann&ready=1&joined=1&count=2&me=1");
        host.send("2&seat=1&id=9&name=Bob&ready=1&joined=2&count=2&me=1");
        Host.waitFor("both seats", () -> Sprites.joinedCount == 2);
        assertEquals(1, Sprites.mySeat);
        assertEquals("Ann", Sprites.playerNames[0]);
        assertEquals(9, Sprites.playerIds[1]);
        // Seat lines never touch clientState, so the room state -2 set by joinRoom stays.
        assertEquals(-2, Sprites.clientState);

        // Own seat (avatar frame 1) at the bottom centre, the other (frame 0) at the top.
        int[] rgb = Host.screen();
        int width = GameMidlet.game.getWidth();
        // The test takes the room as a 128-pixel square centred on the screen; x is its middle
        // column.
        int x = (width - 128) / 2 + 64;
        int top = (GameMidlet.game.getHeight() - 128) / 2;
        assertEquals(0x50A0F0, rgb[(top + 10) * width + x] & 0xFFFFFF);
        assertEquals(0xF0A050, rgb[(top + 128 - 15 - 10) * width + x] & 0xFFFFFF);
    }

    @Test
    public void fourPlayerRoomWritesTheRightSeatsNameOnTheRight() throws Exception {
        // Seat 0 is sent with ready=0, so playerShown[0] is false, while seat 3 is ready.
        host.send("2&seat=0&id=7&name=Ann&ready=0&joined=1&count=4&me=1");
        host.send("2&seat=3&id=11&name=Cyril&ready=1&joined=2&count=4&me=1");
        Host.waitFor("seat 3", () -> Sprites.joinedCount == 2 && Sprites.playerShown[3]);
        int[] rgb = Host.screen();
        int width = GameMidlet.game.getWidth();
        int left = (width - 128) / 2;
        // The name row starts 2 pixels below an avatar centred vertically in the 128-pixel square.
        int name = (GameMidlet.game.getHeight() - 128) / 2 + (128 - Sprites.avatarHeight) / 2 + Sprites.avatarHeight + 2;
        int leftText = 0, rightText = 0;
        // Counts black pixels in a 32 by 10 strip 4 pixels in from the left edge and in its
        // mirror, left+89 to left+120, at the right.
        for (int y = name; y < name + 10; y++) {
            for (int x = 4; x < 36; x++) {
                if ((rgb[y * width + left + x] & 0xFFFFFF) == 0) leftText++;
                if ((rgb[y * width + left + 124 - x] & 0xFFFFFF) == 0) rightText++;
            }
        }
        assertEquals(0, leftText);
        assertTrue(rightText > 0);
    }
}
