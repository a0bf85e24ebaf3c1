/*
 * Runs the projectile simulation for firearm shots of the local player. beginAttack vets an attack
 * and remembers its shooter and weapon, and endAttack turns it into a ShotGroup through spawnShot.
 * launch solves the aim, applies seeded spread and a pellet cone, and appends each round to the
 * active list. tick, called once per frame, advances every live round in substeps in simulate.
 * simulate sweeps each segment against the world and characters (rewound to the moment the shooter
 * saw) and against registered objects, then hands off to impact, objectHit, breakWindow or expire.
 * finish marks a round dead, and tick then swaps it out of the list and returns it to the pool.
 */
package vtb.projectile;

import java.util.ArrayList;
import java.util.Set;

import org.joml.Vector3f;

import vtb.BallisticsUnits;
import vtb.Log;
import vtb.V3;
import vtb.aiming.AimProvider;
import vtb.aiming.AimSolution;
import vtb.aiming.MuzzleResolver;
import vtb.aiming.Spread;
import vtb.aiming.ViewpointBridge;
import vtb.api.BallisticsAPI;
import vtb.api.ObjectHits;
import vtb.collision.CharacterHistory;
import vtb.collision.CharacterHitbox;
import vtb.collision.HitVolumes;
import vtb.collision.ProjectileCollision;
import vtb.collision.WorldCollision;
import vtb.combat.DamageBridge;
import vtb.combat.HitLocation;
import vtb.combat.VanillaCombat;
import vtb.config.BallisticsConfig;
import vtb.debug.BallisticsDebug;
import vtb.effects.ImpactEffects;
import vtb.effects.ImpactMaterial;
import vtb.network.BallisticsNetwork;
import vtb.weapon.BallisticProfile;
import vtb.weapon.WeaponBallisticsResolver;

import zombie.CombatManager;
import zombie.GameTime;
import zombie.SoundManager;
import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.inventory.types.HandWeapon;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoMovingObject;
import zombie.iso.IsoWorld;
import zombie.iso.enums.MaterialType;
import zombie.iso.objects.IsoBulletTracerEffects;
import zombie.iso.objects.IsoWindow;
import zombie.network.GameClient;
import zombie.network.GameServer;
import zombie.network.fields.hit.TracerInfo;

/**
 * The ballistics core.
 *
 * Turns an aimed firearm attack of the local player into a shot group of simulated projectiles,
 * steps every active projectile each tick against the world, characters, vehicles, windows and
 * objects, and applies the impacts (damage, effects, sounds, tracers).
 */
public final class BallisticsManager {

    /**
     * Single shared instance; the constructor is private, so every caller works on this one set of
     * active rounds, counters and scratch objects.
     */
    public static final BallisticsManager INSTANCE = new BallisticsManager();

    /**
     * Caps substeps per round per tick; leftover time is not carried over. At 900 m/s each substep
     * is about 4 m (0.0044 s), so a 0.25 s tick would need 56 steps, but only 32 run and the round
     * advances about 128 m that tick.
     */
    private static final int MAX_SUBSTEPS = 32;
    /**
     * Compared against speedFrac squared, so it is a share of muzzle kinetic energy. A round
     * passes through a body only above about 59% of muzzle speed, since 0.6² = 0.36 > 0.35.
     */
    public static final double PENETRATION_ENERGY_RATIO = 0.35;
    /**
     * Upper bound on live rounds; launch and stress stop creating rounds once the active list
     * reaches it, while the shot group itself is still queued.
     */
    private static final int MAX_ACTIVE = 4096;
    // minimum skip (metres along the segment) before the next object hit once a round flew on
    static final double OBJECT_FLY_ON_SKIP = 0.05;

    /**
     * Recycles both rounds and shot groups; rounds go back here from tick, reset and a
     * muzzle-blocked launch.
     */
    private final ProjectilePool pool = new ProjectilePool();
    /**
     * Rounds still in flight; tick removes dead ones by swapping in the last element, so the order
     * is not stable.
     */
    private final ArrayList<BallisticProjectile> active = new ArrayList<>(256);
    /**
     * Shared collision engine; rewindTo is set only around a query and restored to 0 in a finally
     * block, so other queries run against live positions.
     */
    private final ProjectileCollision collision = new ProjectileCollision();
    /**
     * Single result reused for every sweep; impact, breakWindow and the window loops read it
     * straight after the sweep in simulate, before the next one overwrites it.
     */
    private final ProjectileCollision.Result res = new ProjectileCollision.Result();
    private final AimProvider aim = new AimProvider();
    /**
     * Filled by aim.solve in launch and read for the rest of that launch (muzzle, direction,
     * sigma, aim target).
     */
    private final AimSolution sol = new AimSolution();
    /**
     * Reseeded per shot in launch, so a shot's spread depends only on the shooter id and the shot
     * number; stress draws further values after the reseed.
     */
    private final ShotRandom rnd = new ShotRandom();
    /**
     * Shot groups are enqueued here on spawn and flushed at the end of each tick.
     */
    public final BallisticsNetwork net = new BallisticsNetwork();
    /**
     * Scratch vectors: dir holds the spread-deflected shot direction, tmp a per-pellet copy or a
     * debug endpoint.
     */
    private final V3 dir = new V3();
    private final V3 tmp = new V3();
    /**
     * Receives the two small-angle offsets of one pellet from rnd.cone.
     */
    private final double[] cone = new double[2];
    /**
     * Float position passed to the vanilla square hit, with the height converted to levels.
     */
    private final Vector3f hitLoc = new Vector3f();

    // ---- attack in progress ----
    private boolean attackActive;
    /**
     * Shooter and weapon of the pending attack; both are set only together with attackActive.
     */
    private IsoPlayer attackOwner;
    private HandWeapon attackWeapon;
    /**
     * Pre-incremented before use, so the first shot is 1; it also drives the tracer cadence and
     * the spread seed.
     */
    private long shotSeq;
    /**
     * 0 means no baseline yet; tick then only records the time instead of stepping with a huge dt.
     */
    private long lastTickNanos;
    /**
     * Time of the last sandbox refresh, used to throttle it to about once a second.
     */
    private long lastConfigNanos;

    // ---- diagnostics ----
    public long shotsFired;
    /**
     * Counters for stats(); impactsWorld also counts object hits, whether or not the object
     * absorbed the round.
     */
    public long roundsSpawned;
    public long impactsWorld;
    public long impactsCharacter;
    public long impactsVehicle;
    public long expired;
    /**
     * Wall-clock cost of the last tick in milliseconds; maxUpdateMs keeps the peak until
     * resetStats.
     */
    public double lastUpdateMs;
    public double maxUpdateMs;
    public double lastCollisionMs;

    /**
     * Private so that INSTANCE is the only manager.
     */
    private BallisticsManager() {}

    /** True while a ballistic attack is in progress for some shooter. */
    public boolean attackActive() { return attackActive; }

