/*
 * Tests the Piercing Blood charge-and-release technique through the base start and stop
 * procedures: short feints, an interrupt lock, an orb-buffed release at maximum output, and the
 * secret slashes a chanted Flowing Red Scale (cast 91) grants inside the feint window. It also
 * checks the effects that Flowing Red Scale keeps up while maximum output is on. Every test starts
 * from the fields: a fresh world, a painted blood user and that user's variables. press and
 * release call the procedures, charging reads the PiercingBlood flag, and PiercingBloodFired
 * records the charge the base release fired.
 */
package com.evtenor.chosoadditions.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenor.chosoadditions.HostWorld;
import com.evtenor.chosoadditions.balance.ChosoAdditionsBalance;

import cursedfate.init.CursedfateModMobEffects;
import cursedfate.network.CursedfateModVariables;
import cursedfate.procedures.PiercingBloodStartProcedure;
import cursedfate.procedures.PiercingBloodStopProcedure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;

import org.junit.jupiter.api.Test;

class PiercingBloodTest {
    private final HostWorld world = new HostWorld();
    /**
     * Field initialisers run in order, so the world exists before the player and the player before
     * its variables; JUnit makes a new instance per test, so no state carries over.
     */
    private final ServerPlayer player = HostWorld.bloodUser(world.localPlayer(), true);
    private final CursedfateModVariables.PlayerVariables vars = HostWorld.vars(player);

    @Test
    void aShortChargeIsAFeintThatRefundsCeAndAHitWhileChargingLocksPiercingBlood() {
        // Releasing after 5 ticks is a feint: energy goes from 500 to 510, the feint cooldown is
        // set, and the base release leaves no PiercingBloodFired key.
        vars.CursedEnegry = 500;
        press();
        world.game.tick(5);
        release();
        assertEquals(510.0, vars.CursedEnegry, 1.0E-9);
        assertEquals(ChosoAdditionsBalance.get("pb.feint_cooldown"), vars.abilitycooldown1);
        assertFalse(player.getPersistentData().m_128441_("PiercingBloodFired"));
        // Pressing right after a feint does not charge; after 15 more ticks it does.
        press();
        assertFalse(charging());
        world.game.tick(15);
        press();
        assertTrue(charging());

        Mob mob = world.mob(2.0, 0.5);
        world.game.tick(3);
        // A hit from the mob while charging ends the charge and zeroes PiercingBloodNum; pressing
        // after exactly interrupt_lock_ticks is still refused, and one tick later it charges.
        player.m_6469_(player.m_269291_().m_269333_(mob), 1.0F);
        assertFalse(charging());
        assertEquals(0.0, player.getPersistentData().m_128459_("PiercingBloodNum"));
        world.game.tick(ChosoAdditionsBalance.getInt("pb.interrupt_lock_ticks"));
        press();
        assertFalse(charging());
        world.game.tick(1);
        press();
        assertTrue(charging());
    }

    @Test
    void aBuffedReleaseAtMaximumOutputPaysCeAndOrbsAndPiercesTheLookLineInPulses() {
        // The string map is null, so only numeric keys are applied.
        ChosoAdditionsBalance.apply(Map.of("pb.buffed_damage", 15.0), null);
        vars.MaximumOutput = true;
        BloodOrbManager.addOrbs(player, 2);
        // Near and far lie on the look line inside its reach, outOfRange lies beyond it, and aside
        // is 8 blocks off the line.
        Mob near = world.mob(0.5, 6.0);
        Mob far = world.mob(0.5, 20.0);
        Mob outOfRange = world.mob(0.5, 28.0);
        Mob aside = world.mob(8.0, 6.0);
        press();
        world.game.tick(25);
        release();
        // (40 - 25) missing ticks at 0.5 CE each, plus the 10 CE release cost
        assertEquals(1000.0 - 17.5, vars.CursedEnegry, 1.0E-9);
        assertEquals(0, BloodOrbManager.storedOrbs(player));
        assertEquals(ChosoAdditionsBalance.get("pb.buffed_cooldown"), vars.abilitycooldown1);
        assertFalse(player.getPersistentData().m_128441_("PiercingBloodFired"));
        world.game.tick(2);
        // The damage lands in pulses: 5 within 2 ticks and 15 in all by 12 ticks, the
        // buffed_damage; mobs off the line or out of range keep 20.
        assertEquals(15.0F, near.m_21223_());
        assertEquals(15.0F, far.m_21223_());
        world.game.tick(10);
        assertEquals(5.0F, near.m_21223_());
        assertEquals(5.0F, far.m_21223_());
        assertEquals(20.0F, outOfRange.m_21223_());
        assertEquals(20.0F, aside.m_21223_());
    }

