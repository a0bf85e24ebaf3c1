/*
 * Exercises bullet holes, debris, tracers and debug lines through the path the game uses. A shot
 * is fired in TestWorld, then Hooks takes a Viewpoint snapshot and draws it into a Scene, whose
 * quads (holes) and lines are inspected. The network test sets GameClient.client during a shot so
 * the impact is queued, takes the queue as a Kahlua table and feeds it back as a remote impact.
 * Each test starts from a reset world and an emptied ImpactEffects singleton and restores the
 * static settings it changes.
 */
package vtb.effects;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.krka.kahlua.vm.KahluaTable;

import viewpoint.Viewpoint;
import viewpoint.render.Scene;

import vtb.Hooks;
import vtb.LuaApi;
import vtb.TestWorld;
import vtb.V3;
import vtb.config.BallisticsConfig;
import vtb.debug.BallisticsDebug;
import vtb.weapon.BallisticProfile;

import zombie.characters.IsoPlayer;
import zombie.network.GameClient;

class ImpactEffectsTest {

    private final ImpactEffects fx = ImpactEffects.INSTANCE;
    private IsoPlayer player;

    @BeforeEach
    void world() {
        TestWorld.reset();
        // INSTANCE is shared across tests, so leftover holes are cleared first.
        fx.clear();
        player = TestWorld.player(10.5f, 10.5f, 1, 0);
    }

    /** What the camera draws after one snapshot of player 0. */
    private Scene draw() {
        Viewpoint vp = new Viewpoint();
        Hooks.viewpointSnapshot(vp, player, null);
        Hooks.viewpointDraw(vp);
        return (Scene) vp.scene;
    }

    @Test
    void wallHoleTravelsToOtherClientsAndIsDrawn() {
        TestWorld.wall(14, 10, false);
        // The client flag is on only during the shot, so the impact is queued for the network. The
        // flag is reset even if the shot throws.
        GameClient.client = true;
        try {
            TestWorld.fire(player);
            TestWorld.fly(0.2);
        } finally {
            GameClient.client = false;
        }
        assertTrue(LuaApi.effects("", null).contains("holes 1/"), ImpactEffects.describe());
        KahluaTable sent = LuaApi.takeImpacts();
        assertNotNull(sent.rawget(13.0));
        // The sent table has an entry at key 13 and none at 14, and a second take returns null
        // because the queue was emptied.
        assertNull(sent.rawget(14.0));
        assertNull(LuaApi.takeImpacts());
        fx.clear();
        // Holes are cleared first, so the hole counted next can only come from the remote impact.
        LuaApi.remoteImpacts(sent);
        assertTrue(ImpactEffects.describe().contains("holes 1/"));
        assertNull(LuaApi.takeImpacts(), "a remote impact is not sent on");
        float[] hole = draw().quads.get(0);
        // The hole's first value is its x, on the wall at 14.
        assertEquals(14, hole[0], 0.05);
        assertEquals(-1, hole[3], 1e-3);
        // The "clear" command removes every hole, so nothing is drawn afterwards.
        assertTrue(LuaApi.effects("clear", null).contains("holes 0/"));
        assertTrue(draw().quads.isEmpty());
    }

    @Test
    void debugTrajectoriesAreDrawnUntilTheyExpire() {
        double life = BallisticsConfig.debugLifetime;
        try {
            LuaApi.debug("trajectories", true);
            TestWorld.fire(player);
            TestWorld.fly(0.05);
            assertFalse(draw().lines.isEmpty());
            TestWorld.reset();
            // A reset also drops the debug snapshots.
            assertFalse(BallisticsDebug.hasSnapshots());
            BallisticsConfig.debugLifetime = 0.02;
            BallisticsDebug.point(new V3(), 0.1, 1f, 1f, 1f);
            // A lifetime of 0.02 is passed by a flight of 0.1, so the point's lines expire.
            TestWorld.fly(0.1);
            assertTrue(draw().lines.isEmpty(), "expired lines are dropped");
        } finally {
            BallisticsConfig.debugLifetime = life;
            // Every debug option is switched off, not only trajectories.
            LuaApi.debug("all", false);
        }
    }

    @Test
    void traceSettingShowsOrdinaryRoundsInFlight() {
        try {
            TestWorld.fire(player);
            TestWorld.fly(0.01);
            LuaApi.effects("trace", 1.0);
            // Element 9 of a trace line carries the trace setting as given. A setting of 0 draws
            // no line at all.
            assertEquals(1f, draw().lines.get(0)[9]);
            LuaApi.effects("trace", 0.35);
            assertEquals(0.35f, draw().lines.get(0)[9]);
            LuaApi.effects("trace", 0.0);
            assertTrue(draw().lines.isEmpty());
        } finally {
            LuaApi.effects("trace", 0.35);
        }
    }

    @Test
    void holesAreCappedExpireAndStopWhenOff() {
        BallisticProfile profile = new BallisticProfile();
        V3 dir = new V3().set(1, 0, 0);
        ImpactEffects.maxHoles = 2;
        try {
            for (int i = 0; i < 3; i++) {
                // Three holes are placed at y = 10, 11 and 12 under a cap of 2.
                fx.impact(new V3().set(20, 10 + i, 1), -1, 0, 0, dir, 1, 20, 10 + i, 0, 1, 0, 3, profile, 1, false);
            }
            Scene scene = draw();
            assertEquals(2, scene.quads.size());
            // The first quad's second value is y = 11, so the hole at y = 10 was dropped.
            assertEquals(11, scene.quads.get(0)[1], 1e-3, "the oldest hole went");
            assertFalse(scene.lines.isEmpty(), "debris");
            assertNull(fx.takeForNetwork(), "only client impacts are queued");

            ImpactEffects.holeMinutes = 1e-6;
            // A hole lifetime of 1e-6 minutes means a single frame expires every hole. The
            // describe text reads as live count / cap.
            fx.frame(null, 10, 10, 0);
            assertTrue(ImpactEffects.describe().contains("holes 0/2"));

            fx.clear();
            ImpactEffects.debrisAmount = 0;
            fx.debrisOnly(new V3(), dir, 0, 0, 0, 3, profile, 1);
            // A debris amount of 0 means debrisOnly spawns nothing.
            assertTrue(ImpactEffects.describe().endsWith("(0 live)"));

            ImpactEffects.maxHoles = -1;   // a negative cap, as a local settings file may hold, keeps none
            fx.impact(new V3(), -1, 0, 0, dir, 1, 0, 0, 0, 1, 0, 3, profile, 1, false);
            assertTrue(ImpactEffects.describe().contains("holes 0/-1"));

            ImpactEffects.enabled = false;
            fx.impact(new V3(), -1, 0, 0, dir, 1, 0, 0, 0, 1, 0, 3, profile, 1, true);
            fx.remote(new double[13], 1);
            assertTrue(ImpactEffects.describe().contains("holes 0/"));
            // While effects are disabled, neither a local impact nor a remote one leaves a hole or
            // queues anything.
            assertNull(fx.takeForNetwork());
        } finally {
            // These are the defaults that BallisticsConfigTest also resets to.
            ImpactEffects.maxHoles = 400;
            ImpactEffects.holeMinutes = 30;
            ImpactEffects.debrisAmount = 1;
            ImpactEffects.enabled = true;
        }
    }
}
