/*
 * Checks how stored blood orbs change two base-mod techniques cast by id. Cast 87 spends orbs
 * against the BloodMeteoriteNum counter in the player's persistent data, and cast 88 loses
 * cooldown per orb and refunds energy on each maximum-output tick run through the base procedure.
 * Orbs come from SupernovaTest.gainOrbs, and refund rates are changed through the balance
 * registry.
 */
package com.evtenor.chosoadditions.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evtenor.chosoadditions.HostWorld;
import com.evtenor.chosoadditions.balance.ChosoAdditionsBalance;

import cursedfate.network.CursedfateModVariables;
import cursedfate.procedures.SlicingExporsimMaxOutputProcedure;

import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class BloodMeteorSlicingTest {
    @Test
    void bloodMeteorSpendsStoredOrbsToResetItsCharges() {
        HostWorld world = new HostWorld();
        ServerPlayer player = HostWorld.bloodUser(world.localPlayer(), true);
        player.getPersistentData().m_128347_("BloodMeteoriteNum", 3.0);
        SupernovaTest.gainOrbs(world, player, 1);

        // With one orb, fewer than the charge cost, the counter stays at 3 and the orb is kept.
        HostWorld.cast(player, 87);
        assertEquals(3.0, player.getPersistentData().m_128459_("BloodMeteoriteNum"), "fewer than meteor.orb_charge_cost orbs");
        assertEquals(1, BloodOrbManager.storedOrbs(player));
        SupernovaTest.gainOrbs(world, player, 2);
        HostWorld.cast(player, 87);
        // With three orbs the counter goes from 3 to 1 and two orbs are spent, leaving one.
        assertEquals(1.0, player.getPersistentData().m_128459_("BloodMeteoriteNum"));
        assertEquals(1, BloodOrbManager.storedOrbs(player));
        assertEquals(900.0, HostWorld.vars(player).CursedEnegry, "the base cast still runs");
    }

    @Test
    void slicingExorcismLosesCooldownAndRefundsEnergyPerOrb() {
        HostWorld world = new HostWorld();
        ServerPlayer player = HostWorld.bloodUser(world.localPlayer(), true);
        CursedfateModVariables.PlayerVariables vars = HostWorld.vars(player);
        SupernovaTest.gainOrbs(world, player, 3);

        HostWorld.cast(player, 88);
        // Three orbs at 0.5 each take 1.5 off a cooldown of 5, giving 3.5.
        assertEquals(5.0 - 3 * 0.5, vars.abilitycooldown1, 1.0E-9, "slicing.cooldown_reduction_per_orb");
        vars.CursedEnegry = 40;
        vars.abilitycooldown1 = 5;
        // With only 40 energy the cast spends nothing, so the cooldown is left at the 5 set above.
        HostWorld.cast(player, 88);
        assertEquals(5.0, vars.abilitycooldown1, "a cast that spent no CE");

        vars.MaximumOutput = true;
        vars.CursedEnegry = 500;
        maxOutputTick(player);
        // One tick costs 5 and refunds 3 orbs × 3.0 = 9, so 500 becomes 504; at a discount of 10
        // the refund would be 30 but is held to 25, giving 504 − 5 + 25 = 524.
        assertEquals(500.0 - 5 + 3 * 3.0, vars.CursedEnegry, 1.0E-9, "slicing.flow_ce_discount_per_orb");
        ChosoAdditionsBalance.apply(Map.of("slicing.flow_ce_discount_per_orb", 10.0), Map.of());
        maxOutputTick(player);
        assertEquals(504.0 - 5 + 25, vars.CursedEnegry, 1.0E-9, "at most 25 a tick");
    }

    /**
     * Runs the base maximum-output tick once at the player's position, without ticking the game.
     */
    private static void maxOutputTick(ServerPlayer player) {
        SlicingExporsimMaxOutputProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
    }
}
