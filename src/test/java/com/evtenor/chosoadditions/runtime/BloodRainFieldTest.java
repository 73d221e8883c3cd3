/*
 * Casts id 90 at maximum output to lay down a rain field, then checks that the movement speed of
 * entities in it is scaled from the base 0.1, more as the field spreads, that an entity leaving it
 * gets 0.1 back, and that when the field has faded the caster has no speed modifiers left. The
 * cast uses a 200-tick duration set through the balance registry before it.
 */
package com.evtenor.chosoadditions.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenor.chosoadditions.HostWorld;
import com.evtenor.chosoadditions.balance.ChosoAdditionsBalance;

import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.Test;

class BloodRainFieldTest {
    @Test
    void entitiesInTheRainFieldMoveByTheirMultiplierUntilTheyLeaveOrItFades() {
        HostWorld world = new HostWorld();
        ServerPlayer caster = HostWorld.bloodUser(world.localPlayer(), true);
        ChosoAdditionsBalance.apply(Map.of("orbs.rain_duration_ticks", 200.0), Map.of());
        HostWorld.vars(caster).MaximumOutput = true;
        Mob mob = world.mob(3.5, 0.5);
        Mob leaving = world.mob(-3.5, 0.5);
        world.game.tick();

        HostWorld.cast(caster, 90);
        HostWorld.vars(caster).MaximumOutput = false;
        world.game.tick(10);
        // Ten ticks after the cast the mob's speed is still 0.1, because the field has not reached
        // it yet.
        assertEquals(0.1, speed(mob), 1.0E-9, "the field has not spread yet");
        world.game.tick(190);
        // The mob's drop is taken as a share of the full 0.4 drop for a 0.6 multiplier: a speed of
        // 0.08 gives 0.02 / 0.04 = 0.5. The caster's boost of 0.2 is scaled by that same share.
        double influence = (0.1 - speed(mob)) / (0.1 * 0.4);
        assertTrue(influence > 0.5, "slowed by orbs.rain_ground_other_speed_multiplier 0.6");
        assertEquals(0.1 * (1.0 + 0.2 * influence), speed(caster), 1.0E-9, "orbs.rain_ground_bm_speed_multiplier 1.2");
        leaving.m_6034_(-20.5, 64.0, 0.5);
        world.game.tick();
        assertEquals(0.1, speed(leaving), 1.0E-9);
        // By now 291 ticks have passed since the cast, beyond the 200-tick duration, so the speed
        // is back to 0.1 and the modifier set is empty.
        world.game.tick(90);
        assertEquals(0.1, speed(caster), 1.0E-9, "the field has faded");
        assertTrue(caster.m_21051_(Attributes.f_22279_).m_22122_().isEmpty());
    }

    private static double speed(LivingEntity entity) {
        return entity.m_21051_(Attributes.f_22279_).m_22135_();
    }
}
