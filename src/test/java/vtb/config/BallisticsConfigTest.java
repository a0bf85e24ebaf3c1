/*
 * Checks two things about settings. Values changed through LuaApi must be saved to the local
 * properties file and restored by loadLocal. A zero distance set from Lua must outrank the sandbox
 * value across a refresh. Settings are static and shared with other tests, so every value touched
 * is reset in finally.
 */
package vtb.config;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vtb.LuaApi;
import vtb.api.BallisticsAPI;
import vtb.effects.ImpactEffects;

import zombie.SandboxOptions;

class BallisticsConfigTest {

    @Test
    void savedSettingsComeBackAfterReload(@TempDir Path dir) throws Exception {
        Path old = BallisticsConfig.localFile;
        // The subfolder does not exist yet, so saving has to create it.
        BallisticsConfig.localFile = dir.resolve("sub/local.properties");
        try {
            BallisticsConfig.tracerEvery = 3;
            BallisticsConfig.loadLocal();   // no file yet: nothing changes
            assertEquals(3, BallisticsConfig.tracerEvery);
            LuaApi.debug("impacts", true);
            LuaApi.debug("hitboxes", true);
            LuaApi.tracers(7.0);
            LuaApi.effects("holes", 123.0);
            LuaApi.effects("trace", 0.5);
            LuaApi.effects("minutes", 2.0);
            LuaApi.effects("debris", 0.0);
            // The values are overwritten after saving, so the following loadLocal can only pass by
            // restoring them from the file.
            BallisticsConfig.debugImpacts = BallisticsConfig.debugHitboxes = false;
            BallisticsConfig.tracerEvery = 0;
            BallisticsConfig.bulletTrace = 0.35;
            ImpactEffects.maxHoles = 400;
            ImpactEffects.holeMinutes = 30;
            ImpactEffects.debrisAmount = 1;
            BallisticsConfig.loadLocal();
            assertTrue(BallisticsConfig.debugImpacts);
            assertFalse(BallisticsConfig.debugHitboxes, "hitboxes are never saved");
            assertEquals(7, BallisticsConfig.tracerEvery);
            assertEquals(0.5, BallisticsConfig.bulletTrace);
            assertEquals(123, ImpactEffects.maxHoles);
            assertEquals(2, ImpactEffects.holeMinutes);
            // A debris amount of 0 is saved and restored like any other value.
            assertEquals(0, ImpactEffects.debrisAmount);
            Files.writeString(BallisticsConfig.localFile, "tracerEvery=lots");
            // A value that is not a number makes loadLocal throw, rather than being skipped.
            assertThrows(RuntimeException.class, BallisticsConfig::loadLocal);
        } finally {
            BallisticsConfig.localFile = old;
            BallisticsConfig.debugImpacts = false;
            BallisticsConfig.tracerEvery = 0;
            BallisticsConfig.bulletTrace = 0.35;
            ImpactEffects.maxHoles = 400;
            ImpactEffects.holeMinutes = 30;
            ImpactEffects.debrisAmount = 1;
        }
    }

    @Test
    void zeroSurvivesSandboxRefresh() {
        // The sandbox option is looked up by name, and its value is reset to 25.0 in finally.
        SandboxOptions.SandboxOption zero = SandboxOptions.instance.getOptionByName("VTB.ZeroDistance");
        try {
            zero.setValue(40.0);
            LuaApi.setZero(10.0);
            BallisticsConfig.refreshSandbox();
            BallisticsAPI.reapplyZero();
            // After the refresh and the reapply, the Lua value of 10 still wins over the sandbox
            // value of 40.
            assertEquals(10.0, LuaApi.getZero());
            // The trailing space in the expected text keeps a zero of 100 from matching.
            assertTrue(BallisticsConfig.describe().contains("zero=10 "), BallisticsConfig.describe());
            LuaApi.setZero(null);   // back to the sandbox value
            assertEquals(40.0, LuaApi.getZero());
        } finally {
            zero.setValue(25.0);
            LuaApi.setZero(-1.0);
            BallisticsConfig.refreshSandbox();
            BallisticsAPI.reapplyZero();
        }
    }
}
