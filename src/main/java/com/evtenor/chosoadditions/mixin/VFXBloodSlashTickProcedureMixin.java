package com.evtenor.chosoadditions.mixin;

import com.evtenor.chosoadditions.runtime.ChosoBloodManipulationController;

import cursedfate.procedures.VFXBloodSlashTickProcedure;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = VFXBloodSlashTickProcedure.class, priority = 1900, remap = false)
public abstract class VFXBloodSlashTickProcedureMixin {
	/**
	 * Holds the visual of the execute call running on this thread, because the command hook
	 * receives only the command.
	 */
	private static final ThreadLocal<Entity> CHOSO_ADDITIONS_ACTIVE_SLASH = new ThreadLocal<>();

	@Inject(method = "execute", at = @At("HEAD"), remap = false)
	private static void chosoAdditions$beginSlash(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo callback) {
		CHOSO_ADDITIONS_ACTIVE_SLASH.set(entity);
	}

	/**
	 * A visual tagged by the mod runs the mod's photon command; any other keeps the original.
	 */
	@ModifyArg(method = "execute", at = @At(value = "INVOKE", target = "Lnet/minecraft/commands/Commands;m_230957_(Lnet/minecraft/commands/CommandSourceStack;Ljava/lang/String;)I", remap = false), index = 1, remap = false)
	private static String chosoAdditions$replaceSlashCommand(String originalCommand) {
		return ChosoBloodManipulationController.replaceSecretBloodSlashVfxCommand(CHOSO_ADDITIONS_ACTIVE_SLASH.get(), originalCommand);
	}

	@Inject(method = "execute", at = @At("RETURN"), remap = false)
	private static void chosoAdditions$endSlash(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo callback) {
		CHOSO_ADDITIONS_ACTIVE_SLASH.remove();
	}
}
