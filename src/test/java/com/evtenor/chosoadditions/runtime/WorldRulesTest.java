/*
 * Checks how blood powers meet water, splash potions, other entities and server events, with
 * players made through HostWorld.otherPlayer. Helpers put water in a player's block and the block
 * above, post a Forge ProjectileImpactEvent for a thrown splash potion, and collect the entities
 * that ChosoBloodManipulationController counts as managed visuals. Another helper sets up an
 * active Blood Rain by casting at maximum output with three orbs. The tests then read orb counts,
 * cursed energy, persistent tags, the client rain list and the managed visuals across ticks, a
 * dimension change and a server stop.
 */
package com.evtenor.chosoadditions.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenor.chosoadditions.HostWorld;
import com.evtenor.chosoadditions.balance.ChosoAdditionsBalance;
import com.evtenor.chosoadditions.client.BloodRainClientState;

import cursedfate.entity.VfxEntity;
import cursedfate.init.CursedfateModEntities;
import cursedfate.procedures.PiercingBloodStartProcedure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.ProjectileImpactEvent;

import org.junit.jupiter.api.Test;

class WorldRulesTest {
    /**
     * A potion entity type built here, sized 0.25 by 0.25, so that waterSplash can spawn thrown
     * potions.
     */
    private static final EntityType<ThrownPotion> POTION = new EntityType<>("minecraft:potion", ThrownPotion::new, 0.25F, 0.25F);

    /** Water at the player's feet and eyes. */
    private static void flood(ServerPlayer player) {
        BlockPos feet = player.m_20183_();
        player.m_9236_().m_7731_(feet, BlockState.WATER, 3);
        player.m_9236_().m_7731_(feet.m_7494_(), BlockState.WATER, 3);
    }

    /** The game's projectile impact; true when it goes on (not cancelled). */
    private static boolean impact(ThrownPotion projectile, HitResult hit) {
        return !MinecraftForge.EVENT_BUS.post(new ProjectileImpactEvent(projectile, hit));
    }

    private static ThrownPotion waterSplash(HostWorld world, double x, double z) {
        ThrownPotion potion = POTION.m_20615_(world.game.level);
        potion.m_37446_(PotionUtils.m_43549_(new ItemStack(Items.f_42739_), Potions.f_43599_));
        // Height 64 matches the y the tests move players to, so x and z alone set the distances.
        potion.m_7678_(x, 64.0, z, 0.0F, 0.0F);
        world.game.level.m_7967_(potion);
        return potion;
    }

    private static List<Entity> managedVisuals(ServerLevel level) {
        List<Entity> visuals = new ArrayList<>();
        // Walks every entity in the level rather than one area, so visuals anywhere are counted.
        level.m_8583_().forEach(entity -> {
            if (ChosoBloodManipulationController.isManagedVisual(entity)) {
                visuals.add(entity);
            }
        });
        return visuals;
    }

    /** Blood Rain by a player already in play: Supernova at maximum output with orbs, then the cast lock passes. */
    private static void bloodRain(HostWorld world, ServerPlayer player) {
        world.game.tick();
        BloodOrbManager.addOrbs(player, 3);
        // MaximumOutput is on only for this cast, so the test's later casts are not Blood Rain
        // again.
        HostWorld.vars(player).MaximumOutput = true;
        HostWorld.cast(player, 90);
        HostWorld.vars(player).MaximumOutput = false;
        world.game.tick(31);
    }

    @Test
    void underwaterBloodUserLosesOrbsAndCannotUseBloodMoves() {
        HostWorld world = new HostWorld();
        ServerPlayer choso = world.otherPlayer("Choso", true, true);
        BloodOrbManager.addOrbs(choso, 3);
        // Water at feet and eyes clears all 3 stored orbs on the next tick.
        flood(choso);
        world.game.tick();
        assertEquals(0, BloodOrbManager.storedOrbs(choso));

        // Underwater the cast costs nothing (energy stays at 1000), and the Piercing Blood start
        // procedure leaves the PiercingBlood tag false.
        HostWorld.cast(choso, 88);
        assertEquals(1000.0, HostWorld.vars(choso).CursedEnegry);
        PiercingBloodStartProcedure.execute(world.game.level, choso.m_20185_(), choso.m_20186_(), choso.m_20189_(), choso);
        assertFalse(choso.getPersistentData().m_128471_("PiercingBlood"));
    }

