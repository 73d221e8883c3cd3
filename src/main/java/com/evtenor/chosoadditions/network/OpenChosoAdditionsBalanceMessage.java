/*
 * Sends the server's balance entries and a status line to the client so it can open the balance
 * editor. encode writes the status, a capped count, and then for each entry three short strings,
 * five doubles, a text flag and two long strings, and decode reads the same sequence. handle
 * queues the work and, on a client, passes the entries and status to a reflectively loaded client
 * handler.
 */
package com.evtenor.chosoadditions.network;

import com.evtenor.chosoadditions.balance.ChosoAdditionsBalanceEntry;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkEvent;

public class OpenChosoAdditionsBalanceMessage {
	/**
	 * String caps are applied when writing and again as read limits, so each write limit must
	 * equal its read limit.
	 */
	private static final int MAX_ENTRIES = 256;
	private static final int KEY_LENGTH = 96;
	private static final int CATEGORY_LENGTH = 64;
	private static final int LABEL_LENGTH = 128;
	private static final int TEXT_LENGTH = 512;

	private final List<ChosoAdditionsBalanceEntry> entries;
	private final String status;

	public OpenChosoAdditionsBalanceMessage(List<ChosoAdditionsBalanceEntry> entries, String status) {
		// A null list becomes empty and a non-null one is copied; a null status becomes an empty
		// string.
		this.entries = entries == null ? List.of() : new ArrayList<>(entries);
		this.status = status == null ? "" : status;
	}

	public static void encode(OpenChosoAdditionsBalanceMessage message, FriendlyByteBuf buffer) {
		// The status goes first and is read first in decode.
		buffer.m_130072_(clamp(message.status, LABEL_LENGTH), LABEL_LENGTH);
		// decode throws on counts above MAX_ENTRIES, so extra entries are dropped here; for
		// example, 300 entries send only the first 256.
		int count = Math.min(message.entries.size(), MAX_ENTRIES);
		buffer.m_130130_(count);
		for (int i = 0; i < count; i++) {
			ChosoAdditionsBalanceEntry entry = message.entries.get(i);
			buffer.m_130072_(clamp(entry.key(), KEY_LENGTH), KEY_LENGTH);
			buffer.m_130072_(clamp(entry.category(), CATEGORY_LENGTH), CATEGORY_LENGTH);
			buffer.m_130072_(clamp(entry.label(), LABEL_LENGTH), LABEL_LENGTH);
			buffer.writeDouble(entry.value());
			buffer.writeDouble(entry.defaultValue());
			buffer.writeDouble(entry.min());
			buffer.writeDouble(entry.max());
			buffer.writeDouble(entry.step());
			// Both the numeric and the string fields are written for every entry, whatever the
			// text flag says.
			buffer.writeBoolean(entry.text());
			buffer.m_130072_(clamp(entry.stringValue(), TEXT_LENGTH), TEXT_LENGTH);
			buffer.m_130072_(clamp(entry.defaultStringValue(), TEXT_LENGTH), TEXT_LENGTH);
		}
	}

	public static OpenChosoAdditionsBalanceMessage decode(FriendlyByteBuf buffer) {
		String status = buffer.m_130136_(LABEL_LENGTH);
		int count = readCount(buffer, MAX_ENTRIES);
		List<ChosoAdditionsBalanceEntry> entries = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			// Java evaluates constructor arguments left to right, so these reads consume the
			// buffer in exactly the order encode wrote the fields.
			entries.add(new ChosoAdditionsBalanceEntry(
					buffer.m_130136_(KEY_LENGTH),
					buffer.m_130136_(CATEGORY_LENGTH),
					buffer.m_130136_(LABEL_LENGTH),
					buffer.readDouble(),
					buffer.readDouble(),
					buffer.readDouble(),
					buffer.readDouble(),
					buffer.readDouble(),
					buffer.readBoolean(),
					buffer.m_130136_(TEXT_LENGTH),
					buffer.m_130136_(TEXT_LENGTH)));
		}
		return new OpenChosoAdditionsBalanceMessage(entries, status);
	}

	public static void handle(OpenChosoAdditionsBalanceMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			// Nothing runs on a dedicated server, so the client handler class is only resolved on
			// a client.
			if (!FMLEnvironment.dist.isClient())
				return;
			invokeClient(message.entries, message.status);
		});
		context.setPacketHandled(true);
	}

	/**
	 * The client handler is loaded by name so this shared class does not link to client code
	 * directly. Any lookup, linkage or invocation failure is swallowed, and the screen then simply
	 * does not open.
	 */
	private static void invokeClient(List<ChosoAdditionsBalanceEntry> entries, String status) {
		try {
			Class<?> type = Class.forName("com.evtenor.chosoadditions.client.ChosoAdditionsClientHandlers");
			Method method = type.getMethod("openBalance", List.class, String.class);
			method.invoke(null, entries, status);
		} catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
		}
	}

	private static int readCount(FriendlyByteBuf buffer, int max) {
		int count = buffer.m_130242_();
		// A negative or oversized varint count aborts decoding with an exception before any
		// entries are read.
		if (count < 0 || count > max)
			throw new IllegalArgumentException("Choso Additions balance packet count out of bounds");
		return count;
	}

	private static String clamp(String value, int max) {
		String text = value == null ? "" : value;
		// Example: a 200-character label clamped to 128 keeps its first 128 characters.
		return text.length() <= max ? text : text.substring(0, max);
	}
}
