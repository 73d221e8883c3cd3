/*
 * Hooks the head of the held-ability tick procedure so ChosoBloodManipulationController can either
 * replace or add to each run.
 */
package com.evtenor.chosoadditions.mixin;

import com.evtenor.chosoadditions.runtime.ChosoBloodManipulationController;

import cursedfate.procedures.AbilityTicks6Procedure;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AbilityTicks6Procedure.class, remap = false, priority = 1900)
public abstract class AbilityTicks6ProcedureMixin {
	@Inject(method = "execute", at = @At("HEAD"), remap = false, cancellable = true)
	private static void chosoAdditions$heldBloodAbility(LevelAccessor world, double x, double y, double z,
			Entity entity, CallbackInfo ci) {
		// A true result from beforeHeldBloodAbility cancels the original tick outright; otherwise
		// tickHeldBloodAbility runs first and the original procedure continues, so only one of the
		// two follow-ups happens in any run.
		if (ChosoBloodManipulationController.beforeHeldBloodAbility(world, entity)) {
			ci.cancel();
		} else {
			ChosoBloodManipulationController.tickHeldBloodAbility(world, entity);
		}
	}
}
