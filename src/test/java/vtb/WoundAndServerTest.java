/*
 * Checks the server-side hooks in two areas. A hit carrying an encoded body part, processed
 * between the HitProcess and HitRoll enter and exit calls, must wound that part and replace
 * vanilla's rolled hit data; once the exits run, the hooks fall back to their defaults and return
 * vanilla's data unchanged. A firearm's allowed distance must reach past its vanilla range, and
 * hit validation must strip hits whose damage is far too high while keeping fair ones. Server mode
 * is turned on inside each case.
 */
package vtb;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import vtb.combat.TargetedWound;
import vtb.network.ServerValidator;

import zombie.CombatManager;
import zombie.characters.BodyDamage.BodyDamage;
import zombie.characters.BodyDamage.BodyPartType;
import zombie.characters.IsoPlayer;
import zombie.inventory.types.HandWeapon;
import zombie.network.GameServer;
import zombie.network.fields.hit.Hit;
import zombie.network.packets.hit.PlayerHitZombiePacket;

class WoundAndServerTest {

    @AfterEach
    void restore() {
        // Each case turns server mode on partway through; it is turned off after every case, pass
        // or fail.
        GameServer.server = false;
    }

    @Test
    void markedHitWoundsItsPartOnTheServer() {
        TestWorld.reset();
        IsoPlayer attacker = TestWorld.player(10, 10, 1, 0);
        HandWeapon weapon = (HandWeapon) attacker.getPrimaryHandItem();
        IsoPlayer victim = new IsoPlayer();
        victim.setPosition(15, 10, 0);
        BodyDamage body = victim.getBodyDamage();
        GameServer.server = true;
        Hit hit = new Hit();
        // Marks the hit with the head's part index, which the hooks should read back while the hit
        // is being processed.
        TargetedWound.encode(hit, BodyPartType.Head.ordinal());
        CombatManager.HitData vanilla = new CombatManager.HitData((byte) 0, true, false, true, true);

        WoundPatches.HitProcess.enter(hit, victim, null);
        // Only the victim's body reports the marked part; any other body gets the -1 default
        // passed in.
        assertEquals(BodyPartType.Head.ordinal(), Hooks.woundPart(body, -1));
        assertEquals(-1, Hooks.woundPart(attacker.getBodyDamage(), -1));
        assertEquals(2, Hooks.processedHitPart(victim, 0));
        WoundPatches.HitRoll.enter(hit, weapon);
        // While inside HitRoll, the rolled data is rebuilt from the marked part: head 1, legs off
        // and piercing damage reduction on, whatever vanilla passed.
        CombatManager.HitData data = Hooks.hitDataRolled(attacker, victim, weapon, vanilla);
        assertEquals(1, data.head);
        assertFalse(data.legs);
        assertTrue(data.isPiercedTargetDamageReduction());
        WoundPatches.HitRoll.exit(null);
        WoundPatches.HitProcess.exit(null);

        // After both exits the marking is gone: the default comes back and vanilla's HitData is
        // returned as the same instance.
        assertEquals(-1, Hooks.woundPart(body, -1));
        assertSame(vanilla, Hooks.hitDataRolled(attacker, victim, weapon, vanilla));
    }

    @Test
    void serverWidensFirearmRangeAndEmptiesOverDamagedHits() {
        TestWorld.reset();
        IsoPlayer shooter = TestWorld.player(10, 10, 1, 0);
        HandWeapon pistol = (HandWeapon) shooter.getPrimaryHandItem();
        GameServer.server = true;
        // The pistol's vanilla range is 30, so the allowed distance must be greater than 30.
        double allowed = ServerValidator.allowedDistance(pistol);
        assertTrue(allowed > pistol.getMaxRange());
        // A distance halfway between 30 and the allowed distance gives false, while one tile past
        // the allowed distance gives true.
        assertFalse(Hooks.widenWeaponDistance(pistol, (float) (pistol.getMaxRange() + allowed) / 2, true));
        assertTrue(Hooks.widenWeaponDistance(pistol, (float) allowed + 1, true));

        PlayerHitZombiePacket over = packet(shooter, pistol, 1e6f), fair = packet(shooter, pistol, 1f);
        // Both packets pass validation, but the 1e6-damage packet has its hits emptied while the
        // 1-damage packet keeps its single hit.
        assertTrue(Hooks.validateHit(over, true));
        assertTrue(over.hits.isEmpty());
        assertTrue(Hooks.validateHit(fair, true));
        assertEquals(1, fair.hits.size());
    }

    private static PlayerHitZombiePacket packet(IsoPlayer shooter, HandWeapon weapon, float damage) {
        // The target zombie is placed at (20, 10), ten tiles from the shooter at (10, 10).
        PlayerHitZombiePacket packet = new PlayerHitZombiePacket(shooter, weapon, TestWorld.zombie(20, 10));
        Hit hit = new Hit();
        hit.hitDamage = damage;
        packet.hits.add(hit);
        return packet;
    }
}
