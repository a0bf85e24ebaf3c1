// Stand-in for the game's zombie: AI state, reanimate timer and hit flags.
package zombie.characters;

import zombie.ai.State;
import zombie.iso.IsoMovingObject;

public class IsoZombie extends IsoGameCharacter {
    private State state;
    private float reanimateTimer;
    public boolean hitFromBehind, hitLegsWhileOnFloor;
    public int hitHeadWhileOnFloor;
    public String playerAttackPosition;

    public boolean isCurrentState(State s) { return state == s; }
    public void setCurrentState(State s) { state = s; }
    public float getReanimateTimer() { return reanimateTimer; }
    public void setReanimateTimer(float v) { reanimateTimer = v; }
    public void setHitFromBehind(boolean v) { hitFromBehind = v; }
    public void setHitHeadWhileOnFloor(int v) { hitHeadWhileOnFloor = v; }
    public void setHitLegsWhileOnFloor(boolean v) { hitLegsWhileOnFloor = v; }
    public void setPlayerAttackPosition(String v) { playerAttackPosition = v; }

    public String testDotSide(IsoMovingObject o) {
        float dx = o.getX() - getX(), dy = o.getY() - getY(), l = (float) Math.hypot(dx, dy);
        float dot = l == 0 ? 1 : (dx * fx + dy * fy) / l;
        if (dot > 0.5f) return "FRONT";
        if (dot < -0.5f) return "BEHIND";
        return fx * dy - fy * dx > 0 ? "LEFT" : "RIGHT";
    }
}
