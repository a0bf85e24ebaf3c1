package vtb;

import vtb.config.BallisticsConfig;
import vtb.projectile.BallisticsManager;
import vtb.projectile.ShotGroup;

import zombie.SandboxOptions;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.inventory.types.HandWeapon;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.IsoWorld;
import zombie.iso.objects.IsoWindow;
import zombie.network.GameClient;
import zombie.network.GameServer;
import zombie.vehicles.BaseVehicle;

/** Test fixture: a small flat world of the stand-in game, and the mod's state reset. */
public final class TestWorld {

    public static final int SIZE = 60;

    private TestWorld() {
    }

    /** A fresh world: floor squares over [0, SIZE) at level 0, single player, iso-view aiming allowed (the
     * sandbox option; a test that changes another option restores it). */
    public static IsoCell reset() {
        GameServer.server = false;
        GameClient.client = false;
        Hooks.disabled = false;
        Hooks.disabledReason = "";
        SandboxOptions.instance.getOptionByName("VTB.UseInIsoView").setValue(Boolean.TRUE);
        BallisticsConfig.refreshSandbox();
        IsoCell cell = new IsoCell();
        for (int x = 0; x < SIZE; x++) {
            for (int y = 0; y < SIZE; y++) {
                cell.createNewGridSquare(x, y, 0).setFloor(new IsoObject("floors_exterior_street_01_0"));
            }
        }
        IsoWorld.instance = new IsoWorld(cell);
        java.util.Arrays.fill(IsoPlayer.players, null);
        BallisticsManager.INSTANCE.reset();
        return cell;
    }

    /** The local player in slot 0 at (x, y), facing (dirX, dirY), holding {@link #pistol()}. */
    public static IsoPlayer player(float x, float y, float dirX, float dirY) {
        IsoPlayer p = new IsoPlayer();
        p.setPosition(x, y, 0);
        p.setForwardDirection(dirX, dirY);
        p.setPrimaryHandItem(pistol());
        IsoPlayer.players[0] = p;
        IsoWorld.instance.getCell().getObjectList().add(p);
        return p;
    }

    public static IsoZombie zombie(float x, float y) {
        IsoZombie z = new IsoZombie();
        z.setPosition(x, y, 0);
        z.setForwardDirection(-1, 0);
        IsoWorld.instance.getCell().getObjectList().add(z);
        return z;
    }

    public static BaseVehicle vehicle(float x, float y) {
        BaseVehicle v = new BaseVehicle(2f, 4.5f, 1.5f);
        v.setPosition(x, y, 0);
        v.setForwardDirection(0, 1);
        IsoWorld.instance.getCell().getObjectList().add(v);
        return v;
    }

    public static HandWeapon pistol() {
        HandWeapon w = new HandWeapon("Base.Pistol", "Base.Bullets9mm");
        w.setMaxRange(30f);
        return w;
    }

    /** A full wall on the tile's north (or west) edge. */
    public static IsoObject wall(int x, int y, boolean north) {
        IsoObject wall = new IsoObject("walls_exterior_house_01_0");
        square(x, y).setWall(north, wall);
        return wall;
    }

    public static IsoWindow window(int x, int y, boolean north) {
        IsoWindow window = new IsoWindow(north);
        square(x, y).addObject(window);
        return window;
    }

    public static IsoGridSquare square(int x, int y) {
        return IsoWorld.instance.getCell().getGridSquare(x, y, 0);
    }

    /** One shot of the player's held weapon, as the game's attack hands it to the manager. */
    public static ShotGroup fire(IsoPlayer p) {
        return BallisticsManager.INSTANCE.spawnShot(p, (HandWeapon) p.getPrimaryHandItem(), false);
    }

    /** Advances the simulation through the update hook for about {@code seconds} of real time. */
    public static void fly(double seconds) {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        Hooks.combatUpdate();
        do {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            Hooks.combatUpdate();
        } while (System.nanoTime() < end);
    }
}
