// Stand-in for Minecraft's BufferUploader: counts the buffers and vertices "drawn"; draws nothing.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

public final class BufferUploader {
    private static long draws;
    private static long drawnVertices;

    private BufferUploader() {
    }

    // drawWithShader
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
        if (buffer.isReleased()) {
            throw new IllegalStateException("Buffer has already been released!");
        }
        if (RenderSystem.getShader() == null) {
            throw new IllegalStateException("No shader set");
        }
        // Only counts and releases; Minecraft's uploader draws the buffer on the GPU.
        draws++;
        drawnVertices += buffer.vertexCount();
        buffer.m_231200_();
    }

    public static long draws() {
        return draws;
    }

    public static long drawnVertices() {
        return drawnVertices;
    }

    public static void resetCounters() {
        draws = 0;
        drawnVertices = 0;
    }
}
