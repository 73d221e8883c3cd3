/*
 * Draws a blood-rain effect on the client for each rain listed by BloodRainClientState.active():
 * falling streaks, expanding splash rings, a dark red patch that spreads over the ground and, when
 * a shader pack is detected, a red overlay on water surfaces. Underwater fog is also pulled toward
 * a dark red. Per frame, render turns each rain's start, end, delay and windup ticks into fade,
 * opacity, radius and scale values, then hands them to the layer drawers, each of which fills one
 * quad buffer and uploads it. Geometry that comes from scanning the world, or from hashing the
 * rain seed, sits in four static caches keyed by seed. Each cache is pruned every frame to the
 * rains that drew that layer, and all four are emptied when the level changes or no rain is
 * active.
 */
package com.evtenor.chosoadditions.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "choso_additions", value = Dist.CLIENT)
public final class BloodRainRenderer {
    /**
     * Each splash ring is cut into this many quads; the cosine and sine tables hold one extra
     * entry so segment + 1 is always a valid index.
     */
    private static final int SPLASH_SEGMENTS = 10;
    private static final float[] SPLASH_COS = circleCoordinates(true);
    private static final float[] SPLASH_SIN = circleCoordinates(false);
    /**
     * Cache keys are rain seeds; entries rebuild when the stored centre, radius, count or height
     * no longer match the rain.
     */
    private static final Map<Long, WaterGeometry> WATER_CACHE = new HashMap<>();
    private static final Map<Long, GroundGeometry> GROUND_CACHE = new HashMap<>();
    private static final Map<Long, StreakGeometry> STREAK_CACHE = new HashMap<>();
    private static final Map<Long, SplashGeometry> SPLASH_CACHE = new HashMap<>();
    /**
     * Level the caches were filled for; resetCache empties them when a different level object
     * shows up.
     */
    private static ClientLevel cacheLevel;
    /**
     * Set on the first call to isShaderPackActive so the reflective class lookup happens once;
     * shaderApi and shaderPackActiveMethod stay null when no API class could be resolved.
     */
    private static boolean shaderApiResolved;
    private static Object shaderApi;
    private static Method shaderPackActiveMethod;

    private BloodRainRenderer() {
    }

    /**
     * Called for every render stage but does its work in just one, drawing all rain layers with
     * blending on, culling off and depth writes off, then restoring those settings.
     */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        List<BloodRainClientState.Rain> rains = BloodRainClientState.active();

        // Without a level there is nothing to draw against, and cached block scans would refer to
        // a world that is gone.
        if (level == null) {
            WATER_CACHE.clear();
            GROUND_CACHE.clear();
            STREAK_CACHE.clear();
            SPLASH_CACHE.clear();
            cacheLevel = null;
            return;
        }

        // Must run before any geometry lookup so a switch to a new level never reuses cells
        // scanned in the old one.
        resetCache(level);
        // With no active rain every cache is dropped at once rather than waiting for per-seed
        // pruning.
        if (rains.isEmpty()) {
            WATER_CACHE.clear();
            GROUND_CACHE.clear();
            STREAK_CACHE.clear();
            SPLASH_CACHE.clear();
            return;
        }

        Vec3 camera = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        // Depth writes are off so the translucent layers don't hide each other or later
        // translucent geometry; they are turned back on at the end.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

        Matrix4f matrix = pose.m_85850_().m_252922_();
        float partialTick = event.getPartialTick();
        long gameTick = level.m_46467_();
        // Each set collects the seeds that drew a given layer this frame; after the loop, cache
        // entries whose seed is missing are removed.
        Set<Long> activeWaterSeeds = new HashSet<>();
        Set<Long> activeGroundSeeds = new HashSet<>();
        Set<Long> activeStreakSeeds = new HashSet<>();
        Set<Long> activeSplashSeeds = new HashSet<>();
        // Checked every frame because the shader pack can be switched while the game runs.
        boolean shaderWaterFallback = isShaderPackActive();

        for (BloodRainClientState.Rain rain : rains) {
            // Squared distances are compared to avoid a square root, e.g. a render distance of 64
            // tests against 4096.
            double renderDistance = ChosoAdditionsClientVisualSettings.renderDistance();
            if (camera.m_82557_(rain.center()) > renderDistance * renderDistance) {
                continue;
            }

            // Fractional tick, so fades and fall positions move smoothly between game ticks.
            float now = gameTick + partialTick;
            float groundVisibility = groundVisibility(rain, now);
            float groundOpacity = groundOpacity(rain, now);
            // The ground patch needs a visible opacity, ground tinting turned on for the rain, and
            // a non-zero normal or final alpha.
            if (groundOpacity > 0.01f
                    && rain.groundTint()
                    && (rain.groundAlpha() > 0.0f || rain.groundFinalAlpha() > 0.0f)) {
                activeGroundSeeds.add(rain.seed());
                double groundRadius = groundRadius(rain, now);
                renderGround(level, matrix, rain, groundRadius, gameTick, groundOpacity);
            }
            // Shader packs replace the water rendering, so the tint is drawn as an overlay instead.
            if (shaderWaterFallback && groundVisibility > 0.01f && rain.waterTint() && rain.waterAlpha() > 0.0f) {
                activeWaterSeeds.add(rain.seed());
                renderShaderWaterTint(level, matrix, rain, gameTick, groundVisibility,
                        rain.radius() * windupScale(rain, now));
            }
            // Streaks and splashes stop once this fade is near zero, while the ground and water
            // layers above keep fading on their own timers.
            float rainFade = rainFade(rain, now);
            if (rainFade <= 0.01f) {
                continue;
            }
            if (rain.streaks() > 0) {
                activeStreakSeeds.add(rain.seed());
                renderStreaks(matrix, rain, now, rainFade, windupScale(rain, now));
            }
            if (rain.splashes() > 0) {
                activeSplashSeeds.add(rain.seed());
                renderSplashes(level, matrix, rain, now, gameTick, rainFade, windupScale(rain, now));
            }
        }

