package vtb.collision;

/** What a world trace asks of the grid. */
public interface WorldQuery {

    int OPEN = 0;
    int WALL = 1;
    int LOW_WALL = 2;
    int WINDOW = 3;
    int TREE = 5;
    int FURNITURE = 6;

    /**
     * The edge crossed leaving tile (x, y, z) by one step (dirX, dirY), one of them zero:
     * OPEN, WALL (blocks), LOW_WALL (blocks below 1 m over the floor) or WINDOW (see lastWindow).
     */
    int edge(int x, int y, int z, int dirX, int dirY);

    /** Whether level z of the tile has a floor to stop a round (level 0 always does). */
    boolean solidFloor(int x, int y, int z);

    /** What fills the tile: OPEN, TREE or FURNITURE. */
    int cell(int x, int y, int z);

    /** Whether the tile lies inside the loaded world. */
    boolean exists(int x, int y, int z);

    /** The window object of the last edge reported as WINDOW. */
    Object lastWindow();
}
