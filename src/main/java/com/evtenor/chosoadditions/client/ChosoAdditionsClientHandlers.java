/*
 * Client-side entry points. Two of them open the balance screen, either with server-sent entries
 * and a status line or with the local visual-settings entries. A third forwards blood-rain
 * parameters to BloodRainClientState on the client's task queue.
 */
package com.evtenor.chosoadditions.client;

import com.evtenor.chosoadditions.balance.ChosoAdditionsBalanceEntry;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;

public final class ChosoAdditionsClientHandlers {
    private ChosoAdditionsClientHandlers() {
    }

    /**
     * Unlike bloodRain, this does not go through execute, so it runs on whichever thread calls it.
     */
    public static void openBalance(List<ChosoAdditionsBalanceEntry> entries, String status) {
        Minecraft.m_91087_().m_91152_(new ChosoAdditionsBalanceScreen(entries, status));
    }

    public static void openClientVisuals() {
        // Builds the screen from the local settings' entries with an empty status string and true
        // as the third argument.
        Minecraft.m_91087_().m_91152_(new ChosoAdditionsBalanceScreen(
                ChosoAdditionsClientVisualSettings.entries(), "", true));
    }

    public static void bloodRain(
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
        // Defers the update through execute so it runs later on the client's queue. The argument
        // order differs from bloodRain's own: update takes groundTint and the ground fields right
        // after height, ahead of streakWidth. Changing either signature means checking this
        // mapping.
        Minecraft.m_91087_().execute(() -> BloodRainClientState.update(
                owner, x, y, z, radius, startTick, rainEndTick, endTick, seed, streaks, height, groundTint,
                groundAlpha, groundFinalAlpha, groundFinalFadeStart, groundFinalFullAt, streakWidth, streakLength,
                fallSpeed, splashes, splashSize, splashLifetimeTicks, windupTicks, windupInitialScale,
                groundDelayTicks, groundFadeInTicks, spreadBlocks, spreadTicks, waterTint, waterAlpha));
    }
}
