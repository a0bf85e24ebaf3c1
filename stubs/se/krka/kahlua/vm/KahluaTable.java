// Stand-in for the Lua VM's table interface.
package se.krka.kahlua.vm;

public interface KahluaTable {
    void rawset(Object key, Object value);
    Object rawget(Object key);
    int len();
    KahluaTableIterator iterator();
}
