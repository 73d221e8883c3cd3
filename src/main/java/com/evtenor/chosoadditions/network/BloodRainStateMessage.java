/*
 * Carries the full state of one blood rain field from server to client as a record. encode writes
 * every component in declaration order, mixing doubles, longs, floats, varints and booleans, and
 * decode reads them back in the same order. On the way in, decode forces each position to be
 * finite and clamps most other numbers to fixed ranges. handle queues the work and, on the client
 * only, passes the components to a client handler found by reflection.
 */
package com.evtenor.chosoadditions.network;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkEvent;

/**
 * Component order is the wire order and also the argument order of the reflective client call, so
 * reordering one requires changing all three.
 */
public record BloodRainStateMessage(UUID owner, double x, double y, double z, double radius, long startTick,
		long rainEndTick, long endTick, long seed, int streaks, float height, float streakWidth, float streakLength,
		float fallSpeed, int splashes, float splashSize, int splashLifetimeTicks, int windupTicks,
		float windupInitialScale, boolean groundTint, float groundAlpha, float groundFinalAlpha,
		float groundFinalFadeStart, float groundFinalFullAt, int groundDelayTicks, int groundFadeInTicks,
		float spreadBlocks, int spreadTicks, boolean waterTint, float waterAlpha) {
	public static void encode(BloodRainStateMessage message, FriendlyByteBuf buffer) {
		buffer.m_130077_(message.owner);
		buffer.writeDouble(message.x);
		buffer.writeDouble(message.y);
		buffer.writeDouble(message.z);
		buffer.writeDouble(message.radius);
		buffer.writeLong(message.startTick);
		buffer.writeLong(message.rainEndTick);
		buffer.writeLong(message.endTick);
		buffer.writeLong(message.seed);
		// Count and tick fields are written as varints, so decode must read them with the matching
		// varint reader.
		buffer.m_130130_(message.streaks);
		buffer.writeFloat(message.height);
		buffer.writeFloat(message.streakWidth);
		buffer.writeFloat(message.streakLength);
		buffer.writeFloat(message.fallSpeed);
		buffer.m_130130_(message.splashes);
		buffer.writeFloat(message.splashSize);
		buffer.m_130130_(message.splashLifetimeTicks);
		buffer.m_130130_(message.windupTicks);
		buffer.writeFloat(message.windupInitialScale);
		buffer.writeBoolean(message.groundTint);
		buffer.writeFloat(message.groundAlpha);
		buffer.writeFloat(message.groundFinalAlpha);
		buffer.writeFloat(message.groundFinalFadeStart);
		buffer.writeFloat(message.groundFinalFullAt);
		buffer.m_130130_(message.groundDelayTicks);
		buffer.m_130130_(message.groundFadeInTicks);
		buffer.writeFloat(message.spreadBlocks);
		buffer.m_130130_(message.spreadTicks);
		buffer.writeBoolean(message.waterTint);
		buffer.writeFloat(message.waterAlpha);
	}

	public static BloodRainStateMessage decode(FriendlyByteBuf buffer) {
		UUID owner = buffer.m_130259_();
		// A NaN or infinite coordinate becomes 0, but coordinates are not range-limited.
		double x = finite(buffer.readDouble(), 0D);
		double y = finite(buffer.readDouble(), 0D);
		double z = finite(buffer.readDouble(), 0D);
		// Example: a radius of 60 becomes 48, and a NaN radius becomes 0.
		double radius = clampFinite(buffer.readDouble(), 0D, 48D, 0D);
		// The four tick and seed longs and both booleans are taken as sent, while every other
		// number is clamped. For example, streaks is clamped to 0–80000, splash lifetime to 2–40
		// ticks, and a NaN streak width falls back to 0.008.
		return new BloodRainStateMessage(owner, x, y, z, radius, buffer.readLong(), buffer.readLong(), buffer.readLong(),
				buffer.readLong(), Math.max(0, Math.min(80000, buffer.m_130242_())),
				clampFinite(buffer.readFloat(), 2F, 32F, 2F), clampFinite(buffer.readFloat(), 0.002F, 0.1F, 0.008F),
				clampFinite(buffer.readFloat(), 0.05F, 2F, 0.36F), clampFinite(buffer.readFloat(), 0.1F, 10F, 2.4F),
				Math.max(0, Math.min(4000, buffer.m_130242_())), clampFinite(buffer.readFloat(), 0.03F, 0.5F, 0.18F),
				Math.max(2, Math.min(40, buffer.m_130242_())), Math.max(0, Math.min(400, buffer.m_130242_())),
				clampFinite(buffer.readFloat(), 0.01F, 1F, 0.15F), buffer.readBoolean(),
				clampFinite(buffer.readFloat(), 0F, 1F, 0F), clampFinite(buffer.readFloat(), 0F, 1F, 1F),
				clampFinite(buffer.readFloat(), 0F, 1F, 0.9F), clampFinite(buffer.readFloat(), 0F, 1F, 0.95F),
				Math.max(0, Math.min(200, buffer.m_130242_())), Math.max(0, Math.min(400, buffer.m_130242_())),
				clampFinite(buffer.readFloat(), 0F, 12F, 0F), Math.max(0, Math.min(400, buffer.m_130242_())),
				buffer.readBoolean(), clampFinite(buffer.readFloat(), 0F, 1F, 0F));
	}

	public static void handle(BloodRainStateMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			// The work is skipped on a dedicated server, so the client handler class is only
			// looked up on a client.
			if (!FMLEnvironment.dist.isClient())
				return;
			invokeClient(message);
		});
		context.setPacketHandled(true);
	}

	/**
	 * The client class is resolved by name at runtime so this shared class holds no compile-time
	 * link to client code. The parameter type list must match the handler signature exactly. Any
	 * lookup, linkage or invocation failure is swallowed, and the message then has no effect.
	 */
	private static void invokeClient(BloodRainStateMessage message) {
		try {
			Class<?> type = Class.forName("com.evtenor.chosoadditions.client.ChosoAdditionsClientHandlers");
			Method method = type.getMethod("bloodRain", UUID.class, double.class, double.class,
					double.class, double.class, long.class, long.class, long.class, long.class, int.class, float.class,
					float.class, float.class, float.class, int.class, float.class, int.class, int.class, float.class,
					boolean.class, float.class, float.class, float.class, float.class, int.class, int.class, float.class,
					int.class, boolean.class, float.class);
			method.invoke(null, message.owner, message.x, message.y, message.z, message.radius, message.startTick,
					message.rainEndTick, message.endTick, message.seed, message.streaks, message.height,
					message.streakWidth, message.streakLength, message.fallSpeed, message.splashes, message.splashSize,
					message.splashLifetimeTicks, message.windupTicks, message.windupInitialScale, message.groundTint,
					message.groundAlpha, message.groundFinalAlpha, message.groundFinalFadeStart,
					message.groundFinalFullAt, message.groundDelayTicks, message.groundFadeInTicks, message.spreadBlocks,
					message.spreadTicks, message.waterTint, message.waterAlpha);
		} catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
		}
	}

	private static double finite(double value, double fallback) {
		return Double.isFinite(value) ? value : fallback;
	}

	/**
	 * The fallback is substituted before clamping, so it must itself lie inside min and max to
	 * come through unchanged.
	 */
	private static double clampFinite(double value, double min, double max, double fallback) {
		return Math.max(min, Math.min(max, finite(value, fallback)));
	}

	/**
	 * Example: a height of 40 with range 2–32 gives 32, and a NaN height gives the fallback 2.
	 */
	private static float clampFinite(float value, float min, float max, float fallback) {
		return Math.max(min, Math.min(max, Float.isFinite(value) ? value : fallback));
	}
}
