// Stand-in for the game's tile/object property map.
package zombie.core.properties;

import java.util.HashMap;

public class PropertyContainer {
    private final HashMap<String, String> map = new HashMap<>();

    public String get(String key) { return map.get(key); }
    public boolean has(String key) { return map.containsKey(key); }
    public void set(String key, String value) { map.put(key, value); }
}
