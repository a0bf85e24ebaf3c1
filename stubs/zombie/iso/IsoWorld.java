// Stand-in for the game's world singleton; the constructor also installs it as the instance.
package zombie.iso;

public class IsoWorld {
    public static IsoWorld instance;
    private final IsoCell cell;

    public IsoWorld(IsoCell cell) { this.cell = cell; instance = this; }

    public IsoCell getCell() { return cell; }
}
