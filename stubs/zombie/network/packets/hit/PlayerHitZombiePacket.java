// Stand-in for the game's player-hits-zombie packet.
package zombie.network.packets.hit;

import zombie.characters.*;
import zombie.inventory.types.HandWeapon;

public class PlayerHitZombiePacket extends PlayerHit {
    public PlayerHitZombiePacket(IsoPlayer player, HandWeapon weapon, IsoZombie target) { super(player, weapon, target); }

    public boolean isConsistent(Object connection) { return player != null && weapon != null && target instanceof IsoZombie; }
}