    /** True when this attack becomes a ballistic shot. */
    public boolean wouldSimulate(Object chr, Object weaponRaw) {
        // Any runtime failure in the checks answers false, so the attack falls back to vanilla
        // firing instead of being lost.
        try {
            // The server never simulates; rounds are stepped only on the shooting client.
            if (!BallisticsConfig.enabled || GameServer.server) return false;
            if (!VanillaCombat.objectHitControl) return false;
            if (!(chr instanceof IsoPlayer player)) return false;
            if (!(weaponRaw instanceof HandWeapon weapon)) return false;
            // Only the local player's aimed firearms qualify; an empty weapon or a shove keeps the
            // vanilla path.
            if (!player.isLocalPlayer() || !weapon.isAimedFirearm()) return false;
            if (player.isRangedWeaponEmpty() || player.isDoShove() || player.isPerformingShoveAnimation())
                return false;
            if (player.getVehicle() != null) return false;
            // In iso view the shot is ballistic only when the config allows it.
            return ViewpointBridge.controls(player) || BallisticsConfig.useInIsoView;
        } catch (RuntimeException e) {
            Log.errorOnce("deciding whether an attack is ballistic (vanilla firing used)", e);
            return false;
        }
    }

    /** Same decision, remembered for the shot fired by {@link #endAttack}. */
    public boolean beginAttack(Object chr, Object weaponRaw) {
        // Cleared before the decision, so a rejected attack never leaves a stale owner from an
        // earlier one.
        attackActive = false;
        attackOwner = null;
        attackWeapon = null;
        if (!wouldSimulate(chr, weaponRaw)) return false;
        attackOwner = (IsoPlayer) chr;
        attackWeapon = (HandWeapon) weaponRaw;
        attackActive = true;
        return true;
    }

    /**
     * True only while the active attack was decided for this shooter: identity match so a stale
     * flag or another shooter never swallows genuine vanilla hits.
     */
    public boolean attackActiveFor(Object chr) {
        // Reference comparison: the flag counts only for the exact character object that began the
        // attack.
        return attackActive && chr == attackOwner;
    }

    /** Remove the vanilla instant targets of a shooter whose swing will spawn a projectile. */
    public void discardVanillaTargets(Object chr) {
        // Vanilla targets are cleared only for the shooter whose attack will spawn rounds; others
        // keep their instant hits.
        if (!attackActiveFor(chr)) return;
        try {
            ((IsoGameCharacter) chr).clearHitInfo();
        } catch (RuntimeException e) {
            Log.errorOnce("clearing vanilla targets", e);
        }
    }

    /**
     * Completes the attack opened by beginAttack and fires it; a call for a different character
     * discards the pending attack.
     */
    public void endAttack(Object chr) {
        if (!attackActiveFor(chr)) {
            // not this shooter's attack: drop it without firing
            attackActive = false;
            attackOwner = null;
            attackWeapon = null;
            return;
        }
        // The pending state is copied and cleared before spawning, so an exception inside
        // spawnShot cannot leave the attack marked active.
        IsoPlayer shooter = attackOwner;
        HandWeapon weapon = attackWeapon;
        attackActive = false;
        attackOwner = null;
        attackWeapon = null;
        try {
            spawnShot(shooter, weapon, false);
        } catch (RuntimeException e) {
            Log.errorOnce("spawning a projectile", e);
        }
    }

    /** Spawn one shot. test==true runs the same spawn path for the stress test (no gameplay effects).
     * Returns the created ShotGroup. */
    public ShotGroup spawnShot(IsoPlayer shooter, HandWeapon weapon, boolean test) {
        // The profile supplies the raw ballistics; the cap is the maximum flight distance, limited
        // to vanilla range when the network says so.
        BallisticProfile profile = WeaponBallisticsResolver.resolve(weapon);
        double cap = WeaponBallisticsResolver.maxDistance(weapon, profile,
                BallisticsNetwork.vanillaRangeOnly());
        double v0 = profile.muzzleVelocity * BallisticsConfig.velocityScale;
        // Gravity combines the global and per-profile scales; with both at 1 it is 9.81 m/s².
        double g = 9.81 * BallisticsConfig.gravityScale * profile.gravityScale;
        double drag = profile.drag * BallisticsConfig.dragScale;

        // The group is obtained and enqueued before launch, so a launch that fails or finds no aim
        // still leaves a reported shot with no rounds.
        ShotGroup group = pool.obtainGroup();
        group.seq = ++shotSeq;
        // Network shot id for this shooter, separate from the local seq.
        group.shotId = BallisticsNetwork.currentShotId(shooter);
        group.shooter = shooter;
        group.weapon = weapon;
        group.profile = profile;
        group.firedNanos = System.nanoTime();
        group.test = test;
        // rewind target for the shot: the moment the shooter saw (none for test shots)
        group.seenNanos = test ? 0L : CharacterHistory.seenFor(shooter, group.firedNanos);
        // Queued at once; the network flush later reads pelletsAlive and tracers as the rounds
        // resolve.
        net.enqueue(group);
        shotsFired++;

        try {
            // launch errors are logged once and swallowed; the caller still receives the group.
            launch(shooter, weapon, profile, group, cap, v0, g, drag);
        } catch (RuntimeException e) {
            // the group is already queued, so the shot is reported as a miss
            Log.errorOnce("launching a projectile (shot reported as a miss)", e);
        }
        return group;
    }

