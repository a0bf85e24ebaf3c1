package vtb.collision;

import vtb.BallisticsUnits;
import vtb.V3;
import vtb.api.BallisticsAPI;
import vtb.api.BodyPartFilter;

import zombie.characters.IsoGameCharacter;
import zombie.iso.IsoMovingObject;
import zombie.iso.IsoWorld;
import zombie.vehicles.BaseVehicle;

/** Sweeps one flight segment against the world, characters and vehicles; the nearest hit wins. */
public final class ProjectileCollision {

    /** What a sweep struck first. kind: 1 world, 2 character, 3 vehicle. */
    public static final class Result {
        public double t;
        public int kind;
        public final WorldCollision.Hit world = new WorldCollision.Hit();
        public IsoGameCharacter character;
        public BaseVehicle vehicle;
        public final V3 point = new V3();
        public int bodyPart;
        public int bodyPartType;
        public boolean hasCapsuleExit;
        public final V3 capsuleExit = new V3();
        public final WorldCollision.Windows windows = new WorldCollision.Windows();
    }

    /** The body part type of each ragdoll part (the inverse of TargetedWound.ragdollOf). */
    private static final int[] TYPE_OF_PART = {7, 6, 8, 11, 13, 12, 14, 4, 2, 5, 3};
    /** No hit volume lies farther than this (metres) from its character's position, nor above this height. */
    private static final double REACH = 1.3, TALL = 2.0;
    private static final double LEVEL = BallisticsUnits.METERS_PER_LEVEL;

    public final PzWorld world = new PzWorld();
    /** Character tests use positions from this moment (System.nanoTime); 0 is live. */
    public long rewindTo;
    public long charactersTested;

    private final CharacterHitbox hitbox = new CharacterHitbox();
    private final HitVolumes volumes = new HitVolumes();
    // scratch: the line's interval inside a volume
    private double tIn, tOut;

    /**
     * windows: collect the windows crossed (false for test shots, which touch nothing);
     * characters / vehicles: test those too. The shooter and pierced characters are in ignore.
     */
    public boolean sweep(V3 from, V3 to, IsoGameCharacter[] ignore, int ignoreCount, boolean windows,
            boolean characters, boolean vehicles, Result out) {
        out.windows.count = 0;
        double dx = to.x - from.x, dy = to.y - from.y, du = to.u - from.u;
        double best = 2, exit = 0;
        int kind = 0, part = -1;
        IsoGameCharacter victim = null;
        BaseVehicle car = null;
        if (world.ready() && WorldCollision.trace(from, to, world, out.world, windows ? out.windows : null)) {
            best = out.world.t;
            kind = 1;
        }
        IsoWorld iso = IsoWorld.instance;
        if ((characters || vehicles) && iso != null && iso.getCell() != null) {
            double reach = rewindTo > 0 ? REACH + 2 : REACH;
            double lo = Math.min(from.u, to.u), hi = Math.max(from.u, to.u);
            for (IsoMovingObject o : iso.getCell().getObjectList()) {
                if (characters && o instanceof IsoGameCharacter c) {
                    double base = c.getZ() * LEVEL;
                    if (c.isDead() || lo > base + TALL || hi < base - 0.5 || ignored(c, ignore, ignoreCount)
                            || far(c, from, dx, dy, reach)) continue;
                    charactersTested++;
                    hitbox.build(c, rewindTo, volumes);
                    for (int i = 0; i < volumes.count; i++) {
                        if (capsule(from, dx, dy, du, volumes.a[i], volumes.b[i], volumes.r[i]) && tIn < best) {
                            best = Math.max(0, tIn);
                            exit = tOut;
                            kind = 2;
                            victim = c;
                            part = volumes.part[i];
                        }
                    }
                } else if (vehicles && o instanceof BaseVehicle v && box(v, from, dx, dy, du) && tIn < best) {
                    best = tIn;
                    kind = 3;
                    car = v;
                }
            }
        }
        out.kind = kind;
        out.character = kind == 2 ? victim : null;
        out.vehicle = kind == 3 ? car : null;
        out.hasCapsuleExit = kind == 2;
        if (kind == 0) {
            out.t = 1;
            return false;
        }
        out.t = best;
        out.point.set(from.x + dx * best, from.y + dy * best, from.u + du * best);
        while (out.windows.count > 0 && out.windows.t[out.windows.count - 1] >= best) out.windows.count--;
        if (kind == 2) {
            out.capsuleExit.set(from.x + dx * exit, from.y + dy * exit, from.u + du * exit);
            out.bodyPart = part;
            out.bodyPartType = TYPE_OF_PART[part];
            BodyPartFilter filter = BallisticsAPI.getBodyPartFilter();
            if (filter != null) out.bodyPartType = filter.bodyPartType(victim, part, out.bodyPartType);
        } else {
            out.bodyPart = -1;
            out.bodyPartType = -1;
        }
        return true;
    }

