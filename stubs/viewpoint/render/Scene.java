// Stand-in for the camera mod's 3D scene; keeps each line and quad drawn.
package viewpoint.render;

import java.util.*;

public class Scene {
    public final List<float[]> lines = new ArrayList<>(), quads = new ArrayList<>();

    public void line(float x0, float y0, float z0, float x1, float y1, float z1, float r, float g, float b, float a) {
        lines.add(new float[] {x0, y0, z0, x1, y1, z1, r, g, b, a});
    }

    public void quad(float x, float y, float z, float nx, float ny, float nz, float size, float r, float g, float b, float a) {
        quads.add(new float[] {x, y, z, nx, ny, nz, size, r, g, b, a});
    }
}
