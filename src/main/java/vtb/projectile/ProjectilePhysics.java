package vtb.projectile;

import vtb.V3;

/** Flight: gravity along -u and quadratic drag (deceleration = drag * speed^2, drag per metre). */
public final class ProjectilePhysics {

    private ProjectilePhysics() {
    }

    /** Advances pos and vel by h seconds; prevPos gets the old position. */
    public static void step(V3 pos, V3 vel, V3 prevPos, double h, double gravity, double drag) {
        prevPos.set(pos);
        double k = drag * vel.length();
        double ax = -k * vel.x, ay = -k * vel.y, au = -k * vel.u - gravity;
        pos.set(pos.x + (vel.x + 0.5 * ax * h) * h, pos.y + (vel.y + 0.5 * ay * h) * h,
                pos.u + (vel.u + 0.5 * au * h) * h);
        vel.set(vel.x + ax * h, vel.y + ay * h, vel.u + au * h);
    }

    /** Turns dir by the small angles a (sideways) and b (upwards), keeping its length. */
    public static void deflect(V3 dir, double a, double b) {
        double len = dir.length();
        if (len < 1e-12) return;
        double fx = dir.x / len, fy = dir.y / len, fu = dir.u / len;
        // side = forward x up, level; a vertical forward takes x as its side
        double h = Math.hypot(fx, fy);
        double sx = h < 1e-9 ? 1 : fy / h, sy = h < 1e-9 ? 0 : -fx / h;
        // up = side x forward
        double ux = sy * fu, uy = -sx * fu, uu = sx * fy - sy * fx;
        double nx = fx + sx * a + ux * b, ny = fy + sy * a + uy * b, nu = fu + uu * b;
        double n = Math.sqrt(nx * nx + ny * ny + nu * nu);
        dir.set(nx / n * len, ny / n * len, nu / n * len);
    }
}
