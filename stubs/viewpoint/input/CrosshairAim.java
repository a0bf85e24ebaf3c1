// Stand-in for the camera mod's crosshair aim; remembers the last snapshot.
package viewpoint.input;

public class CrosshairAim {
    public static Object[] last;

    public static void snapshot(Object viewpoint, Object first, Object second) { last = new Object[] {viewpoint, first, second}; }
}