    private static boolean ignored(IsoGameCharacter c, IsoGameCharacter[] ignore, int count) {
        for (int i = 0; i < count; i++) if (ignore[i] == c) return true;
        return false;
    }

    /** Whether the character stands farther than reach from the segment, seen from above. */
    private static boolean far(IsoMovingObject c, V3 from, double dx, double dy, double reach) {
        double px = c.getX() - from.x, py = c.getY() - from.y, l2 = dx * dx + dy * dy;
        double t = l2 > 1e-12 ? Math.max(0, Math.min(1, (px * dx + py * dy) / l2)) : 0;
        double ex = px - dx * t, ey = py - dy * t;
        return ex * ex + ey * ey > reach * reach;
    }

    /** Whether the segment meets the capsule p-q of radius r; tIn / tOut get the line's interval inside it. */
    private boolean capsule(V3 a, double dx, double dy, double du, V3 p, V3 q, double r) {
        tIn = Double.POSITIVE_INFINITY;
        tOut = Double.NEGATIVE_INFINITY;
        double dd = dx * dx + dy * dy + du * du;
        if (dd < 1e-12) return false;
        sphere(a, dx, dy, du, dd, p, r);
        sphere(a, dx, dy, du, dd, q, r);
        // the cylinder between the caps: |(m + t d) x e|^2 = r^2 |e|^2 with 0 <= (m + t d).e <= |e|^2
        double ex = q.x - p.x, ey = q.y - p.y, eu = q.u - p.u, ee = ex * ex + ey * ey + eu * eu;
        double mx = a.x - p.x, my = a.y - p.y, mu = a.u - p.u;
        double md = mx * ex + my * ey + mu * eu, nd = dx * ex + dy * ey + du * eu;
        double qa = dd * ee - nd * nd;
        if (ee > 1e-12 && qa > 1e-12) {
            double qb = (mx * dx + my * dy + mu * du) * ee - md * nd;
            double qc = (mx * mx + my * my + mu * mu - r * r) * ee - md * md;
            double disc = qb * qb - qa * qc;
            if (disc >= 0) {
                double s = Math.sqrt(disc), t0 = (-qb - s) / qa, t1 = (-qb + s) / qa;
                if (Math.abs(nd) > 1e-12) {
                    double s0 = -md / nd, s1 = (ee - md) / nd;
                    t0 = Math.max(t0, Math.min(s0, s1));
                    t1 = Math.min(t1, Math.max(s0, s1));
                } else if (md < 0 || md > ee) {
                    t1 = t0 - 1;
                }
                if (t0 <= t1) {
                    tIn = Math.min(tIn, t0);
                    tOut = Math.max(tOut, t1);
                }
            }
        }
        return tIn <= tOut && tIn <= 1 && tOut >= 0;
    }

    private void sphere(V3 a, double dx, double dy, double du, double dd, V3 c, double r) {
        double mx = a.x - c.x, my = a.y - c.y, mu = a.u - c.u;
        double b = mx * dx + my * dy + mu * du, k = mx * mx + my * my + mu * mu - r * r;
        double disc = b * b - dd * k;
        if (disc < 0) return;
        double s = Math.sqrt(disc);
        tIn = Math.min(tIn, (-b - s) / dd);
        tOut = Math.max(tOut, (-b + s) / dd);
    }

    /** Whether the segment meets the vehicle's box (length along its facing, bottom at its level); tIn gets the entry. */
    private boolean box(BaseVehicle v, V3 a, double dx, double dy, double du) {
        double fx = v.getForwardDirectionX(), fy = v.getForwardDirectionY();
        double ox = a.x - v.getX(), oy = a.y - v.getY();
        double hl = v.getLength() / 2, hw = v.getWidth() / 2;
        tIn = 0;
        tOut = 1;
        return slab(ox * fx + oy * fy, dx * fx + dy * fy, -hl, hl)
                && slab(oy * fx - ox * fy, dy * fx - dx * fy, -hw, hw)
                && slab(a.u - v.getZ() * LEVEL, du, 0, v.getHeight());
    }

    private boolean slab(double o, double d, double min, double max) {
        if (Math.abs(d) < 1e-12) return o >= min && o <= max;
        double t0 = (min - o) / d, t1 = (max - o) / d;
        tIn = Math.max(tIn, Math.min(t0, t1));
        tOut = Math.min(tOut, Math.max(t0, t1));
        return tIn <= tOut;
    }
}
