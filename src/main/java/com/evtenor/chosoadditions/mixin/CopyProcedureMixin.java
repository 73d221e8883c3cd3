/*
 * After the copy procedure returns, turns a copied ability id of 90 into 89 when the copied target
 * uses Blood Manipulation, so the copier gets id 89 instead. The target is found from the
 * RikaTargetUUID string in the copier's variables. The changed variables are synced back only when
 * the write reports success.
 */
package com.evtenor.chosoadditions.mixin;

import com.evtenor.chosoadditions.runtime.CursedFateBridge;

import cursedfate.procedures.CopyProcedure;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CopyProcedure.class, remap = false, priority = 1900)
public abstract class CopyProcedureMixin {
	@Inject(method = "execute", at = @At("RETURN"), remap = false)
	private static void chosoAdditions$copySwappedBloodConvergence(LevelAccessor world, Entity entity, CallbackInfo ci) {
		Optional<Object> optionalVars = CursedFateBridge.getPlayerVariables(entity);
		// CopyId is rounded, so a stored 90.0 or 89.6 both count as 90.
		if (optionalVars.isEmpty() || Math.round(CursedFateBridge.getDoubleField(optionalVars.get(), "CopyId")) != 90L) {
			return;
		}
		Entity target = copiedTarget(world, optionalVars.get());
		Optional<Object> optionalTargetVars = CursedFateBridge.getPlayerVariables(target);
		if (optionalTargetVars.isEmpty()
				|| !"Blood Manipulation".equals(CursedFateBridge.getStringField(optionalTargetVars.get(), "Technique"))) {
			return;
		}
		// Syncing depends on setDoubleField returning true, so nothing is sent when the write
		// reports false.
		if (CursedFateBridge.setDoubleField(optionalVars.get(), "CopyId", 89.0)) {
			CursedFateBridge.syncPlayerVariables(optionalVars.get(), entity);
		}
	}

	/**
	 * Returns null on a non-server level, on a blank UUID string, or on a string that
	 * UUID.fromString rejects with IllegalArgumentException; otherwise it returns what the server
	 * level gives for the parsed UUID.
	 */
	private static Entity copiedTarget(LevelAccessor world, Object variables) {
		if (!(world instanceof ServerLevel level)) {
			return null;
		}
		String rawUuid = CursedFateBridge.getStringField(variables, "RikaTargetUUID");
		if (rawUuid.isBlank()) {
			return null;
		}
		try {
			return level.m_8791_(UUID.fromString(rawUuid));
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}
}
