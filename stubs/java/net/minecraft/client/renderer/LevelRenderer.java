// Stand-in for Minecraft's LevelRenderer: keeps the 16x16x16 sections marked for redrawing.
package net.minecraft.client.renderer;

import java.util.LinkedHashSet;
import java.util.Set;

public class LevelRenderer {
    private final Set<Section> dirtySections = new LinkedHashSet<>();

    // setBlocksDirty: marks every section touching the box grown by one block
    public void m_109494_(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        for (int z = (minZ - 1) >> 4; z <= (maxZ + 1) >> 4; z++) {
            for (int x = (minX - 1) >> 4; x <= (maxX + 1) >> 4; x++) {
                for (int y = (minY - 1) >> 4; y <= (maxY + 1) >> 4; y++) {
                    dirtySections.add(new Section(x, y, z));
                }
            }
        }
    }

    public Set<Section> dirtySections() {
        return Set.copyOf(dirtySections);
    }

    public record Section(int x, int y, int z) {
    }
}
