// Stand-in for the game's Lua manager; only the platform that makes tables.
package zombie.Lua;

import se.krka.kahlua.j2se.KahluaTableImpl;
import se.krka.kahlua.vm.KahluaTable;

public class LuaManager {
    public static class Platform { public KahluaTable newTable() { return new KahluaTableImpl(); } }

    public static Platform platform = new Platform();
}