        // Pruning comes after the loop so a rain culled by distance this frame also loses its
        // cached geometry.
        WATER_CACHE.keySet().removeIf(seed -> !activeWaterSeeds.contains(seed));
        GROUND_CACHE.keySet().removeIf(seed -> !activeGroundSeeds.contains(seed));
        STREAK_CACHE.keySet().removeIf(seed -> !activeStreakSeeds.contains(seed));
        SPLASH_CACHE.keySet().removeIf(seed -> !activeSplashSeeds.contains(seed));

        // Undoes the state changes made before the loop, in reverse order, and resets the shader
        // colour for the renderers that follow.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        pose.m_85849_();
    }

    /**
     * Tints the fog only while the camera is in water fog and inside a rain's windup-scaled
     * radius; overlapping rains do not add up, the strongest one wins.
     */
    @SubscribeEvent
    public static void fogColor(ViewportEvent.ComputeFogColor event) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || event.getCamera().m_167685_() != FogType.WATER) {
            return;
        }

        Vec3 camera = event.getCamera().m_90583_();
        float now = level.m_46467_() + (float) event.getPartialTick();
        float strength = 0f;
        for (BloodRainClientState.Rain rain : BloodRainClientState.active()) {
            // Example: radius 10 at windup scale 0.5 only tints fog within 5 blocks of the centre,
            // compared as 25 against the squared distance.
            double radius = rain.radius() * windupScale(rain, now);
            if (!rain.waterTint()
                    || camera.m_82557_(rain.center()) > radius * radius) {
                continue;
            }
            // Water alpha is weighted by ground visibility, so the fog red appears after the
            // ground delay and fades out with the ground.
            strength = Math.max(strength, rain.waterAlpha() * groundVisibility(rain, now));
        }
        if (strength <= 0.01f) {
            return;
        }

        // Strength is capped at 0.9 so some of the original fog colour always remains; each
        // channel is then moved by that amount toward the target red.
        float blend = Mth.m_14036_(strength, 0.0f, 0.90f);
        event.setRed(Mth.m_14179_(blend, event.getRed(), 0.48f));
        event.setGreen(Mth.m_14179_(blend, event.getGreen(), 0.005f));
        event.setBlue(Mth.m_14179_(blend, event.getBlue(), 0.015f));
    }

    /**
     * Ten-tick ramps at both ends, taking the smaller one. Example: start tick 100 and rain end
     * 200 give 0.5 at tick 105, 1 at tick 150 and 0.5 at tick 195.
     */
    private static float rainFade(BloodRainClientState.Rain rain, float now) {
        float fadeIn = Mth.m_14036_((now - rain.startTick()) / 10.0f, 0.0f, 1.0f);
        float fadeOut = Mth.m_14036_((rain.rainEndTick() - now) / 10.0f, 0.0f, 1.0f);
        return Math.min(fadeIn, fadeOut);
    }

    /**
     * Eases the rain's spread from windupInitialScale up to 1 over windupTicks. Example: initial
     * scale 0.2 and 20 windup ticks at age 10 gives progress 0.5, smoothstep 0.5 and scale 0.6.
     */
    private static float windupScale(BloodRainClientState.Rain rain, float now) {
        if (rain.windupTicks() <= 0) {
            return 1.0f;
        }
        float progress = Mth.m_14036_((now - rain.startTick()) / rain.windupTicks(), 0.0f, 1.0f);
        return Mth.m_14179_(smoothstep(progress), rain.windupInitialScale(), 1.0f);
    }

    /**
     * Fall distance is the integral of fall speed times the windup scale, so streaks speed up
     * smoothly instead of jumping. Example with fallSpeed 1, initial scale 0.2 and 20 windup
     * ticks: at age 10 the distance is 0.2*10 + 0.8*20*0.09375 = 3.5; after the windup it is
     * 20*(0.2 + 0.4) = 12, and at age 30 it is 12 + 10 = 22.
     */
    private static double windupFallDistance(BloodRainClientState.Rain rain, float now) {
        double age = Math.max(0.0, now - rain.startTick());
        int windup = rain.windupTicks();
        if (windup <= 0 || age >= windup) {
            // At progress 1 the integral below equals 0.5, so this closed form continues exactly
            // where the windup branch ends.
            double windupDistance = windup <= 0 ? 0.0
                    : windup * (rain.windupInitialScale() + (1.0 - rain.windupInitialScale()) * 0.5);
            return rain.fallSpeed() * (windupDistance + Math.max(0.0, age - windup));
        }

        // Integral of the smoothstep speed curve over the windup so far.
        double progress = age / windup;
        // Antiderivative of 3p² - 2p³; multiplying by windup turns it back into ticks.
        double smoothstepIntegral = progress * progress * progress
                - 0.5 * progress * progress * progress * progress;
        return rain.fallSpeed() * (rain.windupInitialScale() * age
                + (1.0 - rain.windupInitialScale()) * windup * smoothstepIntegral);
    }

    /**
     * Zero until groundDelayTicks past the start, then a smoothstep fade-in over
     * groundFadeInTicks. After rainEndTick it is multiplied by a smoothstep fade-out that lasts
     * until endTick. Example: rain end 200 and end 240 give a fade-out of 0.5 at tick 220, and 0.5
     * after smoothstep.
     */
    private static float groundVisibility(BloodRainClientState.Rain rain, float now) {
        float elapsed = now - rain.startTick() - rain.groundDelayTicks();
        if (elapsed <= 0.0f) {
            return 0.0f;
        }

        float fadeIn = rain.groundFadeInTicks() <= 0
                ? 1.0f
                : smoothstep(Mth.m_14036_(elapsed / rain.groundFadeInTicks(), 0.0f, 1.0f));
        if (now <= rain.rainEndTick()) {
            return fadeIn;
        }

        // At least one tick, so a rain whose endTick equals rainEndTick doesn't divide by zero.
        long fadeTicks = Math.max(1L, rain.endTick() - rain.rainEndTick());
        float fadeOut = Mth.m_14036_((rain.endTick() - now) / fadeTicks, 0.0f, 1.0f);
        return fadeIn * fadeOut * fadeOut * (3.0f - 2.0f * fadeOut);
    }

    /**
     * Same delay and fade-in as groundVisibility, but opacity also drifts from groundAlpha toward
     * groundFinalAlpha as the rain ages. That drift follows lifetime progress between
     * groundFinalFadeStart and groundFinalFullAt. Example: start 0.6 and full 0.9 at progress 0.75
     * give 0.5, smoothed to 0.5, so opacity sits halfway between the two alphas.
     */
    private static float groundOpacity(BloodRainClientState.Rain rain, float now) {
        float elapsed = now - rain.startTick() - rain.groundDelayTicks();
        if (elapsed <= 0.0f) {
            return 0.0f;
        }

        float fadeIn = rain.groundFadeInTicks() <= 0
                ? 1.0f
                : smoothstep(Mth.m_14036_(elapsed / rain.groundFadeInTicks(), 0.0f, 1.0f));
        float normalOpacity = rain.groundAlpha() * fadeIn;
        float lifetime = Math.max(1.0f, rain.rainEndTick() - rain.startTick());
        float lifetimeProgress = Mth.m_14036_((now - rain.startTick()) / lifetime, 0.0f, 1.0f);
        float lateStart = Mth.m_14036_(rain.groundFinalFadeStart(), 0.0f, 1.0f);
        // The end is kept at least 0.001 past the start so the division below never hits zero when
        // both settings are equal or reversed.
        float lateFull = Math.max(lateStart + 0.001f, Mth.m_14036_(rain.groundFinalFullAt(), 0.0f, 1.0f));
        float lateBuildup = smoothstep(Mth.m_14036_(
                (lifetimeProgress - lateStart) / (lateFull - lateStart), 0.0f, 1.0f));
        float opacity = Mth.m_14179_(lateBuildup, normalOpacity, rain.groundFinalAlpha());
        if (now <= rain.rainEndTick()) {
            return opacity;
        }

        // After the rain ends, the fade-out runs to endTick and is smoothed, with a one-tick
        // minimum length.
        long fadeTicks = Math.max(1L, rain.endTick() - rain.rainEndTick());
        float fadeOut = Mth.m_14036_((rain.endTick() - now) / fadeTicks, 0.0f, 1.0f);
        return opacity * smoothstep(fadeOut);
    }

    /**
     * The patch grows from the centre to radius + spreadBlocks over spreadTicks after the ground
     * delay, eased by smoothstep; with no spread time it appears at full size at once.
     */
    private static double groundRadius(BloodRainClientState.Rain rain, float now) {
        float elapsed = now - rain.startTick() - rain.groundDelayTicks();
        if (elapsed <= 0.0f) {
            return 0.0;
        }
        double maximumRadius = rain.radius() + rain.spreadBlocks();
        if (rain.spreadTicks() <= 0) {
            return maximumRadius;
        }

        float eased = smoothstep(Mth.m_14036_(elapsed / rain.spreadTicks(), 0.0f, 1.0f));
        return maximumRadius * eased;
    }

    /**
     * Cubic ease with zero slope at both ends, e.g. 0.25 maps to 0.15625 and 0.5 maps to 0.5;
     * callers pass values between 0 and 1.
     */
    private static float smoothstep(float value) {
        return value * value * (3.0f - 2.0f * value);
    }

    /**
     * Draws one quad on top of each scanned column inside the current radius, plus side walls down
     * to lower neighbours, all with the same alpha.
     */
    private static void renderGround(ClientLevel level, Matrix4f matrix, BloodRainClientState.Rain rain, double radius,
            long gameTick, float opacity) {
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        double maximumRadius = rain.radius() + rain.spreadBlocks();
        // Width of the soft growing edge. Example: maximum radius 20 gives 3.6 blocks; small
        // patches use the 1.5 floor.
        double frontDepth = Math.max(1.5, maximumRadius * 0.18);
        GroundGeometry geometry = groundGeometry(level, rain, gameTick);
        for (GroundCell cell : geometry.cells()) {
            if (cell.distance() > radius) {
                continue;
            }

            // Edge runs from 1 at the centre to 0 at the maximum radius, so columns near the rim
            // get 58% of the alpha and the centre gets 100%.
            float edge = (float) Mth.m_14008_(1.0 - cell.distance() / Math.max(1.0, maximumRadius), 0.0, 1.0);
            // Columns just inside the advancing radius fade in over frontDepth instead of popping
            // in.
            float localBuildup = smoothstep((float) Mth.m_14008_(
                    (radius - cell.distance()) / frontDepth, 0.0, 1.0));
            // Example: opacity 0.5, full buildup and edge 0.5 give 255*0.5*(0.58 + 0.21),
            // truncated to 100.
            int alpha = Mth.m_14045_((int) (255.0f * opacity * localBuildup * (0.58f + edge * 0.42f)), 0, 255);
            float x0 = cell.x();
            float x1 = cell.x() + 1.0f;
            float z0 = cell.z();
            float z1 = cell.z() + 1.0f;
            // Lifted slightly above the block top so the quad doesn't share a plane with it.
            float y = cell.y() + 0.012f;

            builder.m_252986_(matrix, x0, y, z0).m_6122_(142, 0, 10, alpha).m_5752_();
            builder.m_252986_(matrix, x0, y, z1).m_6122_(142, 0, 10, alpha).m_5752_();
            builder.m_252986_(matrix, x1, y, z1).m_6122_(142, 0, 10, alpha).m_5752_();
            builder.m_252986_(matrix, x1, y, z0).m_6122_(142, 0, 10, alpha).m_5752_();

            // Neighbours come from columns, not cells, so columns just beyond the drawn radius
            // still count as lower ground and the rim gets walls.
            renderGroundSide(builder, matrix, cell,
                    geometry.columns().get(columnKey(cell.x() - 1, cell.z())), Direction.WEST, alpha);
            renderGroundSide(builder, matrix, cell,
                    geometry.columns().get(columnKey(cell.x() + 1, cell.z())), Direction.EAST, alpha);
            renderGroundSide(builder, matrix, cell,
                    geometry.columns().get(columnKey(cell.x(), cell.z() - 1)), Direction.NORTH, alpha);
            renderGroundSide(builder, matrix, cell,
                    geometry.columns().get(columnKey(cell.x(), cell.z() + 1)), Direction.SOUTH, alpha);
        }

        BufferUploader.m_231202_(builder.m_231175_());
    }

    /**
     * Draws a wall on the given side only when the neighbour column exists and sits more than 0.01
     * lower, spanning from the neighbour's surface up to this cell's quad.
     */
    private static void renderGroundSide(BufferBuilder builder, Matrix4f matrix, GroundCell cell,
            GroundCell neighbor, Direction direction, int alpha) {
        if (neighbor == null || neighbor.y() >= cell.y() - 0.01f) {
            return;
        }

        float bottom = neighbor.y() + 0.004f;
        float top = cell.y() + 0.012f;
        // The wall is pushed 0.002 outside the block edge so it doesn't sit in the same plane as
        // the block's own face.
        float x0 = cell.x() - 0.002f;
        float x1 = cell.x() + 1.002f;
        float z0 = cell.z() - 0.002f;
        float z1 = cell.z() + 1.002f;
        switch (direction) {
            case WEST -> verticalGroundQuad(builder, matrix, x0, bottom, z0, x0, top, z1, alpha);
            case EAST -> verticalGroundQuad(builder, matrix, x1, bottom, z1, x1, top, z0, alpha);
            case NORTH -> verticalGroundQuad(builder, matrix, x1, bottom, z0, x0, top, z0, alpha);
            case SOUTH -> verticalGroundQuad(builder, matrix, x0, bottom, z1, x1, top, z1, alpha);
            default -> {
            }
        }
    }

    /**
     * One upright quad between two bottom corners and the matching top corners, coloured slightly
     * darker than the top quads.
     */
    private static void verticalGroundQuad(BufferBuilder builder, Matrix4f matrix, float bottomX,
            float bottomY, float bottomZ, float topX, float topY, float topZ, int alpha) {
        builder.m_252986_(matrix, bottomX, bottomY, bottomZ).m_6122_(126, 0, 8, alpha).m_5752_();
        builder.m_252986_(matrix, topX, bottomY, topZ).m_6122_(126, 0, 8, alpha).m_5752_();
        builder.m_252986_(matrix, topX, topY, topZ).m_6122_(126, 0, 8, alpha).m_5752_();
        builder.m_252986_(matrix, bottomX, topY, bottomZ).m_6122_(126, 0, 8, alpha).m_5752_();
    }

    /**
     * One block column: x and z index, y is the height of its top solid surface, distance is
     * horizontal from the column centre to the rain centre.
     */
    private record GroundCell(int x, int z, float y, double distance) {
    }

    private record GroundSurface(float y) {
    }

    /**
     * Snapshot of a ground scan: cells lists columns within radius for drawing, columns maps every
     * scanned column by columnKey for neighbour and splash lookups.
     */
    private record GroundGeometry(Vec3 center, double radius, long builtTick, List<GroundCell> cells,
            Map<Long, GroundCell> columns) {
    }

    /**
     * Returns the cached scan while centre and maximum radius match and the refresh interval has
     * not passed; otherwise it rescans. Example: maximum radius 16 rescans every 40 ticks, 20
     * every 100, and 30 only when the centre or radius changes.
     */
    private static GroundGeometry groundGeometry(ClientLevel level, BloodRainClientState.Rain rain,
            long gameTick) {
        double maxRadius = rain.radius() + rain.spreadBlocks();
        GroundGeometry cached = GROUND_CACHE.get(rain.seed());
        // Larger areas are rescanned less often, the largest never while unchanged.
        long refreshInterval = maxRadius <= 16.0 ? 40L : maxRadius <= 24.0 ? 100L : Long.MAX_VALUE;
        if (cached != null
                && cached.center().equals(rain.center())
                && cached.radius() == maxRadius
                && gameTick - cached.builtTick() < refreshInterval) {
            return cached;
        }

        Vec3 center = rain.center();
        // The extra 1.5 blocks fill columns for neighbours just past the drawn area, so side walls
        // at the rim have something to compare against.
        double lookupRadius = maxRadius + 1.5;
        int minX = Mth.m_14107_(center.f_82479_ - lookupRadius);
        int maxX = Mth.m_14107_(center.f_82479_ + lookupRadius);
        int minZ = Mth.m_14107_(center.f_82481_ - lookupRadius);
        int maxZ = Mth.m_14107_(center.f_82481_ + lookupRadius);
        // Columns are searched from 16 blocks above the centre to 32 below; a column with no hit
        // in that range gets no cell.
        int topY = Mth.m_14107_(center.f_82480_ + 16.0);
        int bottomY = Mth.m_14107_(center.f_82480_ - 32.0);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        List<GroundCell> cells = new ArrayList<>();
        Map<Long, GroundCell> columns = new HashMap<>();

        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                double dx = x + 0.5 - center.f_82479_;
                double dz = z + 0.5 - center.f_82481_;
                double distance = Math.sqrt(dx * dx + dz * dz);
                if (distance > lookupRadius) {
                    continue;
                }

                GroundSurface surface = topSurface(level, cursor, x, z, topY, bottomY);
                if (surface == null) {
                    continue;
                }

                GroundCell cell = new GroundCell(x, z, surface.y(), distance);
                columns.put(columnKey(x, z), cell);
                // Columns beyond maxRadius are kept in columns for lookups but never drawn.
                if (distance <= maxRadius) {
                    cells.add(cell);
                }
            }
        }
        GroundGeometry geometry = new GroundGeometry(center, maxRadius, gameTick, cells, columns);
        GROUND_CACHE.put(rain.seed(), geometry);
        return geometry;
    }

    /**
     * Puts x in the high 32 bits and z's low 32 bits in the low half, so each (x, z) pair maps to
     * its own key. Example: (1, -1) becomes 0x00000001FFFFFFFF.
     */
    private static long columnKey(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFF_FFFFL);
    }

    /**
     * Walks down the column from topY to bottomY inclusive. It returns the first block that passes
     * both checks, with its height offset by the shape's extent on the Y axis; it returns null if
     * no such block is found.
     */
    private static GroundSurface topSurface(ClientLevel level, BlockPos.MutableBlockPos cursor,
            int x, int z, int topY, int bottomY) {
        for (int y = topY; y >= bottomY; y--) {
            cursor.m_122178_(x, y, z);
            BlockState state = level.m_8055_(cursor);
            VoxelShape shape = state.m_60812_(level, cursor);
            if (state.m_60795_() || shape.m_83281_()) {
                continue;
            }

            // Adding the shape's extent places the patch on partial blocks at their real top
            // rather than at the block boundary.
            return new GroundSurface((float) (y + shape.m_83297_(Direction.Axis.Y)));
        }
        return null;
    }

    /**
     * Top water block of a column: block position, fluid height within it (at least 0.05), and 3D
     * distance from the block centre to the rain centre.
     */
    private record WaterCell(int x, int y, int z, float height, double distance) {
    }

    private record WaterGeometry(Vec3 center, double radius, long builtTick, List<WaterCell> cells) {
    }

    /**
     * Draws a flat quad just above each cached water surface inside the radius. Example:
     * waterAlpha 1 at full fade gives 128, capped to 112, so the water never turns fully opaque.
     */
    private static void renderShaderWaterTint(ClientLevel level, Matrix4f matrix, BloodRainClientState.Rain rain,
            long gameTick, float fade, double radius) {
        int alpha = Mth.m_14045_((int) (128.0f * rain.waterAlpha() * fade), 0, 112);
        if (alpha <= 0) {
            return;
        }

        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // Cells outside the current windup-scaled radius are skipped without rescanning, since the
        // cache always covers the full radius.
        for (WaterCell cell : waterGeometry(level, rain, gameTick).cells()) {
            if (cell.distance() > radius) {
                continue;
            }

            float y = cell.y() + cell.height() + 0.004f;
            float x0 = cell.x() - 0.002f;
            float x1 = cell.x() + 1.002f;
            float z0 = cell.z() - 0.002f;
            float z1 = cell.z() + 1.002f;
            builder.m_252986_(matrix, x0, y, z0).m_6122_(164, 2, 13, alpha).m_5752_();
            builder.m_252986_(matrix, x0, y, z1).m_6122_(164, 2, 13, alpha).m_5752_();
            builder.m_252986_(matrix, x1, y, z1).m_6122_(164, 2, 13, alpha).m_5752_();
            builder.m_252986_(matrix, x1, y, z0).m_6122_(164, 2, 13, alpha).m_5752_();
        }
        BufferUploader.m_231202_(builder.m_231175_());
    }

    /**
     * Scans every block in the sphere of the rain's radius and keeps water blocks whose block
     * above has no water. Unlike the ground scan there is no time-based refresh; only a changed
     * centre or radius triggers a rescan.
     */
    private static WaterGeometry waterGeometry(ClientLevel level, BloodRainClientState.Rain rain, long gameTick) {
        WaterGeometry cached = WATER_CACHE.get(rain.seed());
        if (cached != null
                && cached.center().equals(rain.center())
                && cached.radius() == rain.radius()) {
            return cached;
        }

        Vec3 center = rain.center();
        double radius = rain.radius();
        double radiusSqr = radius * radius;
        int minX = Mth.m_14107_(center.f_82479_ - radius);
        int maxX = Mth.m_14107_(center.f_82479_ + radius);
        int minY = Mth.m_14107_(center.f_82480_ - radius);
        int maxY = Mth.m_14107_(center.f_82480_ + radius);
        int minZ = Mth.m_14107_(center.f_82481_ - radius);
        int maxZ = Mth.m_14107_(center.f_82481_ + radius);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        List<WaterCell> cells = new ArrayList<>();

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    double dx = x + 0.5 - center.f_82479_;
                    double dy = y + 0.5 - center.f_82480_;
                    double dz = z + 0.5 - center.f_82481_;
                    if (dx * dx + dy * dy + dz * dz > radiusSqr) {
                        continue;
                    }

                    cursor.m_122178_(x, y, z);
                    FluidState fluid = level.m_6425_(cursor);
                    if (!fluid.m_205070_(FluidTags.f_13131_)) {
                        continue;
                    }

                    // Only the top water block of each column gets a surface tint.
                    float height = (float) Math.max(0.05, fluid.m_76155_(level, cursor));
                    cursor.m_122178_(x, y + 1, z);
                    if (!level.m_6425_(cursor).m_205070_(FluidTags.f_13131_)) {
                        cells.add(new WaterCell(x, y, z, height, Math.sqrt(dx * dx + dy * dy + dz * dz)));
                    }
                }
            }
        }
        WaterGeometry geometry = new WaterGeometry(center, radius, gameTick, cells);
        WATER_CACHE.put(rain.seed(), geometry);
        return geometry;
    }

    /**
     * Looks up a shader API by two class names once. The first that loads and exposes both methods
     * is kept and queried each call; an invocation failure counts as no shader pack. If neither
     * class resolves, it falls back to whether either of the two listed mod ids is loaded.
     */
    private static boolean isShaderPackActive() {
        if (!shaderApiResolved) {
            shaderApiResolved = true;
            for (String className : List.of("net.irisshaders.iris.api.v0.IrisApi",
                    "net.coderbot.iris.api.v0.IrisApi")) {
                try {
                    Class<?> apiClass = Class.forName(className);
                    shaderApi = apiClass.getMethod("getInstance").invoke(null);
                    shaderPackActiveMethod = apiClass.getMethod("isShaderPackInUse");
                    break;
                } catch (ReflectiveOperationException | LinkageError ignored) {
                    shaderApi = null;
                    shaderPackActiveMethod = null;
                }
            }
        }
        if (shaderApi != null && shaderPackActiveMethod != null) {
            try {
                return Boolean.TRUE.equals(shaderPackActiveMethod.invoke(shaderApi));
            } catch (ReflectiveOperationException ignored) {
                return false;
            }
        }
        return ModList.get().isLoaded("oculus") || ModList.get().isLoaded("iris");
    }

    /**
     * Compares by identity, so a new level object clears every cache even if it is the same
     * dimension.
     */
    private static void resetCache(ClientLevel level) {
        if (cacheLevel != level) {
            WATER_CACHE.clear();
            GROUND_CACHE.clear();
            STREAK_CACHE.clear();
            SPLASH_CACHE.clear();
            cacheLevel = level;
        }
    }

    /**
     * Each splash loops on its own cycle of max(12, lifetime + 4) ticks, offset by its phase, and
     * is drawn during the first lifetime ticks of each cycle. Example: lifetime 8 gives a 12-tick
     * cycle, and phase 0.5 at elapsed 3 gives age 9, so the splash is hidden.
     */
    private static void renderSplashes(ClientLevel level, Matrix4f matrix, BloodRainClientState.Rain rain,
            float time, long gameTick, float fade, float windupScale) {
        GroundGeometry ground = groundGeometry(level, rain, gameTick);
        float[] layout = splashGeometry(rain).layout();
        int lifetime = rain.splashLifetimeTicks();
        int cycle = Math.max(12, lifetime + 4);
        float elapsed = Math.max(0.0f, time - rain.startTick());
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        boolean drewAny = false;

        for (int i = 0; i < rain.splashes(); i++) {
            int offset = i * 3;
            float age = (elapsed + layout[offset + 2] * cycle) % cycle;
            if (age < 0.0f || age >= lifetime) {
                continue;
            }

            // Offsets are laid out for the full radius and scaled by the windup scale, so splashes
            // gather near the centre early in the windup.
            float x = (float) rain.center().f_82479_ + layout[offset] * windupScale;
            float z = (float) rain.center().f_82481_ + layout[offset + 1] * windupScale;
            // Splashes land on the ground scan's column at that position; positions with no
            // scanned surface are skipped.
            GroundCell cell = ground.columns().get(columnKey(Mth.m_14143_(x), Mth.m_14143_(z)));
            if (cell == null) {
                continue;
            }

            // Over its life the ring grows from 22% to 100% of splashSize, its hole widens from
            // 52% to 78% of the outer radius, and alpha falls as (1 - progress)². Example:
            // progress 0.5 at full fade gives alpha 43.
            float progress = Mth.m_14036_(age / lifetime, 0.0f, 1.0f);
            float outerRadius = rain.splashSize()
                    * Mth.m_14179_(smoothstep(progress), 0.22f, 1.0f);
            float innerRadius = outerRadius * Mth.m_14179_(progress, 0.52f, 0.78f);
            int alpha = Mth.m_14045_((int) (175.0f * fade * (1.0f - progress) * (1.0f - progress)),
                    0, 175);
            if (alpha <= 2) {
                continue;
            }

            splashRing(builder, matrix, x, cell.y() + 0.022f, z, innerRadius, outerRadius, alpha);
            drewAny = true;
        }
        // A buffer with no vertices is not uploaded; it is still finished either way so the
        // builder is ready for the next layer.
        if (drewAny) {
            BufferUploader.m_231202_(builder.m_231175_());
        } else {
            builder.m_231175_().m_231200_();
        }
    }

    private record SplashGeometry(int count, double radius, float[] layout) {
    }

    /**
     * Builds per-splash offsets from the seed, so every client with the same seed gets the same
     * layout. It rebuilds when the splash count or radius changes. The square root on the radial
     * fraction spreads points evenly by area rather than bunching them at the centre.
     */
    private static SplashGeometry splashGeometry(BloodRainClientState.Rain rain) {
        SplashGeometry cached = SPLASH_CACHE.get(rain.seed());
        if (cached != null
                && cached.count() == rain.splashes()
                && cached.radius() == rain.radius()) {
            return cached;
        }

        // Per splash: x offset, z offset and cycle phase.
        float[] layout = new float[rain.splashes() * 3];
        for (int i = 0; i < rain.splashes(); i++) {
            // Each index is multiplied by an odd constant and mixed with the seed, so neighbouring
            // indices give unrelated hashes; the +19 and +47 variants give independent values for
            // radius and phase.
            long hash = mix(rain.seed() ^ ((long) i * -3335678366873096957L));
            double angle = unit(hash) * Math.PI * 2.0;
            double radial = Math.sqrt(unit(mix(hash + 19L))) * rain.radius();
            int offset = i * 3;
            layout[offset] = (float) (Math.cos(angle) * radial);
            layout[offset + 1] = (float) (Math.sin(angle) * radial);
            // The phase stays a fraction here; renderSplashes scales it by the cycle length.
            layout[offset + 2] = (float) unit(mix(hash + 47L));
        }
        SplashGeometry geometry = new SplashGeometry(rain.splashes(), rain.radius(), layout);
        SPLASH_CACHE.put(rain.seed(), geometry);
        return geometry;
    }

    /**
     * Draws a flat ring as one quad per segment, with a brighter red on the outer edge and a
     * darker red on the inner edge, blended across each quad.
     */
    private static void splashRing(BufferBuilder builder, Matrix4f matrix, float centerX, float y,
            float centerZ, float innerRadius, float outerRadius, int alpha) {
        for (int segment = 0; segment < SPLASH_SEGMENTS; segment++) {
            float outerX0 = centerX + SPLASH_COS[segment] * outerRadius;
            float outerZ0 = centerZ + SPLASH_SIN[segment] * outerRadius;
            float outerX1 = centerX + SPLASH_COS[segment + 1] * outerRadius;
            float outerZ1 = centerZ + SPLASH_SIN[segment + 1] * outerRadius;
            float innerX0 = centerX + SPLASH_COS[segment] * innerRadius;
            float innerZ0 = centerZ + SPLASH_SIN[segment] * innerRadius;
            float innerX1 = centerX + SPLASH_COS[segment + 1] * innerRadius;
            float innerZ1 = centerZ + SPLASH_SIN[segment + 1] * innerRadius;
            builder.m_252986_(matrix, outerX0, y, outerZ0).m_6122_(224, 12, 24, alpha).m_5752_();
            builder.m_252986_(matrix, outerX1, y, outerZ1).m_6122_(224, 12, 24, alpha).m_5752_();
            builder.m_252986_(matrix, innerX1, y, innerZ1).m_6122_(174, 0, 12, alpha).m_5752_();
            builder.m_252986_(matrix, innerX0, y, innerZ0).m_6122_(174, 0, 12, alpha).m_5752_();
        }
    }

    /**
     * Samples the unit circle at SPLASH_SEGMENTS + 1 angles from 0 to 2π; the last entry repeats
     * the first direction so the final segment closes the ring.
     */
    private static float[] circleCoordinates(boolean cosine) {
        float[] coordinates = new float[SPLASH_SEGMENTS + 1];
        for (int index = 0; index <= SPLASH_SEGMENTS; index++) {
            double angle = Math.PI * 2.0 * index / SPLASH_SEGMENTS;
            coordinates[index] = (float) (cosine ? Math.cos(angle) : Math.sin(angle));
        }
        return coordinates;
    }

    /**
     * Each streak loops from the top of the rain column to the bottom using its own phase and the
     * shared fall distance. The number drawn grows with the square of the windup scale, so density
     * stays about constant as the disc widens. Example: 400 streaks at scale 0.5 draw 100, while
     * at scale 0.2 the floor of 32 applies.
     */
    private static void renderStreaks(Matrix4f matrix, BloodRainClientState.Rain rain, float time, float fade,
            float windupScale) {
        if (rain.streaks() <= 0 || rain.radius() <= 0) {
            return;
        }

        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        float halfWidth = rain.streakWidth();
        float length = rain.streakLength();
        int alpha = Mth.m_14045_((int) (190.0f * fade), 0, 190);
        float[] layout = streakGeometry(rain).layout();
        int visibleStreaks = Math.min(rain.streaks(), Math.max(32,
                Math.round(rain.streaks() * windupScale * windupScale)));
        double fallDistance = windupFallDistance(rain, time);

        for (int i = 0; i < visibleStreaks; i++) {
            int offset = i * 3;
            float x = (float) rain.center().f_82479_ + layout[offset] * windupScale;
            float z = (float) rain.center().f_82481_ + layout[offset + 1] * windupScale;
            double phase = layout[offset + 2];
            // The sum wraps at the rain height. Example: height 20, fall distance 37 and phase 5
            // give 2, so the streak top is 2 blocks below the top of the column.
            float fall = (float) ((fallDistance + phase) % rain.height());
            float yTop = (float) (rain.center().f_82480_ + rain.height() - fall);
            float yBottom = yTop - length;
            streak(builder, matrix, x, yTop, yBottom, z, halfWidth, alpha);
        }

        BufferUploader.m_231202_(builder.m_231175_());
    }

    private record StreakGeometry(int count, double radius, float height, float[] layout) {
    }

    /**
     * Same seeded layout as splashGeometry, but with different constants. The phase is stored
     * already scaled to the rain height, so a changed height also forces a rebuild.
     */
    private static StreakGeometry streakGeometry(BloodRainClientState.Rain rain) {
        StreakGeometry cached = STREAK_CACHE.get(rain.seed());
        if (cached != null
                && cached.count() == rain.streaks()
                && cached.radius() == rain.radius()
                && cached.height() == rain.height()) {
            return cached;
        }

        // Per streak: x offset, z offset and fall phase.
        float[] layout = new float[rain.streaks() * 3];
        for (int i = 0; i < rain.streaks(); i++) {
            long hash = mix(rain.seed() + ((long) i * -7046029254386353131L));
            double angle = unit(hash) * Math.PI * 2.0;
            double radial = Math.sqrt(unit(mix(hash + 31L))) * rain.radius();
            int offset = i * 3;
            layout[offset] = (float) (Math.cos(angle) * radial);
            layout[offset + 1] = (float) (Math.sin(angle) * radial);
            layout[offset + 2] = (float) (unit(mix(hash + 73L)) * rain.height());
        }
        StreakGeometry geometry = new StreakGeometry(rain.streaks(), rain.radius(), rain.height(), layout);
        STREAK_CACHE.put(rain.seed(), geometry);
        return geometry;
    }

    /**
     * Two crossed vertical quads, one along x and one along z, so the streak looks solid from any
     * horizontal angle. The total width is twice halfWidth. The top uses the faded alpha and a
     * brighter red, while the bottom keeps a fixed dim alpha of 45.
     */
    private static void streak(BufferBuilder builder, Matrix4f matrix, float x, float yTop, float yBottom,
            float z, float halfWidth, int alpha) {
        builder.m_252986_(matrix, x - halfWidth, yBottom, z).m_6122_(125, 0, 10, 45).m_5752_();
        builder.m_252986_(matrix, x + halfWidth, yBottom, z).m_6122_(125, 0, 10, 45).m_5752_();
        builder.m_252986_(matrix, x + halfWidth, yTop, z).m_6122_(210, 8, 18, alpha).m_5752_();
        builder.m_252986_(matrix, x - halfWidth, yTop, z).m_6122_(210, 8, 18, alpha).m_5752_();

        builder.m_252986_(matrix, x, yBottom, z - halfWidth).m_6122_(125, 0, 10, 45).m_5752_();
        builder.m_252986_(matrix, x, yBottom, z + halfWidth).m_6122_(125, 0, 10, 45).m_5752_();
        builder.m_252986_(matrix, x, yTop, z + halfWidth).m_6122_(210, 8, 18, alpha).m_5752_();
        builder.m_252986_(matrix, x, yTop, z - halfWidth).m_6122_(210, 8, 18, alpha).m_5752_();
    }

    /**
     * Scrambles all 64 bits with alternating xor-shifts and multiplies, so inputs that differ by
     * small steps give unrelated outputs.
     */
    private static long mix(long value) {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    /**
     * Keeps the top 53 bits of the hash and scales them by a fixed factor; callers use the result
     * as a fraction of a full turn, of the radius, of a cycle or of the rain height.
     */
    private static double unit(long value) {
        return (value >>> 11) * 1.1102230246251565E-16;
    }
}
