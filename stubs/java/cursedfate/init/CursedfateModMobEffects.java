// Stand-in for the base mod's mob effects: stun (stops movement), shake and ability disable.
package cursedfate.init;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class CursedfateModMobEffects {
    public static final DeferredRegister<MobEffect> REGISTRY = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "cursedfate");
    public static final RegistryObject<MobEffect> MOVEMENT_STUN = REGISTRY.register("movement_stun",
            () -> new MobEffect(MobEffectCategory.HARMFUL, 0x7A0000).m_19472_(Attributes.f_22279_,
                    "1c7c0a6e-6c2b-4d5e-9d5f-2b0c2a6f0001", -1.0, AttributeModifier.Operation.MULTIPLY_TOTAL));
    public static final RegistryObject<MobEffect> SHAKE = REGISTRY.register("shake", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0x444444));
    public static final RegistryObject<MobEffect> ABILITY_DISABLE = REGISTRY.register("ability_disable", () -> new MobEffect(MobEffectCategory.HARMFUL, 0x222222));
}
