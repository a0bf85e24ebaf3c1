// Stand-in for the game's bullet-hit-surface sound parameter.
package zombie.audio.parameters;

public class ParameterBulletHitSurface {
    public enum Material {
        Default, Flesh, Flesh_Hollow;

        public final int label = ordinal();
    }
}
