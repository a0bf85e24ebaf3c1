package vtb.aiming;

import vtb.V3;
import vtb.api.BallisticsAPI;
import vtb.collision.ProjectileCollision;
import vtb.collision.WorldCollision;
import vtb.config.BallisticsConfig;
import vtb.weapon.BallisticProfile;

import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.inventory.types.HandWeapon;

/**
 * Solves where a shot starts and goes: the aim ray from the camera (or, in iso view, from the
 * muzzle along the shooter's facing), the muzzle, the zero and the spread.
 */
public final class AimProvider {

    private final IsoGameCharacter[] ignore = new IsoGameCharacter[1];
    private final ProjectileCollision.Result res = new ProjectileCollision.Result();
    private final WorldCollision.Hit hit = new WorldCollision.Hit();
    private final V3 look = new V3(), end = new V3(), body = new V3();

    /** False when neither the camera nor the iso view may aim this shooter. */
    public boolean solve(IsoPlayer shooter, HandWeapon weapon, BallisticProfile profile, double cap, double v0,
            double g, double drag, ProjectileCollision collision, AimSolution out) {
        boolean cam = ViewpointBridge.controls(shooter);
        if (!cam && !BallisticsConfig.useInIsoView) return false;
        double fx = shooter.getForwardDirectionX(), fy = shooter.getForwardDirectionY();
        out.viewpoint = cam;
        out.thirdPerson = cam && ViewpointBridge.thirdPerson;
        out.adsSight = cam && ViewpointBridge.ads;
        out.muzzleSource = MuzzleResolver.resolve(shooter, cam && !out.thirdPerson, ViewpointBridge.camera,
                ViewpointBridge.look, fx, fy, out.muzzle);
        if (cam) {
            out.camera.set(ViewpointBridge.camera);
            look.set(ViewpointBridge.look);
        } else {
            out.camera.set(out.muzzle);
            look.set(fx, fy, 0);
        }

        // the aim ray, up to the shot's range
        V3 o = out.camera;
        end.set(o.x + look.x * cap, o.y + look.y * cap, o.u + look.u * cap);
        ignore[0] = shooter;
        out.aimHit = collision.sweep(o, end, ignore, 1, false, true, true, res);
        ignore[0] = null;
        out.aimPoint.set(out.aimHit ? res.point : end);
        out.aimKind = out.aimHit ? res.kind : 0;
        out.aimCharacter = out.aimHit && res.kind == 2 ? res.character : null;
        out.aimPart = out.aimCharacter != null ? res.bodyPart : -1;

        // a muzzle poking through a wall: the round is spent where the body-to-muzzle line is blocked
        body.set(shooter.getX(), shooter.getY(), out.muzzle.u);
        out.muzzleBlocked = WorldCollision.trace(body, out.muzzle, collision.world, hit, null);
        if (out.muzzleBlocked) out.blockPoint.lerp(body, out.muzzle, hit.t);

        // towards the aim point; an aim point at or behind the muzzle keeps the look direction
        V3 d = out.direction;
        d.set(out.aimPoint.x - out.muzzle.x, out.aimPoint.y - out.muzzle.y, out.aimPoint.u - out.muzzle.u);
        double len = d.length();
        if (len < 0.5) d.set(look);
        else d.set(d.x / len, d.y / len, d.u / len);

        // the zero: raised so the round crosses the line of sight again at the zero distance
        out.zeroDistance = BallisticsAPI.getCurrentZero();
        out.zeroAngle = zeroAngle(out.zeroDistance, v0, g, drag);
        double h = Math.hypot(d.x, d.y);
        if (out.zeroAngle != 0 && h > 1e-9) {
            double e = Math.atan2(d.u, h) + out.zeroAngle, c = Math.cos(e) / h;
            d.set(d.x * c, d.y * c, Math.sin(e));
        }
        out.barrel.set(d);
        out.sigma = Spread.base(cam, out.thirdPerson, out.adsSight) + Spread.bloom();
        return true;
    }

    /**
     * Elevation (radians) that makes a round drop back onto the line of sight at distance z:
     * the drop over the flight time with quadratic drag (speed falls as v0 e^(-drag x)).
     */
    static double zeroAngle(double z, double v0, double g, double drag) {
        if (z <= 0 || v0 <= 0) return 0;
        double t = drag > 0 ? Math.expm1(drag * z) / (drag * v0) : z / v0;
        return Math.atan(0.5 * g * t * t / z);
    }
}
