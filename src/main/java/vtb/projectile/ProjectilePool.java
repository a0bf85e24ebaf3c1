/*
 * Keeps freed rounds and shot groups on two stacks for reuse; push and poll both work at the head,
 * so the most recently freed object is handed out next.
 */
package vtb.projectile;

import java.util.ArrayDeque;

/** Reuses rounds and shot groups; both come back cleared. */
public final class ProjectilePool {

    private final ArrayDeque<BallisticProjectile> rounds = new ArrayDeque<>();
    private final ArrayDeque<ShotGroup> groups = new ArrayDeque<>();

    public BallisticProjectile obtain() {
        BallisticProjectile p = rounds.poll();
        if (p == null) p = new BallisticProjectile();
        p.reset();
        return p;
    }

    public void free(BallisticProjectile p) {
        p.reset();
        // reset sets alive to true for launch, so it is turned off again while the round waits in
        // the pool.
        p.alive = false;
        rounds.push(p);
    }

    public ShotGroup obtainGroup() {
        // Groups are cleared when freed, not here, so a pooled group is already clean.
        ShotGroup g = groups.poll();
        return g != null ? g : new ShotGroup();
    }

    public void freeGroup(ShotGroup g) {
        g.reset();
        groups.push(g);
    }
}
