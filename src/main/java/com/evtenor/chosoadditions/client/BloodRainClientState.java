/*
 * Keeps the client's view of active blood-rain effects, one per owner UUID. The effects arrive
 * through update and are read through active and tintWaterColor. ACTIVE holds the clamped Rain
 * records. Every change republishes SNAPSHOT, an immutable list of those records after
 * ChosoAdditionsClientVisualSettings.applyTo, with the null results dropped. The water-colour
 * lookup reads only that volatile list. The state is wiped whenever the level object changes or
 * the connection is cleared, and each added, replaced or removed rain is passed to
 * invalidateWater.
 */
package com.evtenor.chosoadditions.client;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class BloodRainClientState {
    /**
     * A seed equal to Long.MIN_VALUE marks an update that also carries the server's default visual
     * settings; the update is still stored as a normal rain afterwards.
     */
    private static final long SERVER_DEFAULTS_SEED = Long.MIN_VALUE;
    /**
     * Insertion order means SNAPSHOT lists rains in the order their owners first appeared;
     * replacing an owner's rain keeps its position.
     */
    private static final Map<UUID, Rain> ACTIVE = new LinkedHashMap<>();
    private static volatile List<Rain> SNAPSHOT = List.of();
    /**
     * The level that the map belongs to; it is compared by reference, so any new level object
     * clears every rain.
     */
    private static ClientLevel lastLevel;

    private BloodRainClientState() {
    }

    public static void update(
            UUID owner,
            double x,
            double y,
            double z,
            double radius,
            long startTick,
            long rainEndTick,
            long endTick,
            long seed,
            int streaks,
            float height,
            boolean groundTint,
            float groundAlpha,
            float groundFinalAlpha,
            float groundFinalFadeStart,
            float groundFinalFullAt,
            float streakWidth,
            float streakLength,
            float fallSpeed,
            int splashes,
            float splashSize,
            int splashLifetimeTicks,
            int windupTicks,
            float windupInitialScale,
            int groundDelayTicks,
            int groundFadeInTicks,
            float spreadBlocks,
            int spreadTicks,
            boolean waterTint,
            float waterAlpha) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || owner == null) return;

        // Must run before previous is read, or a rain left over from an earlier level could be
        // taken as the one being replaced.
        resetForLevel(level);
        Rain previous = ACTIVE.get(owner);
        // Only these five settings are stored here, using the same bounds as the Rain below;
        // rememberServerDefaults(rain) further down runs on every stored update.
        if (seed == SERVER_DEFAULTS_SEED) {
            ChosoAdditionsClientVisualSettings.rememberServerDefaults(
                    Math.max(0, Math.min(80000, streaks)),
                    Math.max(0, Math.min(4000, splashes)),
                    Math.max(0.0F, Math.min(1.0F, groundAlpha)),
                    Math.max(0.0F, Math.min(1.0F, groundFinalAlpha)),
                    Math.max(0.0F, Math.min(1.0F, waterAlpha)));
        }
        // A zero or negative duration means removal: the owner's rain is dropped and its old area
        // is invalidated. For example, startTick 100 with endTick 100 removes it.
        if (endTick <= startTick) {
            ACTIVE.remove(owner);
            publishSnapshot();
            invalidateWater(level, previous);
            return;
        }

        // NaN or infinite coordinates and radius become 0. The radius is also capped at 48 blocks,
        // so 60 becomes 48 and -3 becomes 0.
        Vec3 center = new Vec3(finite(x), finite(y), finite(z));
        double safeRadius = Double.isFinite(radius) ? Math.max(0.0, Math.min(48.0, radius)) : 0.0;
        // Every numeric field is clamped to a fixed range, and rainEndTick is raised to at least
        // startTick. For example, startTick 100 with rainEndTick 90 stores 100.
        Rain rain = new Rain(
                center,
                safeRadius,
                startTick,
                Math.max(startTick, rainEndTick),
                endTick,
                seed,
                Math.max(0, Math.min(80000, streaks)),
                Math.max(2.0F, Math.min(32.0F, height)),
                Math.max(0.002F, Math.min(0.1F, streakWidth)),
                Math.max(0.05F, Math.min(2.0F, streakLength)),
                Math.max(0.1F, Math.min(10.0F, fallSpeed)),
                Math.max(0, Math.min(4000, splashes)),
                Math.max(0.03F, Math.min(0.5F, splashSize)),
                Math.max(2, Math.min(40, splashLifetimeTicks)),
                Math.max(0, Math.min(400, windupTicks)),
                Math.max(0.01F, Math.min(1.0F, windupInitialScale)),
                groundTint,
                Math.max(0.0F, Math.min(1.0F, groundAlpha)),
                Math.max(0.0F, Math.min(1.0F, groundFinalAlpha)),
                Math.max(0.0F, Math.min(1.0F, groundFinalFadeStart)),
                Math.max(0.0F, Math.min(1.0F, groundFinalFullAt)),
                Math.max(0, Math.min(200, groundDelayTicks)),
                Math.max(0, Math.min(400, groundFadeInTicks)),
                Math.max(0.0F, Math.min(12.0F, spreadBlocks)),
                Math.max(0, Math.min(400, spreadTicks)),
                waterTint,
                Math.max(0.0F, Math.min(1.0F, waterAlpha)));
        ChosoAdditionsClientVisualSettings.rememberServerDefaults(rain);
        ACTIVE.put(owner, rain);
        publishSnapshot();

        // Both the old and the new areas are invalidated because the rain may have moved or
        // shrunk; previous is null for a new owner and is then skipped.
        invalidateWater(level, previous);
        invalidateWater(level, rain);
    }

    /**
     * Prunes rains whose endTick is behind the level's current tick, so a rain survives through
     * its endTick and is dropped on the first call after it. With no level, it clears all
     * connection state and returns an empty list.
     */
    public static List<Rain> active() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            clearConnectionState();
            return List.of();
        }

        resetForLevel(level);
        long now = level.m_46467_();
        // Collects the expired rains first and removes them afterwards, so the map is never
        // changed while it is being streamed.
        List<Rain> expired = ACTIVE.values().stream()
                .filter(rain -> now > rain.endTick())
                .toList();
        if (!expired.isEmpty()) {
            ACTIVE.values().removeAll(expired);
            publishSnapshot();
            expired.forEach(rain -> invalidateWater(level, rain));
        }

        return SNAPSHOT;
    }

    /**
     * Strength is the highest waterAlpha among the snapshot rains that have waterTint set and
     * whose sphere contains the block centre. Overlapping rains don't add up: alphas 0.3 and 0.6
     * that both cover a block give 0.6.
     */
    public static int tintWaterColor(BlockPos pos, int originalColor) {
        if (pos == null) return originalColor;

        float strength = 0.0F;
        double x = pos.m_123341_() + 0.5;
        double y = pos.m_123342_() + 0.5;
        double z = pos.m_123343_() + 0.5;
        for (Rain rain : SNAPSHOT) {
            if (!rain.waterTint()) continue;
            double dx = x - rain.center().f_82479_;
            double dy = y - rain.center().f_82480_;
            double dz = z - rain.center().f_82481_;
            // Compares squared distances, so no square root is needed; a block centre exactly on
            // the radius counts as inside.
            if (dx * dx + dy * dy + dz * dz <= rain.radius() * rain.radius()) {
                strength = Math.max(strength, rain.waterAlpha());
            }
        }

        // Blocks outside every tinted rain keep their exact original colour.
        if (strength <= 0.0F) return originalColor;
        // Splits the packed colour into three 8-bit channels; the result is rebuilt from these 24
        // bits only.
        int red = originalColor >> 16 & 0xFF;
        int green = originalColor >> 8 & 0xFF;
        int blue = originalColor & 0xFF;
        // Each channel goes through Mth.m_14179_ with the strength and a fixed per-channel target
        // (156, 4, 14), then is rounded and passed through Mth.m_14045_ with bounds 0 and 255.
        int tintedRed = Mth.m_14045_(Math.round(Mth.m_14179_(strength, red, 156.0F)), 0, 255);
        int tintedGreen = Mth.m_14045_(Math.round(Mth.m_14179_(strength, green, 4.0F)), 0, 255);
        int tintedBlue = Mth.m_14045_(Math.round(Mth.m_14179_(strength, blue, 14.0F)), 0, 255);
        return tintedRed << 16 | tintedGreen << 8 | tintedBlue;
    }

    /**
     * Clears all rains and publishes an empty snapshot only when the level differs from the last
     * one seen.
     */
    private static void resetForLevel(ClientLevel level) {
        if (level != lastLevel) {
            ACTIVE.clear();
            publishSnapshot();
            lastLevel = level;
        }
    }

    /**
     * Runs on logout and wipes the rains, the remembered level and the server defaults. The old
     * level and snapshot are captured first so the areas they covered can still be invalidated
     * afterwards.
     */
    public static void clearConnectionState() {
        ClientLevel level = lastLevel;
        List<Rain> previous = SNAPSHOT;
        ACTIVE.clear();
        publishSnapshot();
        lastLevel = null;
        ChosoAdditionsClientVisualSettings.clearServerDefaults();
        if (level != null) {
            previous.forEach(rain -> invalidateWater(level, rain));
        }
    }

    /**
     * Republishes the snapshot under the new client settings. It invalidates both the old snapshot
     * entries and the raw ACTIVE entries, which covers rains whose published form changed and
     * rains that applyTo newly hides or shows.
     */
    public static void clientVisualSettingsChanged() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            publishSnapshot();
            return;
        }

        List<Rain> previous = SNAPSHOT;
        publishSnapshot();
        previous.forEach(rain -> invalidateWater(level, rain));
        ACTIVE.values().forEach(rain -> invalidateWater(level, rain));
    }

    /**
     * Must run after every ACTIVE change; applyTo can rewrite a rain or return null to hide it
     * from the snapshot.
     */
    private static void publishSnapshot() {
        SNAPSHOT = ACTIVE.values().stream()
                .map(ChosoAdditionsClientVisualSettings::applyTo)
                .filter(Objects::nonNull)
                .toList();
    }

    private static void invalidateWater(ClientLevel level, Rain rain) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Rains without waterTint are skipped because they never changed any water colour.
        if (level == null || rain == null || minecraft.f_91060_ == null || !rain.waterTint()) return;
        // Pads the value from Mth.m_14165_ by one block; if that call gives 6, the box spans the
        // centre ±7 on each axis.
        int radius = Mth.m_14165_(rain.radius()) + 1;
        BlockPos center = BlockPos.m_274446_(rain.center());
        minecraft.f_91060_.m_109494_(
                center.m_123341_() - radius,
                center.m_123342_() - radius,
                center.m_123343_() - radius,
                center.m_123341_() + radius,
                center.m_123342_() + radius,
                center.m_123343_() + radius);
    }

    private static double finite(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }

    /**
     * The parameters of one rain, already clamped by update; the tick fields are compared with the
     * level's current tick in active.
     */
    public record Rain(
            Vec3 center,
            double radius,
            long startTick,
            long rainEndTick,
            long endTick,
            long seed,
            int streaks,
            float height,
            float streakWidth,
            float streakLength,
            float fallSpeed,
            int splashes,
            float splashSize,
            int splashLifetimeTicks,
            int windupTicks,
            float windupInitialScale,
            boolean groundTint,
            float groundAlpha,
            float groundFinalAlpha,
            float groundFinalFadeStart,
            float groundFinalFullAt,
            int groundDelayTicks,
            int groundFadeInTicks,
            float spreadBlocks,
            int spreadTicks,
            boolean waterTint,
            float waterAlpha) {
    }
}
