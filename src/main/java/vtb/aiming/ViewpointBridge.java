package vtb.aiming;

import java.lang.reflect.Field;

import vtb.BallisticsUnits;
import vtb.Log;
import vtb.V3;

import zombie.characters.IsoPlayer;

/** The link to the optional camera mod, by reflection; its absence is allowed. */
public final class ViewpointBridge {

    /** A capture older than this no longer controls the aim. */
    private static final long FRESH_NANOS = 500_000_000L;

    public static boolean available;
    public static String version = "";

    /** The last captured camera: position (u in metres), unit look vector, flags, owner and time. */
    static final V3 camera = new V3(), look = new V3();
    static boolean thirdPerson, ads;
    private static Object owner;
    private static long capturedNanos;

    private static Class<?> fieldsOf;
    private static Field fX, fY, fZ, fDx, fDy, fDz, fThird, fAds;

    private ViewpointBridge() {
    }

    public static void init() {
        try {
            Class<?> c = Class.forName("viewpoint.Viewpoint", true, ViewpointBridge.class.getClassLoader());
            version = String.valueOf(c.getField("VERSION").get(null));
            available = true;
            Log.info("Viewpoint " + version + " found: camera aiming available.");
        } catch (ReflectiveOperationException | LinkageError e) {
            available = false;
            Log.info("Viewpoint not found (" + e + "): shots use the iso view when the sandbox allows it.");
        }
    }

    /** Keeps the camera pose of a snapshot for aiming the shots of that character. */
    public static void captureCamera(Object viewpoint, Object character) {
        try {
            Class<?> c = viewpoint.getClass();
            if (c != fieldsOf) {
                fX = c.getField("camX");
                fY = c.getField("camY");
                fZ = c.getField("camZ");
                fDx = c.getField("dirX");
                fDy = c.getField("dirY");
                fDz = c.getField("dirZ");
                fThird = c.getField("thirdPerson");
                fAds = c.getField("ads");
                fieldsOf = c;
            }
            camera.set(fX.getFloat(viewpoint), fY.getFloat(viewpoint),
                    BallisticsUnits.levelsToMeters(fZ.getFloat(viewpoint)));
            look.set(fDx.getFloat(viewpoint), fDy.getFloat(viewpoint), fDz.getFloat(viewpoint));
            thirdPerson = fThird.getBoolean(viewpoint);
            ads = fAds.getBoolean(viewpoint);
            owner = character;
            capturedNanos = System.nanoTime();
        } catch (ReflectiveOperationException e) {
            Log.errorOnce("reading the Viewpoint camera", e);
        }
    }

    /** Whether camera aiming is active for this player: a recent capture of its camera. */
    public static boolean controls(IsoPlayer player) {
        return available && player != null && player == owner
                && System.nanoTime() - capturedNanos <= FRESH_NANOS;
    }
}
