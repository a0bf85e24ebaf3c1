// Stand-in for the camera mod's own shot handling; counts shots begun.
package viewpoint.gunplay;

public class Shot {
    public static int begun;

    public static boolean begin(Object shooter, Object weapon) {
        begun++;
        return true;
    }
}
