// Stand-in for the game's networked hit-reaction helper; counts the reactions asked for.
package zombie.characters;

import zombie.inventory.types.HandWeapon;

public class HitReactionNetworkAI {
    public static int reactions;

    public static void calculateHitReactionFromWeapon(IsoGameCharacter attacker, IsoGameCharacter target, HandWeapon weapon) {
        reactions++;
    }
}
