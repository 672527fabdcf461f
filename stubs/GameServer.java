/*
 * Stand-in for the game's server (not part of the MIDlet): a plain room server for trying the
 * game on this machine. Run: java stubs/GameServer.java [port] [room size]  (7000 and 2 by default)
 *
 * One line a message, cmd&Key=value. It seats each joining player (1&id=<user id>) and tells every
 * client each seat (2&seat&id&name&ready&joined&count&me). Once every seat is ready it sends each
 * player its 25 with one fresh random board. It relays 202 items and 203 maps (with result=0), and
 * referees 203&map=win (result 1 to the sender, 2 to the others still playing) and 203&map=over
 * (2 to the sender, 1 to the last one left). Socket and HTTP clients share the port: an HTTP
 * client POSTs its lines to /?id=<user id> and gets back the lines waiting for it.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class GameServer {
    static class Player {
        final int id;
        final String name;
        OutputStream out;                           // a socket client's stream
        final List<String> waiting = new ArrayList<>(); // an HTTP client's lines
        long lastPoll = System.currentTimeMillis();
        boolean ready;
        boolean playing;

        Player(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    final Player[] seats;
    final Map<String, Player> httpPlayers = new HashMap<>();
    final Random random = new Random();
    int nextId = 1;

    GameServer(int roomSize) {
        seats = new Player[roomSize];
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7000;
        GameServer server = new GameServer(args.length > 1 ? Integer.parseInt(args[1]) : 2);
        ServerSocket listener = new ServerSocket(port);
        System.out.println("game server on port " + port + ", room of " + server.seats.length);
        Thread reaper = new Thread(server::dropSilentHttpPlayers);
        reaper.setDaemon(true);
        reaper.start();
        while (true) {
            Socket client = listener.accept();
            new Thread(() -> server.serve(client)).start();
        }
    }

    void serve(Socket client) {
        Player player = null;
        try (Socket s = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line = in.readLine();
            if (line != null && (line.startsWith("POST ") || line.startsWith("GET "))) {
                answerHttp(line, in, s.getOutputStream());
                return;
            }
            player = new Player(0, null);
            player.out = s.getOutputStream();
            for (; line != null; line = in.readLine()) {
                player = handle(player, line);
            }
        } catch (IOException e) {
            // the client went
        }
        if (player != null) {
            leave(player);
        }
    }

    void answerHttp(String requestLine, BufferedReader in, OutputStream out) throws IOException {
        int length = 0;
        for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
            if (header.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(header.substring(15).trim());
            }
        }
        char[] body = new char[length];
        for (int read = 0; read < length; ) {
            int n = in.read(body, read, length - read);
            if (n < 0) break;
            read += n;
        }
        String path = requestLine.split(" ")[1];
        String userId = path.substring(path.indexOf("id=") + 3);
        StringBuilder reply = new StringBuilder();
        synchronized (this) {
            Player player = httpPlayers.get(userId);
            if (player == null) {
                player = new Player(0, userId);
            }
            player.lastPoll = System.currentTimeMillis();
            for (String line : new String(body).split("\n")) {
                if (!line.isEmpty()) {
                    player = handle(player, line);
                }
            }
            if (player.name != null && player.id > 0) {
                httpPlayers.put(userId, player);
            }
            for (String line : player.waiting) {
                reply.append(line).append('\n');
            }
            player.waiting.clear();
        }
        byte[] data = reply.toString().getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: "
                + data.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.flush();
    }

    /** Handles one line from a player; a join gives the player its seat and returns it. */
    synchronized Player handle(Player player, String line) {
        Map<String, String> msg = parse(line);
        int seat = seatOf(player);
        switch (line.split("&")[0]) {
            case "1": // join: take a seat if this player has none, and be ready
                if (seat < 0) {
                    seat = freeSeat();
                    if (seat < 0) {
                        return player; // the room is full
                    }
                    Player seated = new Player(nextId++, msg.getOrDefault("id", "player"));
                    seated.out = player.out;
                    player = seated;
                    seats[seat] = player;
                }
                player.ready = true;
                tellSeats();
                startIfReady();
                break;
            case "202":
                if (seat >= 0) {
                    sendOthers(player, line);
                }
                break;
            case "203":
                if (seat < 0 || !player.playing) {
                    break;
                }
                String map = msg.get("map");
                if ("win".equals(map)) {
                    for (Player other : seats) {
                        if (other != null && other.playing) {
                            other.playing = false;
                            send(other, "203&result=" + (other == player ? 1 : 2));
                        }
                    }
                } else if ("over".equals(map)) {
                    player.playing = false;
                    send(player, "203&map=over&result=2");
                    Player last = null;
                    int left = 0;
                    for (Player other : seats) {
                        if (other != null && other.playing) {
                            last = other;
                            left++;
                        }
                    }
                    if (left == 1) {
                        last.playing = false;
                        send(last, "203&result=1");
                    }
                } else {
                    sendOthers(player, line + "&result=0");
                }
                break;
            default:
                break;
        }
        return player;
    }

    void startIfReady() {
        for (Player player : seats) {
            if (player == null || !player.ready) {
                return;
            }
        }
        // The top five rows full of random colours, the rest empty: value + 2 a cell, as sendMap.
        StringBuilder map = new StringBuilder();
        for (int cell = 0; cell < 88; cell++) {
            map.append(cell < 40 ? 2 + random.nextInt(5) : 1);
        }
        for (int seat = 0; seat < seats.length; seat++) {
            seats[seat].ready = false;
            seats[seat].playing = true;
            send(seats[seat], "25&map=" + map + "&CurClientState=1&CurwhosTurn=0&myTurn=" + seat);
        }
    }

    void tellSeats() {
        int joined = 0;
        for (Player player : seats) {
            if (player != null && player.ready) {
                joined++;
            }
        }
        for (int me = 0; me < seats.length; me++) {
            if (seats[me] == null) {
                continue;
            }
            for (int seat = 0; seat < seats.length; seat++) {
                Player p = seats[seat];
                send(seats[me], "2&seat=" + seat + "&id=" + (p == null ? -1 : p.id)
                        + "&name=" + (p == null ? "" : p.name) + "&ready=" + (p != null && p.ready ? 1 : 0)
                        + "&joined=" + joined + "&count=" + seats.length + "&me=" + me);
            }
        }
    }

    synchronized void leave(Player player) {
        int seat = seatOf(player);
        if (seat >= 0) {
            seats[seat] = null;
            httpPlayers.remove(player.name);
            tellSeats();
        }
    }

    void dropSilentHttpPlayers() {
        while (true) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                for (Player player : new ArrayList<>(httpPlayers.values())) {
                    if (System.currentTimeMillis() - player.lastPoll > 5000) {
                        leave(player);
                    }
                }
            }
        }
    }

    void sendOthers(Player from, String line) {
        for (Player other : seats) {
            if (other != null && other != from) {
                send(other, line);
            }
        }
    }

    void send(Player player, String line) {
        if (player.out == null) {
            player.waiting.add(line);
            return;
        }
        try {
            player.out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            player.out.flush();
        } catch (IOException e) {
            // the reader sees the client go
        }
    }

    int seatOf(Player player) {
        for (int seat = 0; seat < seats.length; seat++) {
            if (seats[seat] == player) {
                return seat;
            }
        }
        return -1;
    }

    int freeSeat() {
        for (int seat = 0; seat < seats.length; seat++) {
            if (seats[seat] == null) {
                return seat;
            }
        }
        return -1;
    }

    static Map<String, String> parse(String line) {
        Map<String, String> values = new HashMap<>();
        for (String part : line.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                values.put(part.substring(0, eq), part.substring(eq + 1));
            }
        }
        return values;
    }
}
