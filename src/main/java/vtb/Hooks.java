package vtb;

import java.lang.reflect.Field;
import java.util.List;

import vtb.aiming.CrosshairOverride;
import vtb.aiming.ViewpointBridge;
import vtb.collision.CharacterHistory;
import vtb.combat.TargetedWound;
import vtb.combat.VanillaCombat;
import vtb.config.BallisticsConfig;
import vtb.debug.BallisticsDebug;
import vtb.debug.DebugDraw;
import vtb.effects.ImpactDraw;
import vtb.effects.ImpactEffects;
import vtb.network.ServerValidator;
import vtb.npc.NpcBallistics;
import vtb.projectile.BallisticsManager;

import zombie.CombatManager;
import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoLivingCharacter;
import zombie.characters.IsoPlayer;
import zombie.inventory.types.HandWeapon;
import zombie.iso.IsoMovingObject;
import zombie.network.GameClient;
import zombie.network.GameServer;
import zombie.network.anticheats.AntiCheatHitLongDistance;
import zombie.network.packets.hit.PlayerHit;

/**
 * The ZombieBuddy hook entry points. Every hook catches its own failures so
 * that a fault never propagates into the game code it is patched into.
 */
public final class Hooks {

    private static final BallisticsManager M = BallisticsManager.INSTANCE;

    // Whether calculateHitInfoList ran for the current attack and vanilla's
    // targets were discarded.
    private static boolean discardedThisAttack;
    // Whether the current attack's instant-hit packet was emptied.
    private static boolean missSuppressedThisAttack;
    // Whether the attackCollisionCheck enter hook claimed the current attack.
    private static boolean inAttack;
    // One-way switch: once set, vanilla firearm combat is used for the rest
    // of the session.
    public static volatile boolean disabled;
    public static volatile String disabledReason = "";

    private static void disable(String reason) {
        // Only the first reason is kept and logged; later calls change nothing.
        if (disabled) return;
        disabled = true;
        disabledReason = reason;
        Log.error("True Ballistics switched itself off for this session: "
                + reason + ". Vanilla firearm combat is used.", null);
    }

    /** Set on the first CombatManager.update exit once the patches are running. */
    public static volatile boolean patchesLive;

    /** attackCollisionCheck enter: decides whether this attack is simulated. */
    public static void attackEnter(Object attacker, Object weapon) {
        // Cleared before the disabled check so that a claim left over from an earlier attack never
        // reaches the other hooks.
        inAttack = false;
        if (disabled) return;
        try {
            // If beginAttack throws, inAttack stays false and vanilla handles the attack alone.
            inAttack = M.beginAttack(attacker, weapon);
            discardedThisAttack = false;
            missSuppressedThisAttack = false;
        } catch (Throwable t) {
            Log.errorOnce("attackEnter", t);
        }
    }

    /** calculateHitInfoList exit: discards the targets vanilla collected for a simulated attack. */
    public static void hitListBuilt(Object attacker) {
        if (!inAttack) return;
        try {
            if (M.attackActiveFor(attacker)) {
                M.discardVanillaTargets(attacker);
                discardedThisAttack = true;
            }
        } catch (Throwable t) {
            Log.errorOnce("hitListBuilt", t);
        }
    }

    /** CheckObjectHit enter: skips vanilla's adjacent object hit during a simulated attack. */
    public static boolean skipAdjacentObjectHit() {
        try {
            // The outcome of clearObjectHitState decides whether vanilla's object hit is skipped,
            // so a failed clear leaves vanilla in charge.
            if (!inAttack || !M.attackActive()) return false;
            return VanillaCombat.clearObjectHitState();
        } catch (Throwable t) {
            Log.errorOnce("skipAdjacentObjectHit", t);
            return false;
        }
    }

    /** addTracerEffect enter: skips vanilla's tracer during a simulated attack. */
    public static boolean skipVanillaTracer() {
        try { return inAttack && M.attackActive(); }
        catch (Throwable t) { Log.errorOnce("skipVanillaTracer", t); return false; }
    }

