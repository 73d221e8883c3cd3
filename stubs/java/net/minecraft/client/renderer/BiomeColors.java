// Stand-in for Minecraft's BiomeColors: the colour a water block is drawn with.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

public class BiomeColors {
    public static int m_108811_(BlockAndTintGetter level, BlockPos pos) {
        return level.waterColor(pos);
    }
}
