package vtb.api;

import java.util.concurrent.CopyOnWriteArrayList;

import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.inventory.types.HandWeapon;

/**
 * Projectile impacts on characters, for listener mods. A listener is called after the damage with
 * the impact (damage applied, whether the target died) and the outcome code of
 * {@code DamageBridge.hitCharacter}.
 */
public final class ImpactEvents {

    /** Registered by another mod through {@link #addListener}. */
    public interface Listener {
        void onImpact(Impact impact, int outcome);

        /** True to have hits on zombies carry the body part type in multiplayer. */
        default boolean wantsZombieParts() {
            return false;
        }
    }

    private static final CopyOnWriteArrayList<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    // The impact whose damage is being applied on this thread, null outside the damage call.
    private static final ThreadLocal<Impact> CURRENT = new ThreadLocal<>();

    /** One impact on a character. */
    public static final class Impact {
        public IsoPlayer shooter;
        public IsoGameCharacter target;
        public HandWeapon weapon;
        public long shotSeq;
        public int pelletCount, ragdollPart, bodyPartType;
        public double speedRatio;
        public boolean pierced;
        public float damageRolled, damageApplied;
        public boolean killed;
        public double massGrams;
        public String category;
        public int penetrationBudget;
        public double energyJoules;
        public int pellet;
        public double speed, muzzleSpeed, dirX, dirY, dirU;
        public boolean penetrates;
        public double hitX, hitY, hitU;
        public boolean hasCapsuleExit;
        public double capsuleExitX, capsuleExitY, capsuleExitU;
    }

    private ImpactEvents() {
    }

    public static void addListener(Listener listener) {
        LISTENERS.addIfAbsent(listener);
    }

    public static void removeListener(Listener listener) {
        LISTENERS.remove(listener);
    }

    public static boolean hasListeners() {
        return !LISTENERS.isEmpty();
    }

    public static Impact begin() {
        return new Impact();
    }

    /** The impact being applied, readable by a listener during the damage call; else null. */
    public static Impact current() {
        return CURRENT.get();
    }

    public static void applying(Impact impact) {
        CURRENT.set(impact);
    }

    public static void applied() {
        CURRENT.remove();
    }

    /** Calls every listener. */
    public static void fire(Impact impact, int outcome) {
        for (Listener listener : LISTENERS) listener.onImpact(impact, outcome);
    }

    public static boolean zombiePartEncodingRequested() {
        for (Listener listener : LISTENERS) {
            if (listener.wantsZombieParts()) return true;
        }
        return false;
    }
}
