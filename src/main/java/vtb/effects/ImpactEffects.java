package vtb.effects;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import vtb.V3;
import vtb.weapon.BallisticProfile;

/**
 * Bullet holes and debris. Impacts come from the game thread, frame and draw run on the render
 * thread: every access holds the instance lock.
 */
public final class ImpactEffects {

    public static final ImpactEffects INSTANCE = new ImpactEffects();

    /**
     * Numbers per impact in the network layout: x, y, u, nx, ny, nu, dirX, dirY, dirU, kind,
     * material, massGrams, energyFrac.
     */
    public static final int NET_STRIDE = 13;
    private static final int NET_MAX = 64;
    private static final int MAX_DEBRIS = 256;
    // debris farther than this (tiles) from the camera is dropped
    private static final double DEBRIS_CULL = 40;

    public static boolean enabled = true;
    public static int maxHoles = 400;
    public static double holeMinutes = 30;
    public static double debrisAmount = 1;

    /** A bullet hole: point, surface normal, size (m), material family, impact kind, creation time. */
    static final class Hole {
        double x, y, u, nx, ny, nu, size;
        int family, kind;
        long born;
    }

    /** A short-lived particle thrown off an impact. */
    static final class Debris {
        double x, y, u, vx, vy, vu, life;
        int family;
    }

    final ArrayDeque<Hole> holes = new ArrayDeque<>();
    final ArrayList<Debris> debris = new ArrayList<>();
    private final double[] pending = new double[NET_MAX * NET_STRIDE];
    private int pendingCount;
    private final Random random = new Random();
    private long lastFrameNanos;
    /** Camera position of the last frame (tiles); draw culls holes around it. */
    float camX, camY;

    private ImpactEffects() {
    }

    public static String describe() {
        synchronized (INSTANCE) {
            String min = holeMinutes == Math.rint(holeMinutes) ? String.valueOf((long) holeMinutes)
                    : String.valueOf(holeMinutes);
            return String.format("effects %s | holes %d/%d | %s min | debris x%.1f (%d live)",
                    enabled ? "on" : "off", INSTANCE.holes.size(), maxHoles, min, debrisAmount,
                    INSTANCE.debris.size());
        }
    }

    /** Drops expired holes and advances the debris by the real time since the last frame. */
    public synchronized void frame(Object scene, float camX, float camY, float camZ) {
        this.camX = camX;
        this.camY = camY;
        long now = System.nanoTime();
        long maxAge = (long) (holeMinutes * 60e9);
        while (!holes.isEmpty() && now - holes.peekFirst().born > maxAge) holes.pollFirst();
        double dt = lastFrameNanos == 0 ? 0 : Math.min(0.1, (now - lastFrameNanos) / 1e9);
        lastFrameNanos = now;
        for (int i = debris.size() - 1; i >= 0; i--) {
            Debris d = debris.get(i);
            d.life -= dt;
            d.vu -= 9.81 * dt;
            d.x += d.vx * dt;
            d.y += d.vy * dt;
            d.u += d.vu * dt;
            double dx = d.x - camX, dy = d.y - camY;
            if (d.life <= 0 || dx * dx + dy * dy > DEBRIS_CULL * DEBRIS_CULL) {
                debris.set(i, debris.get(debris.size() - 1));
                debris.remove(debris.size() - 1);
            }
        }
    }

    public synchronized void impact(V3 point, double nx, double ny, double nu, V3 dir, int kind, int tx, int ty,
            int tz, int edgeDx, int edgeDy, int material, BallisticProfile profile, double energyFrac,
            boolean client) {
        if (!enabled) return;
        add(point.x, point.y, point.u, nx, ny, nu, dir.x, dir.y, dir.u, kind, material, profile.massGrams,
                energyFrac);
        if (client && pendingCount < NET_MAX) {
            double[] v = {point.x, point.y, point.u, nx, ny, nu, dir.x, dir.y, dir.u, kind, material,
                    profile.massGrams, energyFrac};
            System.arraycopy(v, 0, pending, pendingCount++ * NET_STRIDE, NET_STRIDE);
        }
    }

    public synchronized void debrisOnly(V3 point, V3 dir, int tx, int ty, int tz, int material,
            BallisticProfile profile, double energyFrac) {
        if (!enabled) return;
        spray(point.x, point.y, point.u, -dir.x, -dir.y, -dir.u, dir.x, dir.y, dir.u,
                ImpactMaterial.family(material), energyFrac);
    }

    /** The impacts made here since the last call, NET_STRIDE numbers each; null when none. */
    public synchronized double[] takeForNetwork() {
        if (pendingCount == 0) return null;
        double[] out = Arrays.copyOf(pending, pendingCount * NET_STRIDE);
        pendingCount = 0;
        return out;
    }

    /** Re-creates impacts made on another client (not queued again). */
    public synchronized void remote(double[] flat, int count) {
        if (!enabled) return;
        for (int i = 0; i < count; i++) {
            int o = i * NET_STRIDE;
            add(flat[o], flat[o + 1], flat[o + 2], flat[o + 3], flat[o + 4], flat[o + 5], flat[o + 6],
                    flat[o + 7], flat[o + 8], (int) flat[o + 9], (int) flat[o + 10], flat[o + 11], flat[o + 12]);
        }
    }

    public synchronized void clear() {
        holes.clear();
        debris.clear();
        pendingCount = 0;
    }

    private void add(double x, double y, double u, double nx, double ny, double nu, double dx, double dy,
            double du, int kind, int material, double massGrams, double energyFrac) {
        int family = ImpactMaterial.family(material);
        Hole h = new Hole();
        h.x = x;
        h.y = y;
        h.u = u;
        h.nx = nx;
        h.ny = ny;
        h.nu = nu;
        // about 2.4 cm for an 8 g round at full energy
        h.size = 0.012 * Math.cbrt(Math.max(1, massGrams)) * (0.5 + 0.5 * Math.min(1, energyFrac));
        h.family = family;
        h.kind = kind;
        h.born = System.nanoTime();
        holes.addLast(h);
        while (!holes.isEmpty() && holes.size() > maxHoles) holes.pollFirst();
        spray(x, y, u, nx, ny, nu, dx, dy, du, family, energyFrac);
    }

    /** Throws debris off the surface between the normal n and the flight direction d reflected. */
    private void spray(double x, double y, double u, double nx, double ny, double nu, double dx, double dy,
            double du, int family, double energyFrac) {
        int n = (int) Math.round(6 * debrisAmount * Math.min(1, energyFrac));
        double dot = dx * nx + dy * ny + du * nu;
        double bx = (nx + dx - 2 * dot * nx) / 2, by = (ny + dy - 2 * dot * ny) / 2,
                bu = (nu + du - 2 * dot * nu) / 2;
        for (int i = 0; i < n && debris.size() < MAX_DEBRIS; i++) {
            Debris d = new Debris();
            double s = 1.5 + 2.5 * random.nextDouble();
            d.x = x + nx * 0.02;
            d.y = y + ny * 0.02;
            d.u = u + nu * 0.02;
            d.vx = (bx + random.nextGaussian() * 0.5) * s;
            d.vy = (by + random.nextGaussian() * 0.5) * s;
            d.vu = (bu + random.nextGaussian() * 0.5) * s + 1;
            d.life = 0.4 + 0.6 * random.nextDouble();
            d.family = family;
            debris.add(d);
        }
    }
}
