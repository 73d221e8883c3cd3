// Stand-in for Minecraft's Camera: the eye position of the entity it follows and the fluid it is in.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Level level;
    private Vec3 position = new Vec3(0.0, 0.0, 0.0);
    private boolean initialized;

    // setup: first person at the entity's eyes (third-person offsets are not modelled)
    public void m_90575_(Level level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        this.level = level;
        this.position = entity.m_146892_();
        this.initialized = true;
    }

    // getPosition
    public Vec3 m_90583_() {
        return position;
    }

    // getFluidInCamera: WATER when the eyes are below the surface of the water in their block
    // (other fog types are not modelled)
    public FogType m_167685_() {
        if (!initialized || level == null) {
            return FogType.NONE;
        }
        BlockPos pos = BlockPos.m_274446_(position);
        FluidState fluid = level.m_6425_(pos);
        if (fluid.m_205070_(FluidTags.f_13131_) && position.f_82480_ < pos.m_123342_() + fluid.m_76155_(level, pos)) {
            return FogType.WATER;
        }
        return FogType.NONE;
    }
}
