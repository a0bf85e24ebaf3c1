package vtb.aiming;

import vtb.weapon.BallisticProfile;

/** Shot spread: a base by view mode plus recoil bloom that decays with real time. */
public final class Spread {

    /** Base sigma by mode, radians. */
    static final double ADS = 0.0005, FIRST_PERSON = 0.0015, THIRD_PERSON = 0.0025, ISO = 0.004;
    /** Bloom per joule of muzzle energy, its ceiling (radians) and its half-life (seconds). */
    private static final double PER_JOULE = 4e-6, MAX_BLOOM = 0.015, HALF_LIFE = 0.25;

    private static double bloom;
    private static long bloomNanos;

    private Spread() {
    }

    /** The base sigma for a view mode. */
    static double base(boolean viewpoint, boolean thirdPerson, boolean ads) {
        return !viewpoint ? ISO : thirdPerson ? THIRD_PERSON : ads ? ADS : FIRST_PERSON;
    }

    /** The current bloom, radians, decayed to now. */
    public static double bloom() {
        long now = System.nanoTime();
        bloom *= Math.pow(0.5, (now - bloomNanos) / 1e9 / HALF_LIFE);
        bloomNanos = now;
        return bloom;
    }

    /** After a real shot: recoil bloom growing with the round's muzzle energy. */
    public static void addBloom(BallisticProfile profile) {
        bloom = Math.min(MAX_BLOOM, bloom() + PER_JOULE * profile.energy(profile.muzzleVelocity));
    }
}
