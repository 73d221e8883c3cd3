// Stand-in for Minecraft's RegistryAccess: the level's registries, created on first use.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;

public class RegistryAccess {
    private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> Registry<T> m_175515_(ResourceKey<? extends Registry<? extends T>> key) {
        return (Registry<T>) registries.computeIfAbsent(key, k -> {
            // Only the damage-type registry exists here; any other key, entity_type included,
            // throws, unlike the game, which holds every built-in registry.
            if (k.equals(Registries.f_268580_)) {
                return new Registry<DamageType>(id -> new DamageType(id.m_135782_().m_135815_()));
            }
            throw new IllegalStateException("Missing registry: " + k);
        });
    }
}
