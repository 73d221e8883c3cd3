// Stand-in for Minecraft's BlockAndTintGetter: blocks and the biome colours at a position.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface BlockAndTintGetter extends BlockGetter {
    /** The water colour of the biome at the position (the host's world is all plains: 0x3F76E4). */
    default int waterColor(BlockPos pos) {
        return 0x3F76E4;
    }
}
