// Stand-in for the base mod's blood-slash visual tick: runs its photon effect command as the visual once, then discards it after 20 ticks.
package cursedfate.procedures;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class VFXBloodSlashTickProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null || !(world instanceof ServerLevel level)) {
            return;
        }
        double life = entity.getPersistentData().m_128459_("life") + 1;
        entity.getPersistentData().m_128347_("life", life);
        if (life == 1) {
            level.m_7654_().m_129892_().m_230957_(level.m_7654_().m_129893_().m_81327_(level).m_81348_(entity.m_20182_()).m_81324_(),
                    "/photon fx photon:cursedfate/blood_slash entity " + entity.m_20149_());
        }
        if (life >= 20) {
            entity.m_146870_();
        }
    }
}
