// Stand-in for the Lua VM's table: an ordered map; number keys are kept as Double.
package se.krka.kahlua.j2se;

import java.util.*;
import se.krka.kahlua.vm.*;

public class KahluaTableImpl implements KahluaTable {
    private final Map<Object, Object> map = new LinkedHashMap<>();

    private static Object key(Object k) { return k instanceof Number n ? n.doubleValue() : k; }

    public void rawset(Object k, Object v) { if (v == null) map.remove(key(k)); else map.put(key(k), v); }

    public Object rawget(Object key) { return map.get(key(key)); }

    public int len() { int n = 0; while (map.containsKey(n + 1.0)) n++; return n; }

    /**
     * Iteration follows insertion order in this stub, unlike Lua tables, whose traversal order is
     * unspecified.
     */
    public KahluaTableIterator iterator() {
        Iterator<Map.Entry<Object, Object>> it = map.entrySet().iterator();
        return new KahluaTableIterator() {
            Map.Entry<Object, Object> e;
            public boolean advance() { return (e = it.hasNext() ? it.next() : null) != null; }
            public Object getKey() { return e.getKey(); }
            public Object getValue() { return e.getValue(); }
        };
    }
}
