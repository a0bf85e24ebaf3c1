// Stand-in for the game's loaded map cell: the grid squares and the moving objects.
package zombie.iso;

import java.util.*;

public class IsoCell {
    private final HashMap<List<Integer>, IsoGridSquare> squares = new HashMap<>();
    private final Set<IsoMovingObject> objects = new LinkedHashSet<>();

    private static List<Integer> key(int x, int y, int z) { return List.of(x, y, z); }

    public IsoGridSquare getGridSquare(int x, int y, int z) { return squares.get(key(x, y, z)); }

    public IsoGridSquare createNewGridSquare(int x, int y, int z) {
        return squares.computeIfAbsent(key(x, y, z), k -> new IsoGridSquare(this, x, y, z));
    }

    public Set<IsoMovingObject> getObjectList() { return objects; }
}
