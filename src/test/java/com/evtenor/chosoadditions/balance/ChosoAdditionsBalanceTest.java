/*
 * Checks the ChosoAdditionsBalance store: reads of unknown keys, clamping and rounding in apply,
 * persistence across a reload of the class, and resetAll. resetAll runs after each test because
 * the store is static and saved, so changed values would otherwise leak into later tests and
 * restarts.
 */
package com.evtenor.chosoadditions.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenor.chosoadditions.HostWorld;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ChosoAdditionsBalanceTest {
    @AfterEach
    void defaults() {
        ChosoAdditionsBalance.resetAll();
    }

    @Test
    void unknownKeysReadAsNothingAndAreNotApplied() {
        // Each typed getter returns a zero-like result for a missing key, so a misspelt key reads
        // as off rather than throwing.
        ChosoAdditionsBalance.apply(Map.of("no.such_key", 5.0), Map.of("no.such_text", "x"));
        assertEquals(0.0, ChosoAdditionsBalance.get("no.such_key"));
        assertEquals(0, ChosoAdditionsBalance.getInt("no.such_key"));
        assertFalse(ChosoAdditionsBalance.getBoolean("no.such_key"));
        assertEquals("", ChosoAdditionsBalance.getString("no.such_text"));
        assertTrue(ChosoAdditionsBalance.entries().stream().noneMatch(entry -> entry.key().startsWith("no.")));
    }

    @Test
    void applyClampsNumbersRoundsWholesAndCutsText() {
        // orbs.max_count 1000 is clamped to its maximum 100 and the chance -3 to 0. The
        // whole-number entry rounds 2.6 to 3, 0.5 reads as true, and 600 characters of text are
        // cut to 512.
        ChosoAdditionsBalance.apply(Map.of("orbs.max_count", 1000.0, "melee_orbs.chance", -3.0, "stacking.max_amplifier", 2.6,
                "passive.enabled", 0.5), Map.of("frs.effects", "a".repeat(600)));
        assertEquals(100, ChosoAdditionsBalance.getInt("orbs.max_count"));
        assertEquals(0.0, ChosoAdditionsBalance.get("melee_orbs.chance"));
        assertEquals(3, ChosoAdditionsBalance.getInt("stacking.max_amplifier"));
        assertTrue(ChosoAdditionsBalance.getBoolean("passive.enabled"));
        assertEquals(512, ChosoAdditionsBalance.getString("frs.effects").length());
    }

    @Test
    void savedValuesAreReadBackAfterARestartAndResetRestoresDefaults() throws Exception {
        ChosoAdditionsBalance.apply(Map.of("orbs.max_count", 7.0), Map.of("frs.effects", "minecraft:speed 1"));
        // afterRestart loads the class in a fresh class loader, so its static state is rebuilt
        // from the saved values.
        Class<?> restarted = HostWorld.afterRestart(ChosoAdditionsBalance.class);
        assertEquals(7, restarted.getMethod("getInt", String.class).invoke(null, "orbs.max_count"));
        assertEquals("minecraft:speed 1", restarted.getMethod("getString", String.class).invoke(null, "frs.effects"));

        ChosoAdditionsBalance.resetAll();
        for (ChosoAdditionsBalanceEntry entry : ChosoAdditionsBalance.entries()) {
            assertEquals(entry.defaultValue(), entry.value(), entry.key());
            assertEquals(entry.defaultStringValue(), entry.stringValue(), entry.key());
        }
        // A reload after resetAll reads the default 10, which shows that reset also rewrites the
        // saved values.
        assertEquals(10, HostWorld.afterRestart(ChosoAdditionsBalance.class).getMethod("getInt", String.class).invoke(null, "orbs.max_count"));
    }
}
