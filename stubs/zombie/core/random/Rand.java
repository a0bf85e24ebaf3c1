// Stand-in for the game's random helper; seed(long) makes runs repeatable.
package zombie.core.random;

import java.util.Random;

public final class Rand {
    private static Random random = new Random();

    public static void seed(long seed) { random = new Random(seed); }
    public static int Next(int max) { return max <= 0 ? 0 : random.nextInt(max); }
    public static float Next(float min, float max) { return min + random.nextFloat() * (max - min); }

    private Rand() {}
}
