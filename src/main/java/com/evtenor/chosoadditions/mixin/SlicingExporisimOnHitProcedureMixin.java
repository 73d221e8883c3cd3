/*
 * After the Slicing Exorcism hit procedure returns, passes the world, the hit entity and the
 * source entity to ChosoBloodManipulationController.afterSlicingExorcismHit; the original hit
 * always runs first, because the injection sits at RETURN and cannot cancel.
 */
package com.evtenor.chosoadditions.mixin;

import com.evtenor.chosoadditions.runtime.ChosoBloodManipulationController;

import cursedfate.procedures.SlicingExporisimOnHitProcedure;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SlicingExporisimOnHitProcedure.class, remap = false, priority = 1900)
public abstract class SlicingExporisimOnHitProcedureMixin {
	@Inject(method = "execute", at = @At("RETURN"), remap = false)
	private static void chosoAdditions$after(LevelAccessor world, Entity entity, Entity immediatesourceentity, Entity sourceentity, CallbackInfo ci) {
		ChosoBloodManipulationController.afterSlicingExorcismHit(world, entity, sourceentity);
	}
}
