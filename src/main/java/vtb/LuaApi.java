/*
 * Exposes the mod's Java side to Lua as global functions, each a thin static wrapper that turns
 * loosely typed Lua arguments into Java values and forwards them to the ballistics singletons and
 * static config. Arguments arrive as Object because Lua may pass nil, strings or numbers. Numeric
 * inputs go through d() or explicit Number checks, are clamped, and otherwise fall back to
 * defaults. Settings commands write static fields and then persist them with
 * BallisticsConfig.saveLocal. NPC and impact calls catch runtime exceptions, log them through
 * Log.errorOnce under the call's name and return nil to Lua.
 */
package vtb;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.zed_0xff.zombie_buddy.Exposer;

import se.krka.kahlua.integration.annotations.LuaMethod;
import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.KahluaTableIterator;

import vtb.aiming.ViewpointBridge;
import vtb.api.BallisticsAPI;
import vtb.config.BallisticsConfig;
import vtb.effects.ImpactEffects;
import vtb.network.BallisticsNetwork;
import vtb.network.ServerValidator;
import vtb.npc.NpcBallistics;
import vtb.projectile.BallisticsManager;
import vtb.weapon.WeaponBallisticsResolver;

import zombie.Lua.LuaManager;
import zombie.characters.IsoPlayer;
import zombie.inventory.types.HandWeapon;
import zombie.network.GameServer;

/**
 * Lua-callable surface: each public method is a {@code @LuaMethod(global=true)},
 * called by name from Lua.
 */
@Exposer.LuaClass(name = "TrueBallisticsJ")
public final class LuaApi {

    /**
     * Private constructor; only the static methods are used.
     */
    private LuaApi() {}

    // ---- introspection ----

    @LuaMethod(global = true, name = "VTB_version")
    public static String version() {
        // Same string that VTB_serverInfo returns.
        return BallisticsAPI.VERSION;
    }

    /**
     * Returns a constant true, so the answer only matters in that the call resolved at all.
     */
    @LuaMethod(global = true, name = "VTB_available")
    public static Boolean available() {
        return true;
    }

    // ---- profiles ----

    @LuaMethod(global = true, name = "VTB_registerWeaponProfile")
    public static void registerWeaponProfile(Object weaponType, Object profile) {
        // A nil type or a non-table profile is rejected with a warning and nothing is registered.
        // Any non-nil type, including a number, is used in its string form.
        if (weaponType == null || !(profile instanceof KahluaTable t)) {
            Log.warn("VTB_registerWeaponProfile(type, table) expected");
            return;
        }
        // The registry receives a new string-keyed map built by toMap at this moment, not the Lua
        // table itself.
        BallisticsAPI.registerWeaponProfile(weaponType.toString(), toMap(t));
    }

    /**
     * Same argument checks as registerWeaponProfile, applied to ammunition keys.
     */
    @LuaMethod(global = true, name = "VTB_registerAmmoProfile")
    public static void registerAmmoProfile(Object ammoType, Object profile) {
        if (ammoType == null || !(profile instanceof KahluaTable t)) {
            Log.warn("VTB_registerAmmoProfile(ammo, table) expected");
            return;
        }
        BallisticsAPI.registerAmmoProfile(ammoType.toString(), toMap(t));
    }

    // ---- diagnostics ----

    @LuaMethod(global = true, name = "VTB_describeHeldWeapon")
    public static String describeHeldWeapon() {
        // Only the player in slot 0 is inspected.
        IsoPlayer player = IsoPlayer.players[0];
        if (player == null) return "no player";
        var item = player.getPrimaryHandItem();
        // Items that are not HandWeapon, and weapons that are not aimed firearms, get the message
        // instead of a profile.
        if (!(item instanceof HandWeapon weapon) || !weapon.isAimedFirearm()) {
            return "not holding a firearm";
        }
        var profile = WeaponBallisticsResolver.resolve(weapon);
        // The range depends on the current network mode, because
        // BallisticsNetwork.vanillaRangeOnly() is passed straight into maxDistance.
        double range = WeaponBallisticsResolver.maxDistance(weapon, profile, BallisticsNetwork.vanillaRangeOnly());
        // The range is printed with no decimals, so 119.6 shows as "120m".
        return weapon.getFullType() + " [" + WeaponBallisticsResolver.ammoKey(weapon) + "] " + profile
                + " | range " + String.format("%.0f", range) + "m";
    }

