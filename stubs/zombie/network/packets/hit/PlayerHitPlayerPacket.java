// Stand-in for the game's player-hits-player packet.
package zombie.network.packets.hit;

import zombie.characters.IsoPlayer;
import zombie.inventory.types.HandWeapon;

public class PlayerHitPlayerPacket extends PlayerHit {
    public PlayerHitPlayerPacket(IsoPlayer player, HandWeapon weapon, IsoPlayer target) { super(player, weapon, target); }

    public boolean isConsistent(Object connection) { return player != null && weapon != null && target instanceof IsoPlayer; }
}
