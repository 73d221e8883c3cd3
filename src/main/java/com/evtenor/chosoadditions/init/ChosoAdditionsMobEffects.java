/*
 * Declares the deferred registry for mob effects under the choso_additions namespace and its
 * single entry, blood_toxin, built by the BloodToxinMobEffect constructor; BLOOD_TOXIN only
 * resolves once REGISTRY has been registered to the mod event bus.
 */
package com.evtenor.chosoadditions.init;

import com.evtenor.chosoadditions.potion.BloodToxinMobEffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ChosoAdditionsMobEffects {
	public static final DeferredRegister<MobEffect> REGISTRY = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS,
			"choso_additions");

	public static final RegistryObject<MobEffect> BLOOD_TOXIN = REGISTRY.register("blood_toxin",
			BloodToxinMobEffect::new);

	private ChosoAdditionsMobEffects() {
	}
}
