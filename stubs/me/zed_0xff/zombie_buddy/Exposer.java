// Stand-in for the mod loader's Lua exposer; only its class annotation.
package me.zed_0xff.zombie_buddy;

import java.lang.annotation.*;

public final class Exposer {
    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
    public @interface LuaClass { String name(); }

    private Exposer() {}
}
