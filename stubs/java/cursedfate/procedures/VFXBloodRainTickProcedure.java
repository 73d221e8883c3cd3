// Stand-in for the base mod's blood rain visual tick: wets living entities in a box around it and discards it when its time is up.
package cursedfate.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;

public class VFXBloodRainTickProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null || !(world instanceof Level level)) {
            return;
        }
        double life = entity.getPersistentData().m_128459_("life") + 1;
        entity.getPersistentData().m_128347_("life", life);
        AABB area = new AABB(x, y, z, x, y, z).m_82400_(6.0);
        for (LivingEntity living : level.m_6443_(LivingEntity.class, area, living -> true)) {
            living.getPersistentData().m_128347_("BloodRainWet", level.m_46467_());
        }
        if (life >= 200) {
            entity.m_146870_();
        }
    }
}