    /** addPlacedItemHits enter: empties the instant-hit list during a simulated attack. */
    public static boolean emptyInstantHitPacket(Object list) {
        try {
            // A non-List argument leaves vanilla's packet untouched and the flag unset, so on a
            // client attackExit will then switch the mod off.
            if (!inAttack || !M.attackActive()
                    || !(list instanceof List<?> packet)) {
                return false;
            }
            packet.clear();
            missSuppressedThisAttack = true;
            return true;
        } catch (Throwable t) {
            Log.errorOnce("emptyInstantHitPacket", t);
            return false;
        }
    }

    /**
     * attackCollisionCheck exit. If one of the other hooks did not run for a
     * claimed attack, vanilla may have applied its own result, so the mod
     * switches itself off for the session.
     */
    public static void attackExit(Object attacker) {
        if (!inAttack) return;
        // Cleared before the try so the next attack starts unclaimed even if endAttack throws.
        inAttack = false;
        try {
            // The discard check comes first because without it vanilla has already applied its own
            // targets. Abandoned attacks pass null to endAttack; only a complete attack passes the
            // attacker.
            if (!discardedThisAttack) {
                disable("the CombatManager.calculateHitInfoList hook did not run");
                M.endAttack(null);
            } else if (GameClient.client && !missSuppressedThisAttack) {
                disable("the CombatManager.addPlacedItemHits hook did not run (vanilla would also report the shot)");
                M.endAttack(null);
            } else {
                M.endAttack(attacker);
            }
        } catch (Throwable t) {
            Log.errorOnce("attackExit", t);
        }
    }

    /**
     * CombatManager.update exit: marks the patches as live on the first call
     * and advances the ballistics simulation when not running as server.
     */
    public static void combatUpdate() {
        if (!patchesLive) {
            patchesLive = true;
            Log.info("ZombieBuddy patches are live: firearm shots are simulated while Viewpoint aiming is active.");
        }
        // A server never advances the simulation; it only validates hits.
        try { if (!GameServer.server) M.tick(); }
        catch (Throwable t) { Log.errorOnce("combatUpdate", t); }
    }

    // =====================================================================
    // Targeted wounding.
    // =====================================================================

    /** Resolves the wound part for a hit; falls back to the given part. */
    public static int woundPart(Object bodyDamage, int part) {
        try { return TargetedWound.resolve(bodyDamage, part); }
        catch (Throwable t) { Log.errorOnce("woundPart", t); return part; }
    }

    /** Server side: starts a targeted wound for a player when the hit carries a mark. */
    public static void hitProcessEnter(Object hit, Object target) {
        try {
            if (!GameServer.server || !BallisticsConfig.hitLocations) return;
            int raw = TargetedWound.decode(hit);
            // A negative decode means the hit carries no mark.
            if (raw >= 0 && target instanceof IsoPlayer player) {
                TargetedWound.begin(player, raw);
            }
        } catch (Throwable t) { Log.errorOnce("hitProcessEnter", t); }
    }

    public static void hitProcessExit() {
        try { TargetedWound.end(); }
        catch (Throwable t) { Log.errorOnce("hitProcessExit", t); }
    }

    /** Server side: replaces the hit part with the marked ragdoll part, if any. */
    public static int processedHitPart(Object recipient, int vanillaPart) {
        try {
            if (!GameServer.server) return vanillaPart;
            int raw = TargetedWound.pendingType(recipient);
            if (raw < 0) return vanillaPart;   // no mark
            int ragdoll = TargetedWound.ragdollOf(raw);
            return ragdoll >= 0 ? ragdoll : vanillaPart;
        } catch (Throwable t) { Log.errorOnce("processedHitPart", t); return vanillaPart; }
    }

    // Mark decoded when a hit roll starts on this thread; -1 when there is none.
    private static final ThreadLocal<int[]> ROLLING_PROJECTILE_PART =
            ThreadLocal.withInitial(() -> new int[] { -1 });

    /** Records the mark of an aimed firearm hit roll on the server. */
    public static void hitRollEnter(Object hit, Object weapon) {
        try {
            // Off the server, or for a weapon that is not an aimed firearm, the mark is -1 and
            // hitDataRolled returns vanilla's data unchanged.
            ROLLING_PROJECTILE_PART.get()[0] = GameServer.server
                    && weapon instanceof HandWeapon hw
                    && hw.isAimedFirearm()
                    ? TargetedWound.decode(hit)
                    : -1;
        } catch (Throwable t) {
            Log.errorOnce("hitRollEnter", t);
        }
    }

