// Stand-in for the game's character base: health, hits, body damage, emitter.
package zombie.characters;

import java.util.ArrayList;
import zombie.audio.BaseSoundEmitter;
import zombie.characters.BodyDamage.BodyDamage;
import zombie.inventory.types.HandWeapon;
import zombie.iso.*;

public class IsoGameCharacter extends IsoMovingObject {
    private static int nextId;
    private final int id = ++nextId;
    private short onlineId = (short) id;
    private float health = 1f, hitForce;
    public float hitFromAngle;
    private final Vector2 hitDir = new Vector2();
    private final BodyDamage bodyDamage = new BodyDamage(this);
    private final BaseSoundEmitter emitter = new BaseSoundEmitter();
    private final ArrayList<IsoMovingObject> hitInfo = new ArrayList<>();
    private boolean prone, animal;
    public boolean closeKilled, wearingHelmet;
    private int lastHitLocation = -1;

    public int getID() { return id; }
    public short getOnlineID() { return onlineId; }
    public void setOnlineID(short v) { onlineId = v; }
    public float getHealth() { return health; }
    public void setHealth(float v) { health = v; }
    public boolean isDead() { return health <= 0f; }
    public BodyDamage getBodyDamage() { return bodyDamage; }
    public BaseSoundEmitter getEmitter() { return emitter; }
    public boolean isProne() { return prone; }
    public void setProne(boolean v) { prone = v; }
    public boolean isAnimal() { return animal; }
    public void setAnimal(boolean v) { animal = v; }
    public void setCloseKilled(boolean v) { closeKilled = v; }
    public void setHitFromAngle(float v) { hitFromAngle = v; }
    public Vector2 getHitDir() { return hitDir; }
    public float getHitForce() { return hitForce; }
    public int getLastHitLocation() { return lastHitLocation; }
    public void setLastHitLocation(int v) { lastHitLocation = v; }
    public ArrayList<IsoMovingObject> getHitInfoList() { return hitInfo; }
    public void clearHitInfo() { hitInfo.clear(); }

    public boolean helmetFall(boolean hitHead) {
        boolean fell = hitHead && wearingHelmet;
        if (fell) wearingHelmet = false;
        return fell;
    }

    public float Hit(HandWeapon weapon, IsoGameCharacter attacker, float damage, boolean ignoreDamage, float modDelta) {
        if (attacker != null) dirFrom(attacker, hitDir);
        hitForce = damage * modDelta;
        if (ignoreDamage) return 0f;
        health -= damage;
        return damage;
    }
}
