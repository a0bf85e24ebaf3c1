package vtb.aiming;

import java.lang.reflect.Field;

import vtb.Log;
import vtb.projectile.BallisticsManager;

import zombie.characters.IsoPlayer;

/** The crosshair ring and reticle while the mod owns the aim. */
public final class CrosshairOverride {

    /** The player's ring size factor (0.1..1.5, set by VTB_ringSize). */
    public static double ringScale = 1.0;
    /** Ring radius (the shot's spread sigma, radians, times ringScale) and whether the mod owns the aim, as of the last frame. */
    static double ring;
    static boolean owned;

    private static Class<?> ringOf;
    private static Field fRing;

    private CrosshairOverride() {
    }

    /** Whether this shooter's shot with this weapon is simulated while camera aiming controls it. */
    public static boolean ownsAim(Object shooter, Object weapon) {
        return shooter instanceof IsoPlayer p && ViewpointBridge.controls(p)
                && BallisticsManager.INSTANCE.wouldSimulate(shooter, weapon);
    }

    /** Once a frame: whether the mod owns the local player's aim, and the ring from the spread now. */
    public static void frame() {
        IsoPlayer p = IsoPlayer.players[0];
        owned = p != null && ownsAim(p, p.getPrimaryHandItem());
        ring = (Spread.base(true, ViewpointBridge.thirdPerson, ViewpointBridge.ads) + Spread.bloom()) * ringScale;
    }

    /** While the mod owns the aim, writes its ring into the reticle and shows it; else vanilla decides. */
    public static boolean reticle(Object context, boolean vanillaResult) {
        if (!owned) return vanillaResult;
        try {
            Class<?> c = context.getClass();
            if (c != ringOf) {
                fRing = c.getField("ring");
                ringOf = c;
            }
            fRing.setFloat(context, (float) ring);
            return true;
        } catch (ReflectiveOperationException e) {
            Log.errorOnce("writing the Viewpoint reticle", e);
            return vanillaResult;
        }
    }
}
