package vtb.effects;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import vtb.BallisticsUnits;
import vtb.Log;

/**
 * Draws bullet holes and debris through the camera mod's scene. The scene is reached by
 * reflection only; the helpers here are public so the debug drawing uses them too.
 */
public final class ImpactDraw {

    // holes farther than this (tiles) from the last frame's camera are not drawn
    private static final double DRAW_RANGE = 60;
    // per material family (ImpactMaterial.F_*): hole rgb, then debris rgb
    private static final float[][] COLORS = {
            {0.22f, 0.21f, 0.2f, 0.7f, 0.68f, 0.62f},   // masonry
            {0.2f, 0.13f, 0.07f, 0.6f, 0.45f, 0.25f},   // wood
            {0.12f, 0.12f, 0.14f, 1f, 0.8f, 0.35f},     // metal: sparks
            {0.18f, 0.14f, 0.1f, 0.45f, 0.35f, 0.22f},  // earth
            {0.1f, 0.1f, 0.1f, 0.4f, 0.4f, 0.4f},       // soft
            {0.75f, 0.8f, 0.85f, 0.85f, 0.9f, 1f},      // glass
            {0.3f, 0.3f, 0.3f, 0.9f, 0.9f, 0.9f}};      // ceramic

    private static Class<?> viewpointClass, sceneClass;
    private static Field sceneField;
    private static Method lineMethod, quadMethod;

    private ImpactDraw() {
    }

    public static void draw(Object viewpoint) {
        ImpactEffects fx = ImpactEffects.INSTANCE;
        try {
            Object scene = scene(viewpoint);
            if (scene == null) return;
            synchronized (fx) {
                if (fx.holes.isEmpty() && fx.debris.isEmpty()) return;
                long now = System.nanoTime();
                double life = ImpactEffects.holeMinutes * 60e9;
                for (ImpactEffects.Hole h : fx.holes) {
                    double dx = h.x - fx.camX, dy = h.y - fx.camY;
                    if (dx * dx + dy * dy > DRAW_RANGE * DRAW_RANGE) continue;
                    float[] c = COLORS[h.family];
                    // fades out over the last tenth of its life; glass stays see-through
                    float a = (float) Math.min(1, (life - (now - h.born)) / (0.1 * life))
                            * (h.family == ImpactMaterial.F_GLASS ? 0.6f : 0.95f);
                    if (a <= 0) continue;
                    // lifted off the surface so it does not flicker into it
                    quad(scene, h.x + h.nx * 0.003, h.y + h.ny * 0.003, h.u + h.nu * 0.003,
                            h.nx, h.ny, h.nu, h.size, c[0], c[1], c[2], a);
                }
                for (ImpactEffects.Debris d : fx.debris) {
                    float[] c = COLORS[d.family];
                    // a short streak along the flight
                    line(scene, d.x, d.y, d.u, d.x - d.vx * 0.015, d.y - d.vy * 0.015, d.u - d.vu * 0.015,
                            c[3], c[4], c[5], (float) Math.min(1, d.life * 2));
                }
            }
        } catch (ReflectiveOperationException e) {
            Log.errorOnce("drawing impacts", e);
        }
    }

    /** The viewpoint's scene (null when it has none); lookups are resolved once per class. */
    public static Object scene(Object viewpoint) throws ReflectiveOperationException {
        Class<?> vc = viewpoint.getClass();
        if (vc != viewpointClass) {
            sceneField = vc.getField("scene");
            viewpointClass = vc;
        }
        Object scene = sceneField.get(viewpoint);
        if (scene != null && scene.getClass() != sceneClass) {
            Class<?> sc = scene.getClass();
            Class<?> f = float.class;
            lineMethod = sc.getMethod("line", f, f, f, f, f, f, f, f, f, f);
            quadMethod = sc.getMethod("quad", f, f, f, f, f, f, f, f, f, f, f);
            sceneClass = sc;
        }
        return scene;
    }

    /** A line between two points in metres (x, y, u). */
    public static void line(Object scene, double x0, double y0, double u0, double x1, double y1, double u1,
            float r, float g, float b, float a) throws ReflectiveOperationException {
        lineMethod.invoke(scene, (float) x0, (float) y0, (float) BallisticsUnits.metersToLevels(u0), (float) x1,
                (float) y1, (float) BallisticsUnits.metersToLevels(u1), r, g, b, a);
    }

    /** A square of side size (m) at a point in metres, facing the normal. */
    public static void quad(Object scene, double x, double y, double u, double nx, double ny, double nu,
            double size, float r, float g, float b, float a) throws ReflectiveOperationException {
        quadMethod.invoke(scene, (float) x, (float) y, (float) BallisticsUnits.metersToLevels(u), (float) nx,
                (float) ny, (float) nu, (float) size, r, g, b, a);
    }
}
