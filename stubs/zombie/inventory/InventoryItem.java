// Stand-in for the game's inventory item base.
package zombie.inventory;

public class InventoryItem {
    private final String fullType;

    public InventoryItem(String fullType) { this.fullType = fullType; }

    public String getFullType() { return fullType; }
}
