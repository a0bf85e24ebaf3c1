package vtb.api;

import java.util.concurrent.CopyOnWriteArrayList;

import vtb.BallisticsUnits;

import zombie.characters.IsoPlayer;

/**
 * Placed objects that rounds can strike: boxes in world metres (x, y tiles, u height) that stop a
 * round carrying up to their stopping energy; a stronger round flies on.
 */
public final class ObjectHits {

    // Each box: x0, y0, u0, x1, y1, u1 (min, max corners) and the stopping energy in joules.
    private static final CopyOnWriteArrayList<double[]> BOXES = new CopyOnWriteArrayList<>();

    private ObjectHits() {
    }

    /** Places a box between two corners that absorbs rounds of up to {@code stopJoules}. */
    public static void add(double x0, double y0, double u0, double x1, double y1, double u1, double stopJoules) {
        BOXES.add(new double[] {Math.min(x0, x1), Math.min(y0, y1), Math.min(u0, u1),
                Math.max(x0, x1), Math.max(y0, y1), Math.max(u0, u1), stopJoules});
    }

    public static boolean active() {
        return !BOXES.isEmpty();
    }

    /** The fraction of the segment where it first enters a box, or -1 for none. */
    public static double sweep(double x0, double y0, double u0, double x1, double y1, double u1) {
        double[] from = {x0, y0, u0}, d = {x1 - x0, y1 - y0, u1 - u0};
        double first = -1, length = Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
        for (double[] b : BOXES) {
            // Slab test: the segment lies inside the box for t in [enter, exit].
            double enter = Double.NEGATIVE_INFINITY, exit = Double.POSITIVE_INFINITY;
            for (int i = 0; i < 3; i++) {
                if (Math.abs(d[i]) < 1e-12) {
                    if (from[i] < b[i] || from[i] > b[i + 3]) exit = -1;
                    continue;
                }
                double ta = (b[i] - from[i]) / d[i], tb = (b[i + 3] - from[i]) / d[i];
                enter = Math.max(enter, Math.min(ta, tb));
                exit = Math.min(exit, Math.max(ta, tb));
            }
            // A segment that starts inside a box or on its surface (a round flying on) does not enter it.
            if (enter * length > 1e-6 && enter <= 1 && enter <= exit && (first < 0 || enter < first)) first = enter;
        }
        return first;
    }

    /**
     * The round struck the box at (or nearest) the point: true when the box absorbs it (its energy
     * 0.5 m v² is within the stopping energy), false when it flies on.
     */
    public static boolean hit(double x, double y, double u, double dx, double dy, double du, double speed,
            double massGrams, IsoPlayer shooter) {
        double[] near = null;
        double best = Double.POSITIVE_INFINITY;
        for (double[] b : BOXES) {
            double ox = Math.max(0, Math.max(b[0] - x, x - b[3]));
            double oy = Math.max(0, Math.max(b[1] - y, y - b[4]));
            double ou = Math.max(0, Math.max(b[2] - u, u - b[5]));
            double dist = ox * ox + oy * oy + ou * ou;
            if (dist < best) {
                best = dist;
                near = b;
            }
        }
        return near != null && 0.5 * massGrams / 1000.0 * speed * speed <= near[6];
    }

    /** Whether some box overlaps the tile at that level. */
    public static boolean covers(int tx, int ty, int tz) {
        double floor = tz * BallisticsUnits.METERS_PER_LEVEL;
        for (double[] b : BOXES) {
            if (b[0] < tx + 1 && b[3] > tx && b[1] < ty + 1 && b[4] > ty
                    && b[2] < floor + BallisticsUnits.METERS_PER_LEVEL && b[5] > floor) {
                return true;
            }
        }
        return false;
    }
}
