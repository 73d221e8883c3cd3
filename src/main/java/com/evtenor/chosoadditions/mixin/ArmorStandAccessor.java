/*
 * Mixin invoker that exposes ArmorStand's setMarker and setSmall; an ArmorStand is cast to this
 * interface to call them from outside the class.
 */
package com.evtenor.chosoadditions.mixin;

import net.minecraft.world.entity.decoration.ArmorStand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ArmorStand.class)
public interface ArmorStandAccessor {
	@Invoker("setMarker")
	void chosoAdditions$setMarker(boolean marker);

	@Invoker("setSmall")
	void chosoAdditions$setSmall(boolean small);
}