    /**
     * Builds the rounds of one shot from the solved aim and adds them to the active list; the
     * group has already been queued by spawnShot.
     */
    private void launch(IsoPlayer shooter, HandWeapon weapon, BallisticProfile profile,
            ShotGroup group, double cap, double v0, double g, double drag) {
        boolean test = group.test;
        // Binds the world collision before the aim traces use it.
        collision.world.bind();
        // aim traces rewind to the moment the shooter saw, like the bullets themselves
        collision.rewindTo = group.seenNanos;
        // The aim traces run against the rewound positions; the finally block restores live
        // queries even if solve throws.
        boolean solved;
        try {
            solved = aim.solve(shooter, weapon, profile, cap, v0, g, drag, collision, sol);
        } finally {
            collision.rewindTo = 0L;
        }
        // Without a solution no round is created and pelletsAlive stays 0.
        if (!solved) {
            Log.warnOnce("aim-invalid", "could not build an aim solution; shot reported as a miss");
            return;   // no projectile launched
        }

        int tracerEvery = BallisticsConfig.tracerEvery;
        // Example: tracerEvery 5 makes shots 5, 10, 15… tracers; 0 or less leaves only profiles
        // with tracer set.
        group.tracer = profile.tracer || (tracerEvery > 0 && group.seq % tracerEvery == 0);

        // one seed for the whole shot, from the shooter's id and the shot number
        rnd.seed((shooter.getOnlineID() & 0xFFFFL), group.seq);
        // spread deflects the solved shot direction
        dir.set(sol.direction);
        // Gaussian spread in radians, scaled by sigma; with sigma 0.002 and a draw of 1.5, sx is
        // 0.003 rad, logged as 3 mrad. One deflection is shared by all pellets of the shot.
        double sx = rnd.gaussian() * sol.sigma;
        double sy = rnd.gaussian() * sol.sigma;
        ProjectilePhysics.deflect(dir, sx, sy);

        // A pellet count of 0 or less creates no rounds; 1 skips the cone.
        int pellets = profile.pelletCount;
        double pelletCone = Math.toRadians(profile.pelletSpreadDeg);
        // A profile lifetime of 0 or less falls back to the global projectile lifetime.
        double lifetime = profile.lifetime > 0 ? profile.lifetime : BallisticsConfig.projectileLifetime;

        // Stops early at MAX_ACTIVE; the pellets not created are simply absent from the shot.
        for (int i = 0; i < pellets && active.size() < MAX_ACTIVE; i++) {
            BallisticProjectile p = pool.obtain();
            tmp.set(dir);
            // A single round keeps dir exactly; only multi-pellet shots get per-pellet cone
            // offsets.
            if (pellets > 1) {
                // pellet cone offsets are small-angle deflections of the already-resolved direction
                rnd.cone(pelletCone, cone);
                ProjectilePhysics.deflect(tmp, cone[0], cone[1]);
            }

            // All three positions start at the muzzle, so the first swept segment begins there;
            // origin stays fixed and gives the distance flown for logs and tracers.
            p.position.set(sol.muzzle);
            p.previousPosition.set(sol.muzzle);
            p.origin.set(sol.muzzle);
            // Unit direction times muzzle speed, with u as the vertical axis. Example: direction
            // (0.6, 0.8, 0) at 900 m/s gives (540, 720, 0).
            p.velocity.set(tmp.x * v0, tmp.y * v0, tmp.u * v0);
            p.muzzleVelocity = v0;
            p.gravity = g;
            p.drag = drag;
            p.massGrams = profile.massGrams;
            p.maxLifetime = lifetime;
            p.maxDistance = cap;
            // Number of bodies the round may pass through; 0 when penetration is off in the
            // config.
            p.penetrationLeft = BallisticsConfig.penetration ? profile.penetration : 0;
            p.tracer = group.tracer;
            // Pellet index within the shot, used only in log lines.
            p.pellet = i;
            p.shotSeq = group.seq;
            p.addIgnore(shooter);   // never hit the shooter
            p.group = group;
            // aim target kept for miss diagnostics (verbose only)
            if (BallisticsConfig.verbose && sol.aimCharacter != null) {
                // Snapshot of the aim target's position and facing at launch; aimMissed later
                // compares them with where the body is.
                p.aimTarget = sol.aimCharacter;
                p.aimPoint.set(sol.aimPoint);
                p.aimTargetX = sol.aimCharacter.getX();
                p.aimTargetY = sol.aimCharacter.getY();
                p.aimTargetAngle = CharacterHistory.angleOf(sol.aimCharacter);
                p.aimDistance = sol.muzzle.dist(sol.aimPoint);
                p.aimPart = sol.aimPart;
            }
            // Counted before the blocked check, so the decrement in finish balances it on every
            // path.
            group.pelletsAlive++;
            roundsSpawned++;

            // A blocked round gets a wall impact at the block point and is finished and freed at
            // once, without ever entering the active list.
            if (sol.muzzleBlocked) {
                // the muzzle is already inside a wall: the round is spent there (kind 1 = wall)
                p.position.set(sol.blockPoint);
                worldImpact(p, sol.blockPoint, 1,
                        (int) Math.floor(sol.blockPoint.x), (int) Math.floor(sol.blockPoint.y),
                        BallisticsUnits.levelOf(sol.blockPoint.u), null);
                finish(p);
                pool.free(p);
                continue;
            }

            // Starts the debug trail at the muzzle.
            if (BallisticsDebug.enabled()) p.recordTrail();
            active.add(p);
        }
        // test shots add no bloom
        if (!test) Spread.addBloom(profile);

        // Debug overlay of the solved camera, muzzle and barrel for this shot.
        if (BallisticsDebug.enabled()) {
            // camera to aim point
            BallisticsDebug.line(sol.camera, sol.aimPoint, 0.2f, 0.9f, 1f, 0.8f);
            BallisticsDebug.point(sol.muzzle, 0.08, 1f, 1f, 1f);   // actual muzzle
            // the barrel direction (what physically launches)
            if (sol.barrel.length() > 0.5) {
                tmp.set(sol.muzzle.x + sol.barrel.x * 0.6,
                        sol.muzzle.y + sol.barrel.y * 0.6, sol.muzzle.u + sol.barrel.u * 0.6);
                BallisticsDebug.line(sol.muzzle, tmp, 0.2f, 1f, 0.2f, 1f);
            }
            if (sol.muzzleBlocked)
                BallisticsDebug.point(sol.blockPoint, 0.25, 1f, 0.5f, 0f);
        }

        // One verbose summary line per shot; the spread, zero and deviation angles are converted
        // from radians to mrad by ×1000.
        if (BallisticsConfig.verbose) {
            // aim kind 2: character, 3: vehicle
            String aimDesc = !sol.aimHit ? " (max range)"
                    : sol.aimKind == 2 && sol.aimCharacter != null
                    ? " on " + sol.aimCharacter.getClass().getSimpleName() + "#"
                            + sol.aimCharacter.getID() + " " + HitLocation.of(sol.aimPart)
                            + String.format(" at (%.3f, %.3f) rewind=%s",
                                    sol.aimCharacter.getX(), sol.aimCharacter.getY(),
                                    CharacterHistory.describe(sol.aimCharacter, group.seenNanos,
                                            group.firedNanos))
                    : sol.aimKind == 3 ? " on a vehicle"
                    : " on the world";
            // The trailing tag names the view: TPS, ADS with its zero distance, FPS, or iso when
            // no viewpoint is in control.
            Log.info(String.format(
                    "Shot #%d id=%d weapon=%s %s v0=%.0fm/s g=%.2f drag=%.4f pellets=%d "
                  + "sigma=%.2fmrad zero=%.2fmrad dev=(%.2f, %.2f)mrad "
                  + "origin=%s(%s) aim=%s%s dir=%s range=%.0fm%s",
                    group.seq, group.shotId, weapon.getFullType(), profile.category, v0, g, drag,
                    pellets, sol.sigma * 1000.0, sol.zeroAngle * 1000.0, sx * 1000.0, sy * 1000.0,
                    sol.muzzle, MuzzleResolver.sourceName(sol.muzzleSource),
                    sol.aimPoint, aimDesc, dir, cap,
                    sol.viewpoint ? (sol.thirdPerson ? " TPS" : sol.adsSight
                            ? " ADS(zero " + Math.round(sol.zeroDistance) + "m)" : " FPS") : " iso"));
        }
    }

    // ------- per-tick stepping -------

