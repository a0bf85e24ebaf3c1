// Stand-in for the game's clock; only the pause flag.
package zombie;

public class GameTime {
    public static boolean paused;

    public static boolean isGamePaused() { return paused; }
}
