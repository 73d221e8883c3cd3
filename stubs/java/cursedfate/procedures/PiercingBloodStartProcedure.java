// Stand-in for the base mod's Piercing Blood press: starts the charge kept in persistent data.
package cursedfate.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class PiercingBloodStartProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity != null) {
            entity.getPersistentData().m_128379_("PiercingBlood", true);
            entity.getPersistentData().m_128347_("PiercingBloodNum", 0);
        }
    }
}