    public void tick() {
        // Runs once per frame: refreshes the config, steps every live round, recycles the dead
        // ones and flushes the network queue.
        long now = System.nanoTime();
        // Sandbox options are re-read at most about once a second, and the zero is reapplied after
        // each refresh.
        if (now - lastConfigNanos > 1_000_000_000L) {     // re-read sandbox options ~1x/sec
            lastConfigNanos = now;
            BallisticsConfig.refreshSandbox();
            // re-apply the zero after the sandbox refresh
            BallisticsAPI.reapplyZero();
        }
        // The first tick after a reset, and each paused tick, only records the time, so paused
        // time never becomes flight time.
        if (lastTickNanos == 0 || GameTime.isGamePaused()) {
            lastTickNanos = now;
            return;
        }
        // Example: a 0.6 s hitch is clamped to dt 0.25 s.
        double dt = Math.min(0.25, (now - lastTickNanos) / 1e9);   // clamp hitches
        lastTickNanos = now;

        // Binds the world collision for this tick's sweeps.
        collision.world.bind();
        recordHistory(now);
        // Cleared here and summed by simulate across all sweeps of this tick.
        collisionNanosAcc = 0.0;
        // Backwards with swap-remove: the element moved into slot i comes from a higher index and
        // has already been stepped this tick, so no round is skipped or stepped twice.
        for (int i = active.size() - 1; i >= 0; i--) {
            BallisticProjectile p = active.get(i);
            try {
                simulate(p, dt);
            } catch (RuntimeException e) {
                Log.errorOnce("projectile update (round removed)", e);
                // A round that throws is finished, so the alive check below removes it instead of
                // throwing again every tick.
                finish(p);
            }
            if (!p.alive) {
                int last = active.size() - 1;
                active.set(i, active.get(last));
                active.remove(last);
                pool.free(p);
            }
        }
        // Flushed after all rounds have stepped, so groups resolved this tick are sent in the same
        // tick.
        net.flush(pool);
        BallisticsDebug.tick(isViewpointFrame());
        if (BallisticsConfig.debugHitboxes) drawHitboxes();

        // Wall time of the whole tick, collision share included.
        double wall = (System.nanoTime() - now) / 1e6;
        lastUpdateMs = wall;
        lastCollisionMs = collisionNanosAcc / 1e6;
        if (wall > maxUpdateMs) maxUpdateMs = wall;
    }

    /** Real nanos to rewind a projectile's world queries to: its shot's rewind point advanced by
     * the bullet's age. Returns 0 (live queries) when the shot has no rewind point. */
    private static long rewindTime(BallisticProjectile p, long now) {
        // Example: seen 100 ms before now, age 0.02 s and velocity scale 0.5 give seen + 10 ms,
        // that is now − 90 ms. A scale above 1 counts as 1, and a result at or past now means live
        // queries.
        ShotGroup g = p.group;
        long rewind = g == null ? 0 : g.seenNanos;
        if (rewind <= 0) return 0;
        // advance by the bullet's age, scaled by the velocity scale (at most 1)
        rewind += (long) (p.age * Math.min(1.0, BallisticsConfig.velocityScale) * 1e9);
        // never beyond the live present
        return rewind < now ? rewind : 0;
    }

    /** Feed the character-position history (not on the server). */
    private void recordHistory(long now) {
        // The server keeps no character history; on clients it is requested up to now.
        if (GameServer.server) return;
        CharacterHistory.wanted(now);
    }

    // ---- character-hitbox visualisation ----

    private final CharacterHitbox debugHitbox = new CharacterHitbox();
    /**
     * Scratch for the hitbox overlay, rebuilt for each drawn character.
     */
    private final HitVolumes debugVolumes = new HitVolumes();
    private final V3 debugA = new V3();
    private final V3 debugB = new V3();

    private void drawHitboxes() {
        // Only the first local player is used as the centre of the overlay.
        IsoPlayer local = IsoPlayer.players[0];
        if (local == null || IsoWorld.instance == null || IsoWorld.instance.getCell() == null) return;
        int drawn = 0;
        try {
            for (IsoMovingObject o : (Set<IsoMovingObject>) (Set) IsoWorld.instance.getCell().getObjectList()) {
                if (!(o instanceof IsoGameCharacter c)) continue;
                if (c == local || c.isDead()) continue;
                double ex = c.getX() - local.getX(), ey = c.getY() - local.getY();
                // Squared distance against 900, so only characters within 30 m are drawn.
                if (ex * ex + ey * ey > 900) continue;   // 30 m
                debugHitbox.build(c, debugVolumes);
                for (int i = 0; i < debugVolumes.count; i++) {
                    V3 a = debugVolumes.a[i], b = debugVolumes.b[i];
                    double r = debugVolumes.r[i];
                    // Volumes with part 2 are drawn red (blue 0.2), all others magenta (blue 1).
                    boolean head = debugVolumes.part[i] == 2;
                    float cr = 1f, cg = 0.2f, cb = head ? 0.2f : 1f;
                    BallisticsDebug.line(a.x, a.y, a.u, b.x, b.y, b.u, cr, cg, cb, 1f, 0.01);
                    // outline the tube with 4 side lines
                    double dx = b.x - a.x, dy = b.y - a.y, du = b.u - a.u;
                    // Unit axis of the capsule; a zero-length one uses the vertical axis instead.
                    double l = Math.sqrt(dx * dx + dy * dy + du * du);
                    double ax = l < 1e-6 ? 0 : dx / l, ay = l < 1e-6 ? 0 : dy / l,
                            au = l < 1e-6 ? 1 : du / l;
                    // perpendicular basis
                    double px = ay * 1 - au * 0, py = au * 0 - ax * 1, pu = 0;
                    double pl = Math.sqrt(px * px + py * py + pu * pu);
                    if (pl < 1e-6) { px = 1; py = 0; pu = 0; pl = 1; }
                    px /= pl; py /= pl; pu /= pl;
                    // q = axis × p completes the basis, and the four side lines are offset by ±p·r
                    // and ±q·r.
                    double qx = ay * pu - au * py, qy = au * px - ax * pu, qu = ax * py - ay * px;
                    for (int s = 0; s < 4; s++) {
                        double sx = s == 0 ? px : s == 1 ? -px : s == 2 ? qx : -qx;
                        double sy = s == 0 ? py : s == 1 ? -py : s == 2 ? qy : -qy;
                        double su = s == 0 ? pu : s == 1 ? -pu : s == 2 ? qu : -qu;
                        BallisticsDebug.line(a.x + sx * r, a.y + sy * r, a.u + su * r,
                                b.x + sx * r, b.y + sy * r, b.u + su * r, cr, cg, cb, 0.6f, 0.01);
                    }
                }
                // At most 24 characters are drawn per tick.
                if (++drawn >= 24) break;   // cap the overlay
            }
        } catch (RuntimeException e) {
            Log.errorOnce("drawing hitboxes", e);
        }
    }

    /**
     * Nanoseconds spent in collision sweeps during the current tick.
     */
    private double collisionNanosAcc;

