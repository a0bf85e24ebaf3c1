package vtb;

import me.zed_0xff.zombie_buddy.Patch;

/**
 * ZombieBuddy patches on {@code zombie.CombatManager}. Each patch only
 * forwards to the matching hook in {@link Hooks}.
 */
public final class ClientPatches {

    /**
     * Only the attacker and the weapon are read here; Hooks keeps the per-attack state
     * between the enter and exit calls.
     */
    @Patch(className = "zombie.CombatManager", methodName = "attackCollisionCheck")
    public static class AttackCollisionCheck {
        @Patch.OnEnter
        public static void enter(@Patch.Argument(0) Object attacker,
                                 @Patch.Argument(1) Object weapon) {
            Hooks.attackEnter(attacker, weapon);
        }

        /**
         * Runs even when attackCollisionCheck throws, so the claim taken on enter is always
         * released.
         */
        @Patch.OnExit(onThrowable = Throwable.class)
        public static void exit(@Patch.Argument(0) Object attacker) {
            Hooks.attackExit(attacker);
        }
    }

    @Patch(className = "zombie.CombatManager", methodName = "calculateHitInfoList")
    public static class CalculateHitInfoList {
        @Patch.OnExit
        public static void exit(@Patch.Argument(0) Object attacker) {
            Hooks.hitListBuilt(attacker);
        }
    }

    @Patch(className = "zombie.CombatManager", methodName = "addTracerEffect")
    public static class AddTracerEffect {
        /**
         * Returning true skips the vanilla method body; false lets it run as normal.
         */
        @Patch.OnEnter(skipOn = true)
        public static boolean enter() {
            return Hooks.skipVanillaTracer();
        }
    }

    @Patch(className = "zombie.CombatManager", methodName = "CheckObjectHit")
    public static class CheckObjectHit {
        @Patch.OnEnter(skipOn = true)
        public static boolean enter() {
            return Hooks.skipAdjacentObjectHit();
        }
    }

    @Patch(className = "zombie.CombatManager", methodName = "addPlacedItemHits")
    public static class EmptyInstantHitPacket {
        @Patch.OnEnter(skipOn = true)
        public static boolean enter(@Patch.Argument(0) Object packet) {
            return Hooks.emptyInstantHitPacket(packet);
        }
    }

    /**
     * Runs every frame; the first call is what proves to Hooks that the patches were applied.
     */
    @Patch(className = "zombie.CombatManager", methodName = "update")
    public static class Update {
        @Patch.OnExit
        public static void exit() {
            Hooks.combatUpdate();
        }
    }

    private ClientPatches() {
    }
}
