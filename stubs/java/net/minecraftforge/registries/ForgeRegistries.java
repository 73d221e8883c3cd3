// Stand-in for Forge's ForgeRegistries, holding the vanilla entries the host's game has.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class ForgeRegistries {
    public static final IForgeRegistry<Item> ITEMS = new ForgeRegistry<>(new ResourceLocation("item"));
    /**
     * The static block below registers no entity types, unlike Forge's, which holds every vanilla
     * one.
     */
    public static final IForgeRegistry<net.minecraft.world.entity.EntityType<?>> ENTITY_TYPES = new ForgeRegistry<>(new ResourceLocation("entity_type"));
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = new ForgeRegistry<>(new ResourceLocation("mob_effect"));

    static {
        // Only these six items and seven effects get registered here, while Forge's registries
        // hold every vanilla entry.
        ITEMS.register(new ResourceLocation("air"), Items.f_41852_);
        ITEMS.register(new ResourceLocation("water_bucket"), Items.f_42447_);
        ITEMS.register(new ResourceLocation("spider_eye"), Items.f_42591_);
        ITEMS.register(new ResourceLocation("milk_bucket"), Items.f_42455_);
        ITEMS.register(new ResourceLocation("splash_potion"), Items.f_42739_);
        ITEMS.register(new ResourceLocation("potion"), Items.f_42589_);
        MOB_EFFECTS.register(new ResourceLocation("speed"), MobEffects.f_19596_);
        MOB_EFFECTS.register(new ResourceLocation("slowness"), MobEffects.f_19597_);
        MOB_EFFECTS.register(new ResourceLocation("strength"), MobEffects.f_19600_);
        MOB_EFFECTS.register(new ResourceLocation("resistance"), MobEffects.f_19606_);
        MOB_EFFECTS.register(new ResourceLocation("regeneration"), MobEffects.f_19605_);
        MOB_EFFECTS.register(new ResourceLocation("jump_boost"), MobEffects.f_19603_);
        MOB_EFFECTS.register(new ResourceLocation("haste"), MobEffects.f_19598_);
    }

    private ForgeRegistries() {
    }
}
