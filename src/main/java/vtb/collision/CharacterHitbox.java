package vtb.collision;

import vtb.BallisticsUnits;
import vtb.V3;

import zombie.characters.IsoGameCharacter;

/** Builds a character's hit volumes: one capsule per ragdoll part, standing or lying along its facing. */
public final class CharacterHitbox {

    /** Per ragdoll part 0..10 (standing, metres): side and height of each end (side < 0 is left), radius. */
    private static final double[] PARTS = {
        -0.10, 0.95, 0.10, 0.95, 0.14,     // 0 pelvis
        0, 1.10, 0, 1.36, 0.16,            // 1 chest
        0, 1.62, 0, 1.72, 0.11,            // 2 head
        -0.10, 0.52, -0.10, 0.86, 0.085,   // 3 left thigh
        -0.10, 0.06, -0.10, 0.47, 0.065,   // 4 left calf
        0.10, 0.52, 0.10, 0.86, 0.085,     // 5 right thigh
        0.10, 0.06, 0.10, 0.47, 0.065,     // 6 right calf
        -0.25, 1.14, -0.25, 1.42, 0.055,   // 7 left upper arm
        -0.26, 0.86, -0.25, 1.12, 0.05,    // 8 left forearm
        0.25, 1.14, 0.25, 1.42, 0.055,     // 9 right upper arm
        0.26, 0.86, 0.25, 1.12, 0.05,      // 10 right forearm
    };
    /** A prone body lies with the pelvis over its position, head forward, this high. */
    private static final double PRONE_PIVOT = 0.95, PRONE_HEIGHT = 0.15;

    private final float[] past = new float[4];

    public void build(IsoGameCharacter character, HitVolumes out) {
        build(character, 0L, out);
    }

    /** rewindNanos > 0 places the body where CharacterHistory saw it then (live when it has no record). */
    public void build(IsoGameCharacter character, long rewindNanos, HitVolumes out) {
        double x, y, z, fx, fy;
        if (rewindNanos > 0 && CharacterHistory.sample(character, rewindNanos, past)) {
            x = past[0];
            y = past[1];
            z = past[2];
            fx = Math.cos(past[3]);
            fy = Math.sin(past[3]);
        } else {
            x = character.getX();
            y = character.getY();
            z = character.getZ();
            fx = character.getForwardDirectionX();
            fy = character.getForwardDirectionY();
        }
        double u = z * BallisticsUnits.METERS_PER_LEVEL;
        boolean prone = character.isProne();
        out.count = PARTS.length / 5;
        for (int i = 0; i < out.count; i++) {
            int k = i * 5;
            place(out.a[i], x, y, u, fx, fy, PARTS[k], PARTS[k + 1], prone);
            place(out.b[i], x, y, u, fx, fy, PARTS[k + 2], PARTS[k + 3], prone);
            out.r[i] = PARTS[k + 4];
            out.part[i] = i;
        }
    }

    /** right of facing (fx, fy) is (-fy, fx); prone turns height into distance ahead. */
    private static void place(V3 p, double x, double y, double u, double fx, double fy, double side, double h,
            boolean prone) {
        double ahead = prone ? h - PRONE_PIVOT : 0;
        p.set(x - fy * side + fx * ahead, y + fx * side + fy * ahead, u + (prone ? PRONE_HEIGHT : h));
    }
}
