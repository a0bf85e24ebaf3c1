package vtb.weapon;

/** How a weapon's round flies and hits. */
public final class BallisticProfile {

    public String category = "pistol";
    /** m/s */
    public double muzzleVelocity = 360;
    public double gravityScale = 1;
    /** Quadratic drag per metre. */
    public double drag = 0.002;
    public int pelletCount = 1;
    public double pelletSpreadDeg;
    /** Seconds of flight; 0 uses the sandbox lifetime. */
    public double lifetime;
    public double damageMultiplier = 1;
    public double massGrams = 8;
    /** Characters a round may pass through. */
    public int penetration;
    public boolean tracer;

    /** Kinetic energy in joules of one round at the given speed. */
    public double energy(double speed) {
        return 0.5 * massGrams / 1000.0 * speed * speed;
    }

    @Override
    public String toString() {
        return String.format("%s %.0fm/s %.1fg drag=%.4f pellets=%d%s pen=%d dmg x%.2f%s",
                category, muzzleVelocity, massGrams, drag, pelletCount,
                pelletCount > 1 ? String.format(" (%.1fdeg)", pelletSpreadDeg) : "", penetration,
                damageMultiplier, tracer ? " tracer" : "");
    }
}
