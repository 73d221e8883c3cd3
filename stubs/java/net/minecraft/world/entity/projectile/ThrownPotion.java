// Stand-in for Minecraft's ThrownPotion: a thrown potion item.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ThrownPotion extends Projectile {
    private ItemStack item = ItemStack.f_41583_;

    public ThrownPotion(EntityType<? extends ThrownPotion> type, Level level) {
        super(type, level);
    }

    /**
     * Empty until set; Minecraft's returns a splash potion then.
     */
    public ItemStack m_7846_() {
        return item;
    }

    public void m_37446_(ItemStack item) {
        this.item = item;
    }
}
