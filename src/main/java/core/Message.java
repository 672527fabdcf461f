package core;

import java.util.Hashtable;

/**
 * One line of the game's protocol, in the form cmd&Key=value&Key=value.
 */
public final class Message {
    private final int command;
    private final Hashtable values = new Hashtable();

    public Message(String line) {
        int end = line.indexOf('&');
        if (end < 0) {
            end = line.length();
        }
        command = Integer.parseInt(line.substring(0, end));
        while (end < line.length()) {
            final int start = end + 1;
            end = line.indexOf('&', start);
            if (end < 0) {
                end = line.length();
            }
            final int eq = line.indexOf('=', start);
            if (eq > 0 && eq < end) {
                values.put(line.substring(start, eq), line.substring(eq + 1, end));
            }
        }
    }

    public final int getCommand() {
        return command;
    }

    /** The value of key, or null when the line does not carry it. */
    public final String getString(String key) {
        return (String) values.get(key);
    }

    public final int getInt(String key) {
        return Integer.parseInt(getString(key));
    }
}
