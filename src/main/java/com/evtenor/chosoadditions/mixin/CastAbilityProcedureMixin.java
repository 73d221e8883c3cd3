package com.evtenor.chosoadditions.mixin;

import com.evtenor.chosoadditions.runtime.ChosoBloodManipulationController;

import cursedfate.procedures.CastAbilityProcedure;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CastAbilityProcedure.class, remap = false, priority = 1900)
public abstract class CastAbilityProcedureMixin {
	/**
	 * A true result from beforeBloodAbility means the cast was handled or blocked, so the base cast
	 * is skipped.
	 */
	@Inject(method = "execute", at = @At("HEAD"), remap = false, cancellable = true)
	private static void chosoAdditions$before(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		if (ChosoBloodManipulationController.beforeBloodAbility(world, x, y, z, entity)) {
			ci.cancel();
		}
	}

	/**
	 * Runs after every base cast that was not skipped, so afterBloodAbility sees its result.
	 */
	@Inject(method = "execute", at = @At("RETURN"), remap = false)
	private static void chosoAdditions$after(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		ChosoBloodManipulationController.afterBloodAbility(world, x, y, z, entity);
	}
}
