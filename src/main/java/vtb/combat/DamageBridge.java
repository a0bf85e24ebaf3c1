/*
 * Turns a projectile reaching a character or vehicle into vanilla combat effects, and counts each
 * hit against the shot group it belongs to. The character path first checks shooter, weapon, test
 * mode, PvP rules and the per-group hit cap. It then rolls damage scaled by arriving speed and
 * picks a hit location from the struck ragdoll part or from CombatManager. Damage is applied with
 * a targeted wound armed around the Hit call. The ShotGroup carries state shared by every pellet
 * of one shot: the hit counter, whether XP was already paid, the condition flag and, on a client,
 * the hits queued for replication.
 */
package vtb.combat;

import vtb.Log;
import vtb.api.ImpactEvents;
import vtb.collision.HitVolumes;
import vtb.collision.ProjectileCollision;
import vtb.config.BallisticsConfig;
import vtb.projectile.BallisticProjectile;
import vtb.projectile.BallisticsManager;
import vtb.projectile.ShotGroup;

import zombie.CombatManager;
import zombie.Lua.LuaEventManager;
import zombie.ai.states.ZombieGetUpState;
import zombie.ai.states.ZombieOnGroundState;
import zombie.audio.parameters.ParameterBulletHitSurface;
import zombie.characters.BodyDamage.BodyPartType;
import zombie.characters.CharacterStat;
import zombie.characters.HitReactionNetworkAI;
import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.combat.CombatConfigKey;
import zombie.core.random.Rand;
import zombie.inventory.types.HandWeapon;
import zombie.iso.Vector2;
import zombie.network.GameClient;
import zombie.network.GameServer;
import zombie.network.PacketTypes;
import zombie.network.fields.hit.Hit;
import zombie.network.packets.INetworkPacket;
import zombie.vehicles.BaseVehicle;

/**
 * Applies a projectile hit on a character or vehicle through the vanilla combat steps
 * (hit sound, world sounds, hit location, damage, XP, blood, weapon maintenance, hit
 * reaction and multiplayer replication).
 *
 * Damage = vanilla roll scaled by the squared speed ratio through damageFalloff and by the
 * profile's damage multiplier. Hits per shot are capped by the weapon's max hit count.
 */
public final class DamageBridge {

    /**
     * Return codes of hitCharacter. ABSORBED means nothing reached the character: missing input, a
     * test shot, a PvP block or the hit cap. DAMAGED means the hit path ran, even when applied
     * damage ends up zero or a square is missing.
     */
    public static final int ABSORBED = 0;
    public static final int DAMAGED = 1;

    private DamageBridge() {
    }

    public static int hitCharacter(ShotGroup group, IsoGameCharacter character,
            int ragdollPart, int bodyPartType, double speedRatio, boolean pierced) {
        // Overload without a projectile or trace result, so the impact payload gets no direction,
        // speed, position or capsule exit.
        return hitCharacter(group, character, ragdollPart, bodyPartType, speedRatio, pierced, null, null);
    }

