/*
 * Answers the world trace's questions about the game's tile grid, using the cell that bind()
 * captured from the running world. Until bind() finds a world with a cell, ready() is false and
 * every square lookup gives null, so edge and cell report OPEN, exists is false and solidFloor is
 * true only at level 0 and below. edge remembers each window it reports, and lastWindow hands back
 * the latest one; the trace reads it right after an edge comes back as WINDOW.
 */
package vtb.collision;

import java.util.ArrayList;

import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.IsoWorld;
import zombie.iso.objects.IsoWindow;

/** The game's grid seen through {@link WorldQuery}; bind() picks up the current cell. */
public final class PzWorld implements WorldQuery {

    private IsoCell cell;
    private Object lastWindow;

    public void bind() {
        IsoWorld w = IsoWorld.instance;
        cell = w == null ? null : w.getCell();
    }

    public boolean ready() {
        return cell != null;
    }

    public IsoGridSquare square(int x, int y, int z) {
        return cell == null ? null : cell.getGridSquare(x, y, z);
    }

    /** A west wall lies on its square's line x, a north wall on line y: the edge's square is the one on its far side when stepping +. */
    @Override
    public int edge(int x, int y, int z, int dirX, int dirY) {
        // A step along y crosses a north wall, and a step along x crosses a west wall.
        boolean north = dirY != 0;
        // Stepping +x from tile 4 checks tile 5's west wall, while stepping -x from tile 4 checks
        // tile 4's own west wall.
        IsoGridSquare sq = square(dirX > 0 ? x + 1 : x, dirY > 0 ? y + 1 : y, z);
        if (sq == null) return OPEN;
        ArrayList<IsoObject> objects = sq.getObjects();
        for (int i = 0; i < objects.size(); i++) {
            // A window on the edge is reported before the wall check, so a window square never
            // reads as WALL.
            if (objects.get(i) instanceof IsoWindow w && w.isNorth() == north) {
                lastWindow = w;
                return WINDOW;
            }
        }
        IsoObject wall = sq.getWall(north);
        // A wall with the Hoppable property is low, and the trace lets rounds pass over it.
        return wall == null ? OPEN : wall.getProperties().has("Hoppable") ? LOW_WALL : WALL;
    }

    @Override
    public boolean solidFloor(int x, int y, int z) {
        // Level 0 and below count as solid ground without any grid lookup.
        if (z <= 0) return true;
        IsoGridSquare sq = square(x, y, z);
        return sq != null && sq.getFloor() != null;
    }

    @Override
    public int cell(int x, int y, int z) {
        IsoGridSquare sq = square(x, y, z);
        if (sq == null) return OPEN;
        int found = OPEN;
        ArrayList<IsoObject> objects = sq.getObjects();
        for (int i = 0; i < objects.size(); i++) {
            IsoObject o = objects.get(i);
            // The floor, both walls and windows are skipped because edge and solidFloor already
            // handle them.
            if (o == sq.getFloor() || o == sq.getWall(true) || o == sq.getWall(false) || o instanceof IsoWindow) continue;
            String sprite = o.getSpriteName();
            // A tree returns at once, even after furniture was seen; a sprite name containing
            // "street" is not taken as a tree.
            if (sprite != null && sprite.contains("tree") && !sprite.contains("street")) return TREE;
            if (o.getProperties().has("solid") || o.getProperties().has("solidtrans")) found = FURNITURE;
        }
        return found;
    }

    @Override
    public boolean exists(int x, int y, int z) {
        return square(x, y, z) != null;
    }

    @Override
    public Object lastWindow() {
        return lastWindow;
    }
}