    public static void hitRollExit() {
        // Reset on exit so a later unmarked roll on the same thread does not pick up a stale mark.
        ROLLING_PROJECTILE_PART.get()[0] = -1;
    }

    /**
     * Replaces the rolled hit data for a marked hit with data derived from
     * the marked ragdoll part; unmarked hits keep vanilla's data.
     */
    public static CombatManager.HitData hitDataRolled(Object attacker,
            Object target, Object weapon,
            CombatManager.HitData vanillaData) {
        try {
            int[] marked = ROLLING_PROJECTILE_PART.get();
            int raw = marked[0];
            if (raw < 0) return vanillaData;
            // When vanilla produced no data, it is computed here; only its pierced-target
            // reduction flag is carried over.
            CombatManager.HitData data = vanillaData != null ? vanillaData
                    : guardedVanillaHitData(attacker, target, weapon);
            if (data == null) return null;
            int ragdoll = TargetedWound.ragdollOf(raw);
            // Ragdoll part 2 gives type 1 and every other part gives type 0. Part 4 gives (0,
            // true), part 2 gives (1, false), and part 7 gives (0, false).
            byte type = (byte) (ragdoll == 2 ? 1 : 0);
            return new CombatManager.HitData(type, ragdoll >= 3 && ragdoll <= 6,
                    false, data.isPiercedTargetDamageReduction(), true);
        } catch (Throwable t) {
            Log.errorOnce("hitDataRolled", t);
            return vanillaData;
        }
    }

    private static CombatManager.HitData guardedVanillaHitData(Object attacker,
            Object target, Object weapon) {
        // If any argument has the wrong type, the result is null, and hitDataRolled then returns
        // null as well.
        if (!(attacker instanceof IsoLivingCharacter actor)
                || !(target instanceof IsoMovingObject victim)
                || !(weapon instanceof HandWeapon handWeapon)) return null;
        return CombatManager.getInstance().calculateHitData(actor, handWeapon, victim, false);
    }

    // ===== Viewpoint =====

    /**
     * Captures the camera for aiming, records the local player's position and
     * impact effects, and captures debug data while it is needed.
     */
    public static void viewpointSnapshot(Object viewpoint, Object first, Object second) {
        try {
            // If first is not a character, second is used without a type check.
            Object character = first instanceof IsoGameCharacter ? first : second;
            ViewpointBridge.captureCamera(viewpoint, character);
            // Positions and impact effects are recorded only for the local player in slot 0.
            if (character == IsoPlayer.players[0]) {
                // A nested try, so a failure here still lets the effects and debug capture run.
                try {
                    CharacterHistory.noteSnapshot(System.nanoTime(), (IsoGameCharacter) character);
                } catch (RuntimeException e) {
                    Log.errorOnce("recording character positions", e);
                }
                Viewpoint.captureEffects(viewpoint);
            }
            // The debug scene is captured only while debugging is on, projectiles or NPC tracers
            // are in flight, or snapshots are held.
            if (BallisticsDebug.enabled() || M.activeCount() > 0 || NpcBallistics.INSTANCE.activeCount() > 0
                    || BallisticsDebug.hasSnapshots()) {
                Viewpoint.captureDebug(viewpoint, M);
            }
        } catch (Throwable t) {
            Log.errorOnce("viewpointSnapshot", t);
        }
    }

    /** Whether Viewpoint's own shot handling is skipped because the shot is simulated. */
    public static boolean skipViewpointShot(Object shooter, Object weapon) {
        // Once the mod is disabled, Viewpoint always handles the shot itself.
        if (disabled) return false;
        try {
            return M.wouldSimulate(shooter, weapon);
        } catch (Throwable t) {
            Log.errorOnce("skipViewpointShot", t);
            return false;
        }
    }

    public static boolean overrideGunplay(Object shooter, Object weapon) {
        try {
            return CrosshairOverride.ownsAim(shooter, weapon);
        } catch (Throwable t) {
            Log.errorOnce("overrideGunplay", t);
            return false;
        }
    }

    public static void gunplayFrame() {
        try {
            CrosshairOverride.frame();
        } catch (Throwable t) {
            Log.errorOnce("gunplayFrame", t);
        }
    }

