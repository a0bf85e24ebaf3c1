/*
 * Simulates rounds that NPCs fire from Lua. fire resolves the weapon's ballistic profile and aims
 * from 1.4 m above the shooter at a target character's chest or at an aim point. It then applies
 * seeded spread and launches one pooled projectile per pellet into the active list, and tracer
 * rounds also into tracers. tick advances every active round by the elapsed real time, sweeping
 * each substep through ProjectileCollision, and returns a Lua array of hit tables. Rounds that
 * hit, reach their range or age limit, or slow down too far are removed and returned to the pool.
 */
package vtb.npc;

import java.util.ArrayList;

import se.krka.kahlua.vm.KahluaTable;

import vtb.BallisticsUnits;
import vtb.Log;
import vtb.V3;
import vtb.collision.ProjectileCollision;
import vtb.config.BallisticsConfig;
import vtb.projectile.BallisticProjectile;
import vtb.projectile.ProjectilePhysics;
import vtb.projectile.ProjectilePool;
import vtb.projectile.ShotRandom;
import vtb.weapon.BallisticProfile;
import vtb.weapon.WeaponBallisticsResolver;

import zombie.GameTime;
import zombie.Lua.LuaManager;
import zombie.characters.IsoGameCharacter;
import zombie.inventory.types.HandWeapon;

/**
 * Rounds fired by NPCs (the NPC mod's Lua). They fly through the same collision as the player's
 * rounds and report what they hit; the NPC mod applies the damage.
 */
public final class NpcBallistics {

    public static final NpcBallistics INSTANCE = new NpcBallistics();

    /**
     * Metres added to the shooter's and target's level height (converted to metres), so shots
     * leave near head height and aim at the chest.
     */
    private static final double MUZZLE_HEIGHT = 1.4, CHEST_HEIGHT = 1.2;
    // spread (rad) left even at quality 1
    private static final double BASE_SIGMA = 0.002;
    // range (m) of a weapon that is not a HandWeapon
    private static final double DEFAULT_RANGE = 100;
    /**
     * With the 4 m substep limit, a round at 800 m/s takes steps of 0.005 s, so 32 steps cover
     * 0.16 s and the rest of a clamped 0.25 s tick is not simulated for that round.
     */
    private static final int MAX_SUBSTEPS = 32;

    /**
     * Counts fire calls that launched, once per shot however many pellets it has.
     */
    public long fired;
    /** Tracer colour set through {@link #visual}: r, g, b, a. */
    public final float[] tracerColor = {1f, 0.85f, 0.4f, 0.9f};

    /**
     * Each round in active is freed here once, either when tick removes it or in reset.
     */
    private final ProjectilePool pool = new ProjectilePool();
    private final ArrayList<BallisticProjectile> active = new ArrayList<>();
    /**
     * A subset of active that is kept in step with it on removal; BallisticsDebug.capture reads it
     * through tracerRounds.
     */
    private final ArrayList<BallisticProjectile> tracers = new ArrayList<>();
    private final ProjectileCollision collision = new ProjectileCollision();
    private final ProjectileCollision.Result res = new ProjectileCollision.Result();
    private final ShotRandom rnd = new ShotRandom();
    /**
     * Scratch vectors reused by every fire call.
     */
    private final V3 muzzle = new V3(), dir = new V3(), tmp = new V3();
    private final double[] cone = new double[2];
    /**
     * Shot ids start at 1; a lastTickNanos of 0 means the clock has no anchor yet.
     */
    private long shotCounter, lastTickNanos;

    private NpcBallistics() {
    }

    public int activeCount() {
        return active.size();
    }

    /** The live rounds launched with a tracer. */
    public ArrayList<BallisticProjectile> tracerRounds() {
        return tracers;
    }

