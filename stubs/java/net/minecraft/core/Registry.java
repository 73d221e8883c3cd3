// Stand-in for Minecraft's Registry: ids to values, here a plain map that creates holders on demand.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;

public class Registry<T> {
    private final Map<ResourceKey<T>, Holder<T>> holders = new LinkedHashMap<>();
    private final java.util.function.Function<ResourceKey<T>, T> factory;

    public Registry(java.util.function.Function<ResourceKey<T>, T> factory) {
        this.factory = factory;
    }

    public Holder<T> m_246971_(ResourceKey<T> key) {
        return holders.computeIfAbsent(key, k -> new Holder<>(k, factory.apply(k)));
    }
}
