// Stand-in for Minecraft's LivingEntity: health, effects and attributes; hurt posts LivingHurtEvent.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public class LivingEntity extends Entity {
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private float health;
    private float lastHurt;

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        attributes.put(Attributes.f_22276_, new AttributeInstance(Attributes.f_22276_, 20.0));
        attributes.put(Attributes.f_22279_, new AttributeInstance(Attributes.f_22279_, 0.1));
        this.health = m_21233_();
    }

    /** Posts LivingTickEvent, ticks the effects, then moves. */
    @Override
    public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) {
            return;
        }
        for (MobEffectInstance instance : new ArrayList<>(effects.values())) {
            if (!instance.tick(this)) {
                m_21195_(instance.m_19544_());
            }
        }
        super.m_8119_();
    }

    public float m_21223_() {
        return health;
    }

    public void m_21153_(float health) {
        this.health = Math.max(0.0F, Math.min(m_21233_(), health));
    }

    public float m_21233_() {
        return (float) m_21051_(Attributes.f_22276_).m_22135_();
    }

    public void m_5634_(float amount) {
        // Posts no LivingHealEvent, unlike Forge's heal.
        if (health > 0.0F) {
            m_21153_(health + amount);
        }
    }

    public boolean m_21224_() {
        return health <= 0.0F;
    }

    @Override
    public boolean m_6084_() {
        return super.m_6084_() && health > 0.0F;
    }

    public DamageSources m_269291_() {
        return m_9236_().m_269111_();
    }

    /**
     * Hurts the entity: a hit within the invulnerability time only lands its part above the last
     * hit; LivingHurtEvent may change or cancel the amount; at no health the entity dies.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Unlike Forge, this posts no LivingAttackEvent or LivingDamageEvent and applies no armor
        // or resistance reduction.
        if (m_20147_() || m_213877_() || m_21224_() || m_9236_().m_5776_()) {
            return false;
        }
        float applied = amount;
        if (f_19802_ > 10) {
            if (amount <= lastHurt) {
                return false;
            }
            applied = amount - lastHurt;
        } else {
            f_19802_ = 20;
        }
        lastHurt = amount;
        LivingHurtEvent event = new LivingHurtEvent(this, source, applied);
        if (MinecraftForge.EVENT_BUS.post(event) || event.getAmount() <= 0.0F) {
            return false;
        }
        m_21153_(health - event.getAmount());
        if (health <= 0.0F) {
            die(source);
        }
        return true;
    }

    protected void die(DamageSource source) {
        // Only removes the entity; Forge's die also posts LivingDeathEvent, and Minecraft drops
        // loot.
        m_146870_();
    }

    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.get(attribute);
    }

    public MobEffectInstance m_21124_(MobEffect effect) {
        return effects.get(effect);
    }

    public boolean m_21023_(MobEffect effect) {
        return effects.containsKey(effect);
    }

    public boolean m_7292_(MobEffectInstance instance) {
        return m_147207_(instance, null);
    }

    /** Adds the effect, or merges it into the one already there (a stronger or longer one wins). */
    public boolean m_147207_(MobEffectInstance instance, Entity source) {
        // Posts no MobEffectEvent, unlike Forge, so no listener can block or see the effect being
        // added.
        MobEffectInstance existing = effects.get(instance.m_19544_());
        if (existing == null) {
            effects.put(instance.m_19544_(), instance);
            instance.m_19544_().m_6385_(this, instance.m_19564_());
            return true;
        }
        int amplifier = existing.m_19564_();
        if (!existing.m_19558_(instance)) {
            return false;
        }
        existing.m_19544_().m_6386_(this, amplifier);
        existing.m_19544_().m_6385_(this, existing.m_19564_());
        return true;
    }

    public boolean m_21195_(MobEffect effect) {
        // Posts no MobEffectEvent.Remove here, unlike Forge.
        MobEffectInstance removed = effects.remove(effect);
        if (removed == null) {
            return false;
        }
        effect.m_6386_(this, removed.m_19564_());
        return true;
    }
}
