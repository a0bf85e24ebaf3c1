package vtb;

/** A mutable vector: x, y in tiles (metres), u the height in metres. */
public final class V3 {

    public double x, y, u;

    public V3 set(double x, double y, double u) {
        this.x = x;
        this.y = y;
        this.u = u;
        return this;
    }

    public V3 set(V3 o) {
        return set(o.x, o.y, o.u);
    }

    /** This = a + (b - a) * t; this may be a or b. */
    public V3 lerp(V3 a, V3 b, double t) {
        return set(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.u + (b.u - a.u) * t);
    }

    public double dist(V3 o) {
        double dx = x - o.x, dy = y - o.y, du = u - o.u;
        return Math.sqrt(dx * dx + dy * dy + du * du);
    }

    public double length() {
        return Math.sqrt(x * x + y * y + u * u);
    }

    @Override
    public String toString() {
        return String.format("(%.2f, %.2f, %.2f)", x, y, u);
    }
}
