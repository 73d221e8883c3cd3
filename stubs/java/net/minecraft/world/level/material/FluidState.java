// Stand-in for Minecraft's FluidState: the fluid in a block.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public class FluidState {
    public static final FluidState EMPTY = new FluidState(Fluids.f_76191_);
    public static final FluidState WATER = new FluidState(Fluids.f_76193_);
    private final Fluid fluid;

    public FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public boolean m_205070_(TagKey<Fluid> tag) {
        return fluid.is(tag);
    }

    public boolean m_76178_() {
        return fluid == Fluids.f_76191_;
    }

    /** A source block's fluid height: 8/9 of the block for a liquid, 0 for none. */
    public float m_76155_(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return m_76178_() ? 0.0F : 8.0F / 9.0F;
    }
}
