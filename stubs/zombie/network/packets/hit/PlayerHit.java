// Stand-in for the game's player-hit packet base: shooter, weapon, target and hits.
package zombie.network.packets.hit;

import java.util.*;
import zombie.characters.IsoPlayer;
import zombie.inventory.types.HandWeapon;
import zombie.iso.IsoMovingObject;
import zombie.network.anticheats.AntiCheatHitLongDistance;
import zombie.network.fields.hit.Hit;

public abstract class PlayerHit implements AntiCheatHitLongDistance.IAntiCheat {
    protected final IsoPlayer player;
    protected final HandWeapon weapon;
    protected final IsoMovingObject target;
    public final List<Hit> hits = new ArrayList<>();

    protected PlayerHit(IsoPlayer player, HandWeapon weapon, IsoMovingObject target) {
        this.player = player; this.weapon = weapon; this.target = target;
    }

    public IsoPlayer getPlayer() { return player; }
    public HandWeapon getHandWeapon() { return weapon; }
    public IsoMovingObject getTarget() { return target; }

    public float getDistance() { return player == null || target == null ? 0f : (float) Math.sqrt(player.DistToSquared(target)); }

    public abstract boolean isConsistent(Object connection);
}
