/*
 * Covers how a shot picks its direction. A camera capture handed to the viewpoint patch aims at a
 * chosen point, while iso aiming follows the player's facing and fires nothing when it is not
 * allowed. The zero setting raises a long shot's elevation, and the ring size scales the reticle.
 * A capture controls only its own player and only while fresh. The body-part filter, zero and ring
 * size are static settings, so they are restored after each case.
 */
package vtb.aiming;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import viewpoint.Viewpoint;
import viewpoint.gunplay.Reticle;
import vtb.*;
import vtb.api.BallisticsAPI;
import vtb.collision.CharacterHitbox;
import vtb.collision.HitVolumes;
import vtb.combat.VanillaCombat;
import vtb.config.BallisticsConfig;
import vtb.projectile.BallisticProjectile;
import vtb.projectile.BallisticsManager;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;

class AimingTest {

    /**
     * Shorthand for the shared manager instance, read for active rounds and impact counters.
     */
    static final BallisticsManager M = BallisticsManager.INSTANCE;

    @BeforeEach
    void setUp() {
        TestWorld.reset();
        // Main.main is not run, so the combat and viewpoint links are set up directly.
        VanillaCombat.init();
        ViewpointBridge.init();
    }

    @AfterEach
    void tearDown() {
        // Returns the filter, zero and ring size to their defaults, so the next case does not
        // inherit them.
        BallisticsAPI.setBodyPartFilter(null);
        LuaApi.setZero(-1);
        RingLua.ringSize(1.0);
    }

    /** A camera at eye height over the player looking at (x, y, u metres). */
    static Viewpoint camera(IsoPlayer p, double x, double y, double u, boolean third) {
        Viewpoint vp = new Viewpoint();
        vp.camX = p.getX();
        vp.camY = p.getY();
        vp.camZ = 0.64f;
        // The direction is a unit vector from the camera's x and y at height 1.6 to the target;
        // for a target of (20, 10.5, 1.6) from a player at (10.5, 10.5) it comes out as (1, 0, 0).
        double dx = x - vp.camX, dy = y - vp.camY, du = u - 1.6, l = Math.sqrt(dx * dx + dy * dy + du * du);
        vp.dirX = (float) (dx / l);
        vp.dirY = (float) (dy / l);
        vp.dirZ = (float) (du / l);
        vp.thirdPerson = third;
        // The capture is handed over through the snapshot patch's exit, just as a frame from the
        // game would be.
        ViewpointPatches.Snapshot.exit(vp, p, null);
        return vp;
    }

    @Test
    void cameraShotHitsThePartUnderTheCrosshair() {
        IsoPlayer p = TestWorld.player(10.5f, 10.5f, 0, 1);   // facing away: only the camera aims at it
        IsoZombie z = TestWorld.zombie(16.5f, 10.5f);
        HitVolumes v = new HitVolumes();
        new CharacterHitbox().build(z, v);
        int head = 0;
        while (v.part[head] != 2) head++;
        V3 h = new V3().lerp(v.a[head], v.b[head], 0.5);
        int[] struck = {-1};
        // Records the part that was struck and returns the damage type unchanged, so the hit
        // itself is not altered.
        BallisticsAPI.setBodyPartFilter((t, part, type) -> {
            struck[0] = part;
            return type;
        });
        camera(p, h.x, h.y, h.u, false);
        TestWorld.fire(p);
        TestWorld.fly(0.3);
        assertTrue(z.getHealth() < 1f);
        assertEquals(2, struck[0]);
    }

    @Test
    void isoShotFollowsTheFacing() {
        IsoPlayer p = TestWorld.player(10.5f, 10.5f, 1, 0);
        // The off zombie stands two tiles to the side of the facing line, so only the on zombie
        // should be hit.
        IsoZombie on = TestWorld.zombie(16.5f, 10.5f), off = TestWorld.zombie(13.5f, 12.5f);
        TestWorld.fire(p);
        TestWorld.fly(0.3);
        assertTrue(on.getHealth() < 1f);
        assertEquals(1f, off.getHealth());
        // iso aiming not allowed and no camera: no shot
        int flying = M.activeCount();
        // No camera has been captured in this case, so with iso aiming switched off the shot adds
        // no round; the flag is restored straight after.
        BallisticsConfig.useInIsoView = false;
        TestWorld.fire(p);
        BallisticsConfig.useInIsoView = true;
        assertEquals(flying, M.activeCount());
    }

    static double elevation(List<BallisticProjectile> a) {
        // The last entry is taken as the newest round; elevation is atan2 of its upward speed over
        // its horizontal speed.
        V3 v = a.get(a.size() - 1).velocity;
        return Math.atan2(v.u, Math.hypot(v.x, v.y));
    }

    @Test
    void zeroRaisesTheLongShot() {
        IsoPlayer p = TestWorld.player(2.5f, 30.5f, 1, 0);
        LuaApi.setZero(0);
        TestWorld.fire(p);
        double flat = elevation(M.activeProjectiles());
        LuaApi.setZero(500);
        TestWorld.fire(p);
        // A zero of 500 must raise the launch angle by more than 0.02 rad over a zero of 0.
        assertTrue(elevation(M.activeProjectiles()) - flat > 0.02);
    }

    @Test
    void ringSizeScalesTheReticleRing() {
        IsoPlayer p = TestWorld.player(10.5f, 10.5f, 1, 0);
        Reticle r = new Reticle();
        // no camera capture for this player: vanilla's reticle
        ViewpointPatches.GunplayFrame.exit();
        // Without a capture for this player, reticle returns false and vanilla's reticle stays.
        assertFalse(CrosshairOverride.reticle(r, false));
        camera(p, 20, 10.5, 1.6, false);
        ViewpointPatches.GunplayFrame.exit();
        ViewpointPatches.GunplayReticle.exit(r, false);
        float full = r.ring;
        assertTrue(full > 0);
        RingLua.ringSize(0.5);
        ViewpointPatches.GunplayFrame.exit();
        assertTrue(CrosshairOverride.reticle(r, false));
        // Halving the ring size must halve the ring to within 2%; a full ring of 20 should give 10
        // ± 0.4.
        assertEquals(full / 2, r.ring, full * 0.02);
    }

    @Test
    void captureControlsOnlyItsPlayerWhileFresh() throws InterruptedException {
        IsoPlayer p = TestWorld.player(10.5f, 10.5f, 1, 0);
        camera(p, 20, 10.5, 1.6, false);
        assertTrue(ViewpointBridge.controls(p));
        // A capture controls only the player it was taken for, and after 600 ms without a new one
        // it no longer controls that player either.
        assertFalse(ViewpointBridge.controls(new IsoPlayer()));
        Thread.sleep(600);
        assertFalse(ViewpointBridge.controls(p));
    }

    @Test
    void muzzleInsideAWallSpendsTheRoundThere() {
        TestWorld.wall(10, 10, true);
        // The player stands 0.2 inside tile row 10 and faces -y toward the wall on that tile's
        // edge.
        IsoPlayer p = TestWorld.player(10.5f, 10.2f, 0, -1);
        long before = M.impactsWorld;
        TestWorld.fire(p);
        // The round never flies: nothing stays active, and exactly one world impact is counted.
        assertEquals(0, M.activeCount());
        assertEquals(before + 1, M.impactsWorld);
    }
}
