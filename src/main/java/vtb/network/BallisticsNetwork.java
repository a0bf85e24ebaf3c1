/*
 * Queues shot groups from the local simulation and turns each finished one into a single PlayerHit
 * packet, in firing order. enqueue appends, and flush, called repeatedly with the projectile pool,
 * sends groups from the head only once they are complete. flush paces real shots to their original
 * firing rhythm and returns each sent group to the pool. finish does the per-shot weapon condition
 * check and, on a client with a local shooter, builds the target list, adds placed items near
 * tracer ends and sends the packet. Totals and a per-second packet rate are kept alongside.
 */
package vtb.network;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import vtb.Log;
import vtb.config.BallisticsConfig;
import vtb.projectile.ProjectilePool;
import vtb.projectile.ShotGroup;

import zombie.CombatManager;
import zombie.characters.IsoPlayer;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.Vector3;
import zombie.network.GameClient;
import zombie.network.PacketTypes;
import zombie.network.fields.hit.Hit;
import zombie.network.fields.hit.TracerInfo;
import zombie.network.packets.INetworkPacket;

public final class BallisticsNetwork {

    /**
     * Groups are kept in enqueue order and only the head is ever sent, so an unfinished group
     * holds back every later one.
     */
    private final ArrayDeque<ShotGroup> pending = new ArrayDeque<>();
    /** Nanotime at which the last real shot was sent. */
    private long lastSendNanos;
    /** Fire time of the last sent real shot; the gap to the next one gives the firing rate. */
    private long lastSentFireNanos;
    /**
     * Scratch list reused for every packet; it is emptied before and after each send.
     */
    private final ArrayList<CombatManager.TargetHitList> targetHits = new ArrayList<>(12);

    public static volatile boolean serverConfirmed;

    public static volatile String serverVersion = "";

    /**
     * Running totals; the statWindow fields hold the packets counted in the current rate window
     * and when that window began.
     */
    public long packetsSent;
    public long shotsSent;
    private long statWindowNanos;
    private long statWindowPackets;
    public double packetsPerSecond;

    private static Method nearestPlacedItem;
    private static boolean nearestResolved;

    /** True while connected as a client to a server that has not been confirmed. */
    public static boolean vanillaRangeOnly() {
        return GameClient.client && !serverConfirmed;
    }

    public void enqueue(ShotGroup group) {
        pending.addLast(group);
    }

    public int pendingCount() {
        return pending.size();
    }

    /**
     * Test groups are excluded because finish never sends them.
     */
    public int pendingRealShots() {
        int shots = 0;
        for (ShotGroup group : pending) {
            if (!group.test) {
                shots++;
            }
        }
        return shots;
    }

    /**
     * Sends finished groups in firing order, stopping at the first unfinished one.
     */
    public void flush(ProjectilePool pool) {
        long now = System.nanoTime();
        while (!pending.isEmpty()) {
            ShotGroup group = pending.peekFirst();
            if (!group.complete()) {
                break;
            }
            // Space real shots out by roughly the gap they were fired with, at most one second.
            if (lastSentFireNanos != 0 && GameClient.client && !group.test) {
                // Example: the previous real shot fired at 0 ms and this one at 100 ms, giving a
                // gap of 90 ms, so the group waits until 90 ms have passed since the last send. A
                // 3 s gap is capped at 1 s. Breaking here also holds back all later groups, which
                // keeps the order.
                long fireGap = (long) ((group.firedNanos - lastSentFireNanos) * 0.9);
                if (fireGap > 0 && now - lastSendNanos < Math.min(fireGap, 1_000_000_000L)) {
                    break;
                }
            }
            // Only real shots move the pacing timestamps, so test groups never delay real ones.
            pending.pollFirst();
            if (!group.test) {
                lastSendNanos = now;
                lastSentFireNanos = group.firedNanos;
            }
            // A failure in finish is logged once and the group is still freed, so one bad shot
            // cannot stall the queue.
            try {
                finish(group);
            } catch (RuntimeException e) {
                Log.errorOnce("finishing a shot", e);
            }
            pool.freeGroup(group);
        }
        // The rate is recomputed once more than a second has passed; for example, 15 packets over
        // 1.5 s gives 10 per second.
        if (now - statWindowNanos > 1_000_000_000L) {
            packetsPerSecond = (statWindowPackets * 1e9) / Math.max(1, now - statWindowNanos);
            statWindowPackets = 0;
            statWindowNanos = now;
        }
    }

