// Stand-in for the game's networked hit record.
package zombie.network.fields.hit;

import zombie.CombatManager;
import zombie.characters.*;
import zombie.inventory.types.HandWeapon;
import zombie.iso.IsoMovingObject;

public class Hit {
    public byte hitHead;
    public float hitDamage, hitForce, dirX, dirY;

    public void set(float force, float dirX, float dirY) { hitForce = force; this.dirX = dirX; this.dirY = dirY; }

    public void set(float force, float dirX, float dirY, CombatManager.HitData data, boolean ignore, float damage) {
        set(force, dirX, dirY);
        hitHead = data == null ? 0 : data.head;
        hitDamage = damage;
    }

    public void process(IsoGameCharacter attacker, IsoPlayer target, HandWeapon weapon) {
        target.getBodyDamage().DamageFromWeapon(weapon, -1);
        target.setHealth(target.getHealth() - hitDamage);
    }

    public boolean roll(IsoGameCharacter attacker, IsoGameCharacter target, HandWeapon weapon) {
        CombatManager.HitData d = attacker instanceof IsoLivingCharacter l ? getHitData(l, target, weapon) : null;
        if (d != null) hitHead = (byte) ((hitHead & ~7) | d.head);
        return d != null;
    }

    public static CombatManager.HitData getHitData(IsoLivingCharacter attacker, IsoMovingObject target, HandWeapon weapon) {
        return CombatManager.getInstance().calculateHitData(attacker, weapon, target, false);
    }
}
