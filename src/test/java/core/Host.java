package core;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet in MicroEmulator, headless and in this JVM, with the shipped
 * JAD pointed at a loopback port where the test plays the game's server, over a socket or HTTP.
 */
public final class Host {
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> toHttp = new LinkedBlockingQueue<>();
    private OutputStream socketOut;
    public Socket socket;

    /** Starts the MIDlet with the JAD's MIDlet-Description set to description. */
    public static Host start(String description) throws Exception {
        Host host = new Host();
        int port;
        if (description.contains("socket")) {
            ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
            port = server.getLocalPort();
            new Thread(() -> host.serveSocket(server)).start();
        } else {
            HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            http.createContext("/", exchange -> {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                for (String line : body.split("\n")) {
                    if (!line.isEmpty()) host.received.add(line);
                }
                StringBuilder reply = new StringBuilder();
                for (String line; (line = host.toHttp.poll()) != null; ) reply.append(line).append('\n');
                byte[] data = reply.toString().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, data.length);
                exchange.getResponseBody().write(data);
                exchange.close();
            });
            http.start();
            port = http.getAddress().getPort();
        }
        String jad = new String(Files.readAllBytes(new File("src/main/jad/bubble-puzzle.jad").toPath()), StandardCharsets.UTF_8)
                .replaceAll("MJS-Server: .*", "MJS-Server: localhost:" + port)
                .replaceAll("MIDlet-Description: .*", "MIDlet-Description: " + description);
        File file = File.createTempFile("bubble", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), jad.getBytes(StandardCharsets.UTF_8));
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", file.getPath(), "core.GameMidlet"});
        return host;
    }

    /** Starts the MIDlet over a socket, takes its join and seats an opponent in seat 0. */
    public static Host startWithOpponent() throws Exception {
        Host host = start("Bubble puzzle socket");
        host.expect("1&");
        host.send("2&seat=0&id=5&name=Ann&ready=1&joined=2&count=2&me=1");
        return host;
    }

    private void serveSocket(ServerSocket server) {
        try {
            socket = server.accept();
            socketOut = socket.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) received.add(line);
            received.add("EOF");
        } catch (Exception e) {
            received.add("EOF");
        }
    }

    /** The next line from the MIDlet that starts with prefix (others are passed over). */
    public String expect(String prefix) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            String line = received.poll(100, TimeUnit.MILLISECONDS);
            if (line != null && line.startsWith(prefix)) return line;
        }
        throw new AssertionError("no line " + prefix);
    }

    /** Sends a line to the MIDlet as the server would. */
    public synchronized void send(String line) throws Exception {
        if (socket != null) {
            socketOut.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            socketOut.flush();
        } else {
            toHttp.add(line);
        }
    }

    /** A board of 11 rows of 8 digits (value + 2, 1 for empty); missing rows are empty. */
    public static String map(String... rows) {
        StringBuilder map = new StringBuilder();
        for (int row = 0; row < 11; row++) map.append(row < rows.length ? rows[row] : "11111111");
        return map.toString();
    }

    /**
     * Starts a round on that board as the server does, with this player in seat 1. The shell waits
     * in the room first, as after a result, so the last round's timer has stopped ticking.
     */
    public void deal(String map) throws Exception {
        Sprites.clientState = -2;
        Sprites.mySeat = 0;
        received.clear();
        send("25&map=" + map + "&CurClientState=1&CurwhosTurn=0&myTurn=1");
        waitFor("the round", () -> Sprites.clientState == 1 && Sprites.mySeat == 1);
    }

    /** Presses and releases a key, as the device does, and waits until the MIDlet has had both. */
    public static void key(int keyCode) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        GameMidlet.display.callSerially(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /** The key code of a game action such as Canvas.FIRE. */
    public static int action(int gameAction) {
        return GameMidlet.game.getKeyCode(gameAction);
    }

    /** The colour that the shown screen paints at (x, y). */
    public static int pixel(int x, int y) {
        return screen()[y * GameMidlet.game.getWidth() + x] & 0xFFFFFF;
    }

    /** What the shown screen paints, as RGB pixels of its size. */
    public static int[] screen() {
        Canvas shell = GameMidlet.game;
        Image image = Image.createImage(shell.getWidth(), shell.getHeight());
        MIDletBridge.getMIDletAccess().getDisplayAccess().paint(image.getGraphics());
        int[] rgb = new int[shell.getWidth() * shell.getHeight()];
        image.getRGB(rgb, 0, shell.getWidth(), 0, 0, shell.getWidth(), shell.getHeight());
        return rgb;
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
        }
    }
}
