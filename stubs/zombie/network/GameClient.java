// Stand-in for the game's client flag.
package zombie.network;

public class GameClient {
    public static boolean client;
}
