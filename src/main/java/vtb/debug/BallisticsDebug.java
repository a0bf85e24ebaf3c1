package vtb.debug;

import java.util.ArrayList;
import java.util.Arrays;

import vtb.V3;
import vtb.config.BallisticsConfig;
import vtb.npc.NpcBallistics;
import vtb.projectile.BallisticProjectile;

/**
 * Timed debug lines and points, and the snapshot drawn from them. Primitives are added and aged
 * on the game thread; capture copies them into a snapshot that DebugDraw reads on the render
 * thread.
 */
public final class BallisticsDebug {

    /** Floats per snapshot line: x0, y0, u0, x1, y1, u1 (metres), r, g, b, a. */
    public static final int STRIDE = 10;
    private static final int MAX_LINES = 4096;

    // each entry: a snapshot line followed by the seconds it has left
    private static final ArrayList<float[]> lines = new ArrayList<>();
    private static volatile float[] snapshot;
    private static long lastTickNanos;

    private BallisticsDebug() {
    }

    public static boolean enabled() {
        return BallisticsConfig.debugTrajectories || BallisticsConfig.debugImpacts || BallisticsConfig.debugHitboxes;
    }

    public static boolean hasSnapshots() {
        float[] s = snapshot;
        return s != null && s.length > 0;
    }

    /** The held snapshot, STRIDE floats per line; null when none. */
    public static float[] snapshot() {
        return snapshot;
    }

    public static synchronized void clear() {
        lines.clear();
        snapshot = null;
        lastTickNanos = 0;
    }

    /**
     * Copies the current lines, the rounds in flight (while debugging, or tracer rounds; other rounds
     * faintly, at the bullet-trace strength) and the NPC tracer rounds into the snapshot held for drawing.
     */
    public static synchronized void capture(Object scene, float camX, float camY, float camZ,
            ArrayList<BallisticProjectile> projectiles, ArrayList<BallisticProjectile> npcTracers) {
        boolean debug = enabled();
        float[] s = new float[(lines.size() + projectiles.size() + npcTracers.size()) * STRIDE];
        int n = 0;
        for (float[] l : lines) {
            System.arraycopy(l, 0, s, n, STRIDE);
            n += STRIDE;
        }
        for (BallisticProjectile p : projectiles) {
            if (debug || p.tracer) n = round(s, n, p, 1f, 0.9f, 0.2f, 1f);
            else if (BallisticsConfig.bulletTrace > 0) n = round(s, n, p, 1f, 1f, 1f, (float) BallisticsConfig.bulletTrace);
        }
        float[] c = NpcBallistics.INSTANCE.tracerColor;
        for (BallisticProjectile p : npcTracers) n = round(s, n, p, c[0], c[1], c[2], c[3]);
        snapshot = n == s.length ? s : Arrays.copyOf(s, n);
    }

    /** A round as a streak up to 2 m back along its flight. */
    private static int round(float[] s, int n, BallisticProjectile p, float r, float g, float b, float a) {
        double v = Math.max(1e-9, p.speed()), back = Math.min(2, p.traveled) / v;
        V3 q = p.position;
        put(s, n, q.x - p.velocity.x * back, q.y - p.velocity.y * back, q.u - p.velocity.u * back, q.x, q.y, q.u,
                r, g, b, a);
        return n + STRIDE;
    }

    private static void put(float[] s, int n, double x0, double y0, double u0, double x1, double y1, double u1,
            float r, float g, float b, float a) {
        s[n] = (float) x0;
        s[n + 1] = (float) y0;
        s[n + 2] = (float) u0;
        s[n + 3] = (float) x1;
        s[n + 4] = (float) y1;
        s[n + 5] = (float) u1;
        s[n + 6] = r;
        s[n + 7] = g;
        s[n + 8] = b;
        s[n + 9] = a;
    }

    /** Ages the lines by real time and drops the expired ones (the clock is real time in either view). */
    public static synchronized void tick(boolean viewpointFrame) {
        long now = System.nanoTime();
        float dt = lastTickNanos == 0 ? 0 : (float) ((now - lastTickNanos) / 1e9);
        lastTickNanos = now;
        lines.removeIf(l -> (l[STRIDE] -= dt) <= 0);
    }

    public static void line(V3 a, V3 b, float r, float g, float bl, float alpha) {
        line(a.x, a.y, a.u, b.x, b.y, b.u, r, g, bl, alpha, BallisticsConfig.debugLifetime);
    }

    public static synchronized void line(double x0, double y0, double u0, double x1, double y1, double u1, float r,
            float g, float b, float a, double life) {
        if (lines.size() >= MAX_LINES) return;
        float[] l = new float[STRIDE + 1];
        put(l, 0, x0, y0, u0, x1, y1, u1, r, g, b, a);
        l[STRIDE] = (float) life;
        lines.add(l);
    }

    /** A point as three short crossed lines of the given size (m). */
    public static void point(V3 p, double size, float r, float g, float b) {
        double h = size / 2;
        line(p.x - h, p.y, p.u, p.x + h, p.y, p.u, r, g, b, 1f, BallisticsConfig.debugLifetime);
        line(p.x, p.y - h, p.u, p.x, p.y + h, p.u, r, g, b, 1f, BallisticsConfig.debugLifetime);
        line(p.x, p.y, p.u - h, p.x, p.y, p.u + h, r, g, b, 1f, BallisticsConfig.debugLifetime);
    }
}
