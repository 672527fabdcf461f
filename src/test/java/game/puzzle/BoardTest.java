/*
 * Drives the board through real key presses on one MIDlet started with an opponent in seat 0, and
 * checks PuzzleScreen's static fields after each step. Each test first calls host.deal, which
 * resets the room state, sends a fresh map and waits until the round runs with this player in seat
 * 1. fire chains the waits a shot needs, cooldown, then shot count, then both flying slots empty,
 * so the board is settled before any assertion reads it. Maps are digit strings where each digit
 * minus 2 is a colour and 1 is empty.
 */
package game.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import core.Host;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Aim, fire, auto-fire, rewards and the item panel, through the keys. */
public class BoardTest {
    static Host host;

    @BeforeClass
    public static void start() throws Exception {
        host = Host.startWithOpponent();
    }

    /** Fires a bubble of the given colour and waits until it has landed. */
    static void fire(int colour) throws Exception {
        // Waits for the cooldown, then writes curBubble directly so the shot's colour does not
        // depend on the dealt queue.
        Host.waitFor("the cooldown", () -> PuzzleScreen.shotCooldown >= 30);
        PuzzleScreen.curBubble = (byte) colour;
        int shots = PuzzleScreen.shotCount;
        Host.key(Host.action(Canvas.FIRE));
        Host.waitFor("the shot", () -> PuzzleScreen.shotCount > shots);
        // The landing counts as done once the first entry of both flyingArr slots is negative.
        Host.waitFor("the landing", () -> PuzzleScreen.flyingArr[0][0] < 0 && PuzzleScreen.flyingArr[1][0] < 0);
    }

    @Test
    public void arrowTurnsWhileAKeyIsHeldAndCentresOnUp() throws Exception {
        // Top row 0,1,0,1,0,1,0,1; the deal centres the arrow at 21, so one LEFT gives 20 and two
        // RIGHT give 22.
        host.deal(Host.map("23232323"));
        Host.key(Host.action(Canvas.LEFT));
        assertEquals(20, PuzzleScreen.degree);
        Host.key(Host.action(Canvas.RIGHT));
        Host.key(Host.action(Canvas.RIGHT));
        assertEquals(22, PuzzleScreen.degree);

        int right = Host.action(Canvas.RIGHT);
        // Pressing without a release leaves RIGHT held; the board keeps turning until degree
        // reaches 42.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(right);
        Host.waitFor("the held turn", () -> PuzzleScreen.degree == 42);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(right);
        Host.key(Host.action(Canvas.UP));
        // Gives the board a moment after UP before degree is read.
        Thread.sleep(100);
        assertEquals(21, PuzzleScreen.degree);
    }

    @Test
    public void shotPopsThreeDropsWhatHungFromThemAndKeepsWhatHangsFromTheTop() throws Exception {
        // Odd row 1: the shot lands at (1,3) under (0,3) and (0,4); (1,4) hangs from (0,4) only.
        host.deal(Host.map("31122113", "41114111"));
        // After the shot curBubble must equal this, so the queue moves up by one.
        int next = PuzzleScreen.nextBubble;
        fire(0);
        assertEquals(-1, PuzzleScreen.bd[0][3]);
        assertEquals(-1, PuzzleScreen.bd[0][4]);
        assertEquals(-1, PuzzleScreen.bd[1][3]);
        assertEquals(-1, PuzzleScreen.bd[1][4]);
        assertEquals(2, PuzzleScreen.bd[1][0]);
        assertEquals(1, PuzzleScreen.bd[0][7]);
        // Here and in the later test the counts fit one small item per popped bubble beyond three
        // plus one per dropped: 0 + 1 = 1, and 10 + 2 = 12.
        assertEquals(1, PuzzleScreen.smallItems);
        assertEquals(next, PuzzleScreen.curBubble);
    }

    @Test
    public void shotBouncesOffTheWall() throws Exception {
        host.deal(Host.map("11111113"));
        // Six LEFT presses turn the arrow from the dealt 21 to 15.
        for (int i = 0; i < 6; i++) Host.key(Host.action(Canvas.LEFT));
        fire(0);
        // Straight on it would stop at the left wall, in column 0; the bounce brings it to 2.
        assertEquals(0, PuzzleScreen.bd[0][2]);
        assertEquals(-1, PuzzleScreen.bd[0][0]);
    }

