/*
 * Feeds items to this board as 202 lines from seat 0 to seat 1, the same form the board sends in
 * BoardTest, and checks what each does. Before every test the board is dealt afresh with a full
 * top row of 8 bubbles. receive waits until the item has queued an effect, waitForTheEffects until
 * every effect has ended, and bubbles counts the cells that hold a colour, so counts are read only
 * once the board has settled.
 */
package game.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import core.Host;
import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Items from seat 0 acting on this board (seat 1), with the top row full. */
public class ItemTest {
    static Host host;

    @BeforeClass
    public static void start() throws Exception {
        host = Host.startWithOpponent();
    }

    @Before
    public void deal() throws Exception {
        host.deal(Host.map("23232323"));
    }

    static void receive(String item) throws Exception {
        host.send("202&From=0&To=1&value=" + item);
        Host.waitFor("the item", () -> !PuzzleScreen.effects.isEmpty());
    }

    static void waitForTheEffects() throws InterruptedException {
        Host.waitFor("the effects to end", () -> PuzzleScreen.effects.isEmpty());
    }

    static int bubbles() {
        int count = 0;
        // Empty cells hold a negative value, so only cells of 0 or more count.
        for (byte[] row : PuzzleScreen.bd) for (byte cell : row) if (cell >= 0) count++;
        return count;
    }

    @Test
    public void mirrorSwapsTheArrowKeysForAWhile() throws Exception {
        receive("0");
        Host.waitFor("the mirror", () -> PuzzleScreen.mirrored);
        Host.key(Host.action(Canvas.LEFT));
        // While mirrored, LEFT turns the arrow from 21 to 22; once the effect ends it goes back to
        // 21.
        assertEquals(22, PuzzleScreen.degree);
        waitForTheEffects();
        Host.key(Host.action(Canvas.LEFT));
        assertEquals(21, PuzzleScreen.degree);
    }

    @Test
    public void hideCoversTheNextAndCurrentBubbleForFiveShots() throws Exception {
        receive("1");
        // The colour is checked only after the first effect has left its intro.
        Host.waitFor("the action", () -> !((MagicEffect) PuzzleScreen.effects.firstElement()).intro);
        assertEquals(0x40D0D0, Host.pixel(PuzzleScreen.previewX + 4, PuzzleScreen.previewY + 4));
        // Six shots, colours 0 to 4 then 0, outlast the five the item covers.
        for (int shot = 0; shot < 6; shot++) BoardTest.fire(shot % 5);
        waitForTheEffects();
        assertTrue(Host.pixel(PuzzleScreen.previewX + 4, PuzzleScreen.previewY + 4) != 0x40D0D0);
    }

    @Test
    public void chargeCancelsTheNextHostileEffectButNotAHelpfulOne() throws Exception {
        receive("2");
        Host.waitFor("the charge", () -> MagicEffect.charges == 1);
        receive("3");
        waitForTheEffects();
        assertEquals(0, MagicEffect.charges);
        // The charge cancels the raise (value 3): the 8 bubbles stay and the charge is used up.
        assertEquals(8, bubbles());

        receive("2");
        Host.waitFor("the charge", () -> MagicEffect.charges == 1);
        receive("4");
        waitForTheEffects();
        // Value 4 leaves the charge at 1 and is not blocked: 8 bubbles drop to 1.
        assertEquals(1, MagicEffect.charges);
        assertEquals(1, bubbles()); // the lowest bubble of columns 0..6 is gone
    }

    @Test
    public void raiseAddsSevenBubblesUnderTheTopRow() throws Exception {
        receive("3");
        waitForTheEffects();
        for (int col = 0; col < 7; col++) assertTrue(PuzzleScreen.bd[1][col] >= 0);
        // 8 top-row bubbles plus 7 in row 1 make 15.
        assertEquals(15, bubbles());
    }

    @Test
    public void bigAndSmallRisesArmOneAtATime() throws Exception {
        receive("6&isBig=1");
        // Two rises are received; only the first may be armed while the second waits.
        receive("6&isBig=0");
        Host.waitFor("one armed", () -> ((MagicEffect) PuzzleScreen.effects.firstElement()).armed);
        assertTrue(!((MagicEffect) PuzzleScreen.effects.lastElement()).armed);
        waitForTheEffects();
        // Both acted: 8 + 7 + 1 = 16.
        assertEquals(8 + 7 + 1, bubbles());
    }
}
