// Stand-in for the game's bullet tracer renderer; keeps each added effect in a public list.
package zombie.iso.objects;

import java.util.*;
import zombie.characters.IsoGameCharacter;

public class IsoBulletTracerEffects {
    private static final IsoBulletTracerEffects INSTANCE = new IsoBulletTracerEffects();
    public final List<Object[]> effects = new ArrayList<>();

    public static IsoBulletTracerEffects getInstance() { return INSTANCE; }

    public void addEffect(IsoGameCharacter shooter, float range, float x, float y, float z, Object square) {
        effects.add(new Object[] {shooter, range, x, y, z, square});
    }
}
