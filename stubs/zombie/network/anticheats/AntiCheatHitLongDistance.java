// Stand-in for the game's long-distance hit anti-cheat check.
package zombie.network.anticheats;

import zombie.inventory.types.HandWeapon;
import zombie.network.packets.hit.PlayerHit;

public class AntiCheatHitLongDistance {
    public interface IAntiCheat { float getDistance(); }

    public static String validate(PlayerHit packet) {
        HandWeapon weapon = packet.getHandWeapon();
        float distance = packet.getDistance();
        return weapon != null && distance > weapon.getMaxRange() ? "distance=" + distance : null;
    }
}
