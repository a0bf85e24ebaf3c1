// Stand-in for the game's body part enum (index order matters).
package zombie.characters.BodyDamage;

public enum BodyPartType {
    Hand_L, Hand_R, ForeArm_L, ForeArm_R, UpperArm_L, UpperArm_R, Torso_Upper, Torso_Lower, Head, Neck, Groin,
    UpperLeg_L, UpperLeg_R, LowerLeg_L, LowerLeg_R, Foot_L, Foot_R;

    public static BodyPartType FromIndex(int i) { return i >= 0 && i < values().length ? values()[i] : null; }
}
