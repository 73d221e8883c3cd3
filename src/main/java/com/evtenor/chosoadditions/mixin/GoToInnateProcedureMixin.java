/*
 * After the menu switches to the innate page, rewrites slots 3 and 4 for Blood Manipulation users
 * based on InnateMastery. Each slot gets either its ability id and name, or id 7 with a "Requires
 * Mastery" label, plus a GuiAbilityFlowChant value. All six fields are written in place and then
 * synced once through syncPlayerVariables.
 */
package com.evtenor.chosoadditions.mixin;

import com.evtenor.chosoadditions.runtime.CursedFateBridge;

import cursedfate.procedures.GoToInnateProcedure;

import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GoToInnateProcedure.class, remap = false, priority = 1900)
public abstract class GoToInnateProcedureMixin {
	@Inject(method = "execute", at = @At("RETURN"), remap = false)
	private static void chosoAdditions$swapBloodMenuSlots(LevelAccessor world, Entity entity, CallbackInfo ci) {
		Optional<Object> optionalVars = CursedFateBridge.getPlayerVariables(entity);
		if (optionalVars.isEmpty() || !"Blood Manipulation".equals(CursedFateBridge.getStringField(optionalVars.get(), "Technique"))) {
			return;
		}
		Object vars = optionalVars.get();
		double mastery = CursedFateBridge.getDoubleField(vars, "InnateMastery");

		// The thresholds are inclusive and checked separately. Mastery 40 unlocks Convergence (id
		// 89) in slot 3 but leaves slot 4 locked. Mastery 45 or more unlocks both, and slot 4 also
		// gets GuiAbilityFlowChant4 of 5.0, while slot 3 and each locked slot use 0.0.
		if (mastery >= 35.0) {
			CursedFateBridge.setDoubleField(vars, "MenuAbilitySlotId3", 89.0);
			CursedFateBridge.setStringField(vars, "AbilityMenuDescribsion3", "\u00a7cConvergence");
			CursedFateBridge.setDoubleField(vars, "GuiAbilityFlowChant3", 0.0);
		} else {
			CursedFateBridge.setDoubleField(vars, "MenuAbilitySlotId3", 7.0);
			CursedFateBridge.setStringField(vars, "AbilityMenuDescribsion3", "\u00a7cConvergence \u00a7r| Requires Mastery 35!");
			CursedFateBridge.setDoubleField(vars, "GuiAbilityFlowChant3", 0.0);
		}

		if (mastery >= 45.0) {
			CursedFateBridge.setDoubleField(vars, "MenuAbilitySlotId4", 90.0);
			CursedFateBridge.setStringField(vars, "AbilityMenuDescribsion4", "\u00a74Supernova");
			CursedFateBridge.setDoubleField(vars, "GuiAbilityFlowChant4", 5.0);
		} else {
			CursedFateBridge.setDoubleField(vars, "MenuAbilitySlotId4", 7.0);
			CursedFateBridge.setStringField(vars, "AbilityMenuDescribsion4", "\u00a74Supernova\u00a7r | Requires Mastery 45!");
			CursedFateBridge.setDoubleField(vars, "GuiAbilityFlowChant4", 0.0);
		}

		// A single sync after both slots are written sends them together.
		CursedFateBridge.syncPlayerVariables(vars, entity);
	}
}
