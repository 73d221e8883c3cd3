/*
 * Drives the Supernova ability through HostWorld casts and checks its cursed-energy cost, its
 * cooldown, its orb spending and its effect on mobs placed at set distances. Each test builds a
 * fresh HostWorld and turns the local player into a blood user. It sets a mode flag on the
 * player's variables (none, Chant, Flow or MaximumOutput), fills the orb store through gainOrbs,
 * then casts and advances the game by ticks. The Blood Rain tests read the spawned rain entities
 * through rainVisuals and the client-side rain list through BloodRainClientState.
 */
package com.evtenor.chosoadditions.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenor.chosoadditions.HostWorld;
import com.evtenor.chosoadditions.balance.ChosoAdditionsBalance;
import com.evtenor.chosoadditions.client.BloodRainClientState;

import cursedfate.init.CursedfateModEntities;
import cursedfate.init.CursedfateModMobEffects;
import cursedfate.network.CursedfateModVariables;

import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class SupernovaTest {
    @Test
    void supernovaDetonatesStoredOrbsAroundThePlayerAndDoesNothingWithoutOrbs() {
        HostWorld world = new HostWorld();
        ServerPlayer player = HostWorld.bloodUser(world.localPlayer(), true);
        CursedfateModVariables.PlayerVariables vars = HostWorld.vars(player);
        Mob near = world.mob(2.5, 0.5);
        Mob far = world.mob(8.5, 0.5);

        // With no stored orbs the cast does nothing: energy stays at 1000, the cooldown at 0 and
        // the near mob at 20.
        HostWorld.cast(player, 90);
        assertEquals(1000.0, vars.CursedEnegry);
        assertEquals(0.0, vars.abilitycooldown1);
        assertEquals(20.0F, near.m_21223_());

        // Three orbs, each from a melee hit on a mob at 20.5, 20.5, well outside the blast around
        // the player.
        gainOrbs(world, player, 3);
        HostWorld.cast(player, 90);
        // 1000 - 950 = 50 is the base cost; the message names the balance key it comes from.
        assertEquals(950.0, vars.CursedEnegry, "orbs.supernova_ce_base_cost");
        assertEquals(10.0, vars.abilitycooldown1, "orbs.supernova_explode_cooldown");
        assertEquals(0, BloodOrbManager.storedOrbs(player));
        // The mob 2 blocks from the player (held at x 0.5, as the Blood Rain test shows) is hurt,
        // stunned and pushed along +x, while the one 8 blocks off is untouched.
        assertTrue(near.m_21223_() < 20.0F);
        assertTrue(near.m_21023_(CursedfateModMobEffects.MOVEMENT_STUN.get()));
        assertTrue(near.m_20184_().f_82479_ > 0.0, "pushed away from the player");
        assertEquals(20.0F, far.m_21223_(), "outside orbs.explosion_radius");
    }

    @Test
    void chantSupernovaBindsTheTargetAlongTheLookAndStunsItAfterTheDelay() {
        HostWorld world = new HostWorld();
        ServerPlayer player = HostWorld.bloodUser(world.localPlayer(), true);
        // Chant aims along the look, here toward +z, where the target stands 8 blocks out; the mob
        // at x 8.5 is off that line.
        HostWorld.vars(player).Chant = true;
        Mob target = world.mob(0.5, 8.5);
        Mob aside = world.mob(8.5, 0.5);
        gainOrbs(world, player, 2);

        HostWorld.cast(player, 90);
        // Chant costs 75 (1000 to 925) and spends both orbs at once.
        assertEquals(925.0, HostWorld.vars(player).CursedEnegry, "orbs.chant_ce_cost");
        assertEquals(0, BloodOrbManager.storedOrbs(player));
        // Nine ticks leave the target untouched and the tenth lands the hit, so the delay is 10
        // ticks after the cast.
        world.game.tick(9);
        assertEquals(20.0F, target.m_21223_());
        world.game.tick();
        // Worked value: 4 + 1.5 x 2 = 7 damage, taking 20 to 13.
        assertEquals(13.0F, target.m_21223_(), 1.0E-4F, "base 4 + 1.5 per orb for 2 orbs");
        // Two orbs give a 20-tick stun.
        assertEquals(20, target.m_21124_(CursedfateModMobEffects.MOVEMENT_STUN.get()).m_19557_(), "orbs.chant_stun_ticks_per_orb");
        assertEquals(20.0F, aside.m_21223_());
    }

    @Test
    void chantSupernovaDetonatesAnOwnedSlicingGroundOrbInstead() {
        HostWorld world = new HostWorld();
        ServerPlayer player = HostWorld.bloodUser(world.localPlayer(), true);
        HostWorld.vars(player).Chant = true;
        Mob target = world.mob(0.5, 8.5);
        Mob byTheOrb = world.mob(-10.5, 0.5);
        // An entity of the slicing VFX type, 9 blocks out on -x and tagged with the player's UUID
        // under PlayerUUID, counts as the player's own; byTheOrb stands 2 blocks beyond it.
        Entity slicing = CursedfateModEntities.VFX_SLICING_EXPORSISM.get().m_20615_(world.game.level);
        slicing.m_7678_(-8.5, 64.0, 0.5, 0.0F, 0.0F);
        slicing.getPersistentData().m_128359_("PlayerUUID", player.m_20149_());
        world.game.level.m_7967_(slicing);
        gainOrbs(world, player, 2);

        // With an owned slicing orb in the level the chant detonates there instead: the mob near
        // it is hurt and stunned, the slicing entity is removed, and the target on the look line
        // is still untouched after 20 ticks.
        HostWorld.cast(player, 90);
        assertTrue(byTheOrb.m_21223_() < 20.0F);
        assertTrue(byTheOrb.m_21023_(CursedfateModMobEffects.MOVEMENT_STUN.get()));
        assertTrue(slicing.m_213877_());
        world.game.tick(20);
        assertEquals(20.0F, target.m_21223_());
    }

    @Test
    void flowSupernovaSpendsAnOrbToHealOnlyBelowFullHealth() {
        HostWorld world = new HostWorld();
        ServerPlayer player = HostWorld.bloodUser(world.localPlayer(), true);
        CursedfateModVariables.PlayerVariables vars = HostWorld.vars(player);
        vars.Flow = true;
        // Energy starts below 1000 here so that the refund can show.
        vars.CursedEnegry = 900;
        gainOrbs(world, player, 1);

        // At full health the Flow cast does nothing: the orb and the energy both stay.
        HostWorld.cast(player, 90);
        assertEquals(1, BloodOrbManager.storedOrbs(player));
        assertEquals(900.0, vars.CursedEnegry);
        // From 10 health the cast spends the orb, heals 4 (10 to 14) and returns 25 energy (900 to
        // 925).
        player.m_21153_(10.0F);
        HostWorld.cast(player, 90);
        assertEquals(0, BloodOrbManager.storedOrbs(player));
        assertEquals(14.0F, player.m_21223_(), "flow_three.heal_amount");
        assertEquals(925.0, vars.CursedEnegry, "flow_three.ce_refund");
    }

    @Test
    void bloodRainPaysLocksTheCasterAndRainsUntilItsVisualExpires() {
        HostWorld world = new HostWorld();
        ServerPlayer player = HostWorld.bloodUser(world.localPlayer(), true);
        HostWorld.vars(player).MaximumOutput = true;
        Mob mob = world.mob(8.5, 0.5);
        world.game.tick();

        // Maximum output turns the cast into Blood Rain, which costs 100 here (1000 to 900), sets
        // a cooldown of 30 and spawns one rain entity with no stored orbs at all.
        HostWorld.cast(player, 90);
        assertEquals(900.0, HostWorld.vars(player).CursedEnegry, "(output / 2 + 25) x orbs.blood_rain_ce_cost_multiplier");
        assertEquals(30.0, HostWorld.vars(player).abilitycooldown1);
        assertEquals(1, rainVisuals(world).size());
        // After the player is moved to x 4.5, one tick puts it back at 0.5: the cast lock pins the
        // caster and applies ABILITY_DISABLE.
        player.m_6034_(4.5, 64.0, 0.5);
        world.game.tick();
        assertEquals(0.5, player.m_20185_(), "held in place for the cast lock");
        assertTrue(player.m_21023_(CursedfateModMobEffects.ABILITY_DISABLE.get()));
        // The client-side list holds the same rain, with radius 10.
        List<BloodRainClientState.Rain> rains = BloodRainClientState.active();
        assertEquals(1, rains.size());
        assertEquals(10.0, rains.get(0).radius());

        // Timeline after the cast: at 5 ticks the mob 8 blocks away is still dry, by 45 it carries
        // the BloodRainWet tag, at 295 the rain entity remains, and at 445, past 400 + 40, it is
        // gone.
        world.game.tick(4);
        assertFalse(mob.getPersistentData().m_128441_("BloodRainWet"), "the rain is still winding up");
        world.game.tick(40);
        assertTrue(mob.getPersistentData().m_128441_("BloodRainWet"), "orbs.rain_radius, past the base mod's 6");
        world.game.tick(250);
        assertEquals(1, rainVisuals(world).size(), "kept past the base mod's 200 ticks");
        world.game.tick(150);
        assertTrue(rainVisuals(world).isEmpty(), "removed once its 400 + 40 ticks are up");
    }

    @Test
    void theRainCountsAsOrbsOnlyWhileTheOwnerStandsInIt() {
        HostWorld world = new HostWorld();
        ServerPlayer player = HostWorld.bloodUser(world.localPlayer(), true);
        CursedfateModVariables.PlayerVariables vars = HostWorld.vars(player);
        vars.MaximumOutput = true;
        world.game.tick();
        HostWorld.cast(player, 90);
        // 45 ticks take the rain past its windup; maximum output is then switched off, so the
        // later casts are plain Supernova with no stored orbs.
        world.game.tick(45);
        vars.MaximumOutput = false;
        Mob mob = world.mob(2.5, 0.5);

        // At x 14.5 the player is 14 blocks from where it cast the rain, outside radius 10, so the
        // cast finds no orbs and costs nothing.
        player.m_6034_(14.5, 64.0, 0.5);
        HostWorld.cast(player, 90);
        assertEquals(900.0, vars.CursedEnegry);
        // Back at the cast point the rain stands in for orbs: the cast costs 50, as in the first
        // test, and the mob 2 blocks away is hurt.
        player.m_6034_(0.5, 64.0, 0.5);
        HostWorld.cast(player, 90);
        assertEquals(850.0, vars.CursedEnegry);
        assertTrue(mob.m_21223_() < 20.0F, "orbs.rain_value orbs detonate at the rain");
    }

    @Test
    void bloodRainFiresExplosionPulsesAfterTheWindupOnlyWhenTheOrbCostIsMet() {
        HostWorld world = new HostWorld();
        ServerPlayer player = HostWorld.bloodUser(world.localPlayer(), true);
        HostWorld.vars(player).MaximumOutput = true;
        Mob mob = world.mob(3.5, 0.5);
        gainOrbs(world, player, 2);

        // With only 2 orbs the rain fires no pulses: after 60 ticks the mob 3 blocks away is
        // unhurt and both orbs are kept.
        HostWorld.cast(player, 90);
        world.game.tick(60);
        assertEquals(20.0F, mob.m_21223_());
        assertEquals(2, BloodOrbManager.storedOrbs(player));

        // A third orb meets the cost, and the second cast spends all three.
        gainOrbs(world, player, 1);
        HostWorld.cast(player, 90);
        assertEquals(0, BloodOrbManager.storedOrbs(player), "orbs.rain_explosion_orb_cost");
        // The first pulse lands on the 40th tick after the cast, and another within the next 10
        // ticks.
        world.game.tick(39);
        assertEquals(20.0F, mob.m_21223_());
        world.game.tick();
        float afterFirst = mob.m_21223_();
        assertTrue(afterFirst < 20.0F);
        world.game.tick(10);
        assertTrue(mob.m_21223_() < afterFirst, "the next pulse");
    }

    /** Melee hits on fresh mobs far off, each winning an orb. */
    static void gainOrbs(HostWorld world, ServerPlayer player, int orbs) {
        // Chance 1.0 and cooldown 0 make every hit give an orb, even for back-to-back hits with no
        // ticks between them.
        ChosoAdditionsBalance.apply(Map.of("melee_orbs.chance", 1.0, "melee_orbs.cooldown_ticks", 0.0), Map.of());
        for (int i = 0; i < orbs; i++) {
            HostWorld.melee(player, world.mob(20.5, 20.5), 5.0F);
        }
    }

    /**
     * A box of plus or minus 3e7 on each axis takes in every rain entity in the level; the filter
     * keeps only the blood rain type.
     */
    private static List<Entity> rainVisuals(HostWorld world) {
        return world.game.level.m_6443_(Entity.class, new AABB(-3.0E7, -3.0E7, -3.0E7, 3.0E7, 3.0E7, 3.0E7),
                entity -> entity.m_6095_() == CursedfateModEntities.VFX_BLOOD_RAIN.get());
    }
}
