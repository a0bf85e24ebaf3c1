package vtb.projectile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import vtb.weapon.BallisticProfile;

import zombie.characters.IsoPlayer;
import zombie.inventory.types.HandWeapon;
import zombie.iso.IsoMovingObject;
import zombie.network.fields.hit.Hit;
import zombie.network.fields.hit.TracerInfo;

/** One trigger pull: its pellets, the hits per target and the tracers, sent as one packet. */
public final class ShotGroup {

    public long seq;
    public byte shotId;
    public IsoPlayer shooter;
    public HandWeapon weapon;
    public BallisticProfile profile;
    public long firedNanos, seenNanos;
    public boolean test, tracer;

    public int pelletsAlive;
    public int characterHits;
    public boolean xpAwarded, conditionHit;

    public int targetCount;
    public IsoMovingObject[] targets = new IsoMovingObject[2];
    @SuppressWarnings("unchecked")
    public List<Hit>[] hits = new List[2];
    public boolean[] crit = new boolean[2];

    public final List<TracerInfo> tracers = new ArrayList<>();

    /** Adds a hit to the target's list; a target struck by several pellets keeps one list. */
    public void addHit(IsoMovingObject target, Hit hit, boolean critical, boolean helmetFall) {
        int i = 0;
        while (i < targetCount && targets[i] != target) i++;
        if (i == targetCount) {
            if (i == targets.length) {
                targets = Arrays.copyOf(targets, i * 2);
                hits = Arrays.copyOf(hits, i * 2);
                crit = Arrays.copyOf(crit, i * 2);
            }
            if (hits[i] == null) hits[i] = new ArrayList<>(2);
            targets[i] = target;
            crit[i] = false;
            targetCount++;
        }
        hits[i].add(hit);
        crit[i] |= critical;
    }

    public void addTracer(TracerInfo info) {
        tracers.add(info);
    }

    /** True once every launched pellet has finished; a shot that launched none is complete at once. */
    public boolean complete() {
        return pelletsAlive <= 0;
    }

    void reset() {
        shooter = null;
        weapon = null;
        profile = null;
        seq = shotId = 0;
        firedNanos = seenNanos = 0;
        test = tracer = xpAwarded = conditionHit = false;
        pelletsAlive = characterHits = 0;
        for (int i = 0; i < targetCount; i++) {
            targets[i] = null;
            hits[i].clear();
        }
        targetCount = 0;
        tracers.clear();
    }
}