    /**
     * True when the local player's view is controlled by the viewpoint bridge; passed to the debug
     * tick.
     */
    private static boolean isViewpointFrame() {
        IsoPlayer local = IsoPlayer.players[0];
        return local != null && ViewpointBridge.controls(local);
    }

    /**
     * Advances one round by dt in substeps; each substep is swept for collisions and resolved
     * until the round dies, dt runs out or the substep cap is hit.
     */
    private void simulate(BallisticProjectile p, double dt) {
        // Remaining time is local, so whatever is left when MAX_SUBSTEPS stops the loop is
        // dropped.
        double remaining = dt;
        int step = 0;
        // after an object lets the round fly on, the next object hit must lie at least this far
        // (metres) along the segment
        double objSkip = 0;
        // The loop also ends as soon as an impact or object absorbs the round.
        while (remaining > 1e-9 && p.alive && step++ < MAX_SUBSTEPS) {
            // substeps of at most ~4 m
            double h = Math.min(remaining, 4.0 / Math.max(1.0, p.speed()));
            // Moves position into previousPosition and advances position, so the two span this
            // substep's segment.
            ProjectilePhysics.step(p.position, p.velocity, p.previousPosition, h, p.gravity, p.drag);
            p.age += h;
            remaining -= h;

            // Example: traveled 95 m, maxDistance 100 m and a segment of 8 m give f = 0.625, so
            // the end is cut back to 5 m along. capped then expires the round after this substep.
            double segment = p.previousPosition.dist(p.position);
            boolean capped = false;
            if (p.traveled + segment >= p.maxDistance && segment > 1e-9) {
                // cut the segment at the remaining range
                double f = (p.maxDistance - p.traveled) / segment;
                // max(0, f) keeps the end at the segment start when traveled already reached the
                // range.
                p.position.lerp(p.previousPosition, p.position, Math.max(0, f));
                segment = p.previousPosition.dist(p.position);
                capped = true;
            }

            // collision queries rewind to the shot's moment plus the bullet's age
            long now = System.nanoTime();
            // Rewind for this segment is the shot's seen time plus the round's age, and is reset
            // to live in the finally block.
            collision.rewindTo = rewindTime(p, now);
            boolean segHit;
            try {
                segHit = collision.sweep(p.previousPosition, p.position, p.ignore, p.ignoreCount,
                        !p.group.test, true, true, res);
            } finally {
                collision.rewindTo = 0;
            }
            // Only sweep time counts towards lastCollisionMs.
            collisionNanosAcc += System.nanoTime() - now;
            // Fraction along the segment of the first world, character or vehicle hit, or 1 when
            // none.
            double segT = segHit ? res.t : 1.0;
            // Object sweeps skip test shots and run only when ObjectHits is active; tObj is
            // negative when no object lies on the segment.
            if (!p.group.test && ObjectHits.active()) {
                double tObj = ObjectHits.sweep(p.previousPosition.x, p.previousPosition.y,
                        p.previousPosition.u, p.position.x, p.position.y, p.position.u);
                // The skip set after a fly-on applies only to the next substep and is cleared
                // here.
                double minSkip = objSkip;
                objSkip = 0;
                // a furniture hit (world kind 6) in the object's own tile doesn't take precedence
                // over the object hit
                boolean surfaceFirst = segHit && res.kind == 1
                        && res.world.kind == 6 && tObj >= 0
                        && sameTile(p.previousPosition, p.position, tObj,
                                res.world.tileX, res.world.tileY);
                // Example: after a fly-on, a 3 m segment with tObj 0.01 puts the object 0.03 m
                // along, under the 0.05 m skip, so the same object is not struck again straight
                // away.
                if (tObj >= 0 && (tObj < segT || surfaceFirst)
                        && tObj * segment >= minSkip) {
                    // windows before the object break first
                    for (int i = 0; i < res.windows.count; i++) {
                        // Stops at the first window at or beyond the object; windows are read in
                        // increasing t.
                        if (res.windows.t[i] >= tObj) break;
                        breakWindow(p, res.windows.window[i]);
                    }
                    // The round moves to the object point; a round that flies on resumes from
                    // there on the next substep, and the range and lifetime checks below are
                    // skipped for this one.
                    p.traveled += segment * tObj;
                    p.position.lerp(p.previousPosition, p.position, tObj);
                    if (objectHit(p)) return;     // absorbed by the object
                    objSkip = OBJECT_FLY_ON_SKIP;   // flies on
                    continue;
                }
            }
            // windows before the hit break and slow the round, which carries on
            for (int i = 0; i < res.windows.count; i++) {
                if (res.windows.t[i] >= segT) break;
                breakWindow(p, res.windows.window[i]);
            }
            if (segHit) {
                // A hit on the aim target marks it checked, so the miss diagnostics never fire for
                // this pellet.
                if (res.kind == 2 && res.character == p.aimTarget)
                    p.aimChecked = true;   // the aim target was struck
                // Only the flown fraction is added, and the round sits at the exact impact point
                // when impact reads it.
                p.traveled += segment * segT;
                p.position.set(res.point);
                if (BallisticsDebug.enabled()) p.recordTrail();
                impact(p);
            } else {
                p.traveled += segment;
                // In debug mode a trail point is recorded every second substep.
                if (BallisticsDebug.enabled() && (step % 2 == 0)) p.recordTrail();
            }

            // passed the aim distance without hitting the aim target -> diagnostics
            if (p.aimTarget != null && !p.aimChecked && p.traveled >= p.aimDistance)
                aimMissed(p, now);

            if (!p.alive) return;   // spent by impact()
            // Expiry floor is min(40, 0.25·v0): 40 m/s at v0 900, 25 m/s at v0 100.
            if (capped || p.traveled >= p.maxDistance || p.age >= p.maxLifetime
                    || p.speed() < Math.min(40.0, 0.25 * p.muzzleVelocity)) {
                expire(p);
                return;
            }
        }
    }

