// Stand-in for the mod loader's patch annotations (not the loader itself).
package me.zed_0xff.zombie_buddy;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
public @interface Patch {
    String className();
    String methodName();

    // OnExit's default: the exit does not run when the method throws.
    final class NoThrowable extends Throwable {}

    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD)
    @interface OnEnter { boolean skipOn() default false; }

    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD)
    @interface OnExit { Class<? extends Throwable> onThrowable() default NoThrowable.class; }

    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.PARAMETER)
    @interface Argument { int value(); boolean readOnly() default true; }

    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.PARAMETER)
    @interface This {}

    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.PARAMETER)
    @interface Return { boolean readOnly() default true; }
}
