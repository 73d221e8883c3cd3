/*
 * Lets ChosoBloodManipulationController intercept the stop of Piercing Blood:
 * beforePiercingBloodStop receives the world, the procedure's x, y and z and the entity, and a
 * true result cancels the original stop, while false lets it run as before.
 */
package com.evtenor.chosoadditions.mixin;

import com.evtenor.chosoadditions.runtime.ChosoBloodManipulationController;

import cursedfate.procedures.PiercingBloodStopProcedure;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PiercingBloodStopProcedure.class, remap = false, priority = 1900)
public abstract class PiercingBloodStopProcedureMixin {
	@Inject(method = "execute", at = @At("HEAD"), remap = false, cancellable = true)
	private static void chosoAdditions$before(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		if (ChosoBloodManipulationController.beforePiercingBloodStop(world, x, y, z, entity)) {
			ci.cancel();
		}
	}
}
