// Stand-in for the camera mod's world renderer; counts weather passes.
package viewpoint.render;

public class WorldRenderer {
    public int weatherDraws;

    public void drawWeather(Object viewpoint) { weatherDraws++; }
}
