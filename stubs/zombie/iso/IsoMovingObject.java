// Stand-in for the game's moving world object (position and facing).
package zombie.iso;

public class IsoMovingObject extends IsoObject {
    protected float x, y, z, fx = 1f, fy;

    public float getX() { return x; }
    public float getY() { return y; }
    public float getZ() { return z; }
    public void setX(float v) { x = v; }
    public void setY(float v) { y = v; }
    public void setZ(float v) { z = v; }
    public void setPosition(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }

    public float getForwardDirectionX() { return fx; }
    public float getForwardDirectionY() { return fy; }
    public void setForwardDirection(float dx, float dy) {
        float l = (float) Math.hypot(dx, dy);
        if (l > 0) { fx = dx / l; fy = dy / l; }
    }

    // Unit vector from the other object to this one, into out.
    protected void dirFrom(IsoMovingObject o, Vector2 out) {
        float dx = x - o.x, dy = y - o.y, l = (float) Math.hypot(dx, dy);
        out.x = l > 0 ? dx / l : 0;
        out.y = l > 0 ? dy / l : 0;
    }

    public float DistToSquared(IsoMovingObject o) {
        float dx = o.x - x, dy = o.y - y;
        return dx * dx + dy * dy;
    }

    public IsoGridSquare getSquare() {
        IsoWorld w = IsoWorld.instance;
        return w == null || w.getCell() == null ? null
                : w.getCell().getGridSquare((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }
}
