/*
 * Fires a pistol round from a player at (10.5, 10.5) toward a zombie at (16.5, 10.5). The tests
 * check what BallisticsManager does with walls, windows, vehicles, short lifetimes, piercing
 * rounds and a body-part filter. An ImpactEvents listener collects the impacts. The manager's
 * counters are compared with values read just before each shot. The listener and any body-part
 * filter are removed after each test.
 */
package vtb.projectile;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import vtb.TestWorld;
import vtb.api.BallisticsAPI;
import vtb.api.ImpactEvents;
import vtb.combat.TargetedWound;
import vtb.weapon.ProfileOverride;
import vtb.weapon.WeaponBallisticsResolver;

import zombie.CombatManager;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.inventory.types.HandWeapon;
import zombie.iso.objects.IsoWindow;
import zombie.vehicles.BaseVehicle;

class BallisticsManagerTest {

    private static final BallisticsManager M = BallisticsManager.INSTANCE;
    private final List<ImpactEvents.Impact> impacts = new ArrayList<>();
    private final ImpactEvents.Listener listener = (impact, outcome) -> impacts.add(impact);
    private IsoPlayer shooter;
    private IsoZombie zombie;

    @BeforeEach
    void setUp() {
        TestWorld.reset();
        ImpactEvents.addListener(listener);
        shooter = TestWorld.player(10.5f, 10.5f, 1, 0);
        zombie = TestWorld.zombie(16.5f, 10.5f);
    }

    @AfterEach
    void tearDown() {
        ImpactEvents.removeListener(listener);
        BallisticsAPI.setBodyPartFilter(null);
    }

    private void shoot() {
        TestWorld.fire(shooter);
        TestWorld.fly(0.3);
        // After a flight of 0.3 no round may still be live, so every shot has resolved before the
        // test asserts.
        assertEquals(0, M.activeCount());
    }

    @Test
    void wallStopsTheRoundAtTheWall() {
        TestWorld.wall(14, 10, false);
        long world = M.impactsWorld;
        // Earlier recorded calls are cleared, so the search below finds this shot's call.
        CombatManager.getInstance().calls.clear();
        shoot();
        assertEquals(1f, zombie.getHealth());
        assertEquals(world + 1, M.impactsWorld);
        Object[] call = CombatManager.getInstance().calls.stream().filter(c -> c[0].equals("hitIsoGridSquare"))
                .findFirst().orElseThrow();
        // The square passed is (13, 10), the tile before the wall, and the impact point is at x =
        // 14.
        assertSame(TestWorld.square(13, 10), call[1]);
        assertEquals(14f, ((Vector3f) call[2]).x, 1e-3);
    }

    @Test
    void windowIsSmashedAndTheRoundGoesOnSlower() {
        IsoWindow window = TestWorld.window(14, 10, false);
        shoot();
        assertTrue(window.isDestroyed());
        assertEquals(1, impacts.size());
        // The expected speed ratio is 0.85 × 0.985 ≈ 0.837, within a tolerance of 0.01.
        assertEquals(0.85 * 0.985, impacts.get(0).speedRatio, 0.01);
    }

    @Test
    void vehicleOnThePathIsHit() {
        BaseVehicle car = TestWorld.vehicle(15f, 10.5f);
        long hits = M.impactsVehicle;
        shoot();
        assertTrue(car.getHealth() < 100f);
        assertEquals(hits + 1, M.impactsVehicle);
        // The car at x = 15 stops the round, so the zombie behind it is unharmed.
        assertEquals(1f, zombie.getHealth());
    }

    @Test
    void roundPastItsLifetimeExpires() {
        // The override gives this weapon a lifetime of 0.01. The round expires before reaching the
        // zombie and records no world impact.
        WeaponBallisticsResolver.registerWeapon("Test.ShortLived", ProfileOverride.fromMap(Map.of("lifetime", 0.01)));
        HandWeapon gun = new HandWeapon("Test.ShortLived", "Base.Bullets9mm");
        gun.setMaxRange(30f);
        shooter.setPrimaryHandItem(gun);
        long expired = M.expired, world = M.impactsWorld;
        shoot();
        assertEquals(expired + 1, M.expired);
        assertEquals(world, M.impactsWorld);
        assertEquals(1f, zombie.getHealth());
    }

    @Test
    void piercingRoundHitsASecondZombie() {
        HandWeapon rifle = new HandWeapon("Base.AssaultRifle", "Base.556Bullets");
        rifle.setMaxRange(40f);
        // A max hit count of 2 lets the round pass through the zombie at x = 13.5 and strike the
        // one at x = 16.5.
        rifle.setMaxHitCount(2);
        shooter.setPrimaryHandItem(rifle);
        IsoZombie first = TestWorld.zombie(13.5f, 10.5f);
        shoot();
        assertTrue(first.getHealth() < 1f);
        assertTrue(zombie.getHealth() < 1f);
        assertEquals(2, impacts.size());
        assertTrue(impacts.get(1).pierced);
    }

    @Test
    void bodyPartFilterDecidesThePart() {
        int[] asked = new int[2];
        // The filter answers 16 for every hit and records what it was asked.
        BallisticsAPI.setBodyPartFilter((target, part, type) -> {
            asked[0] = part;
            asked[1] = type;
            return 16;
        });
        shoot();
        assertEquals(16, impacts.get(0).bodyPartType);
        assertNotEquals(16, asked[1]);
        // The filter is asked with the part type found by the sweep, and the part it receives
        // matches that type's ragdoll part.
        assertEquals(asked[0], TargetedWound.ragdollOf(asked[1]));
    }
}
