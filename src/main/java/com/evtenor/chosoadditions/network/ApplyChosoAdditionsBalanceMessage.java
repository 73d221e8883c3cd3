/*
 * Carries a client's balance edit to the server as either a reset flag or maps of numeric and text
 * values keyed by name. encode and decode write and read the same order: the reset flag, a count
 * and key/number pairs, then a count and key/text pairs. On the server thread, handle applies or
 * resets the balance, resyncs rain fields, and replies with an OpenChosoAdditionsBalanceMessage
 * carrying the new entries and a status.
 */
package com.evtenor.chosoadditions.network;

import com.evtenor.chosoadditions.balance.ChosoAdditionsBalance;
import com.evtenor.chosoadditions.runtime.BloodOrbManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class ApplyChosoAdditionsBalanceMessage {
	/**
	 * decode rejects counts above this, so encode caps its counts to the same limit to keep its
	 * own output readable.
	 */
	private static final int MAX_ENTRIES = 256;
	private static final int KEY_LENGTH = 96;
	private static final int TEXT_LENGTH = 512;

	private final Map<String, Double> values;
	private final Map<String, String> textValues;
	private final boolean reset;

	public ApplyChosoAdditionsBalanceMessage(Map<String, Double> values, boolean reset) {
		this(values, Map.of(), reset);
	}

	public ApplyChosoAdditionsBalanceMessage(Map<String, Double> values, Map<String, String> textValues, boolean reset) {
		// Null maps become empty, and LinkedHashMap copies keep iteration order so entries are
		// written in insertion order.
		this.values = values == null ? Map.of() : new LinkedHashMap<>(values);
		this.textValues = textValues == null ? Map.of() : new LinkedHashMap<>(textValues);
		this.reset = reset;
	}

	public static void encode(ApplyChosoAdditionsBalanceMessage message, FriendlyByteBuf buffer) {
		buffer.writeBoolean(message.reset);
		int count = Math.min(message.values.size(), MAX_ENTRIES);
		buffer.m_130130_(count);
		int written = 0;
		for (Map.Entry<String, Double> entry : message.values.entrySet()) {
			// Stops after the capped count; with 300 values only the first 256 in map order are
			// sent.
			if (written++ >= count)
				break;
			buffer.m_130072_(clamp(entry.getKey(), KEY_LENGTH), KEY_LENGTH);
			buffer.writeDouble(entry.getValue());
		}
		int textCount = Math.min(message.textValues.size(), MAX_ENTRIES);
		buffer.m_130130_(textCount);
		written = 0;
		for (Map.Entry<String, String> entry : message.textValues.entrySet()) {
			if (written++ >= textCount)
				break;
			buffer.m_130072_(clamp(entry.getKey(), KEY_LENGTH), KEY_LENGTH);
			buffer.m_130072_(clamp(entry.getValue(), TEXT_LENGTH), TEXT_LENGTH);
		}
	}

	public static ApplyChosoAdditionsBalanceMessage decode(FriendlyByteBuf buffer) {
		boolean reset = buffer.readBoolean();
		// The count is validated before the loop so that an oversized count cannot drive the loop.
		int count = readCount(buffer, MAX_ENTRIES);
		Map<String, Double> values = new LinkedHashMap<>();
		for (int i = 0; i < count; i++)
			values.put(buffer.m_130136_(KEY_LENGTH), buffer.readDouble());
		int textCount = readCount(buffer, MAX_ENTRIES);
		Map<String, String> textValues = new LinkedHashMap<>();
		for (int i = 0; i < textCount; i++)
			textValues.put(buffer.m_130136_(KEY_LENGTH), buffer.m_130136_(TEXT_LENGTH));
		return new ApplyChosoAdditionsBalanceMessage(values, textValues, reset);
	}

	public static void handle(ApplyChosoAdditionsBalanceMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			ServerPlayer player = context.getSender();
			// The request is dropped unless there is a sending player who passes the level 2
			// check.
			if (player == null || !player.m_20310_(2))
				return;
			if (message.reset)
				ChosoAdditionsBalance.resetAll();
			else
				ChosoAdditionsBalance.apply(message.values, message.textValues);
			// Rain fields are resynced after the values change so that running rain picks up the
			// new settings.
			BloodOrbManager.resyncAllRainFields(player.m_20194_());
			ChosoAdditionsNetwork.sendToPlayer(player, new OpenChosoAdditionsBalanceMessage(ChosoAdditionsBalance.entries(),
					message.reset ? "reset to defaults" : "saved"));
		});
		// The packet is marked handled right away because the work has only been queued, not run.
		context.setPacketHandled(true);
	}

	private static int readCount(FriendlyByteBuf buffer, int max) {
		int count = buffer.m_130242_();
		if (count < 0 || count > max)
			throw new IllegalArgumentException("Choso Additions balance packet count out of bounds");
		return count;
	}

	private static String clamp(String value, int max) {
		String text = value == null ? "" : value;
		// Example: a 100-character key with max 96 keeps its first 96 characters; null becomes an
		// empty string.
		return text.length() <= max ? text : text.substring(0, max);
	}
}
