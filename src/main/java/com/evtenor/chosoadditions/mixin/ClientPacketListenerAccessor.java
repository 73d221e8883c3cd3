/*
 * Mixin accessor that returns the lastSeenMessages tracker held by a ClientPacketListener; a
 * listener instance is cast to this interface to read it, on the client side only.
 */
package com.evtenor.chosoadditions.mixin;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.LastSeenMessagesTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ClientPacketListener.class)
public interface ClientPacketListenerAccessor {
	@Accessor("lastSeenMessages")
	LastSeenMessagesTracker chosoAdditions$getLastSeenMessages();
}
