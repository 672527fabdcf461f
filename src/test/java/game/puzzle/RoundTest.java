/*
 * Tests one client's puzzle round against a Host that plays the server over a socket and is opened
 * once for the whole class. Every round test first deals a fresh board with host.deal, because the
 * host and the screen and sprite fields are static and shared between tests. The tests then check
 * the client in three ways: the lines it sends (host.expect), the replies fed to it (host.send)
 * and the state and pixels it ends up with. The last test checks Message parsing on its own,
 * without the host.
 */
package game.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import core.Host;
import core.Message;
import core.Sprites;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

/** A round against the test playing the server, over a socket: start, map sync, win, loss, back to the room. */
public class RoundTest {
    /**
     * The first test expects each digit d to read back as d − 2 (2 as 0, 6 as 4, 1 as -1), so
     * EMPTY is a row of eight cells that all read -1.
     */
    static final String EMPTY = "11111111";
    static Host host;

    @BeforeClass
    public static void start() throws Exception {
        // Opened once in @BeforeClass, so one connection and one opponent serve every test in this
        // class.
        host = Host.startWithOpponent();
    }

    @Test
    public void roundStartLoadsTheBoardAndPaintsIt() throws Exception {
        host.deal(Host.map("23456234", "11111161"));
        assertEquals(1, Sprites.mySeat);
        assertEquals(0, PuzzleScreen.gs);
        assertEquals(0, PuzzleScreen.bd[0][0]);
        assertEquals(4, PuzzleScreen.bd[0][4]);
        assertEquals(-1, PuzzleScreen.bd[1][0]);
        // Trace: row 1 is "11111161", so column 6 holds digit 6, which reads back as 6 − 2 = 4.
        assertEquals(4, PuzzleScreen.bd[1][6]);
        // Row 0, column 1 holds colour 1 (green in popImg); the empty row 2 is black.
        assertEquals(0x30C040, Host.pixel(PuzzleScreen.gameX + 9 + 4, PuzzleScreen.gameY + 4));
        // The cell pitch is 9 px: column 1 is at +9, and row 2 is at +18 = 2 × 9. The +4 samples
        // inside the cell.
        assertEquals(0, Host.pixel(PuzzleScreen.gameX + 4, PuzzleScreen.gameY + 18 + 4));
    }

    @Test
    public void boardInMapArrReplacesTheDealtOneOnScreen() throws Exception {
        // The mapArr board starts with 3 where the dealt board has 2, so a 1 at [0][0] shows that
        // the mapArr board took its place.
        host.deal(Host.map("23456234") + "&mapArr=" + Host.map("33456234"));
        assertEquals(1, PuzzleScreen.bd[0][0]);
        assertEquals(0x30C040, Host.pixel(PuzzleScreen.gameX + 4, PuzzleScreen.gameY + 4));
    }

    @Test
    public void mapGoesOutAsDigitsAndComesInToTheMiniMap() throws Exception {
        String board = Host.map("23456234", "11111161");
        host.deal(board);
        // The client is expected to send back exactly the string it was dealt.
        host.expect("203&map=" + board);

        host.send("203&map=" + Host.map(EMPTY, "13111111") + "&result=0");
        // Row 1 (shifted 3 px), column 1 of the 6 px mini map cells at (77, 4) in the background.
        Host.waitFor("the mini map", () -> rgb(PuzzleScreen.bg, 77 + 6 + 3 + 1, 4 + 6 + 1) == 0x30C040);
        assertEquals(0, rgb(PuzzleScreen.bg, 77 + 1, 4 + 1));
    }

    /**
     * Masks off the alpha byte so that results compare directly with 0xRRGGBB constants.
     */
    static int rgb(javax.microedition.lcdui.Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    @Test
    public void emptyTopRowWinsAndTheResultStopsTheBoard() throws Exception {
        // An empty top row makes the client report a win without any key being pressed.
        host.deal(Host.map(EMPTY, "23456234"));
        assertEquals("203&map=win", host.expect("203&map=win"));
        host.send("203&result=1");
        Host.waitFor("YOU WIN", () -> PuzzleScreen.gs == 5);
        // The timer counts as stopped when tickCount is the same before and after a 200 ms sleep.
        // An interrupt returns false, so the check does not pass by accident.
        Host.waitFor("the board timer to stop", () -> {
            int ticks = PuzzleScreen.tickCount;
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return false;
            }
            return ticks == PuzzleScreen.tickCount;
        });
        assertEquals(0xFFFFFF, Host.pixel(PuzzleScreen.gameX + PuzzleScreen.playWidth / 2, PuzzleScreen.gameY + 49));
    }

    @Test
    public void bubbleAtTheBottomGreysTheBoardAndLoses() throws Exception {
        String full = "23232323";
        host.deal(Host.map(full, full, full, full, full, full, full, full, full, full, full));
        Host.key(Host.action(Canvas.FIRE));
        Host.waitFor("falling", () -> PuzzleScreen.falling);
        assertEquals("203&map=over", host.expect("203&map=over"));
        host.send("203&map=over&result=2");
        // Waiting for a negative countdown makes sure the final frame, with the grey rows and the
        // box, has been painted.
        Host.waitFor("GAME OVER", () -> PuzzleScreen.gs == 4 && PuzzleScreen.countdown < 0);
        // Greyed rows (frame 7) around the white GAME OVER box.
        assertEquals(0x808080, Host.pixel(PuzzleScreen.gameX + 4, PuzzleScreen.gameY + 4));
        assertEquals(0xFFFFFF, Host.pixel(PuzzleScreen.gameX + PuzzleScreen.playWidth / 2, PuzzleScreen.gameY + 49));
    }

    @Test
    public void keyAfterResultGoesBackToTheRoomForTheNextRound() throws Exception {
        host.deal(Host.map(EMPTY, "23456234"));
        host.expect("203&map=win");
        // A seat line is sent before the result, so the asserts below show that the result clears
        // joinedCount and playerShown[1].
        host.send("2&seat=1&id=3&name=me&ready=1&joined=2&count=2&me=1");
        host.send("203&result=2");
        Host.waitFor("the result", () -> PuzzleScreen.gs == 4);
        assertEquals(0, Sprites.joinedCount);
        assertFalse(Sprites.playerShown[1]);

        Host.key(Host.action(Canvas.LEFT));
        // The key is expected to send a join line "1&id=1001" and to set clientState to -2. A
        // fresh deal then brings gs back to 0.
        assertEquals("1&id=1001", host.expect("1&"));
        assertEquals(-2, Sprites.clientState);
        host.deal(Host.map("23456234"));
        assertEquals(0, PuzzleScreen.gs);
    }

    @Test
    public void messageReadsItsKeysAndNullForAMissingOne() {
        // "map=" gives an empty string, "x=a=b" splits only at the first '=', and a line with no
        // '&' is all command.
        Message msg = new Message("203&map=&result=2&x=a=b");
        assertEquals(203, msg.getCommand());
        assertEquals("", msg.getString("map"));
        assertEquals(2, msg.getInt("result"));
        assertEquals("a=b", msg.getString("x"));
        assertNull(msg.getString("To"));
        assertEquals(25, new Message("25").getCommand());
    }
}
