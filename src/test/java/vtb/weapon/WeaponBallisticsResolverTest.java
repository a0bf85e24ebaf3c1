/*
 * Checks how WeaponBallisticsResolver builds a BallisticProfile. Ammo and weapon overrides
 * registered from Lua merge over the defaults. Built-in weapons such as the shotgun and hunting
 * rifle get their pellet count, speed and reach from their types.
 */
package vtb.weapon;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import se.krka.kahlua.vm.KahluaTable;

import vtb.LuaApi;
import vtb.TestWorld;
import vtb.api.BallisticsAPI;

import zombie.Lua.LuaManager;
import zombie.inventory.types.HandWeapon;

class WeaponBallisticsResolverTest {

    /**
     * Arguments are read as alternating keys and values, so the count must be even.
     */
    private static KahluaTable table(Object... kv) {
        KahluaTable t = LuaManager.platform.newTable();
        for (int i = 0; i < kv.length; i += 2) t.rawset(kv[i], kv[i + 1]);
        return t;
    }

    @Test
    void registeredOverridesChangeTheProfile() {
        TestWorld.reset();
        HandWeapon w = new HandWeapon("Test.CoreGun", "Test.CoreAmmo");
        TestWorld.player(5, 5, 1, 0).setPrimaryHandItem(w);
        int count = WeaponBallisticsResolver.overrideCount();
        LuaApi.registerAmmoProfile("Test.CoreAmmo", table("penetration", 4.0, "massGrams", 12.0));
        // a non-number for a numeric field is skipped, the rest applies
        LuaApi.registerWeaponProfile("Test.CoreGun", table("muzzleVelocity", 1000.0, "drag", "fast"));
        // A second registration for the same weapon merges with the first instead of replacing it.
        LuaApi.registerWeaponProfile("Test.CoreGun", table("massGrams", 20.0, "tracer", true));
        BallisticProfile p = BallisticsAPI.getWeaponProfile(w);
        assertEquals(1000, p.muzzleVelocity, "earlier weapon values kept");
        assertEquals(20, p.massGrams, "weapon override over ammo override");
        assertEquals(4, p.penetration);
        assertTrue(p.tracer);
        assertEquals(new BallisticProfile().drag, p.drag);
        // Three registration calls add only 2 to the count, one for the ammo and one for the
        // weapon.
        assertEquals(count + 2, WeaponBallisticsResolver.overrideCount());
        assertTrue(LuaApi.describeHeldWeapon().contains("[Test.CoreAmmo] pistol 1000m/s 20.0g"), LuaApi.describeHeldWeapon());
    }

    @Test
    void categoriesAndRange() {
        HandWeapon shotgun = new HandWeapon("Base.Shotgun", "Base.ShotgunShells");
        HandWeapon rifle = new HandWeapon("Base.HuntingRifle", "Base.308Bullets");
        assertEquals(9, WeaponBallisticsResolver.resolve(shotgun).pelletCount);
        BallisticProfile r = WeaponBallisticsResolver.resolve(rifle);
        assertTrue(r.muzzleVelocity > 700 && r.penetration > 0);
        rifle.setMaxRange(40);
        // With the flag set to true the vanilla range is used. With it false the ballistic reach
        // applies, which exceeds 300, and the server's limit equals it.
        assertEquals(40, WeaponBallisticsResolver.maxDistance(rifle, r, true));
        double full = WeaponBallisticsResolver.maxDistance(rifle, r, false);
        assertTrue(full > 300, "ballistic reach " + full);
        assertEquals(full, WeaponBallisticsResolver.serverMaxDistance(rifle));
        rifle.setMaxRange(5000);
        // A vanilla range of 5000 is returned unchanged, so the ballistic reach never lowers a
        // range.
        assertEquals(5000, WeaponBallisticsResolver.maxDistance(rifle, r, false), "never below vanilla");
        // A weapon with no ammo type gives the key "none".
        assertEquals("none", WeaponBallisticsResolver.ammoKey(new HandWeapon("Base.Axe", null)));
    }
}
