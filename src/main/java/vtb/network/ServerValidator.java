/*
 * Checks firearm hits that clients report in PlayerHit packets on the server, and strips the hits
 * it finds implausible. validate keeps only aimed firearm hits on characters and reads the
 * packet's private hit list by reflection. It then runs a damage ceiling check, followed by
 * line-of-fire traces through the world. A failed check clears the list instead of dropping the
 * packet, so validate returns true on every path, including when the check itself throws. The
 * world binding, trace result and endpoint vectors are static scratch objects shared by all calls,
 * and validate is synchronized so only one check uses them at a time.
 */
package vtb.network;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;

import vtb.BallisticsUnits;
import vtb.Log;
import vtb.V3;
import vtb.collision.PzWorld;
import vtb.collision.WorldCollision;
import vtb.collision.WorldQuery;
import vtb.config.BallisticsConfig;
import vtb.weapon.WeaponBallisticsResolver;

import zombie.CombatManager;
import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.combat.CombatConfigKey;
import zombie.inventory.types.HandWeapon;
import zombie.network.GameServer;
import zombie.network.fields.hit.Hit;
import zombie.network.packets.hit.PlayerHit;

public final class ServerValidator {

    private static final PzWorld world = new PzWorld();
    private static final SolidOnly solid = new SolidOnly();
    private static final WorldCollision.Hit hit = new WorldCollision.Hit();
    private static final V3 shooterPoint = new V3();
    private static final V3 targetPoint = new V3();

    
    /**
     * Sample heights in metres above each character's level base, and sideways offsets for the
     * shooter's point; 2 × 3 × 3 = 18 rays are tried per hit.
     */
    private static final double[] SHOOTER_HEIGHTS = {1.4, 1.05};
    private static final double[] TARGET_HEIGHTS = {1.55, 1.05, 0.45};
    private static final double[] LATERAL = {0.0, 0.45, -0.45};

    /** Counts of checked and rejected hits. */
    public static long checked;
    public static long rejected;

    private static Field hitsField;
    private static Field damageField;
    private static boolean fieldsResolved;

    /** True to let the packet proceed. */
    public static synchronized boolean validate(Object packet) {
        // Anything other than a PlayerHit, on a server with validation enabled, passes untouched.
        if (!GameServer.server || !BallisticsConfig.serverValidation || !(packet instanceof PlayerHit hitPacket)) {
            return true;
        }
        try {
            HandWeapon weapon = hitPacket.getHandWeapon();
            IsoPlayer shooter = hitPacket.getPlayer();
            IsoGameCharacter target = hitPacket.getTarget() instanceof IsoGameCharacter character ? character : null;
            if (weapon == null || shooter == null || target == null || !weapon.isAimedFirearm()) {
                // Only aimed firearm hits on characters are checked.
                return true;
            }
            List<Hit> bodyHits = hits(hitPacket);
            if (bodyHits == null || bodyHits.isEmpty()) {
                return true;
            }
            // Incremented only for hits that passed the filters above, so it counts the firearm
            // hits actually examined.
            checked++;
            // Cheap check first: a damage figure beyond the weapon's ceiling.
            String verdict = damageProblem(bodyHits, weapon);
            if (verdict == null) {
                verdict = lineOfFireProblem(shooter, target);
            }
            if (verdict != null) {
                rejected++;
                // Clearing the hits leaves the packet with no damage to apply.
                bodyHits.clear();
                Log.warn("rejected firearm hit from " + shooter.getUsername() + " on "
                        + target.getClass().getSimpleName() + "#" + target.getOnlineID() + ": " + verdict);
            }
            return true;
        } catch (RuntimeException e) {
            // A failing check must not break combat.
            Log.errorOnce("server hit validation (hits are accepted while this fails)", e);
            return true;
        }
    }

    /**
     * Runs the reflective lookup once. If either field is missing, hitsField ends up null, so hits
     * returns null and every packet is accepted unchecked.
     */
    private static void resolveFields() {
        if (fieldsResolved) {
            return;
        }
        fieldsResolved = true;
        try {
            hitsField = PlayerHit.class.getDeclaredField("hits");
            hitsField.setAccessible(true);
            damageField = Hit.class.getDeclaredField("hitDamage");
            damageField.setAccessible(true);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.warn("PlayerHit.hits / Hit.hitDamage not found (" + e + "); server hit validation off");
            hitsField = null;
        }
    }

