/*
 * Covers the blood orb store of a Blood Manipulation user: orbs gained on melee hits, the armor
 * stands that show them around the player, their expiry, their clearing when eligibility is lost,
 * and the held Convergence cast (id 89) that turns cursed energy into orbs. Tests apply balance
 * keys before acting and read counts through BloodOrbManager.storedOrbs. Orb stands are found by
 * the owner's string UUID saved in their persistent data. The hold helper runs the base
 * held-ability tick once per game tick, the way a held key would.
 */
package com.evtenor.chosoadditions.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenor.chosoadditions.HostWorld;
import com.evtenor.chosoadditions.balance.ChosoAdditionsBalance;

import cursedfate.procedures.AbilityTicks6Procedure;

import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class BloodOrbsTest {
    /**
     * An arrow type built straight from its constructor with a 0.5 by 0.5 size, so a projectile
     * owned by the player can be spawned in the test level.
     */
    private static final EntityType<Projectile> ARROW = new EntityType<>("minecraft:arrow", Projectile::new, 0.5F, 0.5F);

    @Test
    void meleeHitsGainOrbsAfterTheCooldownUpToTheMaximum() {
        HostWorld world = new HostWorld();
        ServerPlayer player = HostWorld.bloodUser(world.localPlayer(), true);
        // A chance of 1.0 makes every eligible hit yield an orb, so the counts depend only on the
        // cooldown and the cap.
        balance(Map.of("melee_orbs.chance", 1.0, "orbs.max_count", 2.0));
        Mob mob = world.mob(2.5, 0.5);

        assertTrue(HostWorld.melee(player, mob, 5.0F));
        assertEquals(1, BloodOrbManager.storedOrbs(player));
        // Timeline: orb at tick 0, none at tick 20, a second at tick 40, so the cooldown is over
        // 20 and at most 40 ticks; at tick 81 the cap of 2 holds.
        world.game.tick(20);
        assertTrue(HostWorld.melee(player, mob, 5.0F));
        assertEquals(1, BloodOrbManager.storedOrbs(player), "not again before melee_orbs.cooldown_ticks");
        world.game.tick(20);
        HostWorld.melee(player, mob, 5.0F);
        assertEquals(2, BloodOrbManager.storedOrbs(player));
        world.game.tick(41);
        assertTrue(HostWorld.melee(player, mob, 5.0F));
        assertEquals(2, BloodOrbManager.storedOrbs(player), "never past orbs.max_count");
    }

    @Test
    void lowMasteryAndProjectileHitsGainNoOrbs() {
        HostWorld world = new HostWorld();
        ServerPlayer player = HostWorld.bloodUser(world.localPlayer(), true);
        // Cooldown 0 means any missing orb here comes from the hit's kind or the mastery, not from
        // timing.
        balance(Map.of("melee_orbs.chance", 1.0, "melee_orbs.cooldown_ticks", 0.0));
        Projectile arrow = ARROW.m_20615_(world.game.level);
        arrow.m_5602_(player);
        Mob mob = world.mob(2.5, 0.5);

        // Neither the player-owned arrow hit nor a projectile hit typed cursedfate:normal_damage
        // gives an orb, even though both deal damage.
        assertTrue(mob.m_6469_(mob.m_269291_().m_269418_(arrow, player), 5.0F));
        DamageSource shot = new DamageSource(world.game.level.m_9598_().m_175515_(Registries.f_268580_)
                .m_246971_(ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("cursedfate", "normal_damage"))), arrow, player);
        assertTrue(world.mob(-2.5, 0.5).m_6469_(shot, 5.0F), "a projectile dealing the base mod's normal damage");
        // With InnateMastery set to 34, even a plain melee hit gives no orb, so the count stays 0
        // after all three hits.
        HostWorld.vars(player).InnateMastery = 34;
        assertTrue(HostWorld.melee(player, world.mob(0.5, 2.5), 5.0F));
        assertEquals(0, BloodOrbManager.storedOrbs(player));
    }

    @Test
    void storedOrbsOrbitThePlayerAsMarkerStandsAndExpire() {
        HostWorld world = new HostWorld();
        ServerPlayer player = HostWorld.bloodUser(world.localPlayer(), true);
        balance(Map.of("melee_orbs.chance", 1.0, "orbs.lifetime_ticks", 60.0));
        HostWorld.melee(player, world.mob(2.5, 0.5), 5.0F);
        world.game.tick();

        List<ArmorStand> orbs = orbStands(world, player);
        assertEquals(1, orbs.size());
        assertTrue(orbs.get(0).m_31677_() && orbs.get(0).m_31666_(), "marker and small, set through the accessor");
        // After the move, the stand must come within 2 of a point 1.35 above the player's new
        // position one tick later.
        player.m_6034_(10.5, 64.0, -6.5);
        world.game.tick();
        assertTrue(orbs.get(0).m_20275_(10.5, 65.35, -6.5) < 2.0, "the orb follows the player");

        // With a lifetime of 60, the orb and its stand are both gone 60 ticks later.
        world.game.tick(60);
        assertEquals(0, BloodOrbManager.storedOrbs(player));
        assertTrue(orbStands(world, player).isEmpty());
    }

    @Test
    void losingEligibilityOrTheTechniqueClearsOrbsAndVisuals() {
        HostWorld world = new HostWorld();
        ServerPlayer player = HostWorld.bloodUser(world.localPlayer(), true);
        balance(Map.of("melee_orbs.chance", 1.0));
        Mob mob = world.mob(2.5, 0.5);
        HostWorld.melee(player, mob, 5.0F);
        world.game.tick();

        // Emptying the accessory slot ends eligibility; one tick later orbs and stands are cleared
        // together.
        HostWorld.vars(player).CursedAccessories = ItemStack.f_41583_;
        world.game.tick();
        assertEquals(0, BloodOrbManager.storedOrbs(player));
        assertTrue(orbStands(world, player).isEmpty());

        HostWorld.bloodUser(player, true);
        world.game.tick(20);
        HostWorld.melee(player, mob, 5.0F);
        world.game.tick();
        assertEquals(1, orbStands(world, player).size());
        // Switching to another technique clears orbs and stands the same way.
        HostWorld.vars(player).Technique = "Ten Shadows";
        world.game.tick();
        assertEquals(0, BloodOrbManager.storedOrbs(player));
        assertTrue(orbStands(world, player).isEmpty());
    }

    @Test
    void heldConvergenceDrainsEnergyIntoOrbsUpToItsCapsAndSetsTheCooldown() {
        HostWorld world = new HostWorld();
        ServerPlayer player = HostWorld.bloodUser(world.localPlayer(), true);
        HostWorld.vars(player).AbilityToCast = 89;

        // Starting from 1000 energy, 80 held ticks stop at 5 orbs and 750 energy, each cap ending
        // the drain, and then the cast cooldown of 5 is set.
        hold(world, player, 80);
        assertEquals(5, BloodOrbManager.storedOrbs(player), "orbs.convergence_max_orbs");
        assertEquals(750.0, HostWorld.vars(player).CursedEnegry, 1.0E-6, "orbs.convergence_ce_cap");
        assertEquals(5.0, HostWorld.vars(player).abilitycooldown1, "orbs.convergence_cast_cooldown");
    }

    @Test
    void aHitFromAnotherEntityInterruptsConvergence() {
        HostWorld world = new HostWorld();
        ServerPlayer player = HostWorld.bloodUser(world.localPlayer(), true);
        HostWorld.vars(player).AbilityToCast = 89;
        Mob mob = world.mob(2.5, 0.5);
        world.game.tick();

        hold(world, player, 20);
        assertEquals(2, BloodOrbManager.storedOrbs(player));
        // A 1-damage hit from the mob interrupts the hold, so 20 more held ticks change neither
        // the orb count nor the energy.
        player.m_6469_(player.m_269291_().m_269333_(mob), 1.0F);
        double energy = HostWorld.vars(player).CursedEnegry;
        hold(world, player, 20);
        assertEquals(2, BloodOrbManager.storedOrbs(player));
        assertEquals(energy, HostWorld.vars(player).CursedEnegry);
    }

    @Test
    void convergenceWithoutTheDeathPaintingIsBlockedWithAMessage() {
        HostWorld world = new HostWorld();
        // Made a blood user without the painting, so Convergence must be refused.
        ServerPlayer player = HostWorld.bloodUser(world.localPlayer(), false);

        // Energy, orbs and the AbilityTicks6 counter stay untouched because the base held tick is
        // skipped entirely.
        HostWorld.cast(player, 89);
        hold(world, player, 10);
        assertEquals(1000.0, HostWorld.vars(player).CursedEnegry);
        assertEquals(0, BloodOrbManager.storedOrbs(player));
        assertEquals(0.0, player.getPersistentData().m_128459_("AbilityTicks6"), "the base held tick is skipped");
        assertTrue(world.printed.contains("[action bar] Death Painting is required to use Convergence."), world.printed::toString);
        // Only one message over ten held ticks, so the refusal is not resent each tick.
        assertEquals(1, player.messages.size(), "the message is not repeated every held tick");
    }

    /** The base mod's held-ability tick while the key is down, with the game ticking on. */
    private static void hold(HostWorld world, ServerPlayer player, int ticks) {
        // Each pass calls the base procedure and then advances the game, so orb timers run between
        // held ticks.
        for (int i = 0; i < ticks; i++) {
            AbilityTicks6Procedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
            world.game.tick();
        }
    }

    private static List<ArmorStand> orbStands(HostWorld world, ServerPlayer player) {
        // The box is large enough to hold any position the tests use, and the filter keeps only
        // stands whose owner key matches this player's UUID string.
        return world.game.level.m_6443_(ArmorStand.class, new AABB(-3.0E7, -3.0E7, -3.0E7, 3.0E7, 3.0E7, 3.0E7),
                stand -> player.m_20149_().equals(stand.getPersistentData().m_128461_("ChosoBloodOrbOwner")));
    }

    private static void balance(Map<String, Double> values) {
        ChosoAdditionsBalance.apply(values, Map.of());
    }
}
