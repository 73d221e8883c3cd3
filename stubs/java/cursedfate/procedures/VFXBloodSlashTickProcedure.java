// Stand-in for the base mod's blood-slash visual tick: runs its photon effect command as the visual once, then discards it after 20 ticks.
package cursedfate.procedures;

import net.minecraft.commands.CommandSourceStack;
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
            level.m_7654_().m_129892_().m_230957_(new CommandSourceStack(message -> {
            }, entity.m_20182_(), entity.m_20155_(), level, 4, entity.m_20149_(), entity, level.m_7654_()),
                    "/photon fx photon:cursedfate/blood_slash entity @s");
        }
        if (life >= 20) {
            entity.m_146870_();
        }
    }
}
