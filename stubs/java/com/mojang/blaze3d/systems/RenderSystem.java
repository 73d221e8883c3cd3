// Stand-in for Minecraft's RenderSystem: holds the render state the mod sets; draws nothing.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;

public final class RenderSystem {
    private static boolean blend;
    private static boolean cull = true;
    private static boolean depthMask = true;
    private static String blendFunc = "";
    private static ShaderInstance shader;
    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};

    private RenderSystem() {
    }

    /**
     * Only records the flag here; Minecraft's RenderSystem sets OpenGL state.
     */
    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    /**
     * Stores the factors as text rather than setting OpenGL blending.
     */
    public static void defaultBlendFunc() {
        blendFunc = "SRC_ALPHA, ONE_MINUS_SRC_ALPHA, ONE, ZERO";
    }

    public static void enableCull() {
        cull = true;
    }

    public static void disableCull() {
        cull = false;
    }

    public static void depthMask(boolean flag) {
        depthMask = flag;
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        SHADER_COLOR[0] = red;
        SHADER_COLOR[1] = green;
        SHADER_COLOR[2] = blue;
        SHADER_COLOR[3] = alpha;
    }

    public static String blendFunc() {
        return blendFunc;
    }
}