    /** Aim target passed without a hit: logs the distance to the aim point and how far the body
     * moved and turned since the aim (verbose only; runs once per pellet). */
    private void aimMissed(BallisticProjectile p, long now) {
        // Set first, so the check runs once per pellet even when verbose logging is off.
        p.aimChecked = true;
        if (!BallisticsConfig.verbose) return;
        try {
            IsoGameCharacter c = p.aimTarget;
            // closest point on the path segment to the aim point
            double ax = p.previousPosition.x, ay = p.previousPosition.y, au = p.previousPosition.u;
            double bx = p.position.x - ax, by = p.position.y - ay, bu = p.position.u - au;
            double len2 = bx * bx + by * by + bu * bu;
            // Projection parameter of the aim point onto the segment, clamped to [0, 1]; a
            // zero-length segment uses its start.
            double t = len2 > 1e-12 ? Math.max(0, Math.min(1,
                    ((p.aimPoint.x - ax) * bx + (p.aimPoint.y - ay) * by
                            + (p.aimPoint.u - au) * bu) / len2)) : 0;
            double gx = ax + bx * t - p.aimPoint.x, gy = ay + by * t - p.aimPoint.y,
                    gu = au + bu * t - p.aimPoint.u;
            // Gap between the aim point and the closest point of the path; the log splits it into
            // horizontal (hypot of x and y) and vertical (u).
            double aimGap = Math.sqrt(gx * gx + gy * gy + gu * gu);
            // how far the body moved since the aim was taken
            double movedX = c.getX() - p.aimTargetX, movedY = c.getY() - p.aimTargetY;
            float facing = CharacterHistory.angleOf(c);
            // A NaN facing at either time reports 0° of turn.
            double swung = Float.isNaN(facing) || Float.isNaN(p.aimTargetAngle) ? 0
                    : Math.toDegrees(CharacterHistory.angleDelta(facing, p.aimTargetAngle));
            Log.info(String.format("Shot #%d pellet %d passed %s#%d (%s under the crosshair) without "
                    + "touching it: %.3fm from the aim point (side %.3f, up %.3f) after %.3fs; the "
                    + "body moved (%.3f, %.3f) = %.2fm and turned %.1fdeg since the aim; "
                    + "rewind=%s; dead=%s",
                    p.shotSeq, p.pellet, c.getClass().getSimpleName(), c.getID(),
                    HitLocation.of(p.aimPart), aimGap,
                    Math.hypot(gx, gy), gu, p.age,
                    movedX, movedY, Math.hypot(movedX, movedY), swung,
                    CharacterHistory.describe(c, rewindTime(p, now), now), c.isDead()));
        } catch (RuntimeException e) {
            Log.errorOnce("aim miss diagnostics", e);
        }
    }

    /**
     * Applies the hit stored in res: kind 2 is a character, 3 a vehicle, anything else a world
     * surface.
     */
    private void impact(BallisticProjectile p) {
        switch (res.kind) {
            case 2: {   // character
                impactsCharacter++;
                IsoGameCharacter victim = res.character;
                // Current speed as a share of muzzle speed; the max(1, …) keeps a muzzle velocity
                // below 1 from inflating it.
                double speedFrac = p.speed() / Math.max(1.0, p.muzzleVelocity);
                // The shooter is added to the ignore list at launch and each pierced victim after
                // it, which the count above one reflects.
                boolean pierced = p.ignoreCount > 1;   // the round already passed through someone
                int outcome = DamageBridge.hitCharacter(p.group, victim, res.bodyPart,
                        res.bodyPartType, speedFrac, pierced, p, res);
                tracer(p, null);
                debugImpact(p, 1f, 0.15f, 0.15f);
                if (BallisticsConfig.verbose || BallisticsConfig.debugImpacts) {
                    Log.info(String.format("Shot #%d pellet %d hit %s#%d %s at %.1fm after %.3fs, "
                            + "%.0fm/s %.0fJ%s",
                            p.shotSeq, p.pellet, victim.getClass().getSimpleName(), victim.getID(),
                            HitLocation.of(res.bodyPart),
                            p.origin.dist(res.point), p.age, p.speed(), p.energy(),
                            outcome == DamageBridge.ABSORBED ? " (no damage)" : ""));
                }
                // Example, ignoring drag: at speedFrac 0.7 (0.49 > 0.35) a damaging hit lets the
                // round go on; at ×0.6 it drops to 0.42 (0.18), so the next body stops it.
                boolean penContinues = outcome == DamageBridge.DAMAGED
                        && p.penetrationLeft > 0
                        && speedFrac * speedFrac > PENETRATION_ENERGY_RATIO;
                if (penContinues) {
                    p.penetrationLeft--;
                    // The victim is ignored from now on, so the next sweep does not strike the
                    // same body again.
                    p.addIgnore(victim);
                    // the round loses 40% of its speed through the body
                    p.velocity.set(p.velocity.x * 0.6, p.velocity.y * 0.6, p.velocity.u * 0.6);
                } else {
                    // Any other outcome (no damage, no penetration left or too little energy)
                    // spends the round.
                    finish(p);
                }
                return;
            }
            case 3: {   // vehicle
                impactsVehicle++;
                // Vehicles always stop the round; damage scales with the speed fraction.
                DamageBridge.hitVehicle(p.group, res.vehicle,
                        p.speed() / Math.max(1.0, p.muzzleVelocity));
                tracer(p, null);
                debugImpact(p, 1f, 0.5f, 0.1f);
                finish(p);
                return;
            }
            default: {
                // The world hit also carries the surface normal and edge used for effects and
                // material.
                worldImpact(p, res.point, res.world.kind, res.world.tileX, res.world.tileY,
                        res.world.tileZ, res.world);
                finish(p);
                return;
            }
        }
    }

