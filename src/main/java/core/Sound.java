package core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;

/**
 * The short tones of the game, the screen metrics, and the connection to the game's server that
 * the JAD property MJS-Server names (host:port). Over a socket when GameMidlet.useSocket, else by
 * HTTP polling, where each POST carries the lines to send and brings back the lines waiting for
 * this user id. Every line that comes in goes, as a Message, to the shell.
 */
public final class Sound implements Runnable {
    public static int screenWidth;
    public static int screenHeight;
    public static Font font;
    public static boolean debug = false;

    private static Sound instance;

    private final Vector outbox = new Vector();
    private StreamConnection socket;
    private OutputStream out;
    private boolean open = true;

    public static final synchronized Sound getInstance() {
        if (instance == null) {
            instance = new Sound();
            new Thread(instance).start();
        }
        return instance;
    }

    /** 0 a shot or an effect, 1 an item refused, 2 a result. */
    public static final void play(int sound) {
        try {
            Manager.playTone(72 + 6 * sound, 120, 80);
        } catch (Exception e) {
        }
    }

    public final synchronized void send(String line) {
        outbox.addElement(line);
        flush();
    }

    /** On a socket, writes the queued lines; HTTP takes them with the next poll. */
    private final synchronized void flush() {
        if (out != null) {
            try {
                for (int i = 0; i < outbox.size(); i++) {
                    out.write((outbox.elementAt(i) + "\n").getBytes("UTF-8"));
                }
                out.flush();
            } catch (IOException e) {
            }
            outbox.removeAllElements();
        }
    }

    /** Closes the connection and ends the reader. */
    static final synchronized void close() {
        if (instance != null) {
            instance.open = false;
            try {
                if (instance.socket != null) {
                    instance.socket.close();
                }
            } catch (IOException e) {
            }
            instance = null;
        }
    }

    public final void run() {
        final String server = GameMidlet.instance.getAppProperty("MJS-Server");
        try {
            if (GameMidlet.useSocket) {
                socket = (StreamConnection) Connector.open("socket://" + server);
                final InputStream in = socket.openInputStream();
                synchronized (this) {
                    out = socket.openOutputStream();
                    // The lines queued before the connection stood go out now.
                    flush();
                }
                String line;
                while (open && (line = readLine(in)) != null) {
                    receive(line);
                }
            } else {
                while (open) {
                    poll("http://" + server + "/?id=" + Config.userId);
                    Thread.sleep(250L);
                }
            }
        } catch (Exception e) {
        }
    }

    private final void poll(String url) throws IOException {
        final StringBuffer body = new StringBuffer();
        synchronized (this) {
            for (int i = 0; i < outbox.size(); i++) {
                body.append(outbox.elementAt(i)).append('\n');
            }
            outbox.removeAllElements();
        }
        final HttpConnection c = (HttpConnection) Connector.open(url);
        try {
            c.setRequestMethod(HttpConnection.POST);
            final OutputStream o = c.openOutputStream();
            o.write(body.toString().getBytes("UTF-8"));
            o.close();
            final InputStream in = c.openInputStream();
            String line;
            while ((line = readLine(in)) != null) {
                receive(line);
            }
            in.close();
        } finally {
            c.close();
        }
    }

    private static final void receive(String line) {
        if (line.length() > 0) {
            GameMidlet.game.handleMessage(new Message(line));
        }
    }

    /** One line in UTF-8 without its end, or null at the end of the stream. */
    private static final String readLine(InputStream in) throws IOException {
        final ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                return line.size() > 0 ? new String(line.toByteArray(), "UTF-8") : null;
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return new String(line.toByteArray(), "UTF-8");
    }
}