    @LuaMethod(global = true, name = "VTB_setZero")
    public static void setZero(Object meters) {
        // Any non-number argument, including nil, passes -1 instead of a distance.
        BallisticsAPI.setCurrentZero(meters instanceof Number n ? n.doubleValue() : -1);
    }

    @LuaMethod(global = true, name = "VTB_getZero")
    public static Double getZero() {
        return BallisticsAPI.getCurrentZero();
    }

    @LuaMethod(global = true, name = "VTB_debug")
    public static String debug(Object what, Object value) {
        // Only a Lua true switches a flag on. Nil, false, 1 or a string all switch it off.
        boolean on = Boolean.TRUE.equals(value);
        // Nil becomes the empty string, which falls into the default branch.
        String k = what == null ? "" : what.toString().toLowerCase();
        switch (k) {
            case "trajectories" -> BallisticsConfig.debugTrajectories = on;
            case "impacts" -> BallisticsConfig.debugImpacts = on;
            case "network" -> BallisticsConfig.debugNetwork = on;
            case "verbose" -> BallisticsConfig.verbose = on;
            // This case returns before saveLocal, so the hitboxes flag is not persisted, which
            // matches the message it returns.
            case "hitboxes" -> { BallisticsConfig.debugHitboxes = on; return "hitboxes = " + on + " (this session only)"; }
            // "all" sets the four persisted flags but leaves hitboxes unchanged.
            case "all" -> {
                BallisticsConfig.debugTrajectories = on;
                BallisticsConfig.debugImpacts = on;
                BallisticsConfig.debugNetwork = on;
                BallisticsConfig.verbose = on;
            }
            // Unknown names return the usage text without changing or saving anything.
            default -> { return "use trajectories | impacts | network | verbose | hitboxes | all"; }
        }
        // Reached only for the four persisted flags and for "all".
        BallisticsConfig.saveLocal();
        return k + " = " + on;
    }

    @LuaMethod(global = true, name = "VTB_tracers")
    public static void tracers(Object value) {
        // Non-numbers give 0. Numbers are truncated to int and clamped to 0..100, so 250 gives
        // 100, 7.9 gives 7 and -3 gives 0.
        BallisticsConfig.tracerEvery = value instanceof Number n ? Math.max(0, Math.min(100, n.intValue())) : 0;
        BallisticsConfig.saveLocal();
    }

    /** Resets the stats and fires {@code rounds} test rounds from the held firearm. */
    @LuaMethod(global = true, name = "VTB_stress")
    public static String stress(Object rounds) {
        IsoPlayer player = IsoPlayer.players[0];
        if (player == null) return "no player";
        var item = player.getPrimaryHandItem();
        if (!(item instanceof HandWeapon weapon) || !weapon.isAimedFirearm()) return "hold a firearm first";
        // Nil or a non-number gives 100 rounds. Other values are clamped to 1..2000, so 0 gives 1
        // and 5000 gives 2000.
        int n = rounds instanceof Number r ? Math.max(1, Math.min(2000, r.intValue())) : 100;
        // Stats are reset first so that a later VTB_stats call counts only this run.
        BallisticsManager.INSTANCE.resetStats();
        // The reported count is the one the manager returns, not n.
        int started = BallisticsManager.INSTANCE.stress(player, weapon, n);
        return "spawned " + started + " test rounds; check VTB_stats() over the next seconds";
    }

    /** Number of pending real shots. */
    @LuaMethod(global = true, name = "VTB_pendingRounds")
    public static Double pendingRounds() {
        // Widened to Double because Lua numbers are doubles.
        return (double) BallisticsManager.INSTANCE.net.pendingRealShots();
    }

    @LuaMethod(global = true, name = "VTB_stats")
    public static String stats() {
        String line = BallisticsManager.INSTANCE.stats();
        // Validator counters are appended only when running as the server.
        if (GameServer.server) {
            line += " | server checked=" + ServerValidator.checked + " rejected=" + ServerValidator.rejected;
        }
        // The line is logged as well as returned, so it also reaches the log.
        Log.info(line);
        return line;
    }

