// Stand-in for Minecraft's BlockState: air, a solid block, or water.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    public static final BlockState AIR = new BlockState("air", true, FluidState.EMPTY);
    public static final BlockState STONE = new BlockState("stone", false, FluidState.EMPTY);
    public static final BlockState WATER = new BlockState("water", false, FluidState.WATER);
    private final String name;
    private final boolean air;
    private final FluidState fluid;

    public BlockState(String name, boolean air, FluidState fluid) {
        this.name = name;
        this.air = air;
        this.fluid = fluid;
    }

    public boolean m_60795_() {
        return air;
    }

    public FluidState m_60819_() {
        return fluid;
    }

    public boolean m_280296_() {
        return !air && fluid.m_76178_();
    }

    /**
     * Full for every non-air block without fluid; Minecraft gives each block its own shape.
     */
    public VoxelShape m_60812_(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return new VoxelShape(!m_280296_());
    }

    @Override
    public String toString() {
        return name;
    }
}
