// Stand-in for the game's player character; the members the mod calls plus host-side setters.
package zombie.characters;

import java.util.*;
import zombie.inventory.InventoryItem;
import zombie.inventory.types.HandWeapon;
import zombie.vehicles.BaseVehicle;

public class IsoPlayer extends IsoLivingCharacter {
    public static IsoPlayer[] players = new IsoPlayer[4];

    public static class AttackVars { public boolean closeKill; }

    public static class Stats {
        private final EnumMap<CharacterStat, Float> values = new EnumMap<>(CharacterStat.class);
        public float get(CharacterStat s) { return values.getOrDefault(s, 0f); }
        public void set(CharacterStat s, float v) { values.put(s, Math.max(0f, v)); }
        public void remove(CharacterStat s, float amount) { set(s, get(s) - amount); }
    }

    public float knockbackAttackMod = 1f;
    public float critChance = 10f;
    public final List<Integer> worldSounds = new ArrayList<>();
    public int bloodAdded, visualsSynced;
    private final AttackVars attackVars = new AttackVars();
    private final Stats stats = new Stats();
    public boolean rangedWeaponEmpty, doShove, performingShove;
    private boolean localPlayer = true, npc, criticalHit;
    private InventoryItem primaryHandItem;
    private BaseVehicle vehicle;
    private String username = "player";

    public static boolean isLocalPlayer(IsoPlayer p) { return p != null && p.isLocalPlayer(); }
    public boolean isLocalPlayer() { return localPlayer; }
    public boolean isLocal() { return localPlayer; }
    public void setLocalPlayer(boolean v) { localPlayer = v; }
    public boolean isNpc() { return npc; }
    public void setNpc(boolean v) { npc = v; }
    public AttackVars getAttackVars() { return attackVars; }
    public Stats getStats() { return stats; }
    public boolean isCriticalHit() { return criticalHit; }
    public void setCriticalHit(boolean v) { criticalHit = v; }
    public float calculateCritChance(IsoGameCharacter target) { return critChance; }
    public void addWorldSoundUnlessInvisible(int radius, int volume, boolean stressHumans) { worldSounds.add(radius); }
    public void addBlood(Object part, boolean scratched, boolean bitten, boolean allLayers) { bloodAdded++; }
    public void syncVisuals() { visualsSynced++; }
    public InventoryItem getPrimaryHandItem() { return primaryHandItem; }
    public void setPrimaryHandItem(InventoryItem item) { primaryHandItem = item; }
    public boolean isRangedWeaponEmpty() { return rangedWeaponEmpty; }
    public boolean isDoShove() { return doShove; }
    public boolean isPerformingShoveAnimation() { return performingShove; }
    public BaseVehicle getVehicle() { return vehicle; }
    public void setVehicle(BaseVehicle v) { vehicle = v; }
    public String getUsername() { return username; }
    public void setUsername(String v) { username = v; }

    public boolean isBehind(IsoGameCharacter other) {
        return (getX() - other.getX()) * other.getForwardDirectionX()
                + (getY() - other.getY()) * other.getForwardDirectionY() < 0;
    }

    public float Hit(HandWeapon weapon, IsoGameCharacter attacker, float damage, boolean ignoreDamage, float modDelta) {
        float applied = super.Hit(weapon, attacker, damage, ignoreDamage, modDelta);
        if (!ignoreDamage) getBodyDamage().DamageFromWeapon(weapon, -1);
        return applied;
    }
}