    private static List<Hit> hits(PlayerHit packet) {
        resolveFields();
        if (hitsField == null) {
            return null;
        }
        try {
            // Returns the packet's own list, so clearing it in validate removes the hits from the
            // packet itself.
            return (List<Hit>) hitsField.get(packet);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    
    /**
     * Returns a reason if any hit's damage exceeds maxDamage × head modifier (at least 1) ×
     * ballistic damage multiplier × 5 + 1. Example: maxDamage 2, head modifier 1.5 and multiplier
     * 1 give 2 × 1.5 × 1 × 5 + 1 = 16. Null entries count as zero damage.
     */
    private static String damageProblem(List<Hit> bodyHits, HandWeapon weapon) {
        if (damageField == null) {
            return null;
        }
        float headFactor = Math.max(1f, CombatManager.getInstance().getCombatConfig()
                .get(CombatConfigKey.HEAD_HIT_DAMAGE_SPLIT_MODIFIER));
        double ceiling = weapon.getMaxDamage() * headFactor
                * WeaponBallisticsResolver.resolve(weapon).damageMultiplier * 5.0 + 1.0;
        try {
            for (Hit entry : bodyHits) {
                float damage = entry != null ? damageField.getFloat(entry) : 0f;
                if (damage > ceiling) {
                    return "damage " + String.format("%.2f", damage) + " exceeds "
                            + String.format("%.2f", ceiling);
                }
            }
        } catch (IllegalAccessException e) {
            // Cannot read the field: do not reject on something we cannot see.
        }
        return null;
    }

    
    /**
     * Returns null as soon as any of the 18 rays is unobstructed, or when the world is not ready.
     * Only when every ray is blocked does it give a reason, and that reason describes the last ray
     * traced, because hit is overwritten by each trace.
     */
    private static String lineOfFireProblem(IsoPlayer shooter, IsoGameCharacter target) {
        world.bind();
        if (!world.ready()) {
            return null;
        }
        double shooterMeters = BallisticsUnits.levelsToMeters(shooter.getZ());
        double targetMeters = BallisticsUnits.levelsToMeters(target.getZ());
        double offsetX = target.getX() - shooter.getX();
        double offsetY = target.getY() - shooter.getY();
        double distance = Math.hypot(offsetX, offsetY);
        // Unit vector perpendicular to the line of fire, for the lateral offsets.
        double sideX = distance > 1e-6 ? -offsetY / distance : 0;
        double sideY = distance > 1e-6 ? offsetX / distance : 0;
        // Shooter's square unknown to the world: accept the hit.
        if (!world.exists((int) Math.floor(shooter.getX()), (int) Math.floor(shooter.getY()), (int) Math.floor(shooter.getZ()))) {
            return null;
        }
        for (double shooterHeight : SHOOTER_HEIGHTS) {
            for (double lateral : LATERAL) {
                // The lateral offset moves only the shooter's end, so the rays fan out from beside
                // the shooter toward the same target points.
                shooterPoint.set(shooter.getX() + sideX * lateral, shooter.getY() + sideY * lateral,
                        shooterMeters + shooterHeight);
                for (double targetHeight : TARGET_HEIGHTS) {
                    // Prone targets are checked at lower heights.
                    targetPoint.set(target.getX(), target.getY(),
                            targetMeters + (target.isProne() ? targetHeight * 0.35 : targetHeight));
                    // A false result from trace means this ray reached the target unblocked.
                    if (!WorldCollision.trace(shooterPoint, targetPoint, solid, hit, null)) {
                        return null;
                    }
                }
            }
        }
        return "no line of fire (blocked by " + kind(hit.kind) + " near "
                + hit.tileX + "," + hit.tileY + "," + hit.tileZ + ")";
    }

    /**
     * Labels hit kind codes for the log message; any code other than 1, 3 or 4 is reported as
     * geometry.
     */
    private static String kind(int k) {
        switch (k) {
            case 1:
                return "wall/door";
            case 3:
                return "floor";
            case 4:
                return "ceiling";
            default:
                return "geometry";
        }
    }

    private ServerValidator() {
    }

    
    /**
     * Query view passed to the traces. A wall edge blocks only when the world reports exactly 1,
     * and every other edge code is treated as open. cell always reports 0 and lastWindow reports
     * null.
     */
    private static final class SolidOnly implements WorldQuery {
        @Override
        public int edge(int tileX, int tileY, int z, int dirX, int dirY) {
            return world.edge(tileX, tileY, z, dirX, dirY) == 1 ? 1 : 0;
        }

        @Override
        public boolean solidFloor(int tileX, int tileY, int z) {
            return world.solidFloor(tileX, tileY, z);
        }

        @Override
        public int cell(int tileX, int tileY, int z) {
            return 0;
        }

        @Override
        public boolean exists(int tileX, int tileY, int z) {
            return world.exists(tileX, tileY, z);
        }

        @Override
        public Object lastWindow() {
            return null;
        }
    }

    /**
     * The server's maximum distance for the weapon, widened by a fixed 5.0.
     */
    public static double allowedDistance(HandWeapon weapon) {
        return WeaponBallisticsResolver.serverMaxDistance(weapon)
                // Headroom above the weapon's maximum distance.
                + 5.0;
    }
}
