package core;

/**
 * Settings of this player and room: the JAD's user id and price, and the room size that the
 * server tells in its seat message.
 */
public final class Config {
    public static String userId;
    public static String mediaPrice;
    public static int playerCount = 2;
}
