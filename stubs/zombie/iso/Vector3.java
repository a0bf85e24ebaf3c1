// Stand-in for the game's 3D vector.
package zombie.iso;

public class Vector3 {
    public float x, y, z;

    public Vector3(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }
}
