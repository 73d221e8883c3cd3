/*
 * Calls ChosoBloodManipulationController.afterSlicingMaxOutputTick with only the entity each time
 * the max output procedure returns, after its original body; the world and coordinates the
 * procedure receives are not passed on.
 */
package com.evtenor.chosoadditions.mixin;

import com.evtenor.chosoadditions.runtime.ChosoBloodManipulationController;

import cursedfate.procedures.SlicingExporsimMaxOutputProcedure;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SlicingExporsimMaxOutputProcedure.class, remap = false, priority = 1900)
public abstract class SlicingExporsimMaxOutputProcedureMixin {
	@Inject(method = "execute", at = @At("RETURN"), remap = false)
	private static void chosoAdditions$after(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		ChosoBloodManipulationController.afterSlicingMaxOutputTick(entity);
	}
}
