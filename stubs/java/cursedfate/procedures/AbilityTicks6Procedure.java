// Stand-in for the base mod's held-ability tick: counts the ticks the ability is held.
package cursedfate.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class AbilityTicks6Procedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity != null) {
            entity.getPersistentData().m_128347_("AbilityTicks6", entity.getPersistentData().m_128459_("AbilityTicks6") + 1);
        }
    }
}
