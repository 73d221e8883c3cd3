/*
 * Lets the blood rain visual tick procedure run under the controller's rules for managed rain
 * visuals. At the head of execute, the ticking entity is stored in a thread-local, and the tick is
 * cancelled if the controller reports the visual expired. While execute runs, the radius passed to
 * the AABB call is replaced for managed visuals, and the redirected Entity call is skipped for
 * them until they expire. The RETURN hook clears the thread-local, so the stored entity is only
 * meaningful between HEAD and RETURN on one thread.
 */
package com.evtenor.chosoadditions.mixin;

import com.evtenor.chosoadditions.balance.ChosoAdditionsBalance;
import com.evtenor.chosoadditions.runtime.ChosoBloodManipulationController;

import cursedfate.procedures.VFXBloodRainTickProcedure;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = VFXBloodRainTickProcedure.class, priority = 1900, remap = false)
public abstract class VFXBloodRainTickProcedureMixin {
	/**
	 * Lets the ModifyArg handler, which receives only the radius, find the entity whose execute is
	 * in progress.
	 */
	private static final ThreadLocal<Entity> CHOSO_ADDITIONS_ACTIVE_RAIN = new ThreadLocal<>();

	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
	private static void chosoAdditions$beginManagedRain(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo callback) {
		CHOSO_ADDITIONS_ACTIVE_RAIN.set(entity);
		if (ChosoBloodManipulationController.isBloodRainVisualExpired(entity)) {
			// A cancelled HEAD injection returns before any RETURN hook runs, so the thread-local
			// is cleared here or it would keep the entity.
			CHOSO_ADDITIONS_ACTIVE_RAIN.remove();
			ChosoBloodManipulationController.discardBloodRainVisual(entity);
			callback.cancel();
		}
	}

	@ModifyArg(method = "execute", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/phys/AABB;m_82400_(D)Lnet/minecraft/world/phys/AABB;", remap = false), index = 0, remap = false)
	private static double chosoAdditions$matchManagedRainRange(double originalRadius) {
		Entity entity = CHOSO_ADDITIONS_ACTIVE_RAIN.get();
		// Example: a balance value of 8 with a visual scale of 1.5 gives a radius of 12, and a
		// negative balance value becomes 0; unmanaged entities keep the original radius.
		return ChosoBloodManipulationController.isManagedBloodRainVisual(entity)
				? Math.max(0D, ChosoAdditionsBalance.get("orbs.rain_radius"))
						* ChosoBloodManipulationController.bloodRainVisualScale(entity)
				: originalRadius;
	}

	@Redirect(method = "execute", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;m_146870_()V", remap = false), remap = false)
	private static void chosoAdditions$delayManagedRainRemoval(Entity entity) {
		// Unmanaged entities get the original call unchanged, while managed ones are only
		// discarded through the controller once they have expired.
		if (!ChosoBloodManipulationController.isManagedBloodRainVisual(entity)) {
			entity.m_146870_();
		} else if (ChosoBloodManipulationController.isBloodRainVisualExpired(entity)) {
			ChosoBloodManipulationController.discardBloodRainVisual(entity);
		}
	}

	@Inject(method = "execute", at = @At("RETURN"), remap = false)
	private static void chosoAdditions$endManagedRain(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo callback) {
		CHOSO_ADDITIONS_ACTIVE_RAIN.remove();
	}
}
