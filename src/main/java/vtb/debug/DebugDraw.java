/*
 * Draws the snapshot that BallisticsDebug.capture last stored: each STRIDE-float record becomes
 * one coloured line in the viewpoint's scene, and a reflection failure is logged once and ends
 * that frame's drawing.
 */
package vtb.debug;

import vtb.Log;
import vtb.effects.ImpactDraw;

/** Draws the debug snapshot through the camera mod's scene. */
public final class DebugDraw {

    private DebugDraw() {
    }

    public static void draw(Object viewpoint) {
        // The volatile field is read once, so a capture running meanwhile cannot swap arrays in
        // the middle of the loop.
        float[] s = BallisticsDebug.snapshot();
        if (s == null || s.length == 0) return;
        try {
            Object scene = ImpactDraw.scene(viewpoint);
            if (scene == null) return;
            for (int i = 0; i < s.length; i += BallisticsDebug.STRIDE) {
                ImpactDraw.line(scene, s[i], s[i + 1], s[i + 2], s[i + 3], s[i + 4], s[i + 5], s[i + 6], s[i + 7],
                        s[i + 8], s[i + 9]);
            }
        } catch (ReflectiveOperationException e) {
            Log.errorOnce("drawing the debug snapshot", e);
        }
    }
}
