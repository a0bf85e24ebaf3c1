// Stand-in for the game's server flag.
package zombie.network;

public class GameServer {
    public static boolean server;
}
