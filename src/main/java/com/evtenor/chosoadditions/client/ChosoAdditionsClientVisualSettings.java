package com.evtenor.chosoadditions.client;

import com.evtenor.chosoadditions.balance.ChosoAdditionsBalanceEntry;
import com.evtenor.chosoadditions.balance.ChosoAdditionsConfigFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * This client's own choice of the blood rain visuals. Only local overrides are stored (in
 * config/choso_additions-client.properties, read on first use); a setting without one follows the
 * value the server last sent, or the built-in default before any arrives.
 */
public final class ChosoAdditionsClientVisualSettings {
    private static final String FILE_NAME = "choso_additions-client.properties";
    /**
     * Same prefixes as the server balance categories, so the screen orders and labels them alike.
     */
    private static final String RAIN_PARTICLES = "19 rain particles";
    private static final String BLOOD_TINT = "20 blood tint";

    private static final String STREAKS = "client.rain_streaks";
    private static final String SPLASHES = "client.rain_splashes";
    private static final String RENDER_DISTANCE = "client.render_distance";
    private static final String GROUND_ALPHA = "client.ground_alpha";
    private static final String GROUND_FINAL_ALPHA = "client.ground_final_alpha";
    private static final String WATER_ALPHA = "client.water_alpha";

    /**
     * Must equal the ChosoAdditionsBalance defaults of orbs.rain_visual_streaks,
     * orbs.rain_visual_splashes, orbs.rain_ground_alpha, orbs.rain_ground_final_alpha and
     * orbs.rain_water_tint_opacity, which are what a server with the default balance sends.
     */
    private static final int DEFAULT_STREAKS = 2000;
    private static final int DEFAULT_SPLASHES = 300;
    private static final double DEFAULT_GROUND_ALPHA = 0.35;
    private static final double DEFAULT_GROUND_FINAL_ALPHA = 0.6;
    private static final double DEFAULT_WATER_ALPHA = 0.45;
    private static final double DEFAULT_RENDER_DISTANCE = 64.0;

    /**
     * Entry shapes in screen order; value and defaultValue are the built-in defaults.
     */
    private static final Map<String, ChosoAdditionsBalanceEntry> TABLE = new LinkedHashMap<>();
    private static final Map<String, Double> SERVER = new HashMap<>();
    private static final Map<String, Double> OVERRIDES = new LinkedHashMap<>();
    private static boolean loaded;

    static {
        define(STREAKS, RAIN_PARTICLES, "rain streaks", DEFAULT_STREAKS, 0.0, 80000.0, 1.0);
        define(SPLASHES, RAIN_PARTICLES, "rain splashes", DEFAULT_SPLASHES, 0.0, 4000.0, 1.0);
        define(RENDER_DISTANCE, RAIN_PARTICLES, "render distance (blocks)", DEFAULT_RENDER_DISTANCE, 16.0, 256.0, 1.0);
        define(GROUND_ALPHA, BLOOD_TINT, "ground tint opacity", DEFAULT_GROUND_ALPHA, 0.0, 1.0, 0.05);
        define(GROUND_FINAL_ALPHA, BLOOD_TINT, "ground tint final opacity", DEFAULT_GROUND_FINAL_ALPHA, 0.0, 1.0, 0.05);
        define(WATER_ALPHA, BLOOD_TINT, "water tint opacity", DEFAULT_WATER_ALPHA, 0.0, 1.0, 0.05);
    }

    private ChosoAdditionsClientVisualSettings() {
    }

    /**
     * A fresh list with the current values; defaults are the server's last remembered values.
     */
    public static synchronized List<ChosoAdditionsBalanceEntry> entries() {
        ensureLoaded();
        List<ChosoAdditionsBalanceEntry> result = new ArrayList<>(TABLE.size());
        for (ChosoAdditionsBalanceEntry entry : TABLE.values()) {
            result.add(new ChosoAdditionsBalanceEntry(entry.key(), entry.category(), entry.label(),
                    current(entry.key()), serverDefault(entry.key()), entry.min(), entry.max(), entry.step()));
        }
        return result;
    }

    /**
     * Stores clamped local overrides for known keys (unknown keys, nulls and non-finite values are
     * ignored), or with resetAll drops every override and ignores values. Saves either way.
     */
    public static void apply(Map<String, Double> values, boolean resetAll) {
        synchronized (ChosoAdditionsClientVisualSettings.class) {
            ensureLoaded();
            if (resetAll) {
                OVERRIDES.clear();
            } else if (values != null) {
                for (Map.Entry<String, Double> change : values.entrySet()) {
                    ChosoAdditionsBalanceEntry entry = change.getKey() == null ? null : TABLE.get(change.getKey());
                    Double value = change.getValue();
                    if (entry != null && value != null && Double.isFinite(value)) {
                        OVERRIDES.put(entry.key(), clamp(entry, value));
                    }
                }
            }
            save();
        }
        // Outside the lock: this republishes the rain snapshot, which calls back into applyTo.
        BloodRainClientState.clientVisualSettingsChanged();
    }