    @Test
    void aBuffedReleaseNeedsOrbsMaximumOutputAndChargeOrTheBaseReleaseRuns() {
        BloodOrbManager.addOrbs(player, 1);
        Mob near = world.mob(0.5, 6.0);
        vars.MaximumOutput = true;
        // Each base release fires the full charge: one orb at maximum output gives 25, two orbs
        // without maximum output gives 25, and two orbs with only 15 ticks of charge gives 15.
        // None of these spends orbs or energy, and the near mob is still at 20 afterwards.
        assertEquals(25.0, chargeAndRelease(25));
        vars.MaximumOutput = false;
        BloodOrbManager.addOrbs(player, 1);
        assertEquals(25.0, chargeAndRelease(25));
        vars.MaximumOutput = true;
        assertEquals(15.0, chargeAndRelease(15));
        assertEquals(2, BloodOrbManager.storedOrbs(player));
        assertEquals(1000.0, vars.CursedEnegry);
        world.game.tick(20);
        assertEquals(20.0F, near.m_21223_());
    }

    @Test
    void chantedFlowingRedScaleInTheFeintWindowGrantsSlashesThatHitTheNearestTarget() {
        // A chanted cast of 91 inside the window after a 3-tick feint turns on maximum output and
        // spends 3 of the 4 orbs; 15 ticks later there are 3 indicator stands.
        vars.Chant = true;
        BloodOrbManager.addOrbs(player, 4);
        press();
        world.game.tick(3);
        release();
        HostWorld.cast(player, 91);
        assertTrue(vars.MaximumOutput);
        assertEquals(1, BloodOrbManager.storedOrbs(player));
        world.game.tick(15);
        assertEquals(3, indicators().size());

        Mob near = world.mob(0.5, 5.0);
        Mob far = world.mob(0.5, 10.0);
        List<String> commands = world.game.server.m_129892_().history;
        // Each press now does not charge; releasing sets the slash cooldown, and the third uses
        // final_pb_cooldown. Seven ticks later near still shows the damage of the earlier slashes
        // only, and one tick on, the slash has landed with its stun and one indicator is gone.
        for (int slash = 1; slash <= 3; slash++) {
            press();
            assertFalse(charging());
            release();
            assertEquals(slash == 3 ? ChosoAdditionsBalance.get("secret_slash.final_pb_cooldown")
                    : ChosoAdditionsBalance.get("secret_slash.cooldown"), vars.abilitycooldown1);
            world.game.tick(7);
            assertEquals(20.0F - 20.0F / 3.0F * (slash - 1), near.m_21223_(), 1.0E-4F);
            world.game.tick(1);
            assertNotNull(near.m_21124_(CursedfateModMobEffects.MOVEMENT_STUN.get()));
            assertEquals(3 - slash, indicators().size());
        }
        // each slash deals 20 / 2 * 2.0 shared over 3 charges
        assertEquals(0.0F, near.m_21223_(), 1.0E-4F);
        assertEquals(20.0F, far.m_21223_());
        // The saw effect is started by a command line that the dispatcher's history records.
        assertTrue(commands.contains("photon fx photon:choso_secret_blood_saw entity @s 0 0 0 0 0 0 1.0 1.0 1.0 0 false false look"));
        // With all three slashes used, pressing charges normally again.
        press();
        assertTrue(charging());
    }

