// Stand-in for the game's per-character body damage: wounds per body part.
package zombie.characters.BodyDamage;

import zombie.characters.IsoGameCharacter;
import zombie.core.random.Rand;
import zombie.inventory.types.HandWeapon;

public class BodyDamage {
    private final IsoGameCharacter parent;
    public final int[] wounds = new int[17];
    private int lastWoundPart = -1;

    public BodyDamage(IsoGameCharacter parent) { this.parent = parent; }

    public IsoGameCharacter getParentChar() { return parent; }
    public int getLastWoundPart() { return lastWoundPart; }

    public void DamageFromWeapon(HandWeapon weapon, int part) {
        if (part < 0 || part >= wounds.length) part = Rand.Next(wounds.length);
        wounds[part]++;
        lastWoundPart = part;
    }
}
