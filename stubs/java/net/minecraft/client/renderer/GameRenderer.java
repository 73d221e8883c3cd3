// Stand-in for Minecraft's GameRenderer: the main camera and the shaders.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR_SHADER = new ShaderInstance("position_color");

    private final Camera mainCamera = new Camera();

    // getPositionColorShader
    public static ShaderInstance m_172811_() {
        return POSITION_COLOR_SHADER;
    }

    // getMainCamera
    public Camera m_109153_() {
        return mainCamera;
    }
}
