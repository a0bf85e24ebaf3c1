// Stand-in for the game's vehicle: a box in metres, with health.
package zombie.vehicles;

import zombie.characters.IsoGameCharacter;
import zombie.inventory.types.HandWeapon;
import zombie.iso.*;

public class BaseVehicle extends IsoMovingObject {
    private final float width, length, height;
    private float health = 100f, hitForce;
    private final Vector2 hitDir = new Vector2();

    public BaseVehicle(float width, float length, float height) { this.width = width; this.length = length; this.height = height; }

    public float getWidth() { return width; }
    public float getLength() { return length; }
    public float getHeight() { return height; }
    public float getHealth() { return health; }
    public void setHealth(float v) { health = v; }
    public float getHitForce() { return hitForce; }
    public Vector2 getHitDir() { return hitDir; }

    public boolean processHit(IsoGameCharacter attacker, HandWeapon weapon, float damage) {
        dirFrom(attacker, hitDir);
        hitForce = damage;
        health -= damage;
        return true;
    }
}
