package vtb.api;

import zombie.characters.IsoGameCharacter;

/** Lets another mod choose the body part a projectile wounds; installed through BallisticsAPI.setBodyPartFilter. */
public interface BodyPartFilter {

    /** The body part type (0..16) to wound, given the struck ragdoll part and the type the hitbox chose. */
    int bodyPartType(IsoGameCharacter target, int ragdollPart, int bodyPartType);
}
