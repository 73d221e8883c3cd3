/*
 * Lets ChosoBloodManipulationController intercept the start of Piercing Blood: at the head of the
 * procedure it calls beforePiercingBlood, and a true result cancels the original start entirely,
 * while false lets it run unchanged.
 */
package com.evtenor.chosoadditions.mixin;

import com.evtenor.chosoadditions.runtime.ChosoBloodManipulationController;

import cursedfate.procedures.PiercingBloodStartProcedure;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PiercingBloodStartProcedure.class, remap = false, priority = 1900)
public abstract class PiercingBloodStartProcedureMixin {
	@Inject(method = "execute", at = @At("HEAD"), remap = false, cancellable = true)
	private static void chosoAdditions$before(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		if (ChosoBloodManipulationController.beforePiercingBlood(world, entity)) {
			ci.cancel();
		}
	}
}
