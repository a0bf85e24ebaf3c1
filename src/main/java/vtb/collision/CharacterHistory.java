package vtb.collision;

import java.util.Arrays;
import java.util.IdentityHashMap;

import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.iso.IsoMovingObject;
import zombie.iso.IsoWorld;

/**
 * Recent character positions, to rewind hit tests to the moment the shooter saw: camera frames
 * shown to a player are noted, and while they are recent every character's position and facing
 * is recorded each tick.
 */
public final class CharacterHistory {

    private static final int SAMPLES = 128, SNAPSHOTS = 32;
    /** Recording runs this long after the last frame; a frame counts as seen this long before a shot. */
    private static final long KEEP = 1_000_000_000L, SEEN = 250_000_000L;
    /** A time this close before the oldest sample still uses it. */
    private static final long NEAR = 50_000_000L;

    /** One character's ring of samples (time, x, y, z levels, facing angle). */
    private static final class Track {
        final long[] t = new long[SAMPLES];
        final float[] x = new float[SAMPLES], y = new float[SAMPLES], z = new float[SAMPLES],
                a = new float[SAMPLES];
        int count, next;
        long seen;
    }

    private static final IdentityHashMap<IsoGameCharacter, Track> tracks = new IdentityHashMap<>();
    private static final long[] snapAt = new long[SNAPSHOTS];
    private static final IsoGameCharacter[] snapBy = new IsoGameCharacter[SNAPSHOTS];
    private static int snapNext;
    private static long lastSnapshot, lastPrune;

    private CharacterHistory() {
    }

    /** A camera frame was shown to this (local) player at nanos. */
    public static void noteSnapshot(long nanos, IsoGameCharacter character) {
        snapAt[snapNext] = nanos;
        snapBy[snapNext] = character;
        snapNext = (snapNext + 1) % SNAPSHOTS;
        lastSnapshot = nanos;
    }

    /** Records every character in the cell at now, while frames were noted within the last second. */
    public static void wanted(long now) {
        IsoWorld w = IsoWorld.instance;
        if (lastSnapshot == 0 || now - lastSnapshot > KEEP || w == null || w.getCell() == null) return;
        for (IsoMovingObject o : w.getCell().getObjectList()) {
            if (!(o instanceof IsoGameCharacter c)) continue;
            Track k = tracks.get(c);
            if (k == null) tracks.put(c, k = new Track());
            int i = k.next;
            k.t[i] = now;
            k.x[i] = c.getX();
            k.y[i] = c.getY();
            k.z[i] = c.getZ();
            k.a[i] = angleOf(c);
            k.next = (i + 1) % SAMPLES;
            if (k.count < SAMPLES) k.count++;
            k.seen = now;
        }
        // characters no longer in the cell are dropped about once a second
        if (now - lastPrune > KEEP) {
            lastPrune = now;
            tracks.values().removeIf(k -> k.seen != now);
        }
    }

    /** The latest frame shown to the shooter at or before the shot, within 0.25 s; 0 when none. */
    public static long seenFor(IsoPlayer shooter, long firedNanos) {
        long best = 0;
        for (int i = 0; i < SNAPSHOTS; i++) {
            long at = snapAt[i];
            if (snapBy[i] == shooter && at <= firedNanos && firedNanos - at <= SEEN && at > best) best = at;
        }
        return best;
    }

    /** x, y, z (levels) and facing angle at nanos, interpolated between records; false when none cover it. */
    public static boolean sample(IsoGameCharacter character, long nanos, float[] out4) {
        Track k = tracks.get(character);
        if (k == null || k.count == 0) return false;
        int newer = -1;
        for (int n = 0; n < k.count; n++) {
            int i = (k.next - 1 - n + 2 * SAMPLES) % SAMPLES;
            if (k.t[i] <= nanos) {
                if (newer < 0) return false;   // after the newest record: live is closer
                float f = (float) (nanos - k.t[i]) / (k.t[newer] - k.t[i]);
                out4[0] = k.x[i] + (k.x[newer] - k.x[i]) * f;
                out4[1] = k.y[i] + (k.y[newer] - k.y[i]) * f;
                out4[2] = k.z[i] + (k.z[newer] - k.z[i]) * f;
                out4[3] = (float) (k.a[i] + angleDelta(k.a[newer], k.a[i]) * f);
                return true;
            }
            newer = i;
        }
        if (k.t[newer] - nanos > NEAR) return false;
        out4[0] = k.x[newer];
        out4[1] = k.y[newer];
        out4[2] = k.z[newer];
        out4[3] = k.a[newer];
        return true;
    }

    /** The facing angle atan2(y, x); NaN without a facing. */
    public static float angleOf(IsoGameCharacter character) {
        float fx = character.getForwardDirectionX(), fy = character.getForwardDirectionY();
        return fx == 0 && fy == 0 ? Float.NaN : (float) Math.atan2(fy, fx);
    }

    /** a - b wrapped to (-pi, pi]. */
    public static double angleDelta(float a, float b) {
        double d = ((double) a - b) % (2 * Math.PI);
        return d > Math.PI ? d - 2 * Math.PI : d <= -Math.PI ? d + 2 * Math.PI : d;
    }

    /** "live", or how far back the rewind goes and how far the character has moved since. */
    public static String describe(IsoGameCharacter character, long rewindNanos, long nowNanos) {
        if (rewindNanos <= 0) return "live";
        String ago = "-" + (nowNanos - rewindNanos) / 1_000_000 + "ms";
        float[] s = new float[4];
        return sample(character, rewindNanos, s)
                ? String.format("%s (moved %.2fm)", ago, Math.hypot(character.getX() - s[0], character.getY() - s[1]))
                : ago + " (no history)";
    }

    public static void clear() {
        tracks.clear();
        Arrays.fill(snapBy, null);
        Arrays.fill(snapAt, 0);
        snapNext = 0;
        lastSnapshot = 0;
        lastPrune = 0;
    }
}
