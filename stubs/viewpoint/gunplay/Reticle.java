// Stand-in for the camera mod's reticle state.
package viewpoint.gunplay;

public class Reticle {
    public float ring;
    public boolean onTarget;
}
