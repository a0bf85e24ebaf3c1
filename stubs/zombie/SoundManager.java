// Stand-in for the game's sound manager; keeps each impact sound in a public list.
package zombie;

import java.util.*;
import zombie.iso.IsoGridSquare;
import zombie.iso.enums.MaterialType;

public class SoundManager {
    public static SoundManager instance = new SoundManager();
    public final List<Object[]> played = new ArrayList<>();

    public void playImpactSound(IsoGridSquare square, String ammoType, MaterialType material) {
        played.add(new Object[] {square, ammoType, material});
    }

    public void playImpactSound(IsoGridSquare square, String ammoType) { playImpactSound(square, ammoType, null); }
}
