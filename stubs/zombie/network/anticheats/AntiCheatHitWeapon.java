// Stand-in for the game's weapon-range anti-cheat check.
package zombie.network.anticheats;

import zombie.inventory.types.HandWeapon;

public class AntiCheatHitWeapon {
    public static boolean isDistanceExceeded(HandWeapon weapon, float distance) {
        return distance > weapon.getMaxRange();
    }
}