    /**
     * Resolves a shot that reached a character.
     *
     * {@code ragdollPart} is the struck part index when known, otherwise -1.
     * {@code bodyPartType} is the wound body part, or -1. {@code projectile} and
     * {@code trajectoryHit} feed the ImpactEvents payload; they may be null.
     */
    public static int hitCharacter(ShotGroup group, IsoGameCharacter character,
            int ragdollPart, int bodyPartType, double speedRatio, boolean pierced,
            BallisticProjectile projectile, ProjectileCollision.Result trajectoryHit) {

        IsoPlayer player = group.shooter;
        HandWeapon weapon = group.weapon;

        if ((player == null) || (weapon == null) || (character == null)) {
            return ABSORBED;
        }

        // Test shots return before the hit counter, sounds or damage are touched.
        if (group.test) {
            return ABSORBED;
        }

        CombatManager combatManager = CombatManager.getInstance();

        // Animals skip the PvP check; any other character, zombies included, is absorbed when
        // checkPVP refuses the hit.
        if (!character.isAnimal() && !CombatManager.checkPVP(player, character, false)) {
            if (BallisticsConfig.verbose) {
                Log.info("hit on " + character + " blocked by PvP rules");
            }

            return ABSORBED;
        }

        // A max hit count of zero or less counts as one, so every group can land at least one hit.
        // hitVehicle shares this counter, so with a cap of 2 a third pellet is absorbed whether it
        // strikes a character or a vehicle.
        int maxHits = Math.max(1, weapon.getMaxHitCount());

        if (group.characterHits >= maxHits) {
            return ABSORBED;
        }

        // The slot is used before any damage is worked out, so a hit that later deals nothing
        // still counts toward the cap.
        group.characterHits++;

        IsoZombie zombie = (character instanceof IsoZombie z) ? z : null;
        boolean hollowFlesh = ragdollPart == 2;

        float min = weapon.getMinDamage();
        float max = weapon.getMaxDamage();

        // Pierced bullets divide the damage range by the configured reduction: a penalty of 2
        // turns 1.0..3.0 into 0.5..1.5. A zero or negative penalty leaves the range as it is.
        if (pierced) {
            float penalty = combatManager.getCombatConfig()
                    .get(CombatConfigKey.PIERCING_BULLET_DAMAGE_REDUCTION);

            if (penalty > 0.0f) {
                min /= penalty;
                max /= penalty;
            }
        }

        // Equal or inverted bounds skip the random roll and use the minimum.
        float roll = (max > min) ? Rand.Next(min, max) : min;
        // Energy is the squared speed ratio, capped at 1, so a bullet faster than its reference
        // never deals more than the roll.
        double energy = speedRatio * speedRatio;

        if (energy > 1.0) {
            energy = 1.0;
        }

        // Example: a speed ratio of 0.5 gives energy 0.25; with damageFalloff 0.4, falloff = 1 -
        // 0.4 * 0.75 = 0.7, and a roll of 2.0 with damage multiplier 1.0 gives 1.4. At full speed
        // falloff stays 1 whatever damageFalloff is.
        double falloff = 1.0 - BallisticsConfig.damageFalloff * (1.0 - energy);
        float damage = roll * (float) (falloff * group.profile.damageMultiplier);
        long sound = 0L;

        // Only the local shooter plays the hit sound, and a client also sends it so others hear
        // it. A ragdoll part of 2 tags the surface as hollow flesh.
        if (player.isLocalPlayer()) {
            try {
                String hitSound = weapon.getZombieHitSound();

                if (hitSound != null) {
                    sound = character.getEmitter().playSoundImpl(hitSound, null);
                    ParameterBulletHitSurface.Material material =
                            hollowFlesh ? ParameterBulletHitSurface.Material.Flesh_Hollow
                                    : ParameterBulletHitSurface.Material.Flesh;
                    character.getEmitter().setParameterValueByName(sound, "BulletHitSurface", material.label);

                    if (GameClient.client) {
                        INetworkPacket.send(PacketTypes.PacketType.PlaySound,
                                hitSound, (byte) 0, character, material);
                    }
                }
            } catch (RuntimeException e) {
                // A sound failure is logged once and does not stop the hit.
                Log.errorOnce("playing the bullet hit sound", e);
            }
        }

        if (zombie != null) {
            // Delay reanimation of zombies that are down or getting up.
            if (zombie.isCurrentState(ZombieOnGroundState.instance())) {
                // A downed zombie gets a small random amount added to its reanimate timer; one
                // getting up has its timer replaced by 30 plus a random amount.
                zombie.setReanimateTimer(zombie.getReanimateTimer() + Rand.Next(10));
            }

            if (zombie.isCurrentState(ZombieGetUpState.instance())) {
                zombie.setReanimateTimer(Rand.Next(60) + 30);
            }
        }

        float modDelta = 1.0f;

        // Weapons with range falloff pass a modDelta of 2 to Hit instead of 1.
        if (weapon.isRangeFalloff()) {
            modDelta = 2.0f;
        }

        player.knockbackAttackMod = 1.0f;
        player.getAttackVars().closeKill = false;
        character.setCloseKilled(false);
        // Every hit makes a radius 8 sound. A second roll then adds either a radius 10 sound or,
        // occasionally, a radius 16 one.
        player.addWorldSoundUnlessInvisible(8, 8, false);

        if (Rand.Next(3) != 0) {
            if (Rand.Next(7) == 0) {
                player.addWorldSoundUnlessInvisible(16, 16, false);
            }
        } else {
            player.addWorldSoundUnlessInvisible(10, 10, false);
        }

        // The value is the cosine between the shooter's facing and the direction to the target.
        character.setHitFromAngle(lookDot(player, character));

        if (zombie != null) {
            zombie.setHitFromBehind(player.isBehind(zombie));
            zombie.setPlayerAttackPosition(zombie.testDotSide(player));
            zombie.setHitHeadWhileOnFloor(0);
            zombie.setHitLegsWhileOnFloor(false);
        }

        // Targeted hit: the struck ragdoll part decides the body location. CombatManager
        // stays the fallback when no part is known or the targeted hit is not applied.
        boolean hasRagdollPart = BallisticsConfig.hitLocations && (ragdollPart >= 0);
        boolean targetedHit = false;

        // The crit roll happens only on the targeted path; otherwise CombatManager.processHit
        // settles the location in its own way.
        if (hasRagdollPart) {
            player.setCriticalHit(Rand.Next(100) < player.calculateCritChance(character));
            targetedHit = VanillaCombat.processTargetedHit(weapon, player, character, ragdollPart);
        }

        // When the targeted hit applied, the ragdoll part index is used directly as the hit
        // location, so both share one numbering.
        int hitLocation = targetedHit
                ? ragdollPart
                : combatManager.processHit(weapon, player, character);

        boolean head = (hitLocation == 2);
        float finalDamage = VanillaCombat.applyRangeHitLocationDamage(
                character, weapon, hitLocation, damage);
        // NaN means the location damage was not applied there. The fallback scales by the head
        // split for location 2, by the leg split for 3 and above, and leaves the rest unscaled.
        boolean vanillaLocationDamage = Float.isNaN(finalDamage);

        if (vanillaLocationDamage) {
            finalDamage = damage;

            if (head) {
                finalDamage *= combatManager.getCombatConfig()
                        .get(CombatConfigKey.HEAD_HIT_DAMAGE_SPLIT_MODIFIER);
            } else if (hitLocation >= 3) {
                finalDamage *= combatManager.getCombatConfig()
                        .get(CombatConfigKey.LEG_HIT_DAMAGE_SPLIT_MODIFIER);
            }
        }

        boolean helmetFall = false;

        // Helmet loss is decided in single player, or on a client only when its own player shot.
        if ((!GameClient.client && !GameServer.server)
                || (GameClient.client && IsoPlayer.isLocalPlayer(player))) {
            helmetFall = character.helmetFall(head);
        }

        float damageApplied = 0.0f;
        ImpactEvents.Impact impact = null;

        // Without a square on either side no damage is applied, yet the method still returns
        // DAMAGED.
        if ((character.getSquare() != null) && (player.getSquare() != null)) {
            character.setCloseKilled(false);

            if (player.isLocalPlayer() || player.isNpc()) {
                // Only player victims get a targeted wound. begin is paired with end in the
                // finally, so a Hit that throws does not leave the wound armed for later damage on
                // this thread.
                boolean targeted = BallisticsConfig.hitLocations && (bodyPartType >= 0)
                        && (character instanceof IsoPlayer);

                if (targeted) {
                    TargetedWound.begin(character, bodyPartType);
                }

                // Impact payload is only built while someone listens.
                if (ImpactEvents.hasListeners()) {
                    // The payload carries the damage before Hit; applied damage and the kill flag
                    // are added once Hit has run.
                    impact = describe(group, character, ragdollPart, bodyPartType,
                            speedRatio, pierced, projectile, trajectoryHit, finalDamage);
                    ImpactEvents.applying(impact);
                }

                try {
                    damageApplied = character.Hit(weapon, player, finalDamage, false, modDelta);
                } finally {
                    if (targeted) {
                        TargetedWound.end();
                    }

                    if (impact != null) {
                        ImpactEvents.applied();
                    }
                }

                combatManager.applyMeleeEnduranceLoss(player, character, weapon, damageApplied);
                VanillaCombat.setParameterCharacterHitResult(player, zombie, sound);
            }

            // XP fires only in single player. For range-falloff weapons it is paid once per group,
            // so several pellets do not each award XP.
            if (!GameClient.client && !GameServer.server
                    && (!weapon.isRangeFalloff() || !group.xpAwarded)) {
                LuaEventManager.triggerEvent("OnWeaponHitXp", player, weapon,
                        character, finalDamage, 1);

                if (weapon.isRangeFalloff()) {
                    group.xpAwarded = true;
                }
            }

            // Blood lands on the shooter only when the target is within squared distance 2 and
            // about the same height.
            if ((player.DistToSquared(character) < 2.0f)
                    && (Math.abs(player.getZ() - character.getZ()) < 0.5f)) {
                player.addBlood(null, false, false, false);

                if (GameClient.client) {
                    player.syncVisuals();
                }
            }

            group.conditionHit = true;
            combatManager.processMaintenanceCheck(player, weapon, character);

            // A kill relieves a little stress; a surviving non-player gets the splash effect
            // instead.
            if (character.isDead()) {
                player.getStats().remove(CharacterStat.STRESS, 0.02f);
            } else if (!(character instanceof IsoPlayer)) {
                combatManager.splash(character, weapon, player);
            }

            HitReactionNetworkAI.calculateHitReactionFromWeapon(player, character, weapon);

            // On a client the hit is queued on the group for replication, with head and pierce
            // flags and the damage actually applied.
            if (GameClient.client) {
                Hit hit = new Hit();
                Vector2 hitDir = character.getHitDir();
                hit.set(character.getHitForce(),
                        (hitDir != null) ? hitDir.x : 0.0f,
                        (hitDir != null) ? hitDir.y : 0.0f,
                        new CombatManager.HitData((byte) (head ? 1 : 0),
                                false, false, pierced, true), false, damageApplied);
                // The wound body part rides along in the hit data.
                if (character instanceof IsoPlayer) {
                    // The known body part when there is one, otherwise the default for the
                    // hit location.
                    TargetedWound.encode(hit, (BallisticsConfig.hitLocations && (bodyPartType >= 0))
                            ? bodyPartType : HitVolumes.defaultType(hitLocation));
                } else if ((zombie != null) && (bodyPartType >= 0)
                        && ImpactEvents.zombiePartEncodingRequested()) {
                    // Zombies only carry the body part when a listener asked for it.
                    TargetedWound.encode(hit, bodyPartType);
                }
                group.addHit(character, hit, player.isCriticalHit(), helmetFall);
            }
        }

        // Fired after Hit so listeners see applied damage and whether the victim died; if Hit
        // throws, this is not reached.
        if (impact != null) {
            impact.damageApplied = damageApplied;
            impact.killed = character.isDead();
            ImpactEvents.fire(impact, 1);
        }

        if (BallisticsConfig.verbose) {
            Log.info("hit " + character.getClass().getSimpleName() + "#" + character.getID()
                    + " part=" + HitLocation.partName(hitLocation)
                    + (targetedHit ? "" : " (vanilla location)")
                    + ((bodyPartType >= 0)
                            ? " wound=" + BodyPartType.FromIndex(bodyPartType)
                            : "")
                    + " dmg=" + finalDamage + " applied=" + damageApplied
                    + " energy=" + String.format("%.2f", energy));
        }

        return DAMAGED;
    }

