package vtb;

import me.zed_0xff.zombie_buddy.Patch;

/**
 * ZombieBuddy patches on the server's hit checks. Each patch only forwards to the matching hook
 * in {@link Hooks} and replaces the check's result with the hook's.
 */
public final class ServerPatches {

    @Patch(className = "zombie.network.anticheats.AntiCheatHitWeapon", methodName = "isDistanceExceeded")
    public static class WeaponDistance {
        @Patch.OnExit
        public static void exit(@Patch.Argument(0) Object handWeapon, @Patch.Argument(1) float distance,
                                @Patch.Return(readOnly = false) boolean exceeded) {
            exceeded = Hooks.widenWeaponDistance(handWeapon, distance, exceeded);
        }
    }

    @Patch(className = "zombie.network.anticheats.AntiCheatHitLongDistance", methodName = "validate")
    public static class LongDistance {
        @Patch.OnExit
        public static void exit(@Patch.Argument(0) Object packet, @Patch.Return(readOnly = false) String report) {
            report = Hooks.widenLongDistance(packet, report);
        }
    }

    @Patch(className = "zombie.network.packets.hit.PlayerHitZombiePacket", methodName = "isConsistent")
    public static class ZombieHitCheck {
        @Patch.OnExit
        public static void exit(@Patch.This Object packet, @Patch.Return(readOnly = false) boolean valid) {
            valid = Hooks.validateHit(packet, valid);
        }
    }

    @Patch(className = "zombie.network.packets.hit.PlayerHitPlayerPacket", methodName = "isConsistent")
    public static class PlayerHitCheck {
        @Patch.OnExit
        public static void exit(@Patch.This Object packet, @Patch.Return(readOnly = false) boolean valid) {
            valid = Hooks.validateHit(packet, valid);
        }
    }

    private ServerPatches() {
    }
}
