// Stand-in for the Lua VM's annotation that exposes a Java method to Lua.
package se.krka.kahlua.integration.annotations;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD)
public @interface LuaMethod {
    String name() default "";
    boolean global() default false;
}
