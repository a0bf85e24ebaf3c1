package vtb;

import me.zed_0xff.zombie_buddy.Patch;

import zombie.CombatManager;

/**
 * ZombieBuddy {@code @Patch} hooks that forward wound and hit data to {@link Hooks}.
 */
public final class WoundPatches {

    /** Passes the receiver and the wound area argument of {@code BodyDamage.DamageFromWeapon} to {@link Hooks}. */
    @Patch(className = "zombie.characters.BodyDamage.BodyDamage", methodName = "DamageFromWeapon")
    public static class DamageFromWeapon {
        @Patch.OnEnter
        public static void enter(@Patch.This Object bodyDamage, @Patch.Argument(value = 1, readOnly = false) int part) {
            part = Hooks.woundPart(bodyDamage, part);
        }
    }

    /** Reports entry to and exit from {@code Hit.process} to {@link Hooks}. */
    @Patch(className = "zombie.network.fields.hit.Hit", methodName = "process")
    public static class HitProcess {
        @Patch.OnEnter
        public static void enter(@Patch.This Object packet, @Patch.Argument(1) Object target,
                                 @Patch.Argument(2) Object playerId) {
            Hooks.hitProcessEnter(packet, target);
        }

        /**
         * With onThrowable set, this exit also runs when process throws, so every enter is matched
         * by an exit.
         */
        @Patch.OnExit(onThrowable = Throwable.class)
        public static void exit(@Patch.Argument(2) Object playerId) {
            Hooks.hitProcessExit();
        }
    }

    /** Reports entry to and exit from {@code Hit.roll} to {@link Hooks}. */
    @Patch(className = "zombie.network.fields.hit.Hit", methodName = "roll")
    public static class HitRoll {
        @Patch.OnEnter
        public static void enter(@Patch.This Object hit, @Patch.Argument(2) Object weapon) {
            Hooks.hitRollEnter(hit, weapon);
        }

        /**
         * With onThrowable set, this exit also runs when roll throws, so every enter is matched by
         * an exit.
         */
        @Patch.OnExit(onThrowable = Throwable.class)
        public static void exit(@Patch.Argument(2) Object weapon) {
            Hooks.hitRollExit();
        }
    }

    /** Hands the hit data returned by {@code Hit.getHitData} to {@link Hooks}. */
    @Patch(className = "zombie.network.fields.hit.Hit", methodName = "getHitData")
    public static class HitData {
        /**
         * This runs after getHitData returns, so Hooks receives the method's result along with its
         * three arguments.
         */
        @Patch.OnExit
        public static void exit(@Patch.Argument(0) Object attacker, @Patch.Argument(1) Object target,
                                @Patch.Argument(2) Object weapon, @Patch.Return(readOnly = false) CombatManager.HitData hitData) {
            hitData = Hooks.hitDataRolled(attacker, target, weapon, hitData);
        }
    }

    /** Reports the result of {@code CombatManager.processHit} for the recipient to {@link Hooks}. */
    @Patch(className = "zombie.CombatManager", methodName = "processHit")
    public static class ProcessHit {
        /**
         * Argument index 2 of processHit is taken as the recipient, and the returned value as the
         * hit location.
         */
        @Patch.OnExit
        public static void exit(@Patch.Argument(2) Object recipient,
                                @Patch.Return(readOnly = false) int hitLocation) {
            hitLocation = Hooks.processedHitPart(recipient, hitLocation);
        }
    }

    private WoundPatches() {
    }
}