    /**
     * Counts a world hit, queues the tracer and, for a non-test shot on a client with a square,
     * applies effects, the vanilla square hit and the impact sound.
     */
    private void worldImpact(BallisticProjectile p, V3 point, int kind, int tx, int ty, int tz,
            WorldCollision.Hit hit) {
        impactsWorld++;
        // May be null; then only counting, the tracer and logging happen.
        IsoGridSquare sq = collision.world.square(tx, ty, tz);
        // tracer runs before the early return; it does nothing itself off clients or for test
        // shots.
        tracer(p, sq);
        debugImpact(p, 1f, 0.15f, 0.15f);
        if (BallisticsConfig.verbose || BallisticsConfig.debugImpacts) {
            Log.info(String.format("Shot #%d pellet %d hit world (%s) at %s, %.1fm after %.3fs",
                    p.shotSeq, p.pellet, worldKind(kind), point,
                    p.origin.dist(point), p.age));
        }
        // impact effects, vanilla square hit and sound (not for test shots or on the server)
        ShotGroup g = p.group;
        if (g.test || g.shooter == null || sq == null || GameServer.server) return;
        // Unit direction of travel; the floor keeps a stopped round from dividing by zero.
        double len = Math.max(1e-9, p.velocity.length());
        impactDir.set(p.velocity.x / len, p.velocity.y / len, p.velocity.u / len);
        double nx, ny, nu;
        int edgeDx, edgeDy;
        // The normal and edge from the hit are used when the normal is non-zero.
        if (hit != null && (hit.nx != 0 || hit.ny != 0 || hit.nu != 0)) {
            nx = hit.nx;
            ny = hit.ny;
            nu = hit.nu;
            edgeDx = hit.edgeDx;
            edgeDy = hit.edgeDy;
        } else if (Math.abs(impactDir.x) >= Math.abs(impactDir.y)) {
            // no surface normal: take the dominant horizontal axis
            edgeDx = impactDir.x >= 0 ? 1 : -1;
            edgeDy = 0;
            nx = -edgeDx;
            ny = 0;
            nu = 0;
        } else {
            edgeDx = 0;
            edgeDy = impactDir.y >= 0 ? 1 : -1;
            nx = 0;
            ny = -edgeDy;
            nu = 0;
        }
        // The neighbouring square across the edge is resolved only when there is an edge.
        int material = ImpactMaterial.resolve(kind, sq,
                (edgeDx == 0 && edgeDy == 0) ? null
                        : collision.world.square(tx + edgeDx, ty + edgeDy, tz), edgeDx, edgeDy);
        // Squared speed fraction, used as the share of energy for effect strength.
        double speedFrac = p.speed() / Math.max(1.0, p.muzzleVelocity);
        try {
            ImpactEffects.INSTANCE.impact(point, nx, ny, nu, impactDir, kind, tx, ty, tz, edgeDx,
                    edgeDy, material, g.profile, speedFrac * speedFrac, GameClient.client);
        } catch (RuntimeException e) {
            Log.errorOnce("bullet hole / impact debris", e);
        }
        try {
            // vanilla tracer effect (not on multiplayer clients)
            boolean handled = false;
            // The vanilla tracer effect is added only off multiplayer clients; clients queue
            // TracerInfo instead through tracer().
            if (!GameClient.client) {
                IsoBulletTracerEffects.getInstance().addEffect(g.shooter,
                        (float) p.origin.dist(point), (float) point.x, (float) point.y,
                        (float) BallisticsUnits.metersToLevels(point.u), null);
            }
            if (sq != null && (!GameClient.client || g.shooter.isLocalPlayer())) {
                // vanilla square hit at the bullet position; on clients only for the local shooter
                hitLoc.set((float) point.x, (float) point.y, (float) BallisticsUnits.metersToLevels(point.u));
                // When the vanilla square hit reports it handled the impact, the material sound
                // below is skipped.
                handled = CombatManager.getInstance().hitIsoGridSquare(sq, hitLoc, true);
            }
            // not handled by the vanilla square hit: play the impact sound for the resolved material
            if (!handled) {
                MaterialType translated = null;
                if (material > 0) {
                    try {
                        // The material index maps to a MaterialType by name; an unknown name falls
                        // back to the ammo-only sound.
                        translated = MaterialType.valueOf(ImpactMaterial.NAMES[material]);
                    } catch (IllegalArgumentException unknown) {
                        translated = null;
                    }
                }
                if (translated != null) SoundManager.instance.playImpactSound(sq,
                        g.weapon.getAmmoType(), translated);
                else SoundManager.instance.playImpactSound(sq, g.weapon.getAmmoType());
            }
        } catch (RuntimeException e) {
            Log.errorOnce("world impact effect", e);
        }
    }

    /**
     * Scratch direction shared by worldImpact and objectHit.
     */
    private final V3 impactDir = new V3();

    /** A window on the path: smash it and slow the round by 15%; the round carries on. */
    private void breakWindow(BallisticProjectile p, Object carrier) {
        // Windows are smashed and slow only real shots; test shots pass without effect.
        if (!(carrier instanceof IsoWindow w) || p.group.test) return;   // test shots touch nothing
        try {
            // An already destroyed window is not smashed again, but it still slows the round.
            if (!w.isDestroyed()) {
                w.addBrokenGlass(p.group.shooter);
                w.smashWindow();
            }
            // Example: 800 m/s becomes 680 m/s after one window.
            p.velocity.set(p.velocity.x * 0.85, p.velocity.y * 0.85, p.velocity.u * 0.85);
            if (BallisticsDebug.enabled()) BallisticsDebug.point(p.position, 0.3, 0.5f, 0.8f, 1f);
        } catch (RuntimeException e) {
            Log.errorOnce("breaking a window", e);
        }
    }

    /** On clients, queue the tracer with the shot group. */
    private void tracer(BallisticProjectile p, IsoGridSquare square) {
        // Tracers are queued only on clients; off clients worldImpact adds the vanilla tracer
        // effect itself.
        if (!GameClient.client || p.group.test) return;
        TracerInfo info = new TracerInfo();
        // Length from origin to current position, with the height in levels and an optional
        // square.
        info.set((float) p.origin.dist(p.position), (float) p.position.x, (float) p.position.y,
                (float) BallisticsUnits.metersToLevels(p.position.u), square);
        p.group.addTracer(info);
    }

    /**
     * Ends a round that ran out of range, lifetime or speed, queuing its tracer first.
     */
    private void expire(BallisticProjectile p) {
        expired++;
        tracer(p, null);
        if (BallisticsConfig.verbose) {
            Log.info(String.format("Shot #%d pellet %d spent at %s after %.1fm / %.3fs (%.0fm/s)",
                    p.shotSeq, p.pellet, p.position, p.traveled, p.age, p.speed()));
        }
        finish(p);
    }

    /** Whether the point at fraction t of the segment from->to lies in tile (tx, ty). */
    private static boolean sameTile(V3 from, V3 to, double t, int tx, int ty) {
        // Example: from (10.2, 5.9) to (11.4, 5.9) at t 0.5 gives x 10.8, which lies in tile (10,
        // 5).
        double x = from.x + (to.x - from.x) * t, y = from.y + (to.y - from.y) * t;
        return (int) Math.floor(x) == tx && (int) Math.floor(y) == ty;
    }

    /**
     * Struck an object: returns true when it absorbed the round (effects, sound, round spent),
     * false when the round flies on.
     */
    private boolean objectHit(BallisticProjectile p) {
        // Counted as a world impact whether or not the object absorbs the round.
        impactsWorld++;
        double speed = Math.max(1e-9, p.velocity.length());
        // The object decides absorption from the unit direction, speed, mass and shooter.
        boolean absorbed = ObjectHits.hit(p.position.x, p.position.y, p.position.u,
                p.velocity.x / speed, p.velocity.y / speed, p.velocity.u / speed, speed,
                p.massGrams, p.group.shooter);
        if (BallisticsDebug.enabled()) p.recordTrail();
        debugImpact(p, 0.3f, 1f, 0.3f);
        if (BallisticsConfig.verbose || BallisticsConfig.debugImpacts) {
            Log.info(String.format("Shot #%d pellet %d hit an object at %s, %.1fm after %.3fs, %.0fm/s%s",
                    p.shotSeq, p.pellet, p.position, p.origin.dist(p.position), p.age, speed,
                    absorbed ? "" : " (flies on)"));
        }
        // A round that flies on keeps its velocity here; only the tracer, effects and finish below
        // are skipped.
        if (!absorbed) return false;
        // the square at the round's position, resolved as furniture (kind 6)
        IsoGridSquare sq = collision.world.square(
                (int) Math.floor(p.position.x), (int) Math.floor(p.position.y),
                (int) Math.floor(BallisticsUnits.metersToLevels(p.position.u) + 1e-6));
        tracer(p, sq);
        int absorbTx = (int) Math.floor(p.position.x), absorbTy = (int) Math.floor(p.position.y);
        int absorbTz = (int) Math.floor(BallisticsUnits.metersToLevels(p.position.u) + 1e-6);
        // Material is resolved as furniture (kind 6) without a neighbour square; 0 without a
        // square.
        int material = sq != null
                ? ImpactMaterial.resolve(6, sq, null, 0, 0) : 0;
        if (!GameServer.server && !p.group.test) {
            try {
                impactDir.set(p.velocity.x / speed, p.velocity.y / speed, p.velocity.u / speed);
                double speedFrac = speed / Math.max(1.0, p.muzzleVelocity);
                // Full effects with a normal facing back along travel when the object covers the
                // tile, otherwise only debris.
                if (ObjectHits.covers(absorbTx, absorbTy, absorbTz)) {
                    ImpactEffects.INSTANCE.impact(p.position, -impactDir.x, -impactDir.y,
                            -impactDir.u, impactDir, 6, absorbTx,
                            absorbTy, absorbTz, 0, 0, material, p.group.profile,
                            speedFrac * speedFrac, GameClient.client);
                } else {
                    ImpactEffects.INSTANCE.debrisOnly(p.position, impactDir, absorbTx, absorbTy,
                            absorbTz, material, p.group.profile, speedFrac * speedFrac);
                }
            } catch (RuntimeException e) {
                Log.errorOnce("object impact effects", e);
            }
        }
        try {
            // The sound needs a square and a weapon and is skipped on the server; test shots still
            // reach it.
            if (sq != null && p.group.weapon != null && !GameServer.server) {
                MaterialType type = null;
                if (material > 0) {
                    try {
                        type = MaterialType.valueOf(ImpactMaterial.NAMES[material]);
                    } catch (IllegalArgumentException unknown) {
                        type = null;
                    }
                }
                if (type != null) {
                    SoundManager.instance.playImpactSound(sq, p.group.weapon.getAmmoType(), type);
                } else {
                    SoundManager.instance.playImpactSound(sq, p.group.weapon.getAmmoType());
                }
            }
        } catch (RuntimeException e) {
            Log.errorOnce("object impact sound", e);
        }
        // An absorbing object always spends the round.
        finish(p);
        return true;
    }

