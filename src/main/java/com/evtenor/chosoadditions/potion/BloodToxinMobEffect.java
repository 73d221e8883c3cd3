/*
 * Defines a harmful effect that deals periodic damage and slows movement, reading every amount
 * from ChosoAdditionsBalance on each call. The constructor attaches a movement modifier under
 * SPEED_MODIFIER_ID, and m_7048_ replaces its amount with a per-amplifier slow. m_6584_ returns
 * true when the remaining duration is a multiple of the configured interval, and m_6742_ computes
 * and applies the damage.
 */
package com.evtenor.chosoadditions.potion;

import com.evtenor.chosoadditions.balance.ChosoAdditionsBalance;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

public class BloodToxinMobEffect extends MobEffect {
    private static final UUID SPEED_MODIFIER_ID = UUID.fromString("a4e18bd8-50b2-4c72-8df8-f9a3f5a83361");

    public BloodToxinMobEffect() {
        super(MobEffectCategory.HARMFUL, 0x5C1028);
        // The -0.03 given here is only the registered amount; m_7048_ returns a config-derived
        // amount whenever the modifier's ID matches SPEED_MODIFIER_ID.
        m_19472_(
                Attributes.f_22279_,
                SPEED_MODIFIER_ID.toString(),
                -0.03,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    @Override
    public List<ItemStack> getCurativeItems() {
        // An empty list means no curative item removes the effect.
        return new ArrayList<>();
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        float floor = (float) Math.max(0.0, ChosoAdditionsBalance.get("damage.health_floor"));
        boolean canKill = ChosoAdditionsBalance.getBoolean("damage.can_kill");
        // Nothing happens when the level check is true, or when killing is off and m_21223_ is
        // already at or below the floor, which is clamped to at least 0.
        if (entity.m_9236_().m_5776_() || (!canKill && entity.m_21223_() <= floor)) {
            return;
        }

        float baseDamage = (float) Math.max(
                0.0,
                ChosoAdditionsBalance.get("damage.base_tick_damage")
                        + ChosoAdditionsBalance.get("damage.per_amplifier_damage") * (amplifier + 1));
        // Without killing, damage is capped so m_21223_ stops at the floor: base 1.0,
        // per-amplifier 0.5 and amplifier 1 give 2.0, but with m_21223_ at 3.0 and floor 2.0 only
        // 1.0 is dealt.
        float finalDamage = canKill ? baseDamage : Math.min(entity.m_21223_() - floor, baseDamage);
        if (finalDamage > 0.0f) {
            entity.m_6469_(entity.m_269291_().m_269425_(), finalDamage);
        }
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        // An interval of 0 or less is raised to 1, so the modulo never divides by zero; with 20,
        // durations 40 and 20 match but 39 does not.
        int interval = Math.max(1, ChosoAdditionsBalance.getInt("damage.tick_interval_ticks"));
        return duration % interval == 0;
    }

    @Override
    public double m_7048_(int amplifier, AttributeModifier modifier) {
        if (SPEED_MODIFIER_ID.equals(modifier.m_22209_())) {
            double perAmplifier = Math.max(0.0, ChosoAdditionsBalance.get("movement.slow_per_amplifier"));
            double maximum = Math.max(0.0, ChosoAdditionsBalance.get("movement.max_slow"));
            // Slow grows with amplifier+1 and stops at the maximum: 0.1 per level, max 0.25 and
            // amplifier 2 give 0.25, returned as a negative amount.
            double slow = Math.min(maximum, perAmplifier * (amplifier + 1));
            return -slow;
        }

        return super.m_7048_(amplifier, modifier);
    }
}
