// Stand-in for Minecraft's PotionUtils: the potion kept in a stack's "Potion" tag.
package net.minecraft.world.item.alchemy;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public final class PotionUtils {
    /**
     * Only these three resolve; Minecraft's lookup covers every registered potion.
     */
    private static final List<Potion> KNOWN = List.of(Potions.f_43598_, Potions.f_43599_, Potions.f_43612_);

    private PotionUtils() {
    }

    public static Potion m_43579_(ItemStack stack) {
        String name = stack.m_41783_() == null ? "" : stack.m_41783_().m_128461_("Potion");
        for (Potion potion : KNOWN) {
            if (("minecraft:" + potion).equals(name)) {
                return potion;
            }
        }
        return Potions.f_43598_;
    }

    public static ItemStack m_43549_(ItemStack stack, Potion potion) {
        stack.m_41784_().m_128359_("Potion", "minecraft:" + potion);
        return stack;
    }
}
