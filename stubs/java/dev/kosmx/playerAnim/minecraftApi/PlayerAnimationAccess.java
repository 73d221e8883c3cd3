// Stand-in for the player-animation library's PlayerAnimationAccess: animation layers kept per client player.
package dev.kosmx.playerAnim.minecraftApi;

import dev.kosmx.playerAnim.api.layered.IAnimation;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

public final class PlayerAnimationAccess {
    private static final Map<AbstractClientPlayer, PlayerAssociatedAnimationData> DATA = new WeakHashMap<>();

    private PlayerAnimationAccess() {
    }

    public static synchronized PlayerAssociatedAnimationData getPlayerAssociatedData(AbstractClientPlayer player) {
        return DATA.computeIfAbsent(player, PlayerAssociatedAnimationData::new);
    }

    public static final class PlayerAssociatedAnimationData {
        private final AbstractClientPlayer player;
        private final Map<ResourceLocation, IAnimation> animations = new HashMap<>();

        PlayerAssociatedAnimationData(AbstractClientPlayer player) {
            this.player = player;
        }

        public AbstractClientPlayer player() {
            return player;
        }

        public IAnimation get(ResourceLocation id) {
            return animations.get(id);
        }

        public void set(ResourceLocation id, IAnimation animation) {
            if (animation == null) {
                animations.remove(id);
            } else {
                animations.put(id, animation);
            }
        }
    }
}
