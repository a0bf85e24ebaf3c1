package vtb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import vtb.aiming.ViewpointBridge;
import vtb.combat.VanillaCombat;
import vtb.projectile.BallisticsManager;

import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.network.GameClient;

/** The mod's start and one trigger pull through the patch entry points, in the game's order. */
class TriggerPullTest {

    @BeforeEach
    void world() {
        TestWorld.reset();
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
        IsoZombie zombie = TestWorld.zombie(12.5f, 10.5f);
        List<Object> instantHits = new ArrayList<>(List.of("vanilla hit"));
        long hitsBefore = BallisticsManager.INSTANCE.impactsCharacter;
        ClientPatches.AttackCollisionCheck.enter(player, player.getPrimaryHandItem());
        ClientPatches.CalculateHitInfoList.exit(player);
        assertTrue(ClientPatches.CheckObjectHit.enter());
        assertTrue(ClientPatches.AddTracerEffect.enter());
        assertTrue(ClientPatches.EmptyInstantHitPacket.enter(instantHits));
        ClientPatches.AttackCollisionCheck.exit(player);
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
        try {
            ClientPatches.AttackCollisionCheck.enter(player, player.getPrimaryHandItem());
            ClientPatches.CalculateHitInfoList.exit(player);
            ClientPatches.AttackCollisionCheck.exit(player);
        } finally {
            GameClient.client = false;
        }
        assertTrue(Hooks.disabled);
        assertTrue(Hooks.disabledReason.contains("addPlacedItemHits"), Hooks.disabledReason);
        assertEquals(shotsBefore, BallisticsManager.INSTANCE.shotsFired, "no shot for the abandoned attack");
    }
}
