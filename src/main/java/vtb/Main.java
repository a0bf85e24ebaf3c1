/*
 * Runs once at mod load. It restores local settings, starts the vanilla combat bridge, then uses
 * reflection to check that each game method the patches target exists. Four required targets feed
 * a readiness flag. If any is missing, Hooks.disabled is set with a reason that VTB_status later
 * shows, and vanilla combat stays in use. Other targets only log whether their feature is
 * available. On clients the viewpoint bridge is then initialised, and its own targets are checked
 * only when the bridge reports itself available.
 */
package vtb;

import java.lang.reflect.Method;

import vtb.aiming.ViewpointBridge;
import vtb.api.BallisticsAPI;
import vtb.combat.VanillaCombat;
import vtb.config.BallisticsConfig;

import zombie.network.GameServer;

/**
 * Mod entry point: loads the settings and checks that the game methods the
 * patches target exist, disabling the mod when a required one is missing.
 */
public class Main {

    /**
     * Each setup step is wrapped separately, so a failure is logged and loading carries on.
     */
    public static void main(String[] args) {
        Log.info("Viewpoint True Ballistics " + BallisticsAPI.VERSION + " loading ("
                + (GameServer.server ? "dedicated server" : "client") + ")");

        // Settings first.
        try {
            // On any Throwable the default settings stay in effect.
            BallisticsConfig.loadLocal();
        } catch (Throwable t) {
            Log.error("settings could not be loaded; defaults in use", t);
        }

        // Warm the vanilla-combat bridge.
        try {
            // A failing bridge is logged but does not disable the mod by itself.
            VanillaCombat.init();
        } catch (Throwable t) {
            Log.error("vanilla combat bridge failed", t);
        }

        // Required targets: without them True Ballistics switches off entirely and
        // says so. Each target is verified independently so the log names what
        // disabled the mod.
        boolean ready = true;
        // The &= operator on booleans always evaluates its right side, so every required check
        // runs and logs even after one has failed.
        ready &= check("zombie.CombatManager", "attackCollisionCheck", "Firearm hook", true);
        ready &= check("zombie.CombatManager", "calculateHitInfoList", "Vanilla hit suppression", true);
        ready &= check("zombie.CombatManager", "CheckObjectHit", "Vanilla adjacent-object hit suppression", true);
        // Passed as not required, so a missing method only warns and leaves ready untouched.
        if (!check("zombie.CombatManager", "addPlacedItemHits", "Network hit hook", false)) {
            Log.warn("Without the network hit hook True Ballistics works in single player only "
                    + "(in multiplayer it switches itself off on the first shot).");
        }
        ready &= check("zombie.CombatManager", "update", "Projectile update hook", true);

        // Best-effort targets: missing ones lose a feature.
        check("zombie.CombatManager", "addTracerEffect", "Vanilla tracer suppression", false);
        // These best-effort checks only log; their results are not kept.
        check("zombie.network.anticheats.AntiCheatHitWeapon", "isDistanceExceeded",
                "Server weapon-range widening", false);
        check("zombie.network.anticheats.AntiCheatHitLongDistance", "validate",
                "Server long-distance widening", false);
        check("zombie.network.packets.hit.PlayerHitZombiePacket", "isConsistent",
                "Server zombie-hit validation", false);
        check("zombie.network.packets.hit.PlayerHitPlayerPacket", "isConsistent",
                "Server PvP-hit validation", false);
        check("zombie.characters.BodyDamage.BodyDamage", "DamageFromWeapon",
                "Exact player wound location", false);
        check("zombie.network.fields.hit.Hit", "process",
                "Exact player wound location (multiplayer)", false);
        check("zombie.network.fields.hit.Hit", "roll",
                "Server keeps projectile hits (no second hit-chance roll)", false);
        check("zombie.CombatManager", "processHit", "Server damage multiplier for the body part hit", false);

        // Disabling happens after all checks have run, so the log lists every missing target
        // first.
        if (!ready) {
            // This flag and its reason are what VTB_status reports.
            Hooks.disabled = true;
            Hooks.disabledReason = "a required game method is missing (game update?)";
            Log.error("True Ballistics disabled: " + Hooks.disabledReason
                    + ". Vanilla firearm combat is used.", null);
        }

        // The Viewpoint bridge is only set up on clients; its absence is allowed.
        if (!GameServer.server) {
            // Skipped on a dedicated server.
            ViewpointBridge.init();
            if (ViewpointBridge.available) {
                check("viewpoint.input.CrosshairAim", "snapshot",
                        "Viewpoint camera hook", false);
                check("viewpoint.render.WorldRenderer", "drawWeather",
                        "Viewpoint 3D debug drawing", false);
                // Gunplay targets are only checked when the Viewpoint version is not 0.1.5.
                if (!"0.1.5".equals(ViewpointBridge.version)) {
                    // The version test is an exact string match, so any version other than 0.1.5
                    // gets these checks.
                    check("viewpoint.gunplay.Shot", "begin",
                            "Viewpoint Gunplay hand-off (projectile decides the hit)", false);
                    check("viewpoint.gunplay.Gunplay", "active",
                            "Viewpoint Gunplay override (TB crosshair, ring and target colour)", false);
                }
            }
        }

        Log.info("Ready. Sandbox defaults: " + BallisticsConfig.describe());
    }

    /**
     * Returns whether className declares a method named methodName. The required flag only changes
     * the wording of the warning.
     */
    private static boolean check(String className, String methodName, String description, boolean required) {
        try {
            // Passing initialize=false loads the class without running its static initialisers.
            Class<?> clazz = Class.forName(className, false, Main.class.getClassLoader());
            // Matches by name only, so any overload counts. Inherited methods are not seen,
            // because getDeclaredMethods lists only those the class itself declares.
            for (Method m : clazz.getDeclaredMethods()) {
                if (m.getName().equals(methodName)) {
                    Log.info(description + ": target found (" + clazz.getSimpleName() + "." + methodName + ").");
                    return true;
                }
            }
            Log.warn(description + " unavailable: " + className + "." + methodName + " not found"
                    + (required ? "" : "; feature disabled"));
            return false;
        } catch (ClassNotFoundException | LinkageError e) {
            // LinkageError is caught as well, so a class that fails to load or link counts as
            // missing instead of aborting startup.
            Log.warn(description + " unavailable: " + className + " not found (" + e + ")"
                    + (required ? "" : "; feature disabled"));
            return false;
        }
    }
}