    /**
     * Builds one impact-events payload for this shot. Runs only while a listener exists;
     * field copies only.
     */
    private static ImpactEvents.Impact describe(ShotGroup group, IsoGameCharacter victim,
            int ragdollPart, int bodyPartType, double speedRatio, boolean pierced,
            BallisticProjectile projectile, ProjectileCollision.Result hit, float rolledDamage) {

        // Every field is copied from the group, the projectile or the trace result; nothing here
        // changes game state.
        ImpactEvents.Impact event = ImpactEvents.begin();
        event.shooter = group.shooter;
        event.target = victim;
        event.weapon = group.weapon;
        event.shotSeq = group.seq;
        // Without a profile the pellet count falls back to 1, and mass, category, penetration and
        // energy keep whatever begin supplied.
        event.pelletCount = (group.profile != null) ? group.profile.pelletCount : 1;
        event.ragdollPart = ragdollPart;
        event.bodyPartType = bodyPartType;
        event.speedRatio = speedRatio;
        event.pierced = pierced;
        event.damageRolled = rolledDamage;

        if (group.profile != null) {
            event.massGrams = group.profile.massGrams;
            event.category = group.profile.category;
            event.penetrationBudget = group.profile.penetration;
            // Energy at impact, from the speed ratio.
            event.energyJoules = group.profile.energy(group.profile.muzzleVelocity * speedRatio);
        }

        if (projectile != null) {
            event.pellet = projectile.pellet;
            event.speed = projectile.speed();
            event.muzzleSpeed = projectile.muzzleVelocity;

            // Direction is normalised only above a tiny velocity length, so a stopped bullet
            // leaves the direction fields untouched instead of dividing by near zero. penetrates
            // needs both budget left and a squared speed ratio above the manager's threshold.
            double length = projectile.velocity.length();

            if (length > 1.0E-9) {
                event.dirX = projectile.velocity.x / length;
                event.dirY = projectile.velocity.y / length;
                event.dirU = projectile.velocity.u / length;
            }

            // Penetration budget left and enough energy to go on.
            event.penetrates = (projectile.penetrationLeft > 0)
                    && (speedRatio * speedRatio > BallisticsManager.PENETRATION_ENERGY_RATIO);
            // The projectile's position is the fallback impact point; a trace result overrides it
            // below.
            event.hitX = projectile.position.x;
            event.hitY = projectile.position.y;
            event.hitU = projectile.position.u;
        }

        // The trace point replaces the projectile position, and the capsule exit is copied only
        // when the trace reports one.
        if (hit != null) {
            // The impact point the trace found.
            event.hitX = hit.point.x;
            event.hitY = hit.point.y;
            event.hitU = hit.point.u;

            if (hit.hasCapsuleExit) {
                event.hasCapsuleExit = true;
                event.capsuleExitX = hit.capsuleExit.x;
                event.capsuleExitY = hit.capsuleExit.y;
                event.capsuleExitU = hit.capsuleExit.u;
            }
        }

        return event;
    }

