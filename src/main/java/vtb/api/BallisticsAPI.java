package vtb.api;

import java.util.ArrayList;
import java.util.Map;

import vtb.V3;
import vtb.config.BallisticsConfig;
import vtb.network.BallisticsNetwork;
import vtb.projectile.BallisticProjectile;
import vtb.projectile.BallisticsManager;
import vtb.weapon.BallisticProfile;
import vtb.weapon.ProfileOverride;
import vtb.weapon.WeaponBallisticsResolver;

import zombie.characters.IsoPlayer;
import zombie.inventory.types.HandWeapon;

/**
 * Public mod-facing surface of the ballistics core.
 */
public final class BallisticsAPI {

    /**
     * Version string reported to other mods; unrelated to the zero and filter state below.
     */
    public static final String VERSION = "1.4.8";

    private BallisticsAPI() {
    }

    /**
     * The ballistic profile resolved for {@code weapon}.
     */
    public static BallisticProfile getWeaponProfile(HandWeapon weapon) {
        return WeaponBallisticsResolver.resolve(weapon);
    }

    /** Registers (or extends) a weapon ballistic profile. */
    public static void registerWeaponProfile(String fullType, Map<String, Object> overrides) {
        WeaponBallisticsResolver.registerWeapon(fullType, ProfileOverride.fromMap(overrides));
    }

    /** Registers (or extends) an ammo ballistic profile. */
    public static void registerAmmoProfile(String fullType, Map<String, Object> overrides) {
        WeaponBallisticsResolver.registerAmmo(fullType, ProfileOverride.fromMap(overrides));
    }

    /**
     * Fires a shot from {@code player} with {@code weapon}. Returns {@code true} when a shot
     * was spawned, {@code false} when either argument is null, the player is not local, or
     * no shot could be spawned.
     */
    public static boolean fireProjectile(IsoPlayer player, HandWeapon weapon) {
        // Only a local player may fire through this entry point; remote players and null arguments
        // return false without touching the manager.
        if ((player == null) || (weapon == null) || !player.isLocalPlayer()) {
            return false;
        }

        return BallisticsManager.INSTANCE.spawnShot(player, weapon, false) != null;
    }

    /** The zero distance set through this API, in tiles. -1 means "use the sandbox value". */
    private static double zeroOverride = -1.0;
    private static double sandboxZero = 0.0;

    /** The zero distance shots converge at, in tiles: the override if set, else the configured value. */
    public static double getCurrentZero() {
        // An override of 0.0 counts as set, since only negatives mean unset.
        return zeroOverride >= 0.0 ? zeroOverride : BallisticsConfig.zeroDistance;
    }

    /**
     * Sets the crosshair zero distance for all subsequent shots, capped at 1000 tiles. Pass a
     * negative value to go back to the sandbox option.
     */
    public static void setCurrentZero(double tiles) {
        // Any negative input collapses to the -1 sentinel; larger values are clamped, so 1500
        // becomes 1000.
        zeroOverride = tiles < 0.0 ? -1.0 : Math.min(1000.0, tiles);
        // Writes through to the config so code reading BallisticsConfig.zeroDistance sees the
        // override. Clearing restores sandboxZero, which stays 0.0 until reapplyZero has captured
        // a value.
        BallisticsConfig.zeroDistance = (zeroOverride >= 0.0) ? zeroOverride : sandboxZero;
    }

    /** Remembers the current sandbox zero and re-applies the override on top of it, if one is set. */
    public static void reapplyZero() {
        // Captures whatever the config holds now, so call this after the sandbox value is loaded
        // and before an override is reapplied.
        sandboxZero = BallisticsConfig.zeroDistance;
        if (zeroOverride >= 0.0) {
            BallisticsConfig.zeroDistance = zeroOverride;
        }
    }

    /** True unless shots are restricted to vanilla range. */
    public static boolean fullRange() {
        return !BallisticsNetwork.vanillaRangeOnly();
    }

    /**
     * Installs the body-part filter for projectile hits. Set to null to clear.
     */
    public static void setBodyPartFilter(BodyPartFilter filter) {
        bodyPartFilter = filter;
    }

    public static BodyPartFilter getBodyPartFilter() {
        return bodyPartFilter;
    }

    /**
     * Volatile so a filter installed on one thread is seen by threads reading it later.
     */
    private static volatile BodyPartFilter bodyPartFilter;

    /** Number of bullets currently in flight. */
    public static int activeProjectiles() {
        return BallisticsManager.INSTANCE.activeCount();
    }

    /**
     * Fills {@code out} with the world positions of in-flight bullets and returns the count
     * written. Empty slots are filled with new vectors; existing ones are reused.
     */
    public static int projectilePositions(V3[] out) {
        ArrayList<BallisticProjectile> active = BallisticsManager.INSTANCE.activeProjectiles();
        // Writes no more than the caller's array holds; bullets beyond out.length are dropped and
        // slots past count keep their old contents.
        int count = Math.min(out.length, active.size());

        for (int i = 0; i < count; i++) {
            // Caller-owned vectors are reused so repeated polling allocates only for empty slots.
            if (out[i] == null) {
                out[i] = new V3();
            }

            out[i].set(active.get(i).position);
        }

        return count;
    }
}
