// Stand-in for the base mod's visual effect entities: a tamable mob whose tick runs its tick procedure.
package cursedfate.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

public class VfxEntity extends TamableAnimal {
    private final TickProcedure tickProcedure;

    public VfxEntity(EntityType<VfxEntity> type, Level level, TickProcedure tickProcedure) {
        super(type, level);
        this.tickProcedure = tickProcedure;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (tickProcedure != null && !m_213877_()) {
            tickProcedure.execute(m_9236_(), m_20185_(), m_20186_(), m_20189_(), this);
        }
    }

    public interface TickProcedure {
        void execute(LevelAccessor world, double x, double y, double z, Entity entity);
    }
}
