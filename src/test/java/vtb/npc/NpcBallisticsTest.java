/*
 * Tests rounds fired for NPCs through LuaApi and the NpcBallistics singleton. npcFire returns a
 * Kahlua table describing the shot, and later ticks return a table whose entry at key 1 is a hit
 * with its kind, target, id and position. NPC rounds report hits but leave damage to the caller.
 * Each test resets the world and the singleton, so no live round carries over.
 */
package vtb.npc;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.krka.kahlua.vm.KahluaTable;

import vtb.LuaApi;
import vtb.TestWorld;
import vtb.debug.BallisticsDebug;

import zombie.Lua.LuaManager;
import zombie.characters.IsoZombie;

class NpcBallisticsTest {

    private final NpcBallistics npc = NpcBallistics.INSTANCE;
    private IsoZombie shooter;

    @BeforeEach
    void world() {
        TestWorld.reset();
        npc.reset();
        shooter = TestWorld.zombie(10.5f, 10.5f);
    }

    /** Ticks until a hit is reported (at most about a second). */
    private KahluaTable firstHit() throws InterruptedException {
        // The test sleeps 10 ms between ticks, up to 100 times, and returns null if no hit comes
        // in that time.
        for (int i = 0; i < 100; i++) {
            KahluaTable hits = LuaApi.npcTick();
            if (hits.rawget(1.0) != null) return (KahluaTable) hits.rawget(1.0);
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    void npcShotAtAZombieReportsTheHit() throws InterruptedException {
        IsoZombie target = TestWorld.zombie(16.5f, 10.5f);
        KahluaTable shot = LuaApi.npcFire(shooter, TestWorld.pistol(), 16.5, 10.5, 0.0, target, 1.0, 0.0, true,
                false);
        assertEquals(1.0, shot.rawget("pellets"));
        // The status text reads the live count and the singleton's fired counter.
        assertTrue(LuaApi.status().contains("NPC rounds 1 live, " + npc.fired + " fired"), LuaApi.status());
        KahluaTable hit = firstHit();
        assertEquals("character", hit.rawget("kind"));
        assertSame(target, hit.rawget("target"));
        // The id links the reported hit to the shot that made it.
        assertEquals(shot.rawget("id"), hit.rawget("id"));
        assertEquals(1f, target.getHealth(), "NPC rounds leave the damage to the NPC mod");
        // A round that has hit something is no longer active.
        assertEquals(0, npc.activeCount());
    }

    @Test
    void tracersSilencingWorldHitsAndReset() throws InterruptedException {
        // A shooter that is not a character gives null, and a tick with no live rounds gives an
        // empty table.
        assertNull(npc.fire("not a character", null, 0, 0, 0, null, 1, 0, true, false));
        KahluaTable empty = npc.tick();
        assertNull(empty.rawget(1.0));

        TestWorld.wall(14, 10, false);
        // With the last argument true the shot is silenced. It is not marked as a tracer and adds
        // no tracer round.
        KahluaTable silenced = npc.fire(shooter, TestWorld.pistol(), 20.5, 10.5, 0, null, 1, 30, true, true);
        assertEquals(Boolean.FALSE, silenced.rawget("tracer"));
        assertTrue(npc.tracerRounds().isEmpty());
        KahluaTable hit = firstHit();
        assertEquals("world", hit.rawget("kind"));
        // The wall on tile 14 stops the round on its way to x = 20.5.
        assertEquals(14, (Double) hit.rawget("x"), 0.05);

        KahluaTable colour = LuaManager.platform.newTable();
        colour.rawset("r", 0.25);
        colour.rawset("width", 3.0);
        LuaApi.npcVisual(colour);
        // The next unsilenced round is drawn as a tracer using the colour set through npcVisual.
        npc.fire(shooter, null, 20.5, 10.5, 0, null, 1, 0, true, false);
        assertEquals(1, npc.tracerRounds().size());
        BallisticsDebug.capture(null, 0, 0, 0, new ArrayList<>(), npc.tracerRounds());
        float[] drawn = BallisticsDebug.snapshot();
        // Element 6 of the debug snapshot carries the r value set above.
        assertEquals(0.25f, drawn[6]);
        npc.reset();
        assertEquals(0, npc.activeCount());
        assertTrue(npc.tracerRounds().isEmpty());
        // The debug snapshot is cleared so it does not leak into other tests.
        BallisticsDebug.clear();
    }
}
