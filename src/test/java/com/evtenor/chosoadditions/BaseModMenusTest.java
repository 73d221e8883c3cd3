/*
 * Checks how the base mod's menu, description, copy and reverse cursed technique procedures behave
 * for a Blood Manipulation user once the mod is loaded. Each test builds a fresh HostWorld, sets
 * the player's capability variables directly, runs one base procedure, then reads the variables or
 * text it produced. Players without the technique are the control that shows the base behaviour is
 * kept.
 */
package com.evtenor.chosoadditions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evtenor.chosoadditions.balance.ChosoAdditionsBalance;

import cursedfate.network.CursedfateModVariables.PlayerVariables;
import cursedfate.procedures.AbilityReturnDescrisionProcedure;
import cursedfate.procedures.CopyProcedure;
import cursedfate.procedures.GoToInnateProcedure;
import cursedfate.procedures.RCTProcedure;

import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class BaseModMenusTest {
    @Test
    void innateMenuOfABloodUserHoldsConvergenceAndSupernovaByMastery() {
        HostWorld world = new HostWorld();
        ServerPlayer choso = world.otherPlayer("Choso", true, true);
        PlayerVariables vars = HostWorld.vars(choso);
        GoToInnateProcedure.execute(world.game.level, choso);
        // bloodUser sets mastery 50, which is above both thresholds (35 and 45), so both slots
        // hold the mod's abilities.
        assertEquals(89.0, vars.MenuAbilitySlotId3);
        assertEquals(90.0, vars.MenuAbilitySlotId4);

        // Mastery 40 falls between the thresholds. Convergence (needs 35) stays, while Supernova
        // (needs 45) falls back to 7 with a description naming its requirement.
        vars.InnateMastery = 40;
        GoToInnateProcedure.execute(world.game.level, choso);
        assertEquals(89.0, vars.MenuAbilitySlotId3);
        assertEquals(7.0, vars.MenuAbilitySlotId4);
        assertEquals("\u00a74Supernova\u00a7r | Requires Mastery 45!", vars.AbilityMenuDescribsion4);
        // Below 35 both are locked, so slot 3 also shows 7, along with the Convergence requirement
        // text.
        vars.InnateMastery = 34;
        GoToInnateProcedure.execute(world.game.level, choso);
        assertEquals(7.0, vars.MenuAbilitySlotId3);
        assertEquals("\u00a7cConvergence \u00a7r| Requires Mastery 35!", vars.AbilityMenuDescribsion3);

        // A player without Blood Manipulation at the same mastery keeps the base menu, with 4 in
        // slot 4.
        ServerPlayer other = world.otherPlayer("Other", false, false);
        HostWorld.vars(other).InnateMastery = 50;
        GoToInnateProcedure.execute(world.game.level, other);
        assertEquals(4.0, HostWorld.vars(other).MenuAbilitySlotId4);
    }

    @Test
    void innateDescriptionsOfTheBloodMovesAreTheMods() {
        HostWorld world = new HostWorld();
        ServerPlayer choso = world.otherPlayer("Choso", true, true);
        PlayerVariables vars = HostWorld.vars(choso);
        GoToInnateProcedure.execute(world.game.level, choso);
        // The second argument of AbilityReturnDescrisionProcedure.execute is the line number, so 1
        // reads the first line of each move.
        Map<Integer, String> firstLines = Map.of(0, "\u00a74Blood Manipulation\u00a7r: Forge blood into weapons.",
                89, "\u00a7cConvergence (Hold)\u00a7r: Draw out your blood and",
                90, "\u00a74Supernova\u00a7r: Detonate every blood orb and",
                92, "\u00a74Piercing Blood (Hold)\u00a7r: Compress and fire a");
        firstLines.forEach((ability, line) -> {
            vars.AbilityToBind = ability;
            assertEquals(line, AbilityReturnDescrisionProcedure.execute(choso, 1));
        });
        vars.AbilityToBind = 90;
        assertEquals("", AbilityReturnDescrisionProcedure.execute(choso, 3));
        assertEquals("Blood Manipulation ability 90, line 8", AbilityReturnDescrisionProcedure.execute(choso, 8));
        // Ability 91 has no mod description at all.
        vars.AbilityToBind = 91;
        assertEquals("Blood Manipulation ability 91, line 1", AbilityReturnDescrisionProcedure.execute(choso, 1));
        // With Menu set to another value, the mod text is not used even for 90.
        vars.AbilityToBind = 90;
        vars.Menu = "Shikigami";
        assertEquals("Blood Manipulation ability 90, line 1", AbilityReturnDescrisionProcedure.execute(choso, 1));
    }

    @Test
    void copiedSupernovaOfABloodUserBecomesConvergence() {
        HostWorld world = new HostWorld();
        ServerPlayer copier = world.otherPlayer("Yuta", false, false);
        ServerPlayer choso = world.otherPlayer("Choso", true, true);
        ServerPlayer other = world.otherPlayer("Other", false, false);
        HostWorld.vars(choso).AbilityToCast = 90;
        HostWorld.vars(other).AbilityToCast = 90;

        // CopyProcedure reads its target from RikaTargetUUID and copies the target's
        // AbilityToCast. From the blood user, 90 becomes 89; the same 90 from another player is
        // copied as is.
        HostWorld.vars(copier).RikaTargetUUID = choso.m_20149_();
        CopyProcedure.execute(world.game.level, copier);
        assertEquals(89.0, HostWorld.vars(copier).CopyId);
        HostWorld.vars(copier).RikaTargetUUID = other.m_20149_();
        CopyProcedure.execute(world.game.level, copier);
        assertEquals(90.0, HostWorld.vars(copier).CopyId);
    }

    @Test
    void rctGainOfAPaintedBloodUserIsScaledByItsVariant() {
        HostWorld world = new HostWorld();
        // The three multipliers scale the bar gain for RCTVarient 0, 1 and 2. With a base gain of
        // 10 from 40, variant 1 ends at 40 + 10 × 0.3 = 43.
        ChosoAdditionsBalance.apply(Map.of("rct.held_bar_gain_multiplier", 0.5, "rct.burst_bar_gain_multiplier", 0.3,
                "rct.giving_bar_gain_multiplier", 0.2), Map.of());
        ServerPlayer choso = world.otherPlayer("Choso", true, true);
        PlayerVariables vars = HostWorld.vars(choso);
        for (int variant = 0; variant <= 2; variant++) {
            vars.RCTVarient = variant;
            vars.RCTNumber = 40;
            RCTProcedure.execute(world.game.level, 0.5, 64, 0.5, choso);
            assertEquals(40 + 10 * new double[] { 0.5, 0.3, 0.2 }[variant], vars.RCTNumber, 1.0E-9);
        }

        // A blood user without the painting gets the unscaled gain of 10, so the scaling depends
        // on the Death Painting.
        ServerPlayer unpainted = world.otherPlayer("Unpainted", true, false);
        HostWorld.vars(unpainted).RCTNumber = 40;
        RCTProcedure.execute(world.game.level, 0.5, 64, 0.5, unpainted);
        assertEquals(50.0, HostWorld.vars(unpainted).RCTNumber);
    }
}
