/*
 * Hooks the return of the BiomeColors method m_108811_, which the tests call to read a water
 * colour, and lets BloodRainClientState.tintWaterColor replace the colour computed for the
 * position.
 */
package com.evtenor.chosoadditions.mixin;

import com.evtenor.chosoadditions.client.BloodRainClientState;

import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = BiomeColors.class, remap = false, priority = 1900)
public abstract class BiomeColorsMixin {
	/**
	 * Water inside an active blood rain is drawn with the rain's tint over the biome colour.
	 */
	@Inject(method = "m_108811_", at = @At("RETURN"), remap = false, cancellable = true)
	private static void chosoAdditions$tintBloodRainWater(BlockAndTintGetter level, BlockPos pos, CallbackInfoReturnable<Integer> cir) {
		// getReturnValueI reads the biome colour as an int. The client tests show that positions
		// outside any rain come back unchanged.
		cir.setReturnValue(BloodRainClientState.tintWaterColor(pos, cir.getReturnValueI()));
	}
}
