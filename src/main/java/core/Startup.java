package core;

import java.util.Timer;
import java.util.TimerTask;

import game.puzzle.PuzzleScreen;

/**
 * Starts the game once the shell is shown: the board, the connection with the join, and the
 * one-second beat of the auto-fire count.
 */
public final class Startup {
    public static void launch() {
        final PuzzleScreen screen = new PuzzleScreen();
        screen.initialize();
        Sprites.board = screen;
        Sprites.joinRoom();

        new Timer().schedule(new TimerTask() {
            public final void run() {
                if (!GameMidlet.paused) {
                    GameMidlet.game.tickBeat();
                }
            }
        }, 1000L, 1000L);
    }
}