    @Test
    void onlyAChantedCastInsideTheWindowWithEnoughOrbsGrantsSlashesAndEndingMaximumOutputDropsThem() {
        // With only 2 orbs the chanted cast grants nothing and keeps the orbs; unchanted with 3 it
        // grants nothing either.
        BloodOrbManager.addOrbs(player, 2);
        vars.Chant = true;
        feintAndCast91();
        assertEquals(2, BloodOrbManager.storedOrbs(player));
        BloodOrbManager.addOrbs(player, 1);
        vars.Chant = false;
        feintAndCast91();
        vars.Chant = true;
        feint();
        // Casting one tick after the feint window has closed, the orbs stay at 3 and no indicators
        // appear.
        world.game.tick(ChosoAdditionsBalance.getInt("secret_slash.feint_window_ticks") + 1);
        vars.MaximumOutput = false;
        HostWorld.cast(player, 91);
        assertEquals(3, BloodOrbManager.storedOrbs(player));
        assertTrue(indicators().isEmpty());

        // Inside the window, chanted, with 3 orbs: all are spent and 3 indicators appear; casting
        // 91 again ends maximum output and removes them, and after 15 ticks pressing charges.
        feintAndCast91();
        assertEquals(0, BloodOrbManager.storedOrbs(player));
        assertEquals(3, indicators().size());
        HostWorld.cast(player, 91);
        assertFalse(vars.MaximumOutput);
        assertTrue(indicators().isEmpty());
        world.game.tick(15);
        press();
        assertTrue(charging());
    }

    @Test
    void flowingRedScaleKeepsTheConfiguredEffectsOnlyWhileAtMaximumOutput() {
        // The numeric map is null; "speed 2" gives amplifier 1 and a bare "strength" gives
        // amplifier 0, so the number is a level with amplifier = level − 1.
        ChosoAdditionsBalance.apply(null, Map.of("frs.effects", "minecraft:speed 2; minecraft:strength"));
        HostWorld.cast(player, 91);
        world.game.tick(1);
        assertEquals(1, player.m_21124_(MobEffects.f_19596_).m_19564_());
        assertEquals(0, player.m_21124_(MobEffects.f_19600_).m_19564_());
        // A stronger strength from elsewhere stays at amplifier 2 while the field's speed keeps
        // being refreshed above 40 ticks.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 1000, 2));
        world.game.tick(400);
        assertTrue(player.m_21124_(MobEffects.f_19596_).m_19557_() > 40);
        assertEquals(2, player.m_21124_(MobEffects.f_19600_).m_19564_());
        // Recasting ends maximum output: speed is removed, while the outside strength is kept.
        HostWorld.cast(player, 91);
        world.game.tick(1);
        assertNull(player.m_21124_(MobEffects.f_19596_));
        assertEquals(2, player.m_21124_(MobEffects.f_19600_).m_19564_());
    }

    /** A feint once the previous one has reset. */
    private void feint() {
        world.game.tick(15);
        press();
        world.game.tick(3);
        release();
    }

    /** A feint, then Flowing Red Scale cast from below maximum output. */
    private void feintAndCast91() {
        feint();
        // Maximum output is cleared first so the cast of 91 switches it on rather than off.
        vars.MaximumOutput = false;
        HostWorld.cast(player, 91);
    }

    /** Charges for the given ticks and releases; gives the charge the base release fired, if it ran. */
    private double chargeAndRelease(int ticks) {
        press();
        world.game.tick(ticks);
        // Cleared before the release, so the value read afterwards can only come from this
        // release.
        player.getPersistentData().m_128473_("PiercingBloodFired");
        release();
        return player.getPersistentData().m_128459_("PiercingBloodFired");
    }
    private boolean charging() {
        return player.getPersistentData().m_128471_("PiercingBlood");
    }

    private void press() {
        PiercingBloodStartProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
    }

    private void release() {
        PiercingBloodStopProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
    }

    private List<Entity> indicators() {
        List<Entity> stands = new ArrayList<>();
        // Walks every entity in the level and keeps armor stands carrying the indicator flag,
        // which the m_213877_ check also lets through.
        world.game.level.m_8583_().forEach(entity -> {
            if (entity instanceof ArmorStand && !entity.m_213877_()
                    && entity.getPersistentData().m_128471_("ChosoSecretBloodSawIndicator")) {
                stands.add(entity);
            }
        });
        return stands;
    }
}
