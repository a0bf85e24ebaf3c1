package vtb;

/** Heights: the mod works in metres (u), the game in levels (z). */
public final class BallisticsUnits {

    public static final double METERS_PER_LEVEL = 2.5;

    private BallisticsUnits() {
    }

    public static double metersToLevels(double u) {
        return u / METERS_PER_LEVEL;
    }

    public static double levelsToMeters(float z) {
        return z * METERS_PER_LEVEL;
    }

    /** The level a height lies on; a point on a floor belongs to that floor's level. */
    public static int levelOf(double u) {
        return (int) Math.floor(metersToLevels(u) + 1e-6);
    }
}