    @Test
    void ownActiveRainSuppressesTheWaterCounterOnlyWhenSwitchedOn() {
        HostWorld world = new HostWorld();
        ServerPlayer choso = world.otherPlayer("Choso", true, true);
        // The player's own active rain keeps the 2 orbs through a tick in water and lets a cast
        // spend energy; energy is read after the rain so that only this cast's cost is compared.
        bloodRain(world, choso);
        BloodOrbManager.addOrbs(choso, 2);
        flood(choso);
        world.game.tick();
        assertEquals(2, BloodOrbManager.storedOrbs(choso));
        double ce = HostWorld.vars(choso).CursedEnegry;
        HostWorld.cast(choso, 88);
        assertTrue(HostWorld.vars(choso).CursedEnegry < ce);

        // Setting water.rain_suppresses_water_counter to 0 switches that off, and the next tick in
        // water clears the orbs even with the rain still active.
        ChosoAdditionsBalance.apply(Map.of("water.rain_suppresses_water_counter", 0.0), Map.of());
        world.game.tick();
        assertEquals(0, BloodOrbManager.storedOrbs(choso));
    }

    @Test
    void waterSplashClearsOrbsOfPlayersInItsRadius() {
        HostWorld world = new HostWorld();
        ServerPlayer choso = world.otherPlayer("Choso", true, true);
        ServerPlayer far = world.otherPlayer("Far", true, true);
        // Far stands at x 10.5, 7.5 blocks from the splash at x 3.0.
        far.m_6034_(10.5, 64.0, 0.5);
        BloodOrbManager.addOrbs(choso, 3);
        BloodOrbManager.addOrbs(far, 3);
        Mob mob = world.mob(3.0, 0.5);
        // The splash hits a mob and is not cancelled; it clears Choso's orbs but not Far's, so
        // only players within its radius lose them.
        assertTrue(impact(waterSplash(world, 3.0, 0.5), new EntityHitResult(mob)));
        assertEquals(0, BloodOrbManager.storedOrbs(choso));
        assertEquals(3, BloodOrbManager.storedOrbs(far));
    }

    @Test
    void orbVisualsTakeAndDealNoDamageAndStayOutOfImpactsAndSaves() {
        HostWorld world = new HostWorld();
        ServerPlayer choso = world.otherPlayer("Choso", true, true);
        BloodOrbManager.addOrbs(choso, 2);
        world.game.tick();
        // Two orbs give two managed visuals after one tick.
        List<Entity> visuals = managedVisuals(world.game.level);
        assertEquals(2, visuals.size());
        LivingEntity visual = (LivingEntity) visuals.get(0);

        Mob mob = world.mob(3, 3);
        // Damage with the visual as its source is refused, and the mob stays at 20.
        assertFalse(mob.m_6469_(mob.m_269291_().m_269333_(visual), 4.0F));
        assertEquals(20.0F, mob.m_21223_());
        visual.m_20331_(false); // as a source that bypasses invulnerability would reach it
        // Even with invulnerability off, a melee hit on the visual fails, and a splash that hits
        // it is cancelled.
        assertFalse(HostWorld.melee(choso, visual, 4.0F));
        assertFalse(impact(waterSplash(world, 8.0, 8.0), new EntityHitResult(visual)));

        // A black flash whose BlackFlashUUID names the visual gets the owning player's UUID
        // instead once it is added to the level.
        VfxEntity flash = CursedfateModEntities.VFX_BLACK_FLASH.get().m_20615_(world.game.level);
        flash.getPersistentData().m_128359_("BlackFlashUUID", visual.m_20149_());
        world.game.level.m_7967_(flash);
        assertEquals(choso.m_20149_(), flash.getPersistentData().m_128461_("BlackFlashUUID"));

        // Once removed, the visual cannot be added back to the level.
        world.game.level.removeEntity(visual);
        assertFalse(world.game.level.addEntity(visual, true));
    }

    @Test
    void rainFieldsReachJoiningPlayersAndLeaveWithADimensionChangeAndVisualsWithTheServer() {
        HostWorld world = new HostWorld();
        ServerPlayer choso = world.otherPlayer("Choso", true, true);
        bloodRain(world, choso);
        // A player joining after the rain started sees it: after one tick the client list holds
        // the one rain.
        world.localPlayer();
        world.game.tick();
        assertEquals(1, BloodRainClientState.active().size());

        BloodOrbManager.addOrbs(choso, 2);
        world.game.tick();
        // The two orb visuals plus at least one more are managed in the overworld.
        assertTrue(managedVisuals(world.game.level).size() >= 3);
        ResourceKey<Level> nether = ResourceKey.m_135785_(ResourceKey.m_135788_(new ResourceLocation("dimension")), new ResourceLocation("the_nether"));
        // After Choso changes dimension and a tick passes, the client rain list and the overworld
        // visuals are empty, while the two orb visuals follow into the nether.
        ServerLevel netherLevel = world.game.changeDimension(choso, nether);
        world.game.tick();
        assertEquals(List.of(), BloodRainClientState.active());
        assertEquals(List.of(), managedVisuals(world.game.level));
        assertEquals(2, managedVisuals(netherLevel).size());

        // Stopping the server removes the remaining visuals as well.
        world.game.stop();
        assertEquals(List.of(), managedVisuals(netherLevel));
    }
}
