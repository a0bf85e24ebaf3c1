// Stand-in for the camera mod's viewpoint object: scene and camera state read by reflection.
package viewpoint;

import viewpoint.render.Scene;

public class Viewpoint {
    public static final String VERSION = "0.2.0";
    public Object scene = new Scene();
    public float camX, camY, camZ, dirX = 1f, dirY, dirZ;
    public boolean thirdPerson, ads;
}
