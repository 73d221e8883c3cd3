// Stand-in for Minecraft's BufferBuilder: checks and counts the vertices it is given; stores no vertex data.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    /**
     * Counter found only in this stub: it counts ended vertices across all builders and is cleared
     * by resetCounters.
     */
    private static long totalVerticesEnded;

    private boolean building;
    private VertexFormat.Mode mode;
    private VertexFormat format;
    private int vertices;
    private boolean hasPosition;
    private boolean hasColor;

    // begin
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) {
            throw new IllegalStateException("Already building!");
        }
        building = true;
        this.mode = mode;
        this.format = format;
        vertices = 0;
        hasPosition = false;
        hasColor = false;
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        ensureBuilding();
        hasPosition = true;
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        ensureBuilding();
        hasColor = true;
        return this;
    }

    @Override
    public void m_5752_() {
        ensureBuilding();
        // Checks only the position and, when the format lists Color, the color.
        boolean needsColor = format.getElements().contains("Color");
        if (!hasPosition || (needsColor && !hasColor)) {
            throw new IllegalStateException("Not filled all elements of the vertex");
        }
        vertices++;
        totalVerticesEnded++;
        hasPosition = false;
        hasColor = false;
    }

    // end
    public RenderedBuffer m_231175_() {
        ensureBuilding();
        if (hasPosition || hasColor) {
            throw new IllegalStateException("Unfinished vertex");
        }
        building = false;
        return new RenderedBuffer(mode, format, vertices);
    }

    public static long totalVerticesEnded() {
        return totalVerticesEnded;
    }

    public static void resetCounters() {
        totalVerticesEnded = 0;
    }

    private void ensureBuilding() {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
    }

    public static final class RenderedBuffer {
        private final VertexFormat.Mode mode;
        private final VertexFormat format;
        private final int vertexCount;
        private boolean released;

        RenderedBuffer(VertexFormat.Mode mode, VertexFormat format, int vertexCount) {
            this.mode = mode;
            this.format = format;
            this.vertexCount = vertexCount;
        }

        public VertexFormat.Mode mode() {
            return mode;
        }

        public VertexFormat format() {
            return format;
        }

        public int vertexCount() {
            return vertexCount;
        }

        public boolean isReleased() {
            return released;
        }

        // release
        public void m_231200_() {
            if (released) {
                throw new IllegalStateException("Buffer has already been released!");
            }
            released = true;
        }
    }
}
