/*
 * Tests the impact listener API against real shots fired in the test world. A listener registered
 * around a shot receives one Impact that carries target, shooter, damage and kill state. While the
 * zombie's Hit runs, ImpactEvents.current() returns that same Impact, and afterwards it returns
 * null. Zombie part encoding is requested once a listener that asks for parts is added, but not
 * for a plain listener. Placed ObjectHits boxes either absorb a round or let it through, depending
 * on their last argument. Listeners and boxes are static, so each test removes them in finally
 * blocks.
 */
package vtb.api;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import vtb.TestWorld;
import vtb.projectile.BallisticsManager;

import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.inventory.types.HandWeapon;
import zombie.iso.IsoWorld;

class ImpactEventsTest {

    @Test
    void listenerSeesTheImpactOfARealShot() {
        TestWorld.reset();
        IsoPlayer p = TestWorld.player(10.5f, 10.5f, 1, 0);
        ImpactEvents.Impact[] during = new ImpactEvents.Impact[1];
        // Hit is overridden to record ImpactEvents.current() at the moment of the hit, so the test
        // can later check that the Impact is visible during Hit and gone after it.
        IsoZombie z = new IsoZombie() {
            @Override
            public float Hit(HandWeapon w, IsoGameCharacter a, float damage, boolean ignore, float mod) {
                during[0] = ImpactEvents.current();
                return super.Hit(w, a, damage, ignore, mod);
            }
        };
        z.setPosition(15.5f, 10.5f, 0);
        // The zombie is built directly rather than through TestWorld.zombie, so it must be added
        // to the cell's object list by hand before the shot can find it.
        IsoWorld.instance.getCell().getObjectList().add(z);
        List<ImpactEvents.Impact> seen = new ArrayList<>();
        ImpactEvents.Listener listener = (impact, outcome) -> seen.add(impact);
        ImpactEvents.addListener(listener);
        // Removing the listener in finally keeps it from receiving impacts in later tests if fire
        // or fly throws.
        try {
            TestWorld.fire(p);
            TestWorld.fly(0.3);
        } finally {
            ImpactEvents.removeListener(listener);
        }
        assertEquals(1, seen.size());
        ImpactEvents.Impact impact = seen.get(0);
        assertSame(z, impact.target);
        assertSame(p, impact.shooter);
        assertTrue(impact.damageApplied > 0);
        assertEquals(z.isDead(), impact.killed);
        // The listener and current() must hand out the very same Impact object, not copies.
        assertSame(impact, during[0]);
        assertNull(ImpactEvents.current());
        assertEquals(impact.ragdollPart, z.getLastHitLocation());
        List<Object[]> sounds = z.getEmitter().log;
        // The last sound event sets CharacterHitResult to 1 when the zombie died and 0 when it
        // lived, matching impact.killed.
        assertArrayEquals(new Object[] {"param", 1L, "CharacterHitResult", z.isDead() ? 1f : 0f},
                sounds.get(sounds.size() - 1));
    }

    @Test
    void zombiePartsFollowListeners() {
        ImpactEvents.Listener plain = (impact, outcome) -> { };
        ImpactEvents.Listener wants = new ImpactEvents.Listener() {
            public void onImpact(ImpactEvents.Impact impact, int outcome) {
            }

            public boolean wantsZombieParts() {
                return true;
            }
        };
        ImpactEvents.addListener(plain);
        // A listener that does not override wantsZombieParts does not turn part encoding on.
        assertFalse(ImpactEvents.zombiePartEncodingRequested());
        ImpactEvents.addListener(wants);
        assertTrue(ImpactEvents.zombiePartEncodingRequested());
        ImpactEvents.removeListener(wants);
        ImpactEvents.removeListener(plain);
        // This holds only if no listener was registered before this test started.
        assertFalse(ImpactEvents.hasListeners());
    }

    @Test
    void placedObjectAbsorbsWeakRoundsAndLetsStrongOnesFlyOn() throws ReflectiveOperationException {
        TestWorld.reset();
        IsoPlayer p = TestWorld.player(10.5f, 10.5f, 1, 0);
        IsoZombie z = TestWorld.zombie(16.5f, 10.5f);
        long before = BallisticsManager.INSTANCE.impactsWorld;
        try {
            // The corners are given with x descending (15, then 14), yet tile 14 is covered while
            // tile 16 and level 1 are not. A last argument of 1e9 makes this box stop the pistol
            // round.
            ObjectHits.add(15, 9, 0, 14, 12, 2.5, 1e9);
            assertTrue(ObjectHits.covers(14, 10, 0));
            assertFalse(ObjectHits.covers(16, 10, 0) || ObjectHits.covers(14, 10, 1));
            TestWorld.fire(p);
            TestWorld.fly(0.3);
            // The zombie keeps full health and the world impact counter grows, so the box absorbed
            // the round.
            assertEquals(1f, z.getHealth());
            assertTrue(BallisticsManager.INSTANCE.impactsWorld > before);

            clearBoxes();
            // The same box with 1 as its last argument lets the round fly on to the zombie.
            ObjectHits.add(14, 9, 0, 15, 12, 2.5, 1);
            TestWorld.fire(p);
            TestWorld.fly(0.3);
            assertTrue(z.getHealth() < 1f);
        } finally {
            clearBoxes();
        }
    }

    /** ObjectHits has no removal member; the test empties its boxes so other tests fly clear. */
    private static void clearBoxes() throws ReflectiveOperationException {
        // The field is read as a List, so renaming BOXES or changing its type breaks this helper.
        Field boxes = ObjectHits.class.getDeclaredField("BOXES");
        boxes.setAccessible(true);
        ((List<?>) boxes.get(null)).clear();
    }
}
