// Stand-in for the game's world object; only what the mod reads plus host-side setters.
package zombie.iso;

import zombie.core.properties.PropertyContainer;

public class IsoObject {
    protected IsoGridSquare square;
    protected String spriteName;
    private final PropertyContainer properties = new PropertyContainer();

    public IsoObject() {}
    public IsoObject(String spriteName) { this.spriteName = spriteName; }

    public String getSpriteName() { return spriteName; }
    public PropertyContainer getProperties() { return properties; }
    public IsoGridSquare getSquare() { return square; }
    public void setSquare(IsoGridSquare sq) { square = sq; }
}
