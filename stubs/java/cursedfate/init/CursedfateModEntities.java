// Stand-in for the base mod's entity types: its visual effect entities and the Slicing Exorcism orb.
package cursedfate.init;

import java.util.Set;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import cursedfate.entity.VfxEntity;
import cursedfate.procedures.VFXBloodRainTickProcedure;
import cursedfate.procedures.VFXBloodSlashTickProcedure;

public class CursedfateModEntities {
    public static final DeferredRegister<EntityType<?>> REGISTRY = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "cursedfate");
    public static final TagKey<EntityType<?>> ABILITY_MOB = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("cursedfate", "abilitymob"));
    public static final RegistryObject<EntityType<VfxEntity>> VFX_BLACK_FLASH = register("vfx_black_flash", null);
    public static final RegistryObject<EntityType<VfxEntity>> VFX_BLOODSLASH = register("vfx_bloodslash", VFXBloodSlashTickProcedure::execute);
    public static final RegistryObject<EntityType<VfxEntity>> VFX_BLOOD_METEIORITE_IMPACT = register("vfx_blood_meteiorite_impact", null);
    public static final RegistryObject<EntityType<VfxEntity>> VFX_BLOOD_RAIN = register("vfx_blood_rain", VFXBloodRainTickProcedure::execute);
    public static final RegistryObject<EntityType<VfxEntity>> VFX_SLICING_EXPORSISM = register("vfx_slicing_exporsism", null);
    public static final RegistryObject<EntityType<VfxEntity>> VFX_SUPERNOVEEXPLOSION = register("vfx_supernoveexplosion", null);
    public static final RegistryObject<EntityType<VfxEntity>> SLICING_EXPORISIM = register("slicing_exporisim", null);

    private static RegistryObject<EntityType<VfxEntity>> register(String name, VfxEntity.TickProcedure tick) {
        // Tags are handed to the type here, while in Minecraft entity type tags such as abilitymob
        // are loaded from data pack files, not set in code.
        return REGISTRY.register(name, () -> new EntityType<>("cursedfate:" + name, (type, level) -> new VfxEntity(type, level, tick),
                1.0F, 1.0F, Set.of(ABILITY_MOB)));
    }
}
