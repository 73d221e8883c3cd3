/*
 * Drives a blood rain from cast to end on a single-player host and checks what the client draws
 * and tints. castBloodRain casts Supernova (ability 90) at maximum output to start the rain. The
 * tests then place water, tick, render a frame, and compare draw counts, fog colour and the
 * BiomeColors result against plain biome water. Drawing and tinting must stop when the caster
 * leaves, moves out of range or loses the technique.
 */
package com.evtenor.chosoadditions.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenor.chosoadditions.HostWorld;
import com.mojang.blaze3d.vertex.BufferUploader;

import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.event.ViewportEvent;

import org.junit.jupiter.api.Test;

class BloodRainClientTest {
    /**
     * The colour water has in the plains biome with no rain active, used as the baseline for every
     * tint check.
     */
    private static final int PLAINS_WATER = 0x3F76E4;
    private static final BlockPos WATER_AT_EYES = new BlockPos(0, 65, 0);
    private static final BlockPos WATER_OUTSIDE = new BlockPos(20, 64, 20);

    /**
     * Supernova at maximum output at the player's spot (0.5, 64, 0.5); without orbs there is no
     * explosion, so the rain lasts its full duration (400 + 40 windup ticks).
     */
    private static ServerPlayer castBloodRain(HostWorld world) {
        ServerPlayer player = HostWorld.bloodUser(world.localPlayer(), true);
        HostWorld.vars(player).MaximumOutput = true;
        HostWorld.cast(player, 90);
        // One tick lets the server's start reach the client state.
        world.game.tick(1);
        return player;
    }

    private static int waterColor(HostWorld world, BlockPos pos) {
        return BiomeColors.m_108811_(world.game.level, pos);
    }

    @Test
    void bloodRainIsDrawnNearTheCameraTintsWaterAndFogAndLeavesOnLogout() {
        HostWorld world = new HostWorld();
        ServerPlayer player = castBloodRain(world);
        world.game.level.m_7731_(WATER_AT_EYES, BlockState.WATER, 3);
        world.game.level.m_7731_(WATER_OUTSIDE, BlockState.WATER, 3);
        // 250 ticks stays within the 440 ticks the rain lasts.
        world.game.tick(250);

        BufferUploader.resetCounters();
        ViewportEvent.ComputeFogColor fog = world.game.renderFrame(0.5F);
        assertEquals(3, BufferUploader.draws(), "ground tint, streaks and splashes");
        assertTrue(BufferUploader.drawnVertices() > 0);
        assertTrue(fog.getRed() > fog.getBlue(), "underwater fog turns red: " + fog.getRed() + " / " + fog.getBlue());
        int tinted = waterColor(world, WATER_AT_EYES);
        // Red rising and blue falling relative to plains water shows the tint without fixing exact
        // values.
        assertTrue((tinted >> 16 & 0xFF) > (PLAINS_WATER >> 16 & 0xFF) && (tinted & 0xFF) < (PLAINS_WATER & 0xFF));
        assertEquals(PLAINS_WATER, waterColor(world, WATER_OUTSIDE));

        // Moving 100 blocks away exceeds the default render distance of 64.
        player.m_7678_(100.5, 64.0, 0.5, 0.0F, 0.0F);
        world.game.tick(1);
        BufferUploader.resetCounters();
        world.game.renderFrame(0.5F);
        assertEquals(0, BufferUploader.draws(), "a rain beyond the render distance is not drawn");

        world.game.leave(player);
        assertEquals(PLAINS_WATER, waterColor(world, WATER_AT_EYES));
    }

    @Test
    void theServersStopMessageEndsTheRainOnTheClient() {
        HostWorld world = new HostWorld();
        ServerPlayer player = castBloodRain(world);
        assertEquals(1, BloodRainClientState.active().size());
        assertNotEquals(PLAINS_WATER, waterColor(world, WATER_AT_EYES));

        // Clearing Technique makes the server end the rain, and two ticks let the stop message
        // reach the client.
        HostWorld.vars(player).Technique = "";
        world.game.tick(2);
        assertEquals(0, BloodRainClientState.active().size());
        assertEquals(PLAINS_WATER, waterColor(world, WATER_AT_EYES));
        BufferUploader.resetCounters();
        world.game.renderFrame(0.5F);
        assertEquals(0, BufferUploader.draws());
    }
}
