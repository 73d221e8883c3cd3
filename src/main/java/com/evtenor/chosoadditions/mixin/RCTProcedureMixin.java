/*
 * Brackets each run of the RCT procedure with ChosoAdditionsRctController calls: begin receives
 * the world and the entity before the original body runs, and end receives the entity after it
 * returns.
 */
package com.evtenor.chosoadditions.mixin;

import com.evtenor.chosoadditions.runtime.ChosoAdditionsRctController;

import cursedfate.procedures.RCTProcedure;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = RCTProcedure.class, remap = false, priority = 1900)
public abstract class RCTProcedureMixin {
	@Inject(method = "execute", at = @At("HEAD"), remap = false)
	private static void chosoAdditions$begin(
			LevelAccessor world, double x, double y, double z, Entity entity,
			CallbackInfo ci) {
		ChosoAdditionsRctController.begin(world, entity);
	}

	/**
	 * Neither injection cancels, so the original always runs between them; end fires on each
	 * normal return, and an exception escaping execute skips it.
	 */
	@Inject(method = "execute", at = @At("RETURN"), remap = false)
	private static void chosoAdditions$end(
			LevelAccessor world, double x, double y, double z, Entity entity,
			CallbackInfo ci) {
		ChosoAdditionsRctController.end(entity);
	}
}
