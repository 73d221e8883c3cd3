// Stand-in for Minecraft's EntityType: a factory with a size, an id and tags.
package net.minecraft.world.entity;

import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<ArmorStand> f_20529_ = new EntityType<>("minecraft:armor_stand", ArmorStand::new, 0.5F, 1.975F);
    private final ResourceLocation id;
    private final Factory<T> factory;
    private final float width;
    private final float height;
    private final Set<TagKey<EntityType<?>>> tags;

    public EntityType(String id, Factory<T> factory, float width, float height) {
        this(id, factory, width, height, Set.of());
    }

    public EntityType(String id, Factory<T> factory, float width, float height, Set<TagKey<EntityType<?>>> tags) {
        this.id = new ResourceLocation(id);
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.tags = tags;
    }

    public T m_20615_(Level level) {
        return factory.create(this, level);
    }

    public boolean m_204039_(TagKey<EntityType<?>> tag) {
        // Tags are a fixed set given to the constructor, unlike Minecraft, where entity type tags
        // come from the loaded tag data.
        return tags.contains(tag);
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }

    @Override
    public String toString() {
        return id.toString();
    }

    public interface Factory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
