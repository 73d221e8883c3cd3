// Stand-in for Minecraft's Window: the window size and the GUI scale.
package com.mojang.blaze3d.platform;

public class Window {
    private int width;
    private int height;
    private double guiScale = 1.0;
    private int guiScaledWidth;
    private int guiScaledHeight;

    /**
     * Takes the size directly and starts at scale 1; Minecraft's Window opens a real window
     * instead.
     */
    public Window(int width, int height) {
        this.width = width;
        this.height = height;
        m_85378_(1.0);
    }

    // setGuiScale
    public void m_85378_(double scale) {
        guiScale = scale;
        int scaledWidth = (int) (width / scale);
        guiScaledWidth = width / scale > scaledWidth ? scaledWidth + 1 : scaledWidth;
        int scaledHeight = (int) (height / scale);
        guiScaledHeight = height / scale > scaledHeight ? scaledHeight + 1 : scaledHeight;
    }

    // getGuiScaledWidth
    public int m_85445_() {
        return guiScaledWidth;
    }

    // getGuiScaledHeight
    public int m_85446_() {
        return guiScaledHeight;
    }
}