    /**
     * Drops queued groups without sending them, returning each to the pool.
     */
    public void clear(ProjectilePool pool) {
        while (!pending.isEmpty()) {
            pool.freeGroup(pending.pollFirst());
        }
    }

    private void finish(ShotGroup group) {
        // Test groups and groups without a shooter or weapon get neither a condition check nor a
        // packet.
        if (group.test || group.shooter == null || group.weapon == null) {
            return;
        }
        // Weapon condition is checked once per shot.
        if (group.conditionHit && !group.weapon.isMelee()) {
            group.weapon.checkSyncItemFields(group.weapon.damageCheck(0, 1.0F, false, true, group.shooter));
        }
        // The condition check above runs wherever finish runs; only a client sending for its own
        // local player goes on to build a packet.
        if (!GameClient.client || !group.shooter.isLocal()) {
            return;
        }
        // One packet per shot: all targets plus the tracer list.
        targetHits.clear();
        if (group.targetCount == 0) {
            // A miss is still sent, with a single empty hit and no target.
            Hit miss = new Hit();
            miss.set(0, 0, 0);
            ArrayList<Hit> misses = new ArrayList<>(1);
            misses.add(miss);
            targetHits.add(new CombatManager.TargetHitList(null, misses));
        } else {
            for (int i = 0; i < group.targetCount; i++) {
                // Copy: the ShotGroup is pooled and reused once it is freed.
                targetHits.add(new CombatManager.TargetHitList(group.targets[i], new ArrayList<>(group.hits[i])));
            }
        }
        addPlacedItemHits(group);
        // The shooter's critical flag is borrowed to carry the first target's crit into the
        // packet. It is restored in finally even if sending throws.
        boolean critSave = group.shooter.isCriticalHit();
        try {
            group.shooter.setCriticalHit(group.targetCount > 0 && group.crit[0]);
            INetworkPacket.send(PacketTypes.PacketType.PlayerHit, group.shooter, group.weapon, targetHits, group.tracers);
            count(1);
            shotsSent++;
            if (BallisticsConfig.debugNetwork) {
                Log.info("net shot #" + group.seq + " targets=" + group.targetCount
                        + " tracers=" + group.tracers.size()
                        + " delay="
                        + String.format("%.0fms", (System.nanoTime() - group.firedNanos) / 1e6));
            }
        } finally {
            group.shooter.setCriticalHit(critSave);
            targetHits.clear();
        }
    }

    /**
     * Adds placed items near each tracer end, found through CombatManager.getNearestPlacedItem
     * looked up by reflection.
     */
    private void addPlacedItemHits(ShotGroup group) {
        // The lookup happens once. nearestResolved is set before trying, so a missing method is
        // reported once and not retried.
        if (!nearestResolved) {
            nearestResolved = true;
            try {
                nearestPlacedItem = CombatManager.class.getDeclaredMethod("getNearestPlacedItem",
                        IsoGridSquare.class, Vector3.class, List.class);
                nearestPlacedItem.setAccessible(true);
            } catch (ReflectiveOperationException | RuntimeException e) {
                Log.warn("CombatManager.getNearestPlacedItem not found (" + e
                        + "); placed items are not shot in multiplayer");
            }
        }
        if (nearestPlacedItem == null) {
            return;
        }
        try {
            for (int i = 0; i < group.tracers.size(); i++) {
                TracerInfo t = group.tracers.get(i);
                IsoGridSquare square = t.getSquare();
                if (square == null) {
                    continue;
                }
                // Called statically with the current target list. Each tracer whose square is
                // known can add one placed item, which gets a single empty hit like a miss.
                if (nearestPlacedItem.invoke(null, square,
                        new Vector3(t.endX, t.endY, t.endZ), targetHits) instanceof IsoObject placed) {
                    Hit item = new Hit();
                    item.set(0, 0, 0);
                    ArrayList<Hit> itemHits = new ArrayList<>(1);
                    itemHits.add(item);
                    targetHits.add(new CombatManager.TargetHitList(placed, itemHits));
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.errorOnce("placed item hits", e);
            // Any failure drops the method, which turns off placed-item hits for all later shots.
            nearestPlacedItem = null;
        }
    }

    private void count(int packets) {
        packetsSent += packets;
        statWindowPackets += packets;
    }

    public static byte currentShotId(IsoPlayer player) {
        return 0;
    }
}
