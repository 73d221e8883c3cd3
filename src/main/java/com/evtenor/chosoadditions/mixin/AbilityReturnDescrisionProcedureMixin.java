/*
 * Replaces the ability description text that the target procedure asks for one line at a time,
 * when the player's technique is Blood Manipulation and the Innate menu is open. The head
 * injection reads the player's variables through CursedFateBridge, picks a line table by the
 * rounded AbilityToBind id, and returns that table's line for the requested index, which cancels
 * the original procedure. Any other player, menu, id or index leaves the original to run.
 */
package com.evtenor.chosoadditions.mixin;

import com.evtenor.chosoadditions.runtime.CursedFateBridge;

import cursedfate.procedures.AbilityReturnDescrisionProcedure;

import java.util.Optional;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AbilityReturnDescrisionProcedure.class, remap = false, priority = 1900)
public abstract class AbilityReturnDescrisionProcedureMixin {
	@Inject(method = "execute", at = @At("HEAD"), remap = false, cancellable = true)
	private static void chosoAdditions$overrideBloodDescriptions(Entity entity, double returntextline, CallbackInfoReturnable<String> cir) {
		Optional<Object> optionalVars = CursedFateBridge.getPlayerVariables(entity);
		if (optionalVars.isEmpty()) {
			return;
		}
		Object vars = optionalVars.get();
		if (!"Blood Manipulation".equals(CursedFateBridge.getStringField(vars, "Technique"))
				|| !"Innate".equals(CursedFateBridge.getStringField(vars, "Menu"))) {
			return;
		}
		String text = switch ((int) Math.round(CursedFateBridge.getDoubleField(vars, "AbilityToBind"))) {
			case 0 -> passiveLine((int) Math.round(returntextline));
			case 89 -> convergenceLine((int) Math.round(returntextline));
			case 90 -> supernovaLine((int) Math.round(returntextline));
			case 92 -> piercingBloodLine((int) Math.round(returntextline));
			default -> null;
		};
		// A null from a table means no override, so the original execute computes that line; an
		// empty string still counts as an override and shows a blank line.
		if (text != null) {
			cir.setReturnValue(text);
		}
	}

	private static String passiveLine(int line) {
		return switch (line) {
			case 1 -> "\u00a74Blood Manipulation\u00a7r: Forge blood into weapons.";
			case 2 -> "\u00a7cDeath Painting\u00a7r unlocks poisonous blood,";
			case 3 -> "blood orbs, and better Reverse Cursed";
			case 4 -> "Technique. Blood orbs reshape attacks";
			case 5 -> "across your moveset.";
			case 6 -> "\u00a73Water\u00a7r scatters your blood and seals";
			case 7 -> "your moves.";
			default -> null;
		};
	}

	private static String supernovaLine(int line) {
		return switch (line) {
			case 1 -> "\u00a74Supernova\u00a7r: Detonate every blood orb and";
			case 2 -> "\u00a7cSlicing Exorcism\u00a7r, stunning everything nearby.";
			case 3 -> "";
			case 4 -> "\u00a73Flow\u00a7r: Crush one orb into your body and heal.";
			case 5 -> "\u00a7dChant\u00a7r: Drive all orbs at the nearest target,";
			case 6 -> "then bind them in a cage of blood.";
			case 7 -> "\u00a7cFlowing Red Scale\u00a7r: Call down Blood Rain.";
			default -> null;
		};
	}

	private static String convergenceLine(int line) {
		return switch (line) {
			case 1 -> "\u00a7cConvergence (Hold)\u00a7r: Draw out your blood and";
			case 2 -> "compress it into blood orbs.";
			case 3 -> "Melee attacks may also form blood orbs.";
			case 4, 5, 6, 7 -> "";
			default -> null;
		};
	}

	private static String piercingBloodLine(int line) {
		return switch (line) {
			case 1 -> "\u00a74Piercing Blood (Hold)\u00a7r: Compress and fire a";
			case 2 -> "razor-thin stream of blood.";
			case 3 -> "Tap: Feint.";
			case 4 -> "\u00a73Flow (Hold)\u00a7r: Fire a wider, deadlier stream.";
			case 5 -> "";
			case 6 -> "\u00a7cFlowing Red Scale (Hold)\u00a7r: Pour your full";
			case 7 -> "momentum into a wider, deadlier stream.";
			default -> null;
		};
	}
}
