// Stand-in for the game's weapon item; an ammo type makes it an aimed firearm.
package zombie.inventory.types;

import zombie.characters.IsoPlayer;
import zombie.core.random.Rand;
import zombie.inventory.InventoryItem;

public class HandWeapon extends InventoryItem {
    private final String ammoType;
    private boolean aimedFirearm, rangeFalloff;
    private float minDamage = 1f, maxDamage = 2f, maxRange = 20f;
    private int maxHitCount = 1;
    private String zombieHitSound = "BulletHitBody";
    public int condition = 10, syncs;

    public HandWeapon(String fullType, String ammoType) {
        super(fullType);
        this.ammoType = ammoType;
        aimedFirearm = ammoType != null;
    }

    public String getAmmoType() { return ammoType; }
    public boolean isMelee() { return ammoType == null; }
    public boolean isAimedFirearm() { return aimedFirearm; }
    public void setAimedFirearm(boolean v) { aimedFirearm = v; }
    public boolean isRangeFalloff() { return rangeFalloff; }
    public void setRangeFalloff(boolean v) { rangeFalloff = v; }
    public float getMinDamage() { return minDamage; }
    public void setMinDamage(float v) { minDamage = v; }
    public float getMaxDamage() { return maxDamage; }
    public void setMaxDamage(float v) { maxDamage = v; }
    public float getMaxRange() { return maxRange; }
    public void setMaxRange(float v) { maxRange = v; }
    public int getMaxHitCount() { return maxHitCount; }
    public void setMaxHitCount(int v) { maxHitCount = v; }
    public String getZombieHitSound() { return zombieHitSound; }
    public void setZombieHitSound(String v) { zombieHitSound = v; }

    public boolean damageCheck(int skill, float chanceMod, boolean melee, boolean ranged, IsoPlayer owner) {
        boolean lowered = condition > 0 && Rand.Next(10) == 0;
        if (lowered) condition--;
        return lowered;
    }

    public void checkSyncItemFields(boolean changed) { if (changed) syncs++; }
}
