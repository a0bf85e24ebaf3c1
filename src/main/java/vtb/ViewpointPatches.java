package vtb;

import me.zed_0xff.zombie_buddy.Patch;

/**
 * ZombieBuddy patches on the optional camera mod, named by string so that its absence costs
 * nothing. Each patch forwards to the matching hook in {@link Hooks}; GunplayActive also keeps the
 * camera mod's own answer, OR-ing it with the hook's.
 */
public final class ViewpointPatches {

    /** Each camera snapshot: the pose used for aiming, positions and effects. */
    @Patch(className = "viewpoint.input.CrosshairAim", methodName = "snapshot")
    public static class Snapshot {
        @Patch.OnExit
        public static void exit(@Patch.Argument(0) Object viewpoint, @Patch.Argument(1) Object first,
                                @Patch.Argument(2) Object second) {
            Hooks.viewpointSnapshot(viewpoint, first, second);
        }
    }

    /** Returning true skips the camera mod's own shot: the projectile decides the hit. */
    @Patch(className = "viewpoint.gunplay.Shot", methodName = "begin")
    public static class ShotBegin {
        @Patch.OnEnter(skipOn = true)
        public static boolean enter(@Patch.Argument(0) Object shooter, @Patch.Argument(1) Object weapon) {
            return Hooks.skipViewpointShot(shooter, weapon);
        }
    }

    @Patch(className = "viewpoint.gunplay.Gunplay", methodName = "active")
    public static class GunplayActive {
        @Patch.OnExit
        public static void exit(@Patch.Argument(0) Object shooter, @Patch.Argument(1) Object weapon,
                                @Patch.Return(readOnly = false) boolean active) {
            active = Hooks.overrideGunplay(shooter, weapon) || active;
        }
    }

    @Patch(className = "viewpoint.gunplay.Gunplay", methodName = "frame")
    public static class GunplayFrame {
        @Patch.OnExit
        public static void exit() {
            Hooks.gunplayFrame();
        }
    }

    @Patch(className = "viewpoint.gunplay.Gunplay", methodName = "reticle")
    public static class GunplayReticle {
        @Patch.OnExit
        public static void exit(@Patch.Argument(0) Object context, @Patch.Return(readOnly = false) boolean shown) {
            shown = Hooks.gunplayReticle(context, shown);
        }
    }

    @Patch(className = "viewpoint.render.WorldRenderer", methodName = "drawWeather")
    public static class DrawWeather {
        @Patch.OnExit
        public static void exit(@Patch.Argument(0) Object viewpoint) {
            Hooks.viewpointDraw(viewpoint);
        }
    }

    private ViewpointPatches() {
    }
}
