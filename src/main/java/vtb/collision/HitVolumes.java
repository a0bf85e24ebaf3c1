package vtb.collision;

import vtb.V3;

/** A character's hit volumes: tube i runs from a[i] to b[i] with radius r[i] and covers ragdoll part part[i]. */
public final class HitVolumes {

    public static final int MAX = 16;

    public int count;
    public final V3[] a = new V3[MAX];
    public final V3[] b = new V3[MAX];
    public final double[] r = new double[MAX];
    public final int[] part = new int[MAX];

    public HitVolumes() {
        for (int i = 0; i < MAX; i++) {
            a[i] = new V3();
            b[i] = new V3();
        }
    }

    /** The body part type for a vanilla hit location when none is known: 2 head, 3 and above legs, else torso. */
    public static int defaultType(int hitLocation) {
        return hitLocation == 2 ? 8 : hitLocation >= 3 ? 11 : 6;
    }
}
