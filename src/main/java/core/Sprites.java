package core;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The shell canvas that GameMidlet shows, and the base class of the board. The shell hands paint,
 * keys, the beat, messages and exit to the running board through the hooks declared here, which
 * the board overrides. It also keeps the seats of the room and the drawing helpers.
 */
public class Sprites extends Canvas {
    /** Command numbers of the room: join (client to server) and seat (server to client). */
    public static final int JOIN = 1;
    public static final int SEAT = 2;

    /** -2 waiting in the room, 1 playing, -4 back to the room after a result. */
    public static int clientState = -2;
    public static int roundTime;
    public static int lineHeight;

    /** The running board. */
    public static Sprites board;

    /** The avatar sheet: 4 frames side by side, avatarWidth is the whole sheet. */
    static Image avatarImage;
    public static int avatarWidth;
    public static int avatarHeight;

    /** The seats: id -1 when empty, name, shown once ready; and this player's own seat. */
    public static int[] playerIds;
    public static String[] playerNames;
    public static boolean[] playerShown;
    public static int joinedCount;
    public static int mySeat;

    public final void init() {
        Sound.screenWidth = getWidth();
        Sound.screenHeight = getHeight();
        Sound.font = Font.getDefaultFont();
        lineHeight = Sound.font.getHeight();
        try {
            avatarImage = Image.createImage("/core/image/avatar.png");
            avatarWidth = avatarImage.getWidth();
            avatarHeight = avatarImage.getHeight();
        } catch (Exception e) {
        }
        playerIds = new int[4];
        playerNames = new String[4];
        playerShown = new boolean[4];
        for (int i = 0; i < 4; i++) {
            playerIds[i] = -1;
            playerNames[i] = "";
        }
        joinedCount = 0;
        mySeat = 0;
    }

    /** Sends the join that readies this player for the next round, and waits in the room. */
    static final void joinRoom() {
        clientState = -2;
        Sound.getInstance().send(JOIN + "&id=" + Config.userId);
    }

    protected void paint(Graphics g) {
        paintGame(g);
    }

    protected void keyPressed(int keyCode) {
        handleKey(keyCode, getGameAction(keyCode));
        // A key after a result leaves the board with -4: back to the room for the next round.
        if (clientState == -4) {
            joinRoom();
        }
    }

    protected void keyReleased(int keyCode) {
        clearKey(keyCode);
    }

    // The hooks: the shell hands each to the board, which overrides them.

    public void paintGame(Graphics g) {
        if (board != null) {
            board.paintGame(g);
        }
    }

    public void handleKey(int keyCode, int action) {
        if (board != null) {
            board.handleKey(keyCode, action);
        }
    }

    public void clearKey(int keyCode) {
        if (board != null) {
            board.clearKey(keyCode);
        }
    }

    public void tickBeat() {
        if (board != null) {
            board.tickBeat();
        }
    }

    /** The shell keeps the seat message; every other message goes to the board. */
    public void handleMessage(Message msg) {
        if (msg.getCommand() != SEAT) {
            if (board != null) {
                board.handleMessage(msg);
            }
            return;
        }
        final int seat = msg.getInt("seat");
        playerIds[seat] = msg.getInt("id");
        playerNames[seat] = msg.getString("name");
        playerShown[seat] = msg.getInt("ready") == 1;
        joinedCount = msg.getInt("joined");
        Config.playerCount = msg.getInt("count");
        mySeat = msg.getInt("me");
        requestRepaint();
    }

    /** Exit: the board frees its resources and the connection closes. */
    public void freeResources() {
        if (board != null) {
            board.freeResources();
        }
        Sound.close();
    }

    /** Round over: the seats must ready again for the next one. */
    public static final void handleGameResult(Message msg) {
        for (int i = 0; i < playerShown.length; i++) {
            playerShown[i] = false;
        }
        joinedCount = 0;
    }

    public static final void requestRepaint() {
        if (GameMidlet.game != null) {
            GameMidlet.game.repaint();
        }
    }

    /** Draws frame number frame of an image cut into cols x rows equal frames. */
    public static final void drawFrame(Graphics g, Image img, int x, int y, int cols, int rows,
            int frame, int transform) {
        final int w = img.getWidth() / cols;
        final int h = img.getHeight() / rows;
        g.drawRegion(img, frame % cols * w, frame / cols * h, w, h, transform, x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    /** A white box with a black border, behind the board's texts. */
    public static final void drawBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, w, h);
        g.setColor(0);
        g.drawRect(x, y, w - 1, h - 1);
    }

    public static final void drawAvatar(Graphics g, int seat, int x, int y, boolean mirror) {
        drawFrame(g, avatarImage, x, y, 4, 1, seat, mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
    }
}
