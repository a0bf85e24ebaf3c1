package vtb.combat;

/** Names of ragdoll parts and vanilla hit locations for log lines. */
public final class HitLocation {

    private static final String[] PARTS = {"pelvis", "chest", "head", "left thigh", "left calf", "right thigh",
        "right calf", "left upper arm", "left forearm", "right upper arm", "right forearm"};

    private HitLocation() {
    }

    /** The ragdoll part's name; "none" for -1. */
    public static String of(int ragdollPart) {
        return ragdollPart >= 0 && ragdollPart < PARTS.length ? PARTS[ragdollPart] : "none";
    }

    /** A vanilla hit location: 0 and 1 torso, 2 head, 3 and above legs. */
    public static String partName(int hitLocation) {
        return hitLocation < 0 ? "none" : hitLocation < 2 ? "torso" : hitLocation == 2 ? "head" : "legs";
    }
}
