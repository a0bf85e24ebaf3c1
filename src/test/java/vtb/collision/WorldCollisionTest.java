/*
 * Checks WorldCollision.trace on a freshly reset test world. A segment from one (x, y, u) point to
 * another either passes or stops at the first blocking feature. A stop is reported in the shared
 * Hit as a kind code, a fraction t along the segment, a tile, a normal and an edge direction.
 * Glass windows do not stop a trace and are listed in Windows instead. The kinds seen here are 1
 * for walls, 2 for hoppable fences, 3 for floors below, 4 for ceilings, 5 for trees, 6 for
 * furniture and 7 for the world's edge. The last test sweeps ProjectileCollision along +x to check
 * which body part is struck.
 */
package vtb.collision;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import vtb.TestWorld;
import vtb.V3;

import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoZombie;
import zombie.iso.IsoObject;
import zombie.iso.IsoWorld;
import zombie.iso.objects.IsoWindow;

class WorldCollisionTest {

    private final PzWorld world = new PzWorld();
    private final WorldCollision.Hit hit = new WorldCollision.Hit();
    private final WorldCollision.Windows windows = new WorldCollision.Windows();

    @BeforeEach
    void setUp() {
        TestWorld.reset();
        // The world is bound again after each reset so it reads the new cells.
        world.bind();
    }

    private boolean trace(double x0, double y0, double u0, double x1, double y1, double u1) {
        // Each trace starts with an empty window list, so windows.count reflects only the trace
        // that follows.
        windows.count = 0;
        return WorldCollision.trace(new V3().set(x0, y0, u0), new V3().set(x1, y1, u1), world, hit, windows);
    }

    private void assertHit(int kind, double t, int tx, int ty, int tz, double nx, double nu, int edgeDx) {
        assertEquals(kind, hit.kind);
        assertEquals(t, hit.t, 1e-9);
        assertArrayEquals(new int[] {tx, ty, tz}, new int[] {hit.tileX, hit.tileY, hit.tileZ});
        // Normal components are compared exactly, while t is compared within a tolerance.
        assertEquals(nx, hit.nx);
        assertEquals(nu, hit.nu);
        assertEquals(edgeDx, hit.edgeDx);
    }

    @Test
    void wallsFencesWindowsAndTheEdgeOfTheWorld() {
        TestWorld.wall(10, 5, false);
        // The segment runs 10 units along x, and the wall sits on x = 10, so t = (10 − 5.5) / 10 =
        // 0.45. The hit is reported in tile 9, the tile being left, with normal −x and edgeDx 1.
        assertTrue(trace(5.5, 5.5, 1.4, 15.5, 5.5, 1.4));
        assertHit(1, 0.45, 9, 5, 0, -1, 0, 1);
        // In reverse, t = (15.5 − 10) / 10 = 0.55 in tile 10, and the normal and edgeDx flip sign.
        assertTrue(trace(15.5, 5.5, 1.4, 5.5, 5.5, 1.4));
        assertHit(1, 0.55, 10, 5, 0, 1, 0, -1);
        // beside the wall's edge, and along its line
        assertFalse(trace(5.5, 4.99, 1.4, 15.5, 4.99, 1.4));
        assertFalse(trace(10.0, 3.5, 1.4, 10.0, 8.5, 1.4));
        TestWorld.wall(10, 6, false).getProperties().set("Hoppable", "");
        // A hoppable wall lets a shot at height 1.4 pass but stops one at height 0.5.
        assertFalse(trace(5.5, 6.5, 1.4, 15.5, 6.5, 1.4));
        assertTrue(trace(5.5, 6.5, 0.5, 15.5, 6.5, 0.5));
        assertHit(2, 0.45, 9, 6, 0, -1, 0, 1);
        // a window in a wall frame is glass: listed, passed
        TestWorld.wall(12, 7, false);
        IsoWindow glass = TestWorld.window(12, 7, false);
        assertFalse(trace(5.5, 7.5, 1.4, 15.5, 7.5, 1.4));
        assertEquals(1, windows.count);
        assertSame(glass, windows.window[0]);
        // The window frame is at x = 12, so t = (12 − 5.5) / 10 = 0.65.
        assertEquals(0.65, windows.t[0], 1e-9);
        assertTrue(trace(55.5, 3.5, 1.4, 65.5, 3.5, 1.4));
        // 55.5 + 0.45 × 10 = 60, which is the edge of this test world.
        assertHit(7, 0.45, 59, 3, 0, -1, 0, 1);
        assertTrue(trace(5.5, 3.5, 1.4, 5.5, 3.5, -0.6));
        // A straight drop from u = 1.4 to −0.6 crosses u = 0 at t = 1.4 / 2.0 = 0.7, giving an
        // upward normal.
        assertHit(3, 0.7, 5, 3, 0, 0, 1, 0);
    }

