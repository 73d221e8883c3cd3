// Stand-in for Forge's RegistryObject: a registry entry that resolves once registered.
package net.minecraftforge.registries;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

/**
 * Unlike Forge's, two objects for the same id are not equal here, since equals is not overridden.
 */
public class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private T value;

    public RegistryObject(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation getId() {
        return id;
    }

    @SuppressWarnings("unchecked")
    void bind(Object value) {
        this.value = (T) value;
    }

    /** Binds an entry registered outside a DeferredRegister. */
    public static <T> RegistryObject<T> of(ResourceLocation id, T value) {
        RegistryObject<T> object = new RegistryObject<>(id);
        object.value = value;
        return object;
    }

    public boolean isPresent() {
        return value != null;
    }

    @Override
    public T get() {
        if (value == null) {
            throw new NullPointerException("Registry Object not present: " + id);
        }
        return value;
    }
}
