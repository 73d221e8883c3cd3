/*
 * Tests the Blood Toxin effect that a painted Blood Manipulation user applies on melee hits: when
 * it lands, how it stacks over time, its damage and slowdown, and when it is taken away as its
 * source player loses the painting, respawns, logs out or the server stops. Each test builds a
 * fresh HostWorld and applies balance keys first, so the asserted numbers follow from those
 * values. The toxin helper looks up the effect on an entity and gives null when there is none,
 * which most assertions rely on.
 */
package com.evtenor.chosoadditions.potion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.evtenor.chosoadditions.HostWorld;
import com.evtenor.chosoadditions.balance.ChosoAdditionsBalance;
import com.evtenor.chosoadditions.init.ChosoAdditionsMobEffects;

import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class BloodToxinTest {
    private static MobEffectInstance toxin(LivingEntity entity) {
        return entity.m_21124_(ChosoAdditionsMobEffects.BLOOD_TOXIN.get());
    }

    /**
     * Applies only numeric balance keys, passing an empty map for the string ones.
     */
    private static void balance(Map<String, Double> values) {
        ChosoAdditionsBalance.apply(values, Map.of());
    }

    @Test
    void paintedBloodUserHitsPoisonAndStackOncePerInterval() {
        HostWorld world = new HostWorld();
        // Damage keys are zeroed so the mob lives through every hit. Timeline: the first hit gives
        // amplifier 1 with 100 ticks, so at tick 12 there are 88 left; a hit at tick 12 falls
        // inside the 30-tick interval and only refreshes to 100; the hit at tick 32 raises it to
        // 2; the hit at tick 62 stays at 2 because max_amplifier caps it.
        balance(Map.of("stacking.initial_amplifier", 1.0, "stacking.max_amplifier", 2.0, "stacking.stack_interval_ticks", 30.0,
                "damage.base_tick_damage", 0.0, "damage.per_amplifier_damage", 0.0));
        ServerPlayer choso = world.otherPlayer("Choso", true, true);
        Mob mob = world.mob(3, 3);

        HostWorld.melee(choso, mob, 2.0F);
        assertEquals(1, toxin(mob).m_19564_());
        world.game.tick(12);
        assertEquals(88, toxin(mob).m_19557_());
        HostWorld.melee(choso, mob, 2.0F);
        assertEquals(1, toxin(mob).m_19564_());
        assertEquals(100, toxin(mob).m_19557_());
        world.game.tick(20);
        HostWorld.melee(choso, mob, 2.0F);
        assertEquals(2, toxin(mob).m_19564_());
        world.game.tick(30);
        HostWorld.melee(choso, mob, 2.0F);
        assertEquals(2, toxin(mob).m_19564_());
    }

    @Test
    void noToxinWithoutPaintingFromWeakHitsOrOnSwitchedOffTargets() {
        HostWorld world = new HostWorld();
        ServerPlayer unpainted = world.otherPlayer("Unpainted", true, false);
        ServerPlayer choso = world.otherPlayer("Choso", true, true);
        Mob mob = world.mob(3, 3);
        // The first player is a blood user without the painting, so the hit gives no toxin.
        HostWorld.melee(unpainted, mob, 2.0F);
        assertNull(toxin(mob));
        world.game.tick(20);
        // The same painted player deals only 0.5 here, and no toxin follows, while the 2.0 hits
        // elsewhere in this class do apply it.
        HostWorld.melee(choso, mob, 0.5F);
        assertNull(toxin(mob));

        // With mobs switched off, a player target still takes the toxin; switching players off too
        // stops the hit on the third player.
        balance(Map.of("target.affect_mobs", 0.0));
        world.game.tick(20);
        HostWorld.melee(choso, mob, 2.0F);
        assertNull(toxin(mob));
        HostWorld.melee(choso, unpainted, 2.0F);
        assertNotNull(toxin(unpainted));
        balance(Map.of("target.affect_players", 0.0));
        ServerPlayer other = world.otherPlayer("Other", false, false);
        HostWorld.melee(choso, other, 2.0F);
        assertNull(toxin(other));
    }

    @Test
    void toxinDamagesEachIntervalDownToTheFloorAndSlows() {
        HostWorld world = new HostWorld();
        // The asserted numbers fit an effect level of amplifier + 1 = 2: each 10-tick interval
        // deals 0.5 + 1.0 × 2 = 2.5, and the slow of 0.1 × 2 = 0.2 is capped by max_slow at 0.15,
        // leaving the base speed of 0.1 at 0.1 × 0.85.
        balance(Map.of("damage.tick_interval_ticks", 10.0, "damage.base_tick_damage", 0.5, "damage.per_amplifier_damage", 1.0,
                "damage.health_floor", 4.0, "stacking.initial_amplifier", 1.0, "movement.slow_per_amplifier", 0.1,
                "movement.max_slow", 0.15));
        ServerPlayer choso = world.otherPlayer("Choso", true, true);
        Mob mob = world.mob(3, 3);
        HostWorld.melee(choso, mob, 1.0F);
        // The 25 ticks after the hit come before the measured window, and the 10-tick window then
        // holds exactly one damage interval of 2.5.
        world.game.tick(25);
        float before = mob.m_21223_();
        world.game.tick(10);
        assertEquals(before - 2.5F, mob.m_21223_(), 1.0E-4);
        assertEquals(0.1 * 0.85, mob.m_21051_(Attributes.f_22279_).m_22135_(), 1.0E-9);

        world.game.tick(40);
        // After 40 more ticks health rests at health_floor 4.0 instead of going lower; turning
        // can_kill on lets the following intervals kill the mob.
        assertEquals(4.0F, mob.m_21223_(), 1.0E-4);
        balance(Map.of("damage.can_kill", 1.0));
        world.game.tick(20);
        assertFalse(mob.m_6084_());
    }

    @Test
    void toxinsLeaveTheTargetsOfAPlayerWhoLosesThePaintingLogsOutOrRespawns() {
        HostWorld world = new HostWorld();
        ServerPlayer choso = world.otherPlayer("Choso", true, true);
        ServerPlayer kamo = world.otherPlayer("Kamo", true, true);
        Mob shared = world.mob(3, 3);
        Mob own = world.mob(-3, 3);
        // The shared mob is hit by both players, while the own mob is hit only by Choso, so
        // removal can be checked per source.
        world.game.tick(40);
        HostWorld.melee(choso, shared, 2.0F);
        HostWorld.melee(kamo, shared, 3.0F);
        HostWorld.melee(choso, own, 2.0F);
        world.game.tick();
        // An empty accessory slot takes the painting away; on the next tick the toxin Choso alone
        // applied is removed, while the shared mob keeps it because Kamo's still counts.
        HostWorld.vars(choso).CursedAccessories = ItemStack.f_41583_;
        world.game.tick();
        assertNull(toxin(own));
        assertNotNull(toxin(shared));

        // Copying Kamo's accessory stack gives Choso the painting again, so the next hit applies a
        // fresh toxin before the respawn.
        HostWorld.vars(choso).CursedAccessories = HostWorld.vars(kamo).CursedAccessories;
        HostWorld.melee(choso, own, 3.0F);
        // The respawn alone strips the toxin; the new player object has to be made a painted blood
        // user again before its hit applies one.
        ServerPlayer respawned = HostWorld.bloodUser(world.game.respawn(choso), true);
        assertNull(toxin(own));
        HostWorld.melee(respawned, own, 4.0F);
        assertNotNull(toxin(own));
        world.game.leave(respawned);
        assertNull(toxin(own));
        assertNotNull(toxin(shared));
        // The shared mob loses its toxin only when Kamo, its last source, logs out as well.
        world.game.leave(kamo);
        assertNull(toxin(shared));
    }

    @Test
    void anExpiredToxinOfAnotherPlayerDoesNotKeepThisPlayersToxinOnLogout() {
        HostWorld world = new HostWorld();
        ServerPlayer choso = world.otherPlayer("Choso", true, true);
        ServerPlayer kamo = world.otherPlayer("Kamo", true, true);
        Mob mob = world.mob(3, 3);
        HostWorld.melee(kamo, mob, 2.0F);
        // After 120 ticks Kamo's toxin has run out, so only Choso's hit is on the mob and his
        // logout must remove it.
        world.game.tick(120);
        assertNull(toxin(mob));
        HostWorld.melee(choso, mob, 2.0F);
        world.game.leave(choso);
        assertNull(toxin(mob));
    }

    @Test
    void toxinsOfUnloadedTargetsLeaveWhenTheirPlayerLogsInAndEveryToxinWhenTheServerStops() {
        HostWorld world = new HostWorld();
        ServerPlayer choso = world.otherPlayer("Choso", true, true);
        ServerPlayer kamo = world.otherPlayer("Kamo", true, true);
        Mob chosoTarget = world.mob(3, 3);
        Mob kamoTarget = world.mob(-3, 3);
        HostWorld.melee(choso, chosoTarget, 2.0F);
        HostWorld.melee(kamo, kamoTarget, 2.0F);
        // The targets are out of the level while their players log out, so logout cannot clear
        // them; once they are back, Choso's rejoin clears his target only, and stopping the server
        // clears the rest.
        world.game.level.removeEntity(chosoTarget);
        world.game.level.removeEntity(kamoTarget);
        world.game.leave(choso);
        world.game.leave(kamo);
        world.game.level.addEntity(chosoTarget, true);
        world.game.level.addEntity(kamoTarget, true);
        world.game.rejoin(choso);
        assertNull(toxin(chosoTarget));
        assertNotNull(toxin(kamoTarget));
        world.game.stop();
        assertNull(toxin(kamoTarget));
    }
}