    public static synchronized void rememberServerDefaults(
            int streaks, int splashes, float groundAlpha, float groundFinalAlpha, float waterAlpha) {
        remember(STREAKS, streaks);
        remember(SPLASHES, splashes);
        remember(GROUND_ALPHA, groundAlpha);
        remember(GROUND_FINAL_ALPHA, groundFinalAlpha);
        remember(WATER_ALPHA, waterAlpha);
    }

    public static void rememberServerDefaults(BloodRainClientState.Rain rain) {
        if (rain != null) {
            rememberServerDefaults(rain.streaks(), rain.splashes(), rain.groundAlpha(),
                    rain.groundFinalAlpha(), rain.waterAlpha());
        }
    }

    /**
     * Forgets the server's values, e.g. on disconnect; defaults fall back to the built-in ones.
     */
    public static synchronized void clearServerDefaults() {
        SERVER.clear();
    }

    /**
     * The rain with each overridden field replaced, or null when it has nothing left to draw: no
     * streaks, no splashes, and neither a visible ground tint nor a visible water tint.
     */
    public static synchronized BloodRainClientState.Rain applyTo(BloodRainClientState.Rain rain) {
        if (rain == null) {
            return null;
        }
        ensureLoaded();
        int streaks = OVERRIDES.containsKey(STREAKS) ? (int) Math.round(OVERRIDES.get(STREAKS)) : rain.streaks();
        int splashes = OVERRIDES.containsKey(SPLASHES) ? (int) Math.round(OVERRIDES.get(SPLASHES)) : rain.splashes();
        float groundAlpha = override(GROUND_ALPHA, rain.groundAlpha());
        float groundFinalAlpha = override(GROUND_FINAL_ALPHA, rain.groundFinalAlpha());
        float waterAlpha = override(WATER_ALPHA, rain.waterAlpha());
        boolean ground = rain.groundTint() && (groundAlpha > 0.0F || groundFinalAlpha > 0.0F);
        boolean water = rain.waterTint() && waterAlpha > 0.0F;
        if (streaks <= 0 && splashes <= 0 && !ground && !water) {
            return null;
        }
        return new BloodRainClientState.Rain(rain.center(), rain.radius(), rain.startTick(), rain.rainEndTick(),
                rain.endTick(), rain.seed(), streaks, rain.height(), rain.streakWidth(), rain.streakLength(),
                rain.fallSpeed(), splashes, rain.splashSize(), rain.splashLifetimeTicks(), rain.windupTicks(),
                rain.windupInitialScale(), rain.groundTint(), groundAlpha, groundFinalAlpha,
                rain.groundFinalFadeStart(), rain.groundFinalFullAt(), rain.groundDelayTicks(),
                rain.groundFadeInTicks(), rain.spreadBlocks(), rain.spreadTicks(), rain.waterTint(), waterAlpha);
    }

    /**
     * Rains whose centre is farther than this many blocks from the camera are not drawn.
     */
    public static synchronized double renderDistance() {
        ensureLoaded();
        return current(RENDER_DISTANCE);
    }

    private static void define(String key, String category, String label, double defaultValue, double min, double max, double step) {
        TABLE.put(key, new ChosoAdditionsBalanceEntry(key, category, label, defaultValue, defaultValue, min, max, step));
    }

    private static double serverDefault(String key) {
        Double value = SERVER.get(key);
        return value != null ? value : TABLE.get(key).defaultValue();
    }

    private static double current(String key) {
        Double value = OVERRIDES.get(key);
        return value != null ? value : serverDefault(key);
    }

    private static float override(String key, float serverValue) {
        Double value = OVERRIDES.get(key);
        return value != null ? value.floatValue() : serverValue;
    }

    /**
     * Floats are rounded to six places, so 0.35F is remembered as 0.35 rather than 0.3499999940.
     */
    private static void remember(String key, double value) {
        if (Double.isFinite(value)) {
            SERVER.put(key, clamp(TABLE.get(key), Math.round(value * 1.0E6) / 1.0E6));
        }
    }

    /**
     * Whole-number entries are also rounded to the nearest integer.
     */
    private static double clamp(ChosoAdditionsBalanceEntry entry, double value) {
        double rounded = entry.step() == 1.0 ? Math.rint(value) : value;
        return Math.max(entry.min(), Math.min(entry.max(), rounded));
    }

    /**
     * Runs once. Unknown keys and bad numbers in the file are skipped.
     */
    private static void ensureLoaded() {
        if (loaded) {
            return;
        }
        loaded = true;
        Properties properties = ChosoAdditionsConfigFile.read(FILE_NAME);
        for (ChosoAdditionsBalanceEntry entry : TABLE.values()) {
            String raw = properties.getProperty(entry.key());
            if (raw == null) {
                continue;
            }
            try {
                double value = Double.parseDouble(raw.trim());
                if (Double.isFinite(value)) {
                    OVERRIDES.put(entry.key(), clamp(entry, value));
                }
            } catch (NumberFormatException ignored) {
                // Not an override.
            }
        }
    }

    /**
     * Writes the overrides only.
     */
    private static void save() {
        Properties properties = new Properties();
        OVERRIDES.forEach((key, value) -> properties.setProperty(key, ChosoAdditionsConfigFile.format(value)));
        ChosoAdditionsConfigFile.write(FILE_NAME, properties, "Choso Additions client visuals; only values changed from the server's");
    }
}