    /** Where the pipeline is, in one line - the answer to "does it run?". */
    @LuaMethod(global = true, name = "VTB_status")
    public static String status() {
        StringBuilder s = new StringBuilder();
        s.append("True Ballistics ").append(BallisticsAPI.VERSION);
        // Shows the reason that Main sets when a required patch target is missing.
        if (Hooks.disabled) s.append(" DISABLED (").append(Hooks.disabledReason).append(')');
        s.append(" | hooks ");
        s.append(Hooks.patchesLive ? "live" : "NOT RUNNING (patches not applied?)");
        s.append(" | viewpoint bridge ");
        s.append(ViewpointBridge.available ? "ok" : "unavailable");
        s.append(" | server ");
        // The server version is printed only once the server is confirmed.
        s.append(BallisticsNetwork.serverConfirmed ? "confirmed " + BallisticsNetwork.serverVersion : "not confirmed");
        s.append(" | overrides ").append(WeaponBallisticsResolver.overrideCount());
        s.append(" | NPC rounds ").append(NpcBallistics.INSTANCE.activeCount())
                .append(" live, ").append(NpcBallistics.INSTANCE.fired).append(" fired");
        s.append(" | ").append(BallisticsConfig.describe());
        String line = s.toString();
        Log.info(line);
        return line;
    }

    /** Records whether the server runs the Java component; a confirmed server enables full ballistic range. */
    @LuaMethod(global = true, name = "VTB_setServerConfirmed")
    public static void setServerConfirmed(Object confirmed, Object version) {
        // Only a Lua true confirms the server. Anything else, nil included, records it as not
        // running the Java component.
        BallisticsNetwork.serverConfirmed = Boolean.TRUE.equals(confirmed);
        // A nil version is stored as an empty string rather than null.
        BallisticsNetwork.serverVersion = version == null ? "" : version.toString();
        Log.info(BallisticsNetwork.serverConfirmed
                ? "server runs True Ballistics " + BallisticsNetwork.serverVersion + " - full ballistic range enabled"
                : "server does not run the True Ballistics Java component - hits limited to vanilla weapon range");
    }

    @LuaMethod(global = true, name = "VTB_serverInfo")
    public static String serverInfo() {
        return BallisticsAPI.VERSION;
    }

    // ---- NPC ballistics ----

    /** {@code VTB_npcFire(shooter, weaponItem, aimX,aimY,aimZ, target, quality, spreadDeg, showTracer, silenced)} */
    @LuaMethod(global = true, name = "VTB_npcFire")
    public static KahluaTable npcFire(Object shooter, Object weapon,
                                      Object aimX, Object aimY, Object aimZ, Object target,
                                      Object quality, Object spreadDeg, Object showTracer, Object silenced) {
        try {
            // Defaults are 0 for the aim coordinates, 0.5 for quality and 0 for spread. The tracer
            // stays on unless the argument is explicitly false, so nil gives tracers, while
            // silenced needs an explicit true.
            return NpcBallistics.INSTANCE.fire(shooter, weapon,
                    d(aimX, 0), d(aimY, 0), d(aimZ, 0), target,
                    d(quality, 0.5), d(spreadDeg, 0), !Boolean.FALSE.equals(showTracer), Boolean.TRUE.equals(silenced));
        } catch (RuntimeException e) {
            // On failure Lua gets nil instead of an error raised into the calling script.
            Log.errorOnce("VTB_npcFire", e);
            return null;
        }
    }

    /** Advances NPC rounds one tick. */
    @LuaMethod(global = true, name = "VTB_npcTick")
    public static KahluaTable npcTick() {
        try {
            return NpcBallistics.INSTANCE.tick();
        } catch (RuntimeException e) {
            Log.errorOnce("VTB_npcTick", e);
            return null;
        }
    }

    /** Passes a table of NPC visual data on to the NPC ballistics. */
    @LuaMethod(global = true, name = "VTB_npcVisual")
    public static void npcVisual(Object data) {
        try {
            // Data that is not a table is ignored.
            if (data instanceof KahluaTable t) NpcBallistics.INSTANCE.visual(t);
        } catch (RuntimeException e) {
            Log.errorOnce("VTB_npcVisual", e);
        }
    }

    // ---- impact effects ----

    /**
     * Returns the impacts taken for the network as a flat Lua array (1-based),
     * or null when there are none.
     */
    @LuaMethod(global = true, name = "VTB_takeImpacts")
    public static KahluaTable takeImpacts() {
        try {
            double[] pending = ImpactEffects.INSTANCE.takeForNetwork();
            // A null from takeForNetwork means nothing is pending, and it reaches Lua as nil.
            if (pending == null) return null;
            KahluaTable table = LuaManager.platform.newTable();
            for (int i = 0; i < pending.length; i++) {
                // Lua arrays start at 1 and Kahlua numbers are doubles, so element i is stored
                // under key i+1 as a double; for example, pending[0] goes under 1.0.
                table.rawset((double) (i + 1), pending[i]);
            }
            return table;
        } catch (RuntimeException e) {
            Log.errorOnce("VTB_takeImpacts", e);
            return null;
        }
    }