    @Test
    public void beatCountsDownAndFiresForThePlayer() throws Exception {
        host.deal(Host.map("23232323"));
        // Startup ticks the beat once a second; the wait catches the count at 3, when the digit
        // must be painted.
        Host.waitFor("the count", () -> PuzzleScreen.beatCountdown == 3);
        int x = PuzzleScreen.shootX - PuzzleScreen.playWidth / 4, y = PuzzleScreen.shootY;
        boolean digit = false;
        // Looks for any white pixel in a 9 by 13 patch a quarter of the play width left of the
        // shooter.
        for (int dx = -4; dx <= 4; dx++) for (int dy = -6; dy <= 6; dy++) digit |= Host.pixel(x + dx, y + dy) == 0xFFFFFF;
        assertTrue("the digit shows", digit);
        Host.waitFor("the auto-fire", () -> PuzzleScreen.shotCount == 1);
        // After the auto-fire the count has been set back above 5.
        assertTrue(PuzzleScreen.beatCountdown > 5);
    }

    @Test
    public void popsAndDropsEarnItemsAndFifteenFlagABubbleThatGoesToTheSpareRow() throws Exception {
        // Even row 2: the shot lands at (2,3) and joins 12 of colour 0; two of colour 2 hang below.
        host.deal(Host.map("22333222", "22222221", "44111111"));
        fire(0);
        // 13 popped: 10 small items; 2 dropped: 2 more; 12 small make 1 big and 5 small.
        assertEquals(1, PuzzleScreen.bigItems);
        assertEquals(5, PuzzleScreen.smallItems);
        assertEquals(0, PuzzleScreen.dropCounter);
        int flag = -1;
        // A flagged cell has cellItems of 0 or more; the three colour-1 bubbles left in row 0 sit
        // in columns 2 to 4.
        for (int col = 2; col <= 4; col++) flag = Math.max(flag, PuzzleScreen.cellItems[0][col]);
        assertTrue("15 removed flag one of the three left", flag >= 0);

        // A colour-1 shot then clears the flagged bubble; its kind must land in spare[0] and add
        // one small item.
        fire(1);
        assertEquals(flag, PuzzleScreen.spare[0]);
        assertEquals(6, PuzzleScreen.smallItems);
    }

    @Test
    public void panelSendsUsesAndKeepsItems() throws Exception {
        host.deal(Host.map("23232323", "45454541"));
        // Item counts and spare slots are written directly, so the panel's behaviour does not
        // depend on earlier tests.
        PuzzleScreen.bigItems = 1;
        PuzzleScreen.smallItems = 2;
        PuzzleScreen.spare[0] = 0;
        PuzzleScreen.spare[1] = 4;
        // KEY_NUM1 opens the panel (gs 1); the same key at the end closes it (gs 0).
        Host.key(Canvas.KEY_NUM1);
        assertEquals(1, PuzzleScreen.gs);
        Host.key(Host.action(Canvas.FIRE)); // slot 1: the big one, to seat 0
        // From is mySeat 1, To is the opponent's seat 0.
        assertEquals("202&From=1&To=0&value=6&isBig=1", host.expect("202&"));
        assertEquals(7, ((MagicEffect) PuzzleScreen.effects.lastElement()).kind); // the send animation
        Host.key(Canvas.KEY_NUM3); // slot 1 is now a small one, used here: the first of the lowest row goes
        assertEquals(1, PuzzleScreen.smallItems);
        Host.waitFor("the small item", () -> PuzzleScreen.bd[1][0] < 0);
        // Row 1 was 2,3,2,3,2,3,2,-; only its first bubble goes.
        assertEquals(3, PuzzleScreen.bd[1][1]);
        Host.key(Host.action(Canvas.DOWN));
        Host.key(Host.action(Canvas.DOWN));
        Host.key(Host.action(Canvas.FIRE)); // spare kind 0 goes to seat 0
        assertEquals("202&From=1&To=0&value=0", host.expect("202&"));
        // Sending spare[0] moves the kind in spare[1] up into slot 0.
        assertEquals(4, PuzzleScreen.spare[0]);
        Host.key(Host.action(Canvas.FIRE)); // spare kind 4 acts here
        assertEquals(-1, PuzzleScreen.spare[0]);
        // Kind 4 removes the lowest bubble per column: (1,1) in column 1 and, with (1,0) already
        // gone, (0,0) in column 0.
        Host.waitFor("kind 4", () -> PuzzleScreen.bd[1][1] < 0 && PuzzleScreen.bd[0][0] < 0);
        Host.key(Canvas.KEY_NUM1);
        assertEquals(0, PuzzleScreen.gs);

        // With seat 0 empty (id -1) firing the panel sends nothing, so smallItems stays 1.
        host.send("2&seat=0&id=-1&name=&ready=0&joined=1&count=2&me=1");
        Host.waitFor("the empty seat", () -> core.Sprites.playerIds[0] < 0);
        Host.key(Canvas.KEY_NUM1);
        Host.key(Host.action(Canvas.FIRE));
        assertEquals(1, PuzzleScreen.smallItems);
        // Seats the opponent again so later tests in the class find seat 0 taken.
        host.send("2&seat=0&id=5&name=Ann&ready=1&joined=2&count=2&me=1");
    }
}
