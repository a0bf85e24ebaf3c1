package vtb.aiming;

import vtb.BallisticsUnits;
import vtb.V3;

import zombie.characters.IsoPlayer;

/** Places the muzzle and names where its position came from. */
public final class MuzzleResolver {

    /** Just ahead of the camera (first person and sights). */
    public static final int CAMERA = 1;
    /** From the shooter's body (third person and iso view). */
    public static final int BODY = 2;

    /** Muzzle height over the shooter's level, and how far ahead of the body or camera it sits, metres. */
    static final double HEIGHT = 1.4, BODY_REACH = 0.4, CAMERA_REACH = 0.25;

    private MuzzleResolver() {
    }

    /** Writes the muzzle to out: ahead of the camera along look, or from the body along the facing (fx, fy). */
    static int resolve(IsoPlayer shooter, boolean fromCamera, V3 camera, V3 look, double fx, double fy, V3 out) {
        if (fromCamera) {
            out.set(camera.x + look.x * CAMERA_REACH, camera.y + look.y * CAMERA_REACH,
                    camera.u + look.u * CAMERA_REACH);
            return CAMERA;
        }
        out.set(shooter.getX() + fx * BODY_REACH, shooter.getY() + fy * BODY_REACH,
                BallisticsUnits.levelsToMeters(shooter.getZ()) + HEIGHT);
        return BODY;
    }

    public static String sourceName(int source) {
        return switch (source) {
            case CAMERA -> "camera";
            case BODY -> "body";
            default -> "none";
        };
    }
}
