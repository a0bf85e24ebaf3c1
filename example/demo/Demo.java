package demo;

import java.util.ArrayList;

import vtb.ClientPatches;
import vtb.LuaApi;
import vtb.ViewpointPatches;

import viewpoint.Viewpoint;
import viewpoint.render.Scene;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.inventory.types.HandWeapon;
import zombie.iso.IsoCell;
import zombie.iso.IsoObject;
import zombie.iso.IsoWorld;
import zombie.iso.objects.IsoWindow;

/**
 * The host's part of one run, with the stand-ins in stubs/: the loader starts the mod, the game
 * builds a small world, and the woven game and camera mod make their calls for one trigger pull.
 */
public final class Demo {

    public static void main(String[] args) throws InterruptedException {
        // The loader: vtb.Main.main, then the @Patch classes are woven in (here: called directly).
        vtb.Main.main(new String[0]);

        // A floor, a wall along x = 9 with a window on the line of fire, a zombie 8 tiles in front of the player.
        IsoCell cell = new IsoCell();
        for (int x = 0; x < 30; x++) {
            for (int y = 0; y < 30; y++) {
                cell.createNewGridSquare(x, y, 0).setFloor(new IsoObject("floors_exterior_street_01_0"));
            }
        }
        for (int y = 6; y < 15; y++) {
            if (y == 10) {
                cell.getGridSquare(9, y, 0).addObject(new IsoWindow(false));
            } else {
                cell.getGridSquare(9, y, 0).setWall(false, new IsoObject("walls_exterior_house_01_0"));
            }
        }
        IsoWorld.instance = new IsoWorld(cell);

        IsoPlayer player = new IsoPlayer();
        player.setPosition(5.5f, 10.5f, 0);
        player.setForwardDirection(1, 0);
        HandWeapon pistol = new HandWeapon("Base.Pistol", "Base.Bullets9mm");
        player.setPrimaryHandItem(pistol);
        IsoPlayer.players[0] = player;
        IsoZombie zombie = new IsoZombie();
        zombie.setPosition(13.5f, 10.5f, 0);
        zombie.setForwardDirection(-1, 0);
        cell.getObjectList().add(player);
        cell.getObjectList().add(zombie);

        // The camera mod: a first-person view from the player's eyes at the zombie's chest.
        Viewpoint vp = new Viewpoint();
        vp.scene = new Scene();
        vp.camX = 5.5f;
        vp.camY = 10.5f;
        vp.camZ = 1.6f / 2.5f;
        double dx = 8, du = 1.3 - 1.6, len = Math.hypot(dx, du);
        vp.dirX = (float) (dx / len);
        vp.dirZ = (float) (du / len);
        ViewpointPatches.Snapshot.exit(vp, player, null);
        float before = zombie.getHealth();

        // One trigger pull: CombatManager.attackCollisionCheck and what it calls, in the game's order.
        ClientPatches.AttackCollisionCheck.enter(player, pistol);
        ClientPatches.CalculateHitInfoList.exit(player);
        ClientPatches.CheckObjectHit.enter();
        ClientPatches.AddTracerEffect.enter();
        ClientPatches.EmptyInstantHitPacket.enter(new ArrayList<>());
        ClientPatches.AttackCollisionCheck.exit(player);

        // About a second of frames: the camera snapshot and CombatManager.update.
        for (int frame = 0; frame < 60; frame++) {
            ViewpointPatches.Snapshot.exit(vp, player, null);
            ClientPatches.Update.exit();
            Thread.sleep(16);
        }

        System.out.printf("zombie health %.2f -> %.2f%n", before, zombie.getHealth());
        System.out.println(LuaApi.stats());
        System.out.println(LuaApi.status());
    }

    private Demo() {
    }
}
