// Stand-in for Minecraft's Fluids.
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.tags.FluidTags;

public final class Fluids {
    public static final Fluid f_76191_ = new Fluid("empty", Set.of());
    public static final Fluid f_76193_ = new Fluid("water", Set.of(FluidTags.f_13131_));

    private Fluids() {
    }
}
