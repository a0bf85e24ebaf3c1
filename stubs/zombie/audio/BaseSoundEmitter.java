// Stand-in for the game's sound emitter; records played sounds and parameter changes.
package zombie.audio;

import java.util.*;

public class BaseSoundEmitter {
    public final List<Object[]> log = new ArrayList<>();
    private long nextId;

    public long playSoundImpl(String name, Object square) {
        log.add(new Object[] {"play", name});
        return ++nextId;
    }

    public void setParameterValueByName(long sound, String name, float value) {
        log.add(new Object[] {"param", sound, name, value});
    }
}