    /** Launches one shot toward the aim point (levels for aimZ); returns id, pellets, tracer, silenced, muzzle x, y, z. */
    public KahluaTable fire(Object shooter, Object weapon, double aimX, double aimY, double aimZ, Object target,
            double quality, double spreadDeg, boolean showTracer, boolean silenced) {
        // Lua gets nil back and nothing is launched.
        if (!(shooter instanceof IsoGameCharacter c)) {
            Log.warn("VTB_npcFire: the shooter is not a character");
            return null;
        }
        HandWeapon w = weapon instanceof HandWeapon hw ? hw : null;
        BallisticProfile profile = w != null ? WeaponBallisticsResolver.resolve(w) : new BallisticProfile();
        // Without a HandWeapon, a default profile and DEFAULT_RANGE are used.
        double cap = w != null ? WeaponBallisticsResolver.maxDistance(w, profile, false) : DEFAULT_RANGE;
        double v0 = profile.muzzleVelocity * BallisticsConfig.velocityScale;
        double g = 9.81 * BallisticsConfig.gravityScale * profile.gravityScale;
        double drag = profile.drag * BallisticsConfig.dragScale;
        // A profile lifetime of zero or less falls back to the configured lifetime.
        double lifetime = profile.lifetime > 0 ? profile.lifetime : BallisticsConfig.projectileLifetime;
        boolean tracer = showTracer && !silenced;

        // Heights are kept in metres in u, with the level height converted before the muzzle
        // offset is added.
        muzzle.set(c.getX(), c.getY(), BallisticsUnits.levelsToMeters(c.getZ()) + MUZZLE_HEIGHT);
        if (target instanceof IsoGameCharacter t) {
            dir.set(t.getX(), t.getY(), BallisticsUnits.levelsToMeters(t.getZ()) + CHEST_HEIGHT);
        } else {
            // aimZ is in levels, so it is scaled to metres the same way as getZ above.
            dir.set(aimX, aimY, aimZ * BallisticsUnits.METERS_PER_LEVEL);
        }
        dir.set(dir.x - muzzle.x, dir.y - muzzle.y, dir.u - muzzle.u);
        // aiming at its own muzzle: straight ahead
        if (dir.length() < 1e-6) dir.set(c.getForwardDirectionX(), c.getForwardDirectionY(), 0);
        double len = dir.length();
        dir.set(dir.x / len, dir.y / len, dir.u / len);

        long id = ++shotCounter;
        rnd.seed(c.getID(), id);
        // Quality is clamped to 0..1. For example, spreadDeg 2 at quality 0.5 gives 0.0349 * 0.5 +
        // 0.002 = 0.0195 rad, and quality 1 leaves only BASE_SIGMA.
        double sigma = Math.toRadians(spreadDeg) * (1 - Math.max(0, Math.min(1, quality))) + BASE_SIGMA;
        // The aim error is applied once, before the pellet loop, so every pellet shares it.
        ProjectilePhysics.deflect(dir, rnd.gaussian() * sigma, rnd.gaussian() * sigma);
        int pellets = profile.pelletCount;
        for (int i = 0; i < pellets; i++) {
            // Each pellet starts from the deflected direction; a single pellet gets no cone
            // spread.
            tmp.set(dir);
            if (pellets > 1) {
                rnd.cone(Math.toRadians(profile.pelletSpreadDeg), cone);
                ProjectilePhysics.deflect(tmp, cone[0], cone[1]);
            }
            BallisticProjectile p = pool.obtain();
            // Position, previous position and origin all start at the muzzle, so the first sweep
            // begins there.
            p.position.set(muzzle);
            p.previousPosition.set(muzzle);
            p.origin.set(muzzle);
            p.velocity.set(tmp.x * v0, tmp.y * v0, tmp.u * v0);
            p.muzzleVelocity = v0;
            p.gravity = g;
            p.drag = drag;
            p.massGrams = profile.massGrams;
            p.maxLifetime = lifetime;
            p.maxDistance = cap;
            p.penetrationLeft = 0;
            p.tracer = tracer;
            p.pellet = i;
            p.shotSeq = id;
            // The shooter is put on the ignore list so that the sweep passes through its own body.
            p.addIgnore(c);
            active.add(p);
            if (tracer) tracers.add(p);
        }
        fired++;
        KahluaTable t = LuaManager.platform.newTable();
        t.rawset("id", (double) id);
        t.rawset("pellets", (double) pellets);
        t.rawset("tracer", tracer);
        t.rawset("silenced", silenced);
        t.rawset("x", muzzle.x);
        t.rawset("y", muzzle.y);
        // The muzzle height is returned to Lua in levels, not metres.
        t.rawset("z", BallisticsUnits.metersToLevels(muzzle.u));
        return t;
    }

