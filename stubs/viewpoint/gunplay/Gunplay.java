// Stand-in for the camera mod's gunplay aiming (crosshair, ring, target colour).
package viewpoint.gunplay;

public class Gunplay {
    public static boolean enabled = true;
    public static int frames;

    public static boolean active(Object shooter, Object weapon) { return enabled && shooter != null && weapon != null; }
    public static void frame() { frames++; }
    public static boolean reticle(Object context) { return context instanceof Reticle r && r.onTarget; }
}