    @Test
    void ceilingsFurnitureAndTrees() {
        IsoWorld.instance.getCell().createNewGridSquare(20, 20, 1).setFloor(new IsoObject("floor"));
        IsoWorld.instance.getCell().createNewGridSquare(21, 20, 1);
        assertTrue(trace(20.5, 20.5, 1.4, 20.5, 20.5, 4.0));
        // The floor on level 1 acts as a ceiling at u = 1.4 + 1.1 = 2.5 and is reported in tile z
        // 0 with nu = −1. Square (21, 20, 1) has no floor, so the next trace passes.
        assertHit(4, 1.1 / 2.6, 20, 20, 0, 0, -1, 0);
        assertFalse(trace(21.5, 20.5, 1.4, 21.5, 20.5, 4.0));
        IsoObject table = new IsoObject("furniture_tables_01");
        table.getProperties().set("solid", "");
        TestWorld.square(25, 20).addObject(table);
        assertFalse(trace(20.5, 20.5, 1.4, 29.5, 20.5, 1.4));
        assertTrue(trace(20.5, 20.5, 0.5, 29.5, 20.5, 0.5));
        // The table stops only the low shot, at x = 20.5 + 4.5 = 25.
        assertHit(6, 4.5 / 9, 25, 20, 0, -1, 0, 0);
        // coming down onto its top
        assertTrue(trace(24.5, 20.5, 1.4, 25.8, 20.5, 0.2));
        // Here t = 0.5 / 1.2 puts u at 1.4 − 0.5 = 0.9 and x at about 25.04, just inside the
        // table's tile, so the trace meets its top with nu = +1.
        assertHit(6, 0.5 / 1.2, 25, 20, 0, 0, 1, 0);
        TestWorld.square(27, 22).addObject(new IsoObject("vegetation_trees_01_8"));
        assertTrue(trace(20.5, 22.5, 2.0, 29.5, 22.5, 2.0));
        // The tree blocks the shot at height 2.0, at x = 20.5 + 6.5 = 27.
        assertHit(5, 6.5 / 9, 27, 22, 0, -1, 0, 0);
    }

    @Test
    void capsulesByPartProneAndRewound() {
        IsoZombie z = TestWorld.zombie(10.5f, 10.5f);
        ProjectileCollision pc = new ProjectileCollision();
        pc.world.bind();
        // Only kind 2 counts as a character hit. Changing the height picks a different part, and u
        // = 2.0 passes above the zombie.
        assertEquals(2, part(pc, null, 10.5, 1.68));
        assertEquals(8, res.bodyPartType);
        // The sweep also reports where it leaves the capsule, more than 0.1 beyond the entry point
        // along +x.
        assertTrue(res.hasCapsuleExit && res.capsuleExit.x > res.point.x + 0.1);
        assertEquals(1, part(pc, null, 10.5, 1.25));
        // facing -x, its left is +y
        assertEquals(4, part(pc, null, 10.6, 0.3));
        assertEquals(13, res.bodyPartType);
        assertEquals(6, part(pc, null, 10.4, 0.3));
        assertEquals(-1, part(pc, null, 10.5, 2.0));
        // A character passed as ignored is never struck.
        assertEquals(-1, part(pc, z, 10.5, 1.25));
        long tested = pc.charactersTested;
        z.setProne(true);
        assertEquals(-1, part(pc, null, 10.5, 1.25));
        assertEquals(2, part(pc, null, 10.5, 0.15));
        // charactersTested grows by one per sweep, whether or not the sweep hit.
        assertEquals(tested + 2, pc.charactersTested);
        z.setProne(false);
        // rewound to where it stood when seen
        CharacterHistory.noteSnapshot(1_000_000_000L, null);
        CharacterHistory.wanted(1_000_000_000L);
        z.setPosition(12.5f, 10.5f, 0);
        CharacterHistory.wanted(1_100_000_000L);
        pc.rewindTo = 1_000_000_000L;
        assertEquals(1, part(pc, null, 10.5, 1.25));
        // With rewindTo set to the noted time, the capsule stands at its old x, 10.5, and is
        // entered 0.16 before it.
        assertEquals(10.5 - 0.16, res.point.x, 0.01);
        pc.rewindTo = 0;
        assertEquals(1, part(pc, null, 10.5, 1.25));
        // With rewindTo at 0, the capsule uses the current position, 12.5.
        assertEquals(12.5 - 0.16, res.point.x, 0.01);
    }

    /**
     * A single Result is reused for every sweep, so it holds the values of the latest part() call.
     */
    private final ProjectileCollision.Result res = new ProjectileCollision.Result();

    /** The part struck by a shot along +x at (y, u) ignoring one character; -1 for none. */
    private int part(ProjectileCollision pc, IsoGameCharacter ignored, double y, double u) {
        boolean struck = pc.sweep(new V3().set(5, y, u), new V3().set(15, y, u), new IsoGameCharacter[] {ignored}, 1,
                false, true, false, res);
        // A miss, or a hit of any kind other than a character, returns −1.
        return struck && res.kind == 2 ? res.bodyPart : -1;
    }
}