    /**
     * Uses the same roll and speed falloff as characters, without the pierce reduction, PvP check,
     * sound or hit location, and draws on the same per-group hit counter.
     */
    public static void hitVehicle(ShotGroup group, BaseVehicle vehicle, double speedRatio) {
        if (group.test || (group.shooter == null) || (group.weapon == null) || (vehicle == null)) {
            return;
        }

        HandWeapon weapon = group.weapon;
        int maxHits = Math.max(1, weapon.getMaxHitCount());

        if (group.characterHits >= maxHits) {
            return;
        }

        group.characterHits++;

        float min = weapon.getMinDamage();
        float max = weapon.getMaxDamage();
        float roll = (max > min) ? Rand.Next(min, max) : min;
        double energy = speedRatio * speedRatio;

        if (energy > 1.0) {
            energy = 1.0;
        }

        double falloff = 1.0 - BallisticsConfig.damageFalloff * (1.0 - energy);
        float damage = roll * (float) (falloff * group.profile.damageMultiplier);

        // Condition, maintenance and replication follow only when the vehicle accepts the hit.
        if (vehicle.processHit(group.shooter, weapon, damage)) {
            group.conditionHit = true;
            CombatManager.getInstance().processMaintenanceCheck(group.shooter, weapon, vehicle);

            if (GameClient.client) {
                Hit hit = new Hit();
                hit.set(vehicle.getHitForce(), vehicle.getHitDir().x, vehicle.getHitDir().y);
                group.addHit(vehicle, hit, false, false);
            }
        }
    }

    /**
     * Returns the dot product of the shooter's forward direction with the offset to the target,
     * divided by the distance: near 1 straight ahead, near -1 behind, for a unit forward vector.
     */
    private static float lookDot(IsoGameCharacter shooter, IsoGameCharacter target) {
        float forwardX = shooter.getForwardDirectionX();
        float forwardY = shooter.getForwardDirectionY();
        float dirX = target.getX() - shooter.getX();
        float dirY = target.getY() - shooter.getY();
        float span = (float) Math.sqrt((dirX * dirX) + (dirY * dirY));

        // Nearly coincident positions return 1 instead of dividing by near zero.
        if (span < 1.0E-4f) {
            return 1.0f;
        }

        return ((dirX * forwardX) + (dirY * forwardY)) / span;
    }
}
