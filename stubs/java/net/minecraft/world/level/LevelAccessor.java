// Stand-in for Minecraft's LevelAccessor.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public interface LevelAccessor extends BlockAndTintGetter {
    boolean m_5776_();

    RegistryAccess m_9598_();

    long m_46467_();

    BlockState m_8055_(BlockPos pos);

    FluidState m_6425_(BlockPos pos);
}
