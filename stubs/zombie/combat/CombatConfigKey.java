// Stand-in for the game's combat tuning keys.
package zombie.combat;

public enum CombatConfigKey { PIERCING_BULLET_DAMAGE_REDUCTION, HEAD_HIT_DAMAGE_SPLIT_MODIFIER, LEG_HIT_DAMAGE_SPLIT_MODIFIER }
