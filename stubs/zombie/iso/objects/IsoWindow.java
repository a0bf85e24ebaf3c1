// Stand-in for the game's window: on its square's north or west edge; can be smashed.
package zombie.iso.objects;

import zombie.characters.IsoGameCharacter;
import zombie.iso.IsoObject;

public class IsoWindow extends IsoObject {
    private final boolean north;
    private boolean destroyed;
    public int brokenGlass;

    public IsoWindow(boolean north) { this.north = north; }

    public boolean isNorth() { return north; }
    public boolean isDestroyed() { return destroyed; }
    public void smashWindow() { destroyed = true; }
    public void addBrokenGlass(IsoGameCharacter by) { brokenGlass++; }
}
