/*
 * Button that draws its own border, an inner fill inset by one pixel, and centred text. Colours
 * come from three states: disabled when f_93623_ is false, highlighted when it is true and
 * m_198029_ holds, and normal otherwise.
 */
package com.evtenor.chosoadditions.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

final class ChosoAdditionsButton extends Button {
    private static final int BORDER = -10869193;
    private static final int BORDER_HOVERED = -4703654;
    private static final int BORDER_DISABLED = -13624541;
    private static final int BACKGROUND = -15004140;
    private static final int BACKGROUND_HOVERED = -13298398;
    private static final int BACKGROUND_DISABLED = -15529201;
    private static final int TEXT = -4622;
    private static final int TEXT_DISABLED = -8823192;

    ChosoAdditionsButton(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message, onPress, f_252438_);
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The highlight applies only while f_93623_ is true, so a disabled button never shows the
        // hovered colours.
        boolean highlighted = this.f_93623_ && this.m_198029_();
        int border = !this.f_93623_ ? BORDER_DISABLED : highlighted ? BORDER_HOVERED : BORDER;
        int background = !this.f_93623_ ? BACKGROUND_DISABLED : highlighted ? BACKGROUND_HOVERED : BACKGROUND;
        int text = this.f_93623_ ? TEXT : TEXT_DISABLED;
        int x = this.m_252754_();
        int y = this.m_252907_();

        // Fills the full bounds with the border colour, then covers all but the outer pixel with
        // the background, which leaves a one-pixel frame.
        graphics.m_280509_(x, y, x + this.f_93618_, y + this.f_93619_, border);
        graphics.m_280509_(x + 1, y + 1, x + this.f_93618_ - 1, y + this.f_93619_ - 1, background);
        // Text x is the horizontal midpoint; y subtracts 8 before halving, so a height of 20 puts
        // the text 6 pixels below the top.
        graphics.m_280653_(
                Minecraft.m_91087_().f_91062_,
                this.m_6035_(),
                x + this.f_93618_ / 2,
                y + (this.f_93619_ - 8) / 2,
                text);
    }
}
