// Stand-in for Minecraft's DamageSources: builds damage sources from the level's damage type registry.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private final Registry<DamageType> types;

    public DamageSources(RegistryAccess access) {
        this.types = access.m_175515_(Registries.f_268580_);
    }

    public DamageSource m_269079_(ResourceKey<DamageType> key, Entity direct, Entity causing) {
        return new DamageSource(types.m_246971_(key), direct, causing);
    }

    public DamageSource m_269425_() {
        return m_269079_(DamageTypes.f_268515_, null, null);
    }

    public DamageSource m_269075_(Player attacker) {
        return m_269079_(DamageTypes.f_268464_, attacker, attacker);
    }

    public DamageSource m_269333_(LivingEntity attacker) {
        return m_269079_(DamageTypes.f_268566_, attacker, attacker);
    }

    /**
     * Takes any Entity as the arrow here, where Minecraft's version takes an arrow entity type.
     */
    public DamageSource m_269418_(Entity arrow, Entity owner) {
        return m_269079_(DamageTypes.f_268433_, arrow, owner);
    }
}
