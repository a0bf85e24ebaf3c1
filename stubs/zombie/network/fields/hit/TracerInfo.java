// Stand-in for the game's networked tracer record.
package zombie.network.fields.hit;

import zombie.iso.IsoGridSquare;

public class TracerInfo {
    public float range, endX, endY, endZ;
    private IsoGridSquare square;

    public void set(float range, float endX, float endY, float endZ, IsoGridSquare square) {
        this.range = range; this.endX = endX; this.endY = endY; this.endZ = endZ; this.square = square;
    }

    public IsoGridSquare getSquare() { return square; }
}
