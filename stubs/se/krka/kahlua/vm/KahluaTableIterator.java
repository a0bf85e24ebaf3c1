// Stand-in for the Lua VM's table iterator.
package se.krka.kahlua.vm;

public interface KahluaTableIterator {
    boolean advance();
    Object getKey();
    Object getValue();
}
