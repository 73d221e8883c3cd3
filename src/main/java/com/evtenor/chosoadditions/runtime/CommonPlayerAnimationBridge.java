/*
 * Gives common code access to the player-animation library's per-player data by finding
 * getPlayerAssociatedData reflectively on the client and caching the Method.
 */
package com.evtenor.chosoadditions.runtime;

import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;

import java.lang.reflect.Method;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

public final class CommonPlayerAnimationBridge {
    /**
     * Cached once found; volatile, so a Method stored by one thread is visible to others.
     */
    private static volatile Method playerDataMethod;

    private CommonPlayerAnimationBridge() {
    }

    // Resolved reflectively so client-only classes are never loaded on a dedicated server
    public static PlayerAnimationAccess.PlayerAssociatedAnimationData getPlayerAssociatedData(Player player) {
        // Any non-client distribution gets null, so callers must handle a null result.
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return null;
        }
        try {
            Method method = playerDataMethod;
            if (method == null) {
                ClassLoader loader = CommonPlayerAnimationBridge.class.getClassLoader();
                // forName with initialize set to false loads the classes without running their
                // static initializers.
                Class<?> abstractPlayer = Class.forName("net.minecraft.client.player.AbstractClientPlayer", false, loader);
                Class<?> animationAccess = Class.forName("dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess", false, loader);
                method = animationAccess.getMethod("getPlayerAssociatedData", abstractPlayer);
                playerDataMethod = method;
            }
            return (PlayerAnimationAccess.PlayerAssociatedAnimationData) method.invoke(null, player);
        } catch (ReflectiveOperationException ex) {
            // Both lookup and invoke failures surface as IllegalStateException wrapping the cause.
            throw new IllegalStateException("Unable to access player animation data", ex);
        }
    }
}