    /** Marshals a flat Lua impact array (13 numbers per impact) into {@link ImpactEffects#remote}. */
    @LuaMethod(global = true, name = "VTB_remoteImpacts")
    public static void remoteImpacts(Object data) {
        try {
            if (!(data instanceof KahluaTable t)) return;
            // At most 832 numbers are read, which is 64 impacts at 13 numbers each.
            double[] flat = new double[832];
            int n = 0;
            // Reading stops at the first missing or non-number entry, so a gap cuts the data off
            // there.
            while (n < flat.length && t.rawget((double) (n + 1)) instanceof Number v) {
                flat[n++] = v.doubleValue();
            }
            // Integer division drops a trailing partial impact. For example, 30 numbers at a
            // stride of 13 give 2 impacts.
            ImpactEffects.INSTANCE.remote(flat, n / ImpactEffects.NET_STRIDE);
        } catch (RuntimeException e) {
            Log.errorOnce("VTB_remoteImpacts", e);
        }
    }

    @LuaMethod(global = true, name = "VTB_effects")
    public static String effects(Object what, Object value) {
        // The name is trimmed and lowercased with Locale.ROOT, so " On " matches "on".
        String k = what == null ? "" : what.toString().trim().toLowerCase(Locale.ROOT);
        switch (k) {
            case "on" -> ImpactEffects.enabled = true;
            case "off" -> ImpactEffects.enabled = false;
            // The value is clamped to 0..2000 before the int cast, with 400 when it is missing;
            // 2500 becomes 2000.
            case "holes" -> ImpactEffects.maxHoles = (int) Math.max(0, Math.min(2000, d(value, 400)));
            // Minutes are clamped to 0.5..1440, with a default of 30. Debris and trace below
            // follow the same pattern with ranges 0..3 and 0..1.
            case "minutes" -> ImpactEffects.holeMinutes = Math.max(0.5, Math.min(1440, d(value, 30)));
            case "debris" -> ImpactEffects.debrisAmount = Math.max(0, Math.min(3, d(value, 1)));
            case "trace" -> BallisticsConfig.bulletTrace = Math.max(0, Math.min(1, d(value, 0.35)));
            case "clear" -> ImpactEffects.INSTANCE.clear();
            // A nil or empty name only reports the current state and saves nothing.
            case "" -> { return ImpactEffects.describe(); }
            default -> { return "use on | off | holes <0-2000> | minutes <0.5-1440> | "
                    + "debris <0-3> | trace <0-1> | clear"; }
        }
        // Every recognised command, including on, off and clear, persists the config.
        BallisticsConfig.saveLocal();
        return ImpactEffects.describe();
    }

    private static double d(Object value, double fallback) {
        // Non-numbers, NaN and infinities all give the fallback, so the clamps in the callers
        // never see NaN.
        return value instanceof Number n && Double.isFinite(n.doubleValue()) ? n.doubleValue() : fallback;
    }

    // ---- lifecycle ----

    /** Clears per-session state and re-applies sandbox config. */
    @LuaMethod(global = true, name = "VTB_onGameStart")
    public static void onGameStart() {
        BallisticsManager.INSTANCE.reset();
        NpcBallistics.INSTANCE.reset();
        ImpactEffects.INSTANCE.clear();
        // Until confirmation arrives again, the network state reads as unconfirmed, just as
        // VTB_status reports it.
        BallisticsNetwork.serverConfirmed = false; // set again through VTB_setServerConfirmed
        BallisticsConfig.refreshSandbox();
        BallisticsAPI.reapplyZero();
        Log.info("game start: " + BallisticsConfig.describe());
    }

    /**
     * Keys go through toString, so a numeric Lua key 1, held as a Double, becomes "1.0". Nil keys
     * are skipped, and when two keys give the same string, the one iterated later wins.
     */
    private static Map<String, Object> toMap(KahluaTable table) {
        Map<String, Object> out = new HashMap<>();
        KahluaTableIterator iterator = table.iterator();
        while (iterator.advance()) {
            Object key = iterator.getKey();
            if (key != null) out.put(key.toString(), iterator.getValue());
        }
        return out;
    }
}
