package vtb.projectile;

import java.util.Random;

/** The random draws of one shot, seeded from the shooter and the shot number so a shot replays the same. */
public final class ShotRandom {

    private final Random random = new Random();

    public void seed(long shooterId, long shotSeq) {
        random.setSeed(shooterId * 0x9E3779B97F4A7C15L ^ shotSeq);
    }

    public double gaussian() {
        return random.nextGaussian();
    }

    /** A point spread evenly over a disc of radius coneRad: the two small deflection angles. */
    public void cone(double coneRad, double[] out2) {
        double r = coneRad * Math.sqrt(random.nextDouble());
        double a = 2 * Math.PI * random.nextDouble();
        out2[0] = r * Math.cos(a);
        out2[1] = r * Math.sin(a);
    }

    /** In [0, 1). */
    public double uniform() {
        return random.nextDouble();
    }
}
