package vtb.weapon;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import vtb.config.BallisticsConfig;

import zombie.inventory.types.HandWeapon;

/**
 * The ballistic profile of a weapon: a base from its ammo's category, then the registered
 * ammo override, then the registered weapon override.
 */
public final class WeaponBallisticsResolver {

    private static final Map<String, ProfileOverride> WEAPONS = new ConcurrentHashMap<>();
    private static final Map<String, ProfileOverride> AMMO = new ConcurrentHashMap<>();

    private WeaponBallisticsResolver() {
    }

    public static BallisticProfile resolve(HandWeapon weapon) {
        String ammo = weapon.getAmmoType();
        BallisticProfile p = base(ammo == null ? "" : ammo.toLowerCase(Locale.ROOT));
        ProfileOverride o = ammo == null ? null : AMMO.get(ammo);
        if (o != null) o.applyTo(p);
        o = WEAPONS.get(weapon.getFullType());
        if (o != null) o.applyTo(p);
        return p;
    }

    /** The profile of an ammo category; anything not a shell or a rifle round is a pistol round. */
    private static BallisticProfile base(String ammo) {
        BallisticProfile p = new BallisticProfile();   // pistol: 9 mm class, 360 m/s, 8 g
        if (ammo.contains("shell")) {
            p.category = "shotgun";   // 00 buckshot
            p.muzzleVelocity = 400;
            p.massGrams = 3.5;
            p.drag = 0.004;
            p.pelletCount = 9;
            p.pelletSpreadDeg = 2.5;
        } else if (ammo.contains("223") || ammo.contains("556") || ammo.contains("308")
                || ammo.contains("762") || ammo.contains("rifle")) {
            p.category = "rifle";
            p.muzzleVelocity = 850;
            p.massGrams = 9.5;
            p.drag = 0.001;
            p.penetration = 2;
        }
        return p;
    }

    /**
     * The vanilla range when {@code vanillaRangeOnly}, else how far a round flies in its lifetime
     * under quadratic drag (at least the vanilla range). Tiles.
     */
    public static double maxDistance(HandWeapon weapon, BallisticProfile profile, boolean vanillaRangeOnly) {
        double vanilla = weapon.getMaxRange();
        if (vanillaRangeOnly) return vanilla;
        double v0 = profile.muzzleVelocity * BallisticsConfig.velocityScale;
        double k = profile.drag * BallisticsConfig.dragScale;
        double t = profile.lifetime > 0 ? profile.lifetime : BallisticsConfig.projectileLifetime;
        return Math.max(vanilla, k > 0 ? Math.log1p(k * v0 * t) / k : v0 * t);
    }

    public static double serverMaxDistance(HandWeapon weapon) {
        return maxDistance(weapon, resolve(weapon), false);
    }

    public static String ammoKey(HandWeapon weapon) {
        String ammo = weapon.getAmmoType();
        return ammo == null ? "none" : ammo;
    }

    public static int overrideCount() {
        return WEAPONS.size() + AMMO.size();
    }

    /** Registers (or extends: the new values go over the earlier ones) a weapon's override. */
    public static void registerWeapon(String fullType, ProfileOverride override) {
        WEAPONS.merge(fullType, override, ProfileOverride::extend);
    }

    public static void registerAmmo(String ammoType, ProfileOverride override) {
        AMMO.merge(ammoType, override, ProfileOverride::extend);
    }
}
