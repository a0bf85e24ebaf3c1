// Stand-in for the game's map tile: floor, north/west walls, objects and properties.
package zombie.iso;

import java.util.ArrayList;
import zombie.core.properties.PropertyContainer;

public class IsoGridSquare {
    private final IsoCell cell;
    private final int x, y, z;
    private IsoObject floor, wallN, wallW;
    private final ArrayList<IsoObject> objects = new ArrayList<>();
    private final PropertyContainer properties = new PropertyContainer();

    public IsoGridSquare(IsoCell cell, int x, int y, int z) { this.cell = cell; this.x = x; this.y = y; this.z = z; }

    public IsoCell getCell() { return cell; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public IsoObject getFloor() { return floor; }
    public IsoObject getWall(boolean north) { return north ? wallN : wallW; }
    public ArrayList<IsoObject> getObjects() { return objects; }
    public PropertyContainer getProperties() { return properties; }

    public void setFloor(IsoObject o) { objects.remove(floor); floor = o; addObject(o); }

    public void setWall(boolean north, IsoObject o) {
        objects.remove(north ? wallN : wallW);
        if (north) wallN = o; else wallW = o;
        addObject(o);
    }

    public void addObject(IsoObject o) {
        if (o != null) { objects.add(o); o.setSquare(this); }
    }
}
