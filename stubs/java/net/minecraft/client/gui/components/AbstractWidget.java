// Stand-in for Minecraft's AbstractWidget: a rectangle with a message that can be hovered, focused and clicked.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Holds a rectangle with a message and hover and focus state; render, hit tests and click dispatch
 * check active, visible, the left button and the bounds, as Minecraft does.
 */
public abstract class AbstractWidget {
    private int x;
    private int y;
    // width
    protected int f_93618_;
    // height
    protected int f_93619_;
    // active
    public boolean f_93623_ = true;
    // visible
    public boolean f_93624_ = true;
    // isHovered
    protected boolean f_93622_;
    private Component message;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    // render: updates the hover state, then draws the widget
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) {
            return;
        }
        f_93622_ = contains(mouseX, mouseY);
        m_87963_(graphics, mouseX, mouseY, partialTick);
    }

    // renderWidget
    protected abstract void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    // getX
    public int m_252754_() {
        return x;
    }

    // getY
    public int m_252907_() {
        return y;
    }

    // getWidth
    public int m_5711_() {
        return f_93618_;
    }

    // getHeight
    public int m_93694_() {
        return f_93619_;
    }

    // getMessage
    public Component m_6035_() {
        return message;
    }

    // setMessage
    public void m_93666_(Component message) {
        this.message = message;
    }

    // isHovered
    public boolean m_274382_() {
        return f_93622_;
    }

    // isHoveredOrFocused
    public boolean m_198029_() {
        return m_274382_() || m_93696_();
    }

    // isFocused
    public boolean m_93696_() {
        return focused;
    }

    // setFocused
    public void m_93692_(boolean focused) {
        this.focused = focused;
    }

    // isMouseOver
    public boolean m_5953_(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && contains(mouseX, mouseY);
    }

    // mouseClicked: a left click inside an active, visible widget reaches onClick
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Unlike Minecraft, which plays the button click sound before onClick, this stub plays no
        // sound.
        if (f_93623_ && f_93624_ && button == 0 && contains(mouseX, mouseY)) {
            m_5716_(mouseX, mouseY);
            return true;
        }
        return false;
    }

    // onClick
    public void m_5716_(double mouseX, double mouseY) {
    }

    // mouseScrolled
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return false;
    }

    // keyPressed
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    // charTyped
    public boolean m_5534_(char codePoint, int modifiers) {
        return false;
    }

    private boolean contains(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
    }
}
