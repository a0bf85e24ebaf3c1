// Stand-in for the game's Lua event dispatcher; EVENTS keeps {name, args...} per event.
package zombie.Lua;

import java.util.*;

public class LuaEventManager {
    public static final List<Object[]> EVENTS = new ArrayList<>();

    public static void triggerEvent(String name, Object... args) {
        Object[] e = new Object[args.length + 1];
        e[0] = name;
        System.arraycopy(args, 0, e, 1, args.length);
        EVENTS.add(e);
    }
}
