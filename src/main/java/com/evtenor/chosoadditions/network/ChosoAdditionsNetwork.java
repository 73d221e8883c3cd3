/*
 * Sets up one Forge SimpleChannel for this mod and registers three message types on it: two
 * server-to-client and one client-to-server. init must run before any send, and repeat calls are
 * ignored. sendToPlayer checks that the player's connection exists and that the remote side has
 * the channel before sending, while sendToServer sends without checking.
 */
package com.evtenor.chosoadditions.network;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ChosoAdditionsNetwork {
	/**
	 * Both sides must report this exact version or lack the channel entirely; any other version is
	 * refused by the accept predicates.
	 */
	private static final String VERSION = "10";
	private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
			new ResourceLocation("choso_additions", "main"),
			() -> VERSION,
			NetworkRegistry.acceptMissingOr(version -> VERSION.equals(version)),
			NetworkRegistry.acceptMissingOr(version -> VERSION.equals(version)));

	/**
	 * Makes init idempotent so the messages are not registered twice.
	 */
	private static boolean initialized;

	private ChosoAdditionsNetwork() {
	}

	public static void init() {
		if (initialized)
			return;
		initialized = true;
		// IDs are assigned in call order (0, 1, 2), so client and server must register in this
		// same sequence.
		int id = 0;
		CHANNEL.registerMessage(id++, OpenChosoAdditionsBalanceMessage.class,
				OpenChosoAdditionsBalanceMessage::encode,
				OpenChosoAdditionsBalanceMessage::decode,
				OpenChosoAdditionsBalanceMessage::handle,
				Optional.of(NetworkDirection.PLAY_TO_CLIENT));
		CHANNEL.registerMessage(id++, BloodRainStateMessage.class,
				BloodRainStateMessage::encode,
				BloodRainStateMessage::decode,
				BloodRainStateMessage::handle,
				Optional.of(NetworkDirection.PLAY_TO_CLIENT));
		CHANNEL.registerMessage(id, ApplyChosoAdditionsBalanceMessage.class,
				ApplyChosoAdditionsBalanceMessage::encode,
				ApplyChosoAdditionsBalanceMessage::decode,
				ApplyChosoAdditionsBalanceMessage::handle,
				Optional.of(NetworkDirection.PLAY_TO_SERVER));
	}

	/**
	 * Returns false, without sending, when the player, any nested connection object, or the remote
	 * channel is missing.
	 */
	public static boolean sendToPlayer(ServerPlayer player, Object packet) {
		if (player == null || player.f_8906_ == null || player.f_8906_.f_9742_ == null
				|| !CHANNEL.isRemotePresent(player.f_8906_.f_9742_))
			return false;
		CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
		return true;
	}

	public static void sendToServer(Object packet) {
		CHANNEL.sendToServer(packet);
	}
}
