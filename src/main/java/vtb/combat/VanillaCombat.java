package vtb.combat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import vtb.Log;

import zombie.CombatManager;
import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.inventory.types.HandWeapon;

/**
 * The game's combat steps the mod reuses. CombatManager's non-public members are looked up once by
 * reflection; a missing member turns off only the step that needs it.
 */
public final class VanillaCombat {

    /** True once the game's object-hit state can be cleared; without it no attack is simulated. */
    public static boolean objectHitControl;

    private static Field objectHitList;
    private static Method processHit;
    private static Method locationDamage;
    private static boolean resolved;

    private VanillaCombat() {
    }

    public static void init() {
        resolve();
        objectHitControl = objectHitList != null;
    }

    private static void resolve() {
        if (resolved) return;
        // Marked first so a missing member is looked up and reported only once.
        resolved = true;
        Class<CombatManager> c = CombatManager.class;
        try {
            objectHitList = c.getDeclaredField("objectHitList");
            objectHitList.setAccessible(true);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.warn("CombatManager.objectHitList not found (" + e + "); firearm shots use vanilla combat");
        }
        try {
            processHit = c.getDeclaredMethod("processHit", HandWeapon.class, IsoPlayer.class,
                    IsoGameCharacter.class, int.class);
            processHit.setAccessible(true);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.warn("CombatManager.processHit(location) not found (" + e + "); vanilla picks the hit location");
        }
        // Optional: without it the config split modifiers are used.
        try {
            locationDamage = c.getDeclaredMethod("applyRangeHitLocationDamage", IsoGameCharacter.class,
                    HandWeapon.class, int.class, float.class);
            locationDamage.setAccessible(true);
        } catch (ReflectiveOperationException | RuntimeException e) {
            locationDamage = null;
        }
    }

    /** Clears the objects vanilla's attack collected; true when done, so its own object hit is skipped. */
    public static boolean clearObjectHitState() {
        resolve();
        if (objectHitList == null) return false;
        try {
            ((List<?>) objectHitList.get(CombatManager.getInstance())).clear();
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.errorOnce("clearing vanilla object hits", e);
            return false;
        }
    }

    /** Runs the game's hit processing with the struck ragdoll part as the location; false when it cannot. */
    public static boolean processTargetedHit(HandWeapon weapon, IsoPlayer player, IsoGameCharacter character,
            int ragdollPart) {
        resolve();
        if (processHit == null) return false;
        try {
            processHit.invoke(CombatManager.getInstance(), weapon, player, character, ragdollPart);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.errorOnce("targeted hit processing", e);
            return false;
        }
    }

    /** The damage after the game's location-specific ranged damage, or NaN when none applies. */
    public static float applyRangeHitLocationDamage(IsoGameCharacter character, HandWeapon weapon, int hitLocation,
            float damage) {
        resolve();
        if (locationDamage == null) return Float.NaN;
        try {
            return ((Number) locationDamage.invoke(CombatManager.getInstance(), character, weapon, hitLocation,
                    damage)).floatValue();
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.errorOnce("location damage", e);
            return Float.NaN;
        }
    }

    /** Tells the zombie's hit sound whether the hit killed (1) or only hit (0). */
    public static void setParameterCharacterHitResult(IsoPlayer player, IsoZombie zombie, long sound) {
        if (zombie != null && sound != 0) {
            zombie.getEmitter().setParameterValueByName(sound, "CharacterHitResult", zombie.isDead() ? 1f : 0f);
        }
    }
}
