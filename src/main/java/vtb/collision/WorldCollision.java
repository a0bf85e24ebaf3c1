package vtb.collision;

import java.util.Arrays;

import vtb.BallisticsUnits;
import vtb.V3;

/** Traces a segment through the tile grid: a DDA over tiles (x, y) and levels (u / 2.5 m). */
public final class WorldCollision {

    /** Where and what a trace struck. kind: 1 wall/door, 2 low wall/fence, 3 floor, 4 ceiling, 5 tree, 6 furniture, 7 edge of world. */
    public static final class Hit {
        public int kind;
        public double t;
        public int tileX, tileY, tileZ;
        public double nx, ny, nu;
        public int edgeDx, edgeDy;
    }

    /** The windows crossed by a trace, in order along the segment. */
    public static final class Windows {
        public int count;
        public double[] t = new double[8];
        public Object[] window = new Object[8];

        void add(double at, Object w) {
            if (count == t.length) {
                t = Arrays.copyOf(t, count * 2);
                window = Arrays.copyOf(window, count * 2);
            }
            t[count] = at;
            window[count++] = w;
        }
    }

    private static final double LEVEL = BallisticsUnits.METERS_PER_LEVEL;
    /** Heights over the level's floor: a low wall or fence, and furniture. */
    static final double LOW_WALL_HEIGHT = 1.0, FURNITURE_HEIGHT = 0.9;

    private WorldCollision() {
    }

    /** True when the path is blocked; out then holds the first block. */
    public static boolean trace(V3 from, V3 to, WorldQuery world, Hit out, Windows windows) {
        double dx = to.x - from.x, dy = to.y - from.y, du = to.u - from.u;
        int ix = (int) Math.floor(from.x), iy = (int) Math.floor(from.y), iz = (int) Math.floor(from.u / LEVEL);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(du);
        double tx = first(from.x, dx, ix, 1), ty = first(from.y, dy, iy, 1), tz = first(from.u, du, iz, LEVEL);
        // the axis the current tile was entered by gives the normal of a cell hit
        int axis = Math.abs(dx) >= Math.abs(dy) ? (sx != 0 ? 0 : 2) : 1;
        double enter = 0;
        while (true) {
            double t = Math.min(tx, Math.min(ty, tz));
            if (cell(world, from, du, ix, iy, iz, enter, Math.min(t, 1), axis, sx, sy, sz, out)) return true;
            if (!(t <= 1)) return false;
            enter = t;
            if (tx <= ty && tx <= tz) {
                axis = 0;
                if (edge(world, from.u + du * t - iz * LEVEL, t, ix, iy, iz, sx, 0, windows, out)) return true;
                ix += sx;
                tx += 1 / Math.abs(dx);
            } else if (ty <= tz) {
                axis = 1;
                if (edge(world, from.u + du * t - iz * LEVEL, t, ix, iy, iz, 0, sy, windows, out)) return true;
                iy += sy;
                ty += 1 / Math.abs(dy);
            } else {
                axis = 2;
                // down through this level's floor (below level 0 is the ground), or up into the next level's floor
                if (sz < 0 ? iz <= 0 || world.solidFloor(ix, iy, iz) : world.solidFloor(ix, iy, iz + 1)) {
                    set(out, sz < 0 ? 3 : 4, t, ix, iy, iz, 0, 0, -sz, 0, 0);
                    return true;
                }
                iz += sz;
                tz += LEVEL / Math.abs(du);
            }
        }
    }

    /** Fraction of the segment at which the first grid line (spacing size) is crossed. */
    private static double first(double p, double d, int i, double size) {
        return d > 0 ? ((i + 1) * size - p) / d : d < 0 ? (p - i * size) / -d : Double.POSITIVE_INFINITY;
    }

    /** Crossing the edge leaving (ix, iy) by (ex, ey) at height h over the level's floor. */
    private static boolean edge(WorldQuery world, double h, double t, int ix, int iy, int iz, int ex, int ey,
            Windows windows, Hit out) {
        int e = world.edge(ix, iy, iz, ex, ey);
        if (e == WorldQuery.WINDOW) {
            if (windows != null) windows.add(t, world.lastWindow());
        } else if (e == WorldQuery.WALL || e == WorldQuery.LOW_WALL && h < LOW_WALL_HEIGHT) {
            set(out, e, t, ix, iy, iz, -ex, -ey, 0, ex, ey);
            return true;
        }
        int nx = ix + ex, ny = iy + ey;
        if (!world.exists(nx, ny, 0) && (iz == 0 || !world.exists(nx, ny, iz))) {
            set(out, 7, t, ix, iy, iz, -ex, -ey, 0, ex, ey);
            return true;
        }
        return false;
    }

    /** What fills the tile over [t0, t1]: a tree fills it, furniture up to 0.9 m over the floor. */
    private static boolean cell(WorldQuery world, V3 from, double du, int ix, int iy, int iz, double t0, double t1,
            int axis, int sx, int sy, int sz, Hit out) {
        int c = world.cell(ix, iy, iz);
        if (c != WorldQuery.TREE && c != WorldQuery.FURNITURE) return false;
        double top = iz * LEVEL + FURNITURE_HEIGHT;
        if (c == WorldQuery.TREE || from.u + du * t0 < top) {
            set(out, c, t0, ix, iy, iz, axis == 0 ? -sx : 0, axis == 1 ? -sy : 0, axis == 2 ? -sz : 0, 0, 0);
            return true;
        }
        if (from.u + du * t1 < top) {
            set(out, c, (top - from.u) / du, ix, iy, iz, 0, 0, 1, 0, 0);
            return true;
        }
        return false;
    }

    private static void set(Hit out, int kind, double t, int x, int y, int z, double nx, double ny, double nu,
            int edgeDx, int edgeDy) {
        out.kind = kind;
        out.t = t;
        out.tileX = x;
        out.tileY = y;
        out.tileZ = z;
        out.nx = nx;
        out.ny = ny;
        out.nu = nu;
        out.edgeDx = edgeDx;
        out.edgeDy = edgeDy;
    }
}
