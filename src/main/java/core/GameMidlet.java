/*
 * Runs the MIDlet lifecycle and keeps its state in public static fields. The first startApp caches
 * the Display, copies two JAD properties into Config, and sets the transport, variant and debug
 * flags from keywords in the MIDlet description. It then initialises and shows the Sprites canvas
 * and calls Startup.launch. Later startApp calls only clear paused; pauseApp sets it, and
 * destroyApp frees the game's resources.
 */
package core;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    public static GameMidlet instance;
    public static Sprites game;
    public static Display display;

    public static String appDescription = "";
    public static String title = "";

    public static int maxValue = 254;
    public static boolean useWap = false;
    public static short variant = 0;

    public static boolean running = true;
    public static boolean useSocket = false;
    public static boolean paused = false;
    public static boolean debugMode = false;

    public GameMidlet() {
        instance = this;
    }

    public final void startApp() {
        // A null display marks the first start, so setup runs once and resumes skip straight to
        // clearing paused.
        if (display == null) {
            display = Display.getDisplay(this);

            String desc = getAppProperty("MIDlet-Description");
            Config.userId = getAppProperty("MJS-User-ID");
            Config.mediaPrice = getAppProperty("Media-Price");

            game = new Sprites();

            if (desc != null) {
                if (desc.indexOf("cmwap") > 0) {
                    useWap = true;
                    useSocket = false;
                }
                // Checked after "cmwap", so a description containing both keywords ends with the
                // socket setting.
                if (desc.indexOf("socket") > 0) {
                    useWap = false;
                    useSocket = true;
                }
                // ".h" takes precedence over ".N"; with neither, variant stays 0.
                if (desc.indexOf(".h") > 0) {
                    variant = 1;
                } else if (desc.indexOf(".N") > 0) {
                    variant = 2;
                }
                if (desc.indexOf("DEBUG") > 0) {
                    debugMode = true;
                    Sound.debug = true;
                }
            }

            // The flags above are set before init, the display switch and launch run.
            game.init();
            display.setCurrent(game);
            Startup.launch();
        }
        paused = false;
    }

    public final void pauseApp() {
        // A pause before any start has no display to return to, so the app exits instead.
        if (display == null) {
            exitApp();
            return;
        }
        paused = true;
    }

    public final void destroyApp(boolean unconditional) {
        game.freeResources();
    }

    public final void exitApp() {
        try {
            notifyDestroyed();
        } catch (Exception e) {
        }
    }
}
