// Stand-in for the base mod's Piercing Blood release: ends the charge and records the fired shot.
package cursedfate.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class PiercingBloodStopProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null || !entity.getPersistentData().m_128471_("PiercingBlood")) {
            return;
        }
        entity.getPersistentData().m_128347_("PiercingBloodFired", entity.getPersistentData().m_128459_("PiercingBloodNum"));
        entity.getPersistentData().m_128379_("PiercingBlood", false);
        entity.getPersistentData().m_128347_("PiercingBloodNum", 0);
    }
}
