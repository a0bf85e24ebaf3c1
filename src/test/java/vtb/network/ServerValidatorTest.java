/*
 * Checks that the server validator keeps a zombie hit in a PlayerHitZombiePacket only while
 * nothing blocks the line from shooter to target. GameServer.server is reset after each test.
 */
package vtb.network;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import vtb.TestWorld;

import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.network.GameServer;
import zombie.network.fields.hit.Hit;
import zombie.network.packets.hit.PlayerHitZombiePacket;

class ServerValidatorTest {

    @AfterEach
    void restore() {
        GameServer.server = false;
    }

    @Test
    void hitNeedsALineOfFire() {
        TestWorld.reset();
        IsoPlayer shooter = new IsoPlayer();
        shooter.setPosition(10.5f, 10.5f, 0);
        IsoZombie target = TestWorld.zombie(16.5f, 10.5f);
        GameServer.server = true;
        assertEquals(1, validated(shooter, target));
        // Walls on tiles (13, 9) to (13, 11) lie between the shooter at x = 10.5 and the target at
        // x = 16.5.
        for (int y = 9; y <= 11; y++) TestWorld.wall(13, y, false);
        assertEquals(0, validated(shooter, target));
    }

    /** Hits left in the packet after validation. */
    private static int validated(IsoPlayer shooter, IsoZombie target) {
        // The packet carries one hit. validate returns true in both cases, and the number of hits
        // left shows whether the line was clear.
        PlayerHitZombiePacket packet = new PlayerHitZombiePacket(shooter, TestWorld.pistol(), target);
        packet.hits.add(new Hit());
        assertTrue(ServerValidator.validate(packet));
        return packet.hits.size();
    }
}