    /**
     * Steps every round by the real time since the last tick (clamped to 0.25 s; the clock is
     * re-anchored while nothing flies or the game is paused). Returns an array of hit tables.
     */
    public KahluaTable tick() {
        KahluaTable hits = LuaManager.platform.newTable();
        long now = System.nanoTime();
        // The first tick after reset, an empty list or a paused game only re-anchor the clock, so
        // idle or paused time is never simulated later.
        if (lastTickNanos == 0 || active.isEmpty() || GameTime.isGamePaused()) {
            lastTickNanos = now;
            return hits;
        }
        double dt = Math.min(0.25, (now - lastTickNanos) / 1e9);
        lastTickNanos = now;
        collision.world.bind();
        int n = 0;
        // The loop runs backwards because removal moves the last element into slot i, and that
        // element has already been visited.
        for (int i = active.size() - 1; i >= 0; i--) {
            BallisticProjectile p = active.get(i);
            try {
                KahluaTable hit = simulate(p, dt);
                if (hit != null) hits.rawset((double) ++n, hit);
            } catch (RuntimeException e) {
                Log.errorOnce("NPC projectile update (round removed)", e);
                // Marking the round dead makes the removal below drop it, so one failing round
                // does not stop the others.
                p.alive = false;
            }
            if (!p.alive) {
                active.set(i, active.get(active.size() - 1));
                active.remove(active.size() - 1);
                if (p.tracer) tracers.remove(p);
                pool.free(p);
            }
        }
        return hits;
    }

    /** Advances one round; returns its hit table, or null when it hit nothing. */
    private KahluaTable simulate(BallisticProjectile p, double dt) {
        double remaining = dt;
        for (int step = 0; remaining > 1e-9 && step < MAX_SUBSTEPS; step++) {
            // Each substep moves at most about 4 m at the current speed: at 800 m/s h is 0.005 s,
            // and below 1 m/s the divisor stays 1.
            double h = Math.min(remaining, 4.0 / Math.max(1.0, p.speed()));
            ProjectilePhysics.step(p.position, p.velocity, p.previousPosition, h, p.gravity, p.drag);
            p.age += h;
            remaining -= h;
            double segment = p.previousPosition.dist(p.position);
            boolean capped = p.traveled + segment >= p.maxDistance && segment > 1e-9;
            if (capped) {
                // cut the segment at the remaining range
                p.position.lerp(p.previousPosition, p.position,
                        Math.max(0, (p.maxDistance - p.traveled) / segment));
                segment = p.previousPosition.dist(p.position);
            }
            if (collision.sweep(p.previousPosition, p.position, p.ignore, p.ignoreCount, false, true, true, res)) {
                p.position.set(res.point);
                KahluaTable hit = LuaManager.platform.newTable();
                hit.rawset("id", (double) p.shotSeq);
                // Kind 2 is a character, 3 is a vehicle, and any other kind is reported as world.
                hit.rawset("kind", res.kind == 2 ? "character" : res.kind == 3 ? "vehicle" : "world");
                if (res.kind == 2) {
                    hit.rawset("target", res.character);
                    hit.rawset("part", (double) res.bodyPart);
                    hit.rawset("bodyPart", (double) res.bodyPartType);
                } else if (res.kind == 3) {
                    hit.rawset("target", res.vehicle);
                }
                hit.rawset("x", res.point.x);
                hit.rawset("y", res.point.y);
                hit.rawset("z", BallisticsUnits.metersToLevels(res.point.u));
                hit.rawset("speed", p.speed());
                p.alive = false;
                return hit;
            }
            // Distance is added only after a substep that hit nothing.
            p.traveled += segment;
            // The speed floor is the lower of 40 m/s and a quarter of muzzle velocity: a 400 m/s
            // round stops below 40 m/s, and a 120 m/s round stops below 30 m/s.
            if (capped || p.age >= p.maxLifetime || p.speed() < Math.min(40.0, 0.25 * p.muzzleVelocity)) {
                p.alive = false;
                return null;
            }
        }
        // The round stays alive when the substeps or the time run out, and it continues on the
        // next tick.
        return null;
    }

    /** Takes the caller's tracer colour (keys r, g, b, a); other keys are ignored. */
    public void visual(KahluaTable data) {
        // The key order matches the tracerColor indices; a missing or non-numeric key keeps its
        // previous value.
        String[] keys = {"r", "g", "b", "a"};
        for (int i = 0; i < keys.length; i++) {
            if (data.rawget(keys[i]) instanceof Number n) tracerColor[i] = n.floatValue();
        }
    }

    /** Frees every round in flight. */
    public void reset() {
        for (BallisticProjectile p : active) pool.free(p);
        active.clear();
        tracers.clear();
        // The next tick only re-anchors the clock.
        lastTickNanos = 0;
    }
}
