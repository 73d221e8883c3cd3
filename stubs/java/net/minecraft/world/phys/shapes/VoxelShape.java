// Stand-in for Minecraft's VoxelShape: a block's collision shape, here full or empty.
package net.minecraft.world.phys.shapes;

public class VoxelShape {
    private final boolean empty;

    public VoxelShape(boolean empty) {
        this.empty = empty;
    }

    /** The highest point along the axis: 1 for a full block, 0 for none. */
    public double m_83297_(net.minecraft.core.Direction.Axis axis) {
        return empty ? 0.0 : 1.0;
    }

    public boolean m_83281_() {
        return empty;
    }
}
