/*
 * Checks the client's local rain visual settings. Values set locally override the server's,
 * untouched ones follow the server defaults, applyTo rewrites a Rain with them, and local values
 * persist across a class reload. @AfterEach drops local values and forgets the server defaults so
 * each test starts from the built-in ones.
 */
package com.evtenor.chosoadditions.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.evtenor.chosoadditions.HostWorld;
import com.evtenor.chosoadditions.balance.ChosoAdditionsBalanceEntry;

import java.util.Map;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ChosoAdditionsClientVisualSettingsTest {
    @AfterEach
    void serverValues() {
        ChosoAdditionsClientVisualSettings.apply(Map.of(), true);
        ChosoAdditionsClientVisualSettings.clearServerDefaults();
    }

    private static ChosoAdditionsBalanceEntry entry(String key) {
        return ChosoAdditionsClientVisualSettings.entries().stream().filter(entry -> entry.key().equals(key)).findFirst().orElseThrow();
    }

    private static BloodRainClientState.Rain rain(int streaks, int splashes, boolean groundTint, boolean waterTint) {
        // Only streaks, splashes and the two tint flags vary; every other argument is fixed.
        return new BloodRainClientState.Rain(new Vec3(0, 64, 0), 10, 0, 100, 200, 1, streaks, 12, 0.008F, 0.36F, 2.4F,
                splashes, 0.18F, 8, 40, 0.15F, groundTint, 0.35F, 0.6F, 0.9F, 0.95F, 20, 280, 4, 380, waterTint, 0.45F);
    }

    @Test
    void untouchedValuesFollowTheServerAndLocalOnesStay() {
        // water_alpha 7 is clamped to 1. rain_splashes is set locally, while streaks is left
        // untouched.
        ChosoAdditionsClientVisualSettings.apply(Map.of("client.rain_splashes", 50.0, "client.water_alpha", 7.0), false);
        // Once the server defaults are remembered, the untouched streaks read 500, and splashes
        // keep the local 50 while their default becomes 900.
        ChosoAdditionsClientVisualSettings.rememberServerDefaults(500, 900, 0.2F, 0.3F, 0.4F);
        assertEquals(500.0, entry("client.rain_streaks").value());
        assertEquals(50.0, entry("client.rain_splashes").value());
        assertEquals(900.0, entry("client.rain_splashes").defaultValue());
        assertEquals(1.0, entry("client.water_alpha").value());

        BloodRainClientState.Rain local = ChosoAdditionsClientVisualSettings.applyTo(rain(500, 900, true, true));
        assertEquals(500, local.streaks());
        assertEquals(50, local.splashes());
        assertEquals(1.0F, local.waterAlpha());
    }

    @Test
    void aRainWithNothingLeftToDrawIsDropped() {
        // With no streaks or splashes, a rain with neither ground nor water tint has nothing to
        // draw, so applyTo returns null. One with a ground tint survives with zero streaks.
        ChosoAdditionsClientVisualSettings.apply(Map.of("client.rain_streaks", 0.0, "client.rain_splashes", 0.0), false);
        assertNull(ChosoAdditionsClientVisualSettings.applyTo(rain(2000, 300, false, false)));
        assertEquals(0, ChosoAdditionsClientVisualSettings.applyTo(rain(2000, 300, true, false)).streaks());
    }

    @Test
    void localValuesSurviveARestartUntilReset() throws Exception {
        ChosoAdditionsClientVisualSettings.apply(Map.of("client.render_distance", 100.0), false);
        Class<?> restarted = HostWorld.afterRestart(ChosoAdditionsClientVisualSettings.class);
        assertEquals(100.0, restarted.getMethod("renderDistance").invoke(null));

        ChosoAdditionsClientVisualSettings.apply(Map.of(), true);
        // Reset returns the render distance to its default 64, and the saved value is dropped with
        // it.
        assertEquals(64.0, ChosoAdditionsClientVisualSettings.renderDistance());
        assertEquals(64.0, HostWorld.afterRestart(ChosoAdditionsClientVisualSettings.class).getMethod("renderDistance").invoke(null));
    }
}