    public static boolean gunplayReticle(Object context, boolean vanillaResult) {
        try {
            return CrosshairOverride.reticle(context, vanillaResult);
        } catch (Throwable t) {
            Log.errorOnce("gunplayReticle", t);
            return vanillaResult;
        }
    }

    public static void viewpointDraw(Object viewpoint) {
        try {
            ImpactDraw.draw(viewpoint);
        } catch (Throwable t) {
            Log.errorOnce("impactDraw", t);
        }
        // A separate try, so a failing impact draw does not stop the debug draw.
        try {
            DebugDraw.draw(viewpoint);
        } catch (Throwable t) {
            Log.errorOnce("viewpointDraw", t);
        }
    }

    // ===== Server validation =====

    /**
     * Server side: for aimed firearms the vanilla distance rejection only
     * holds beyond the distance the validator allows.
     */
    public static boolean widenWeaponDistance(Object handWeapon, float distance, boolean vanillaRejects) {
        // This hook can only accept a hit vanilla rejected; it never rejects one vanilla accepts.
        if (!vanillaRejects) return false;
        try {
            if (!GameServer.server || !(handWeapon instanceof HandWeapon weapon) || !weapon.isAimedFirearm()) {
                return true;
            }
            // With an allowed distance of 40, a hit at 35 is accepted and a hit at 45 stays
            // rejected.
            return distance > ServerValidator.allowedDistance(weapon);
        } catch (Throwable t) {
            Log.errorOnce("widenWeaponDistance", t);
            return vanillaRejects;
        }
    }

    /**
     * Server side: clears the long distance anti-cheat report for aimed
     * firearm hits within the allowed distance.
     */
    public static String widenLongDistance(Object packet, String report) {
        // Only distance reports are considered; any other report is returned unchanged.
        if (report != null && report.startsWith("distance=")) {
            try {
                if (!GameServer.server || !(packet instanceof PlayerHit hit)) {
                    return report;
                }
                HandWeapon handWeapon = hit.getHandWeapon();
                if (handWeapon == null || !handWeapon.isAimedFirearm()) {
                    return report;
                }
                // Returning null clears the report.
                return ((AntiCheatHitLongDistance.IAntiCheat) packet).getDistance()
                        <= ServerValidator.allowedDistance(handWeapon) ? null : report;
            } catch (Throwable t) {
                Log.errorOnce("widenLongDistance", t);
                return report;
            }
        }
        return report;
    }

    public static boolean validateHit(Object packet, boolean vanillaValid) {
        // The validator can only reject more hits than vanilla. If it throws, the hit is rejected.
        if (!vanillaValid) return false;
        try {
            return ServerValidator.validate(packet);
        } catch (Throwable t) {
            Log.errorOnce("validateHit", t);
            return false;
        }
    }

    private Hooks() {
    }

    /** Reads the scene and camera position from the Viewpoint object by reflection. */
    static final class Viewpoint {

        /**
         * Resolved once from the class of the first viewpoint seen; getField finds public fields
         * only.
         */
        private static Field fScene, fCamX, fCamY, fCamZ;

        static void captureEffects(Object viewpoint) {
            try {
                fields(viewpoint);
                ImpactEffects.INSTANCE.frame(fScene.get(viewpoint), fCamX.getFloat(viewpoint),
                        fCamY.getFloat(viewpoint), fCamZ.getFloat(viewpoint));
            } catch (ReflectiveOperationException | RuntimeException e) { Log.errorOnce("impact effects frame", e); }
        }

        private static void fields(Object viewpoint) throws ReflectiveOperationException {
            if (fScene == null) {
                Class<?> c = viewpoint.getClass();
                fScene = c.getField("scene");
                fCamX = c.getField("camX");
                fCamY = c.getField("camY");
                fCamZ = c.getField("camZ");
            }
        }

        /**
         * Reflection failures propagate to viewpointSnapshot, which logs them once.
         */
        static void captureDebug(Object viewpoint, BallisticsManager manager) throws ReflectiveOperationException {
            fields(viewpoint);
            BallisticsDebug.capture(fScene.get(viewpoint), fCamX.getFloat(viewpoint),
                    fCamY.getFloat(viewpoint), fCamZ.getFloat(viewpoint),
                    manager.activeProjectiles(), NpcBallistics.INSTANCE.tracerRounds());
        }
    }
}
