package vtb.aiming;

import vtb.V3;

import zombie.characters.IsoGameCharacter;

/** Where one shot starts and goes, as solved by {@link AimProvider}. */
public final class AimSolution {

    /** Launch direction before spread (unit). */
    public final V3 direction = new V3();
    /** Spread of the shot, radians (one sigma). */
    public double sigma;
    public final V3 muzzle = new V3();
    public final V3 camera = new V3();
    public final V3 aimPoint = new V3();
    /** The barrel direction (what physically launches). */
    public final V3 barrel = new V3();
    /** The muzzle is already inside a wall; the round is spent at blockPoint. */
    public boolean muzzleBlocked;
    public final V3 blockPoint = new V3();
    /** False when the aim ray reached max range. */
    public boolean aimHit;
    /** 1 world, 2 character, 3 vehicle. */
    public int aimKind;
    public IsoGameCharacter aimCharacter;
    /** Ragdoll part under the crosshair, -1 none. */
    public int aimPart;
    /** Elevation added for the zero, radians, and the zero distance it was solved for. */
    public double zeroAngle;
    public double zeroDistance;
    public int muzzleSource;
    public boolean viewpoint, thirdPerson, adsSight;
}
