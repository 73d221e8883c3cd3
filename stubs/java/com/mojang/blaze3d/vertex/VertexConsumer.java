// Stand-in for Minecraft's VertexConsumer.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public interface VertexConsumer {
    // vertex(x, y, z)
    VertexConsumer m_5483_(double x, double y, double z);

    // color(r, g, b, a)
    VertexConsumer m_6122_(int red, int green, int blue, int alpha);

    // endVertex
    void m_5752_();

    // vertex(matrix, x, y, z): the position transformed by the matrix
    default VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
        Vector4f position = matrix.transform(new Vector4f(x, y, z, 1.0F));
        return m_5483_(position.x(), position.y(), position.z());
    }
}
