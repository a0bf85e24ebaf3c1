package vtb;

import me.zed_0xff.zombie_buddy.Exposer;

import se.krka.kahlua.integration.annotations.LuaMethod;

import vtb.aiming.CrosshairOverride;

/** Exposes the crosshair ring size to Lua as the global {@code VTB_ringSize}. */
@Exposer.LuaClass(name = "VTBRing")
public final class RingLua {

    /** Sets the ring size when given a finite number; returns the clamped value. */
    @LuaMethod(global = true, name = "VTB_ringSize")
    public static Double ringSize(Object value) {
        // NaN, infinities and non-numbers leave the scale unchanged. Other values are clamped to
        // 0.1..1.5, so 3 becomes 1.5.
        if (value instanceof Number n && Double.isFinite(n.doubleValue())) {
            CrosshairOverride.ringScale = Math.max(0.1, Math.min(1.5, n.doubleValue()));
        }
        return CrosshairOverride.ringScale;
    }

    private RingLua() {}
}
