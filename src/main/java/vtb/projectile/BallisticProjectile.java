package vtb.projectile;

import java.util.Arrays;

import vtb.V3;

import zombie.characters.IsoGameCharacter;

/** One simulated round; pooled by {@link ProjectilePool}. */
public final class BallisticProjectile {

    private static final int TRAIL_POINTS = 64;

    public final V3 position = new V3();
    public final V3 previousPosition = new V3();
    public final V3 origin = new V3();
    public final V3 velocity = new V3();
    public final V3 aimPoint = new V3();

    public double muzzleVelocity, gravity, drag, maxLifetime, maxDistance, massGrams;
    public int penetrationLeft;
    public boolean tracer;
    public int pellet;
    public long shotSeq;
    public ShotGroup group;

    // Miss diagnostics (verbose only).
    public IsoGameCharacter aimTarget;
    public float aimTargetX, aimTargetY, aimTargetAngle;
    public double aimDistance;
    public int aimPart;

    public boolean alive, aimChecked;
    public double age, traveled;

    /** Characters this round can no longer hit: the shooter first, then those it passed through. */
    public IsoGameCharacter[] ignore = new IsoGameCharacter[4];
    public int ignoreCount;

    /** Trail points as (x, y, u) triples; the last point is overwritten once it is full. */
    public final float[] trail = new float[TRAIL_POINTS * 3];
    public int trailCount;

    public void addIgnore(IsoGameCharacter character) {
        if (ignoreCount == ignore.length) ignore = Arrays.copyOf(ignore, ignoreCount * 2);
        ignore[ignoreCount++] = character;
    }

    public double speed() {
        return velocity.length();
    }

    /** Kinetic energy in joules. */
    public double energy() {
        double v = speed();
        return 0.5 * massGrams / 1000.0 * v * v;
    }

    public void recordTrail() {
        int i = Math.min(trailCount, TRAIL_POINTS - 1) * 3;
        trail[i] = (float) position.x;
        trail[i + 1] = (float) position.y;
        trail[i + 2] = (float) position.u;
        if (trailCount < TRAIL_POINTS) trailCount++;
    }

    /** Back to the state launch expects: alive, no age, nothing ignored, no trail. */
    void reset() {
        alive = true;
        aimChecked = false;
        age = 0;
        traveled = 0;
        aimTarget = null;
        group = null;
        Arrays.fill(ignore, 0, ignoreCount, null);
        ignoreCount = 0;
        trailCount = 0;
    }
}
