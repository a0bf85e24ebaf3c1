/*
 * Starts the mod through Main.main and drives a trigger pull through the client patch entry points
 * in the order the game calls them, then advances the update hook and checks the outcome. Shared
 * counters on the manager's single instance are read before each shot and compared after, so only
 * the new shot's effect is measured. Client mode is switched on inside try/finally where a case
 * needs it. The stress and Java API cases run without Main.main, on the world that TestWorld.reset
 * builds.
 */
package vtb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import vtb.aiming.ViewpointBridge;
import vtb.api.BallisticsAPI;
import vtb.combat.VanillaCombat;
import vtb.projectile.BallisticsManager;

import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.CombatManager;
import zombie.inventory.types.HandWeapon;
import zombie.network.GameClient;
import zombie.network.PacketTypes;
import zombie.network.packets.INetworkPacket;

/** The mod's start and one trigger pull through the patch entry points, in the game's order. */
class TriggerPullTest {

    @BeforeEach
    void world() {
        // Each case begins with a fresh flat world, client and server flags off and the manager
        // reset.
        TestWorld.reset();
    }

    /** One trigger pull through the patch entry points in the game's order; true when vanilla's parts were all skipped. */
    private static boolean pull(IsoPlayer player, List<Object> instantHits) {
        ClientPatches.AttackCollisionCheck.enter(player, player.getPrimaryHandItem());
        ClientPatches.CalculateHitInfoList.exit(player);
        // The non-short-circuit & makes all three entry points run even when an earlier one
        // returns false; the result is true only when every one of them asked to skip vanilla.
        boolean skipped = ClientPatches.CheckObjectHit.enter() & ClientPatches.AddTracerEffect.enter()
                & ClientPatches.EmptyInstantHitPacket.enter(instantHits);
        ClientPatches.AttackCollisionCheck.exit(player);
        return skipped;
    }

    @Test
    void loadFindsEveryTargetAndLinksTheCamera() {
        Main.main(new String[0]);
        assertFalse(Hooks.disabled, Hooks.disabledReason);
        assertTrue(VanillaCombat.objectHitControl);
        assertTrue(ViewpointBridge.available);
    }

    @Test
    void triggerPullSimulatesTheShotAndSuppressesVanilla() {
        Main.main(new String[0]);
        IsoPlayer player = TestWorld.player(5.5f, 10.5f, 1, 0);
        IsoZombie zombie = TestWorld.zombie(10.5f, 10.5f);
        // Seeded with one entry so that emptying the list can be seen afterwards.
        List<Object> instantHits = new ArrayList<>(List.of("vanilla hit"));
        // Read before the shot, so the later check is on the increase of one rather than on the
        // counter's absolute value.
        long hitsBefore = BallisticsManager.INSTANCE.impactsCharacter;
        assertTrue(pull(player, instantHits), "vanilla's object hit, tracer and instant hits are skipped");
        // Roughly 0.3 s of update ticks, enough for the round to cover the five tiles between
        // player x 5.5 and zombie x 10.5.
        TestWorld.fly(0.3);

        assertTrue(instantHits.isEmpty());
        assertTrue(zombie.getHealth() < 1f, "the round reached the zombie");
        assertEquals(hitsBefore + 1, BallisticsManager.INSTANCE.impactsCharacter);
        assertFalse(Hooks.disabled);
        assertTrue(Hooks.patchesLive);
    }

    @Test
    void aMissingHookSwitchesTheModOff() {
        Main.main(new String[0]);
        IsoPlayer player = TestWorld.player(5.5f, 10.5f, 1, 0);
        long shotsBefore = BallisticsManager.INSTANCE.shotsFired;
        // On a client, an attack whose instant-hit packet was not emptied would be reported twice.
        GameClient.client = true;
        // Only the collision-check enter, the hit-info exit and the collision-check exit run; the
        // skip entry points are left out, and the mod is expected to switch itself off, naming
        // addPlacedItemHits, instead of firing.
        try {
            ClientPatches.AttackCollisionCheck.enter(player, player.getPrimaryHandItem());
            ClientPatches.CalculateHitInfoList.exit(player);
            ClientPatches.AttackCollisionCheck.exit(player);
        } finally {
            // Restored in finally so that a throwing patch call cannot leave client mode on.
            GameClient.client = false;
        }
        assertTrue(Hooks.disabled);
        assertTrue(Hooks.disabledReason.contains("addPlacedItemHits"), Hooks.disabledReason);
        assertEquals(shotsBefore, BallisticsManager.INSTANCE.shotsFired, "no shot for the abandoned attack");
    }

    @Test
    void clientSendsOnePacketPerShotNamingWhatWasHit() {
        Main.main(new String[0]);
        IsoPlayer player = TestWorld.player(5.5f, 10.5f, 1, 0);
        IsoZombie zombie = TestWorld.zombie(10.5f, 10.5f);
        // Cleared so that only packets sent for this shot are counted.
        INetworkPacket.SENT.clear();
        GameClient.client = true;
        try {
            pull(player, new ArrayList<>());
            TestWorld.fly(0.3);
        } finally {
            GameClient.client = false;
        }
        assertFalse(Hooks.disabled, Hooks.disabledReason);
        // Each recorded packet is an Object[] whose slot 0 is its type; for PlayerHit, slot 3
        // holds the list of per-target hit entries.
        List<Object[]> hits = INetworkPacket.SENT.stream().filter(p -> p[0] == PacketTypes.PacketType.PlayerHit).toList();
        assertEquals(1, hits.size());
        // One PlayerHit packet carrying exactly one target entry, the zombie, is expected for the
        // single round.
        List<?> targets = (List<?>) hits.get(0)[3];
        assertEquals(1, targets.size());
        assertSame(zombie, ((CombatManager.TargetHitList) targets.get(0)).target);
    }

    @Test
    void stressRoundsFlyButTouchNothing() {
        // Main.main is not called here, so the stress rounds run on the state left by
        // TestWorld.reset.
        IsoPlayer player = TestWorld.player(5.5f, 10.5f, 1, 0);
        IsoZombie zombie = TestWorld.zombie(10.5f, 10.5f);
        // The reply text starts with the number of rounds actually spawned, here 20.
        assertTrue(LuaApi.stress(20.0).startsWith("spawned 20 "));
        assertEquals(20, BallisticsManager.INSTANCE.activeCount());
        TestWorld.fly(0.5);
        // After 0.5 s every stress round has ended, the zombie still has its full health of 1 and
        // no rounds are pending.
        assertEquals(0, BallisticsManager.INSTANCE.activeCount());
        assertEquals(1f, zombie.getHealth());
        assertEquals(0.0, LuaApi.pendingRounds());
    }

    @Test
    void javaApiFiresForLocalPlayersAndTracksTheRounds() {
        IsoPlayer player = TestWorld.player(5.5f, 10.5f, 1, 0);
        HandWeapon weapon = (HandWeapon) player.getPrimaryHandItem();
        // projectilePositions fills these four slots and returns how many it used.
        V3[] out = new V3[4];
        assertTrue(BallisticsAPI.fireProjectile(player, weapon));
        assertEquals(1, BallisticsAPI.projectilePositions(out));
        // With the player facing +x, the round is expected 0.4 ahead of the player's x, to within
        // 1e-6.
        assertEquals(player.getX() + 0.4, out[0].x, 1e-6);
        player.setLocalPlayer(false);
        // A player that is not local is refused, and the active count stays at the one earlier
        // round.
        assertFalse(BallisticsAPI.fireProjectile(player, weapon));
        assertEquals(1, BallisticsAPI.activeProjectiles());
    }
}