    /**
     * The alive guard makes repeated calls harmless, so pelletsAlive is decremented only once per
     * round.
     */
    private void finish(BallisticProjectile p) {
        if (!p.alive) return;
        if (BallisticsDebug.enabled()) drawTrail(p);
        p.alive = false;
        if (p.group != null) p.group.pelletsAlive--;
    }

    private void drawTrail(BallisticProjectile p) {
        // Trail points are stored as x, y, u triples; the lines run from the origin through each
        // point to the final position.
        float[] t = p.trail;
        double px = p.origin.x, py = p.origin.y, pu = p.origin.u;
        for (int i = 0; i < p.trailCount; i++) {
            BallisticsDebug.line(px, py, pu, t[i * 3], t[i * 3 + 1], t[i * 3 + 2],
                    1f, 0.9f, 0.1f, 0.9f, BallisticsConfig.debugLifetime);
            px = t[i * 3]; py = t[i * 3 + 1]; pu = t[i * 3 + 2];
        }
        BallisticsDebug.line(px, py, pu, p.position.x, p.position.y, p.position.u,
                1f, 0.9f, 0.1f, 0.9f, BallisticsConfig.debugLifetime);
    }

    /**
     * Impact marker and last segment drawn only when impact debugging is on.
     */
    private void debugImpact(BallisticProjectile p, float r, float g, float b) {
        if (!BallisticsConfig.debugImpacts) return;
        BallisticsDebug.point(p.position, 0.15, r, g, b);
        BallisticsDebug.line(p.previousPosition, p.position, 1f, 0.55f, 0f, 1f);
    }

    /**
     * Readable name of a world hit kind for the log lines.
     */
    private static String worldKind(int kind) {
        switch (kind) {
            case 1: return "wall/door";
            case 2: return "low wall/fence";
            case 3: return "floor/ground";
            case 4: return "ceiling";
            case 5: return "tree";
            case 6: return "furniture";
            case 7: return "edge of the world";
            default: return "?";
        }
    }

    // ------- accessors for debug/admin commands -------

    public ArrayList<BallisticProjectile> activeProjectiles() { return active; }
    /**
     * collisionStats returns the character tests counter of the collision engine.
     */
    public int activeCount() { return active.size(); }
    public double collisionStats() { return collision.charactersTested; }

    /**
     * Frees every live round to the pool, drops queued network groups, debug drawings and history,
     * and forgets the pending attack.
     */
    public void reset() {
        for (BallisticProjectile p : active) pool.free(p);
        active.clear();
        net.clear(pool);
        BallisticsDebug.clear();
        CharacterHistory.clear();
        attackActive = false;
        // The next tick only records the time, so the reset gap is not simulated.
        lastTickNanos = 0;
    }

    /** Stress test: fire `count` synthetic test shots with randomised pellet headings.
     * Returns the number of projectiles added. */
    public int stress(IsoPlayer shooter, HandWeapon weapon, int count) {
        // Stress shots use the normal spawn path, so MAX_ACTIVE and the muzzle block apply as in
        // real firing.
        int before = active.size();
        for (int i = 0; i < count && active.size() < MAX_ACTIVE; i++) {
            ShotGroup g = spawnShot(shooter, weapon, true);
            if (g == null) break;
            // New rounds are appended at the end, so the last pelletsAlive entries belong to this
            // group; blocked pellets were never added and are already excluded from the count.
            for (int j = active.size() - g.pelletsAlive; j < active.size(); j++) {
                BallisticProjectile pr = active.get(j);
                // Jitter spans ±35° from the draw around 0.5; a draw of 0.75 gives +17.5°.
                double jit = (rnd.uniform() - 0.5) * Math.toRadians(70);
                double c = Math.cos(jit), s = Math.sin(jit);
                // Rotates the horizontal velocity about the vertical axis, keeping its horizontal
                // speed.
                double vx = pr.velocity.x * c - pr.velocity.y * s;
                double vy = pr.velocity.x * s + pr.velocity.y * c;
                // The vertical speed gets a shift of up to ±10 m/s; a draw of 0.9 adds 8 m/s.
                pr.velocity.set(vx, vy, pr.velocity.u + (rnd.uniform() - 0.5) * 20);
            }
        }
        return active.size() - before;
    }

    /**
     * One-line summary of counters, timings and network figures for admin commands.
     */
    public String stats() {
        return String.format(
                "active=%d shots=%d rounds=%d impacts: world=%d characters=%d vehicles=%d expired=%d "
              + "| update %.3fms (collision %.3fms, max %.3fms) "
              + "| net pending=%d sent=%d packets=%d (%.1f/s) | hitbox tests=%d",
                active.size(), shotsFired, roundsSpawned, impactsWorld, impactsCharacter,
                impactsVehicle, expired, lastUpdateMs, lastCollisionMs, maxUpdateMs,
                net.pendingCount(), net.shotsSent, net.packetsSent, net.packetsPerSecond,
                collision.charactersTested);
    }

    /**
     * Resets only the peak update time; the other counters keep running.
     */
    public void resetStats() {
        maxUpdateMs = 0;
    }
}
