/*
 * Holds the ballistics settings as static fields that the rest of the code reads directly. There
 * are two groups of settings. The sandbox options are refreshed from the game's SandboxOptions by
 * refreshSandbox. The local options are read from a properties file in the user's home folder by
 * loadLocal and written back by saveLocal. saveLocal writes the current field values, so calling
 * it before loadLocal replaces the file's contents with the defaults. describe formats the sandbox
 * values as one line of text.
 */
package vtb.config;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

import vtb.Log;
import vtb.effects.ImpactEffects;

import zombie.SandboxOptions;

/** The settings in force: the sandbox options of the game and the player's local settings. */
public final class BallisticsConfig {

    // sandbox
    public static boolean enabled = true;
    public static boolean useInIsoView;
    public static double velocityScale = 1, gravityScale = 1, dragScale = 1;
    /** Tiles. */
    public static double zeroDistance = 25;
    /**
     * describe prints this value with an "s" suffix, as seconds.
     */
    public static double projectileLifetime = 3;
    public static boolean penetration = true;
    public static boolean hitLocations = true;
    public static double damageFalloff = 0.5;
    public static boolean serverValidation = true;
    // local
    public static boolean verbose, debugImpacts, debugNetwork, debugHitboxes, debugTrajectories;
    public static int tracerEvery;
    public static double bulletTrace = 0.35;
    public static double debugLifetime = 5;

    /** Where the local settings are kept. */
    static Path localFile = Path.of(System.getProperty("user.home"), ".vtb", "local-settings.properties");

    private BallisticsConfig() {
    }

    /** Reads the local settings; a missing file leaves the defaults, a missing key the current value. */
    public static void loadLocal() {
        // When the file is missing, nothing is changed and no file is created.
        if (!Files.exists(localFile)) return;
        Properties p = new Properties();
        // A read failure is rethrown unchecked, unlike saveLocal, which only logs. Because parsing
        // happens after the load, no field has changed by then.
        try (Reader in = Files.newBufferedReader(localFile)) {
            p.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // A missing key falls back to the current value's text, so the field keeps its value.
        // parseBoolean gives false for anything but "true" in any case. A malformed number makes
        // parseInt or parseDouble throw midway, after the earlier fields are already set.
        verbose = Boolean.parseBoolean(p.getProperty("verbose", "" + verbose));
        debugImpacts = Boolean.parseBoolean(p.getProperty("debugImpacts", "" + debugImpacts));
        debugNetwork = Boolean.parseBoolean(p.getProperty("debugNetwork", "" + debugNetwork));
        debugTrajectories = Boolean.parseBoolean(p.getProperty("debugTrajectories", "" + debugTrajectories));
        tracerEvery = Integer.parseInt(p.getProperty("tracerEvery", "" + tracerEvery));
        bulletTrace = Double.parseDouble(p.getProperty("bulletTrace", "" + bulletTrace));
        // The effect settings belong to ImpactEffects but share this file under an "effects."
        // prefix.
        ImpactEffects.enabled = Boolean.parseBoolean(p.getProperty("effects.enabled", "" + ImpactEffects.enabled));
        ImpactEffects.maxHoles = Integer.parseInt(p.getProperty("effects.maxHoles", "" + ImpactEffects.maxHoles));
        ImpactEffects.holeMinutes = Double.parseDouble(p.getProperty("effects.holeMinutes", "" + ImpactEffects.holeMinutes));
        ImpactEffects.debrisAmount = Double.parseDouble(p.getProperty("effects.debrisAmount", "" + ImpactEffects.debrisAmount));
    }

    /** Writes the local settings (debugHitboxes is never saved); a failure is logged. */
    public static void saveLocal() {
        Properties p = new Properties();
        // Values are stored as their string forms, which loadLocal parses back.
        p.setProperty("verbose", "" + verbose);
        p.setProperty("debugImpacts", "" + debugImpacts);
        p.setProperty("debugNetwork", "" + debugNetwork);
        p.setProperty("debugTrajectories", "" + debugTrajectories);
        p.setProperty("tracerEvery", "" + tracerEvery);
        p.setProperty("bulletTrace", "" + bulletTrace);
        p.setProperty("effects.enabled", "" + ImpactEffects.enabled);
        p.setProperty("effects.maxHoles", "" + ImpactEffects.maxHoles);
        p.setProperty("effects.holeMinutes", "" + ImpactEffects.holeMinutes);
        p.setProperty("effects.debrisAmount", "" + ImpactEffects.debrisAmount);
        try {
            // Creates the settings folder when it is missing; when it already exists, this does
            // nothing.
            Files.createDirectories(localFile.getParent());
            try (Writer out = Files.newBufferedWriter(localFile)) {
                p.store(out, "local settings");
            }
        } catch (IOException e) {
            Log.error("settings could not be saved to " + localFile, e);
        }
    }

    /** Re-reads the sandbox options; a missing option or a value of the wrong type gives the default. */
    public static void refreshSandbox() {
        // Each default here matches the field's initial value, so a missing option restores the
        // starting setting.
        enabled = bool("VTB.Enabled", true);
        useInIsoView = bool("VTB.UseInIsoView", false);
        velocityScale = num("VTB.VelocityScale", 1);
        gravityScale = num("VTB.GravityScale", 1);
        dragScale = num("VTB.DragScale", 1);
        zeroDistance = num("VTB.ZeroDistance", 25);
        projectileLifetime = num("VTB.ProjectileLifetime", 3);
        penetration = bool("VTB.Penetration", true);
        hitLocations = bool("VTB.HitLocations", true);
        damageFalloff = num("VTB.DamageFalloff", 0.5);
        serverValidation = bool("VTB.ServerValidation", true);
    }

    private static Object value(String name) {
        // An unknown option name gives null, which bool and num turn into their defaults.
        SandboxOptions.SandboxOption o = SandboxOptions.instance.getOptionByName(name);
        return o == null ? null : o.getValue();
    }

    private static boolean bool(String name, boolean def) {
        // Only a Boolean value is taken; a value of any other type gives the default.
        return value(name) instanceof Boolean b ? b : def;
    }

    private static double num(String name, double def) {
        // Any Number subtype is accepted, so an Integer option of 25 becomes 25.0.
        return value(name) instanceof Number n ? n.doubleValue() : def;
    }

    public static String describe() {
        // Locale.ROOT keeps a dot as the decimal mark in any locale; for example, zeroDistance 25
        // prints as "zero=25" and velocityScale 1 as "v=1.00".
        return String.format(Locale.ROOT, "enabled=%b iso=%b v=%.2f g=%.2f drag=%.2f zero=%.0f life=%.1fs pen=%b"
                + " loc=%b falloff=%.2f validate=%b", enabled, useInIsoView, velocityScale, gravityScale, dragScale,
                zeroDistance, projectileLifetime, penetration, hitLocations, damageFalloff, serverValidation);
    }
}
