// Stand-in for the base mod's Slicing Exorcism hit: damages the hit entity for its source.
package cursedfate.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class SlicingExporisimOnHitProcedure {
    public static void execute(LevelAccessor world, Entity entity, Entity immediatesourceentity, Entity sourceentity) {
        if (entity instanceof LivingEntity living && sourceentity instanceof LivingEntity source) {
            living.m_6469_(living.m_269291_().m_269333_(source), 6.0F);
        }
    }
}
