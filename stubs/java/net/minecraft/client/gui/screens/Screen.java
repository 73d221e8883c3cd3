// Stand-in for Minecraft's Screen: holds its widgets, renders them and passes clicks, scrolls and keys to them.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public class Screen {
    // title
    protected final Component f_96539_;
    // minecraft
    protected Minecraft f_96541_;
    // width
    public int f_96543_;
    // height
    public int f_96544_;
    // font
    protected Font f_96547_;
    private final List<AbstractWidget> children = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    // init(Minecraft, width, height): called when the screen is opened; rebuilds its widgets
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        f_96541_ = minecraft;
        f_96547_ = minecraft.f_91062_;
        f_96543_ = width;
        f_96544_ = height;
        children.clear();
        m_7522_(null);
        m_7856_();
    }

    // init
    protected void m_7856_() {
    }

    // tick
    public void m_86600_() {
    }

    // removed: called when another screen replaces this one
    public void m_7861_() {
    }

    // addRenderableWidget
    protected <T extends AbstractWidget> T m_142416_(T widget) {
        children.add(widget);
        return widget;
    }

    // removeWidget
    protected void m_169411_(AbstractWidget widget) {
        children.remove(widget);
        if (focused == widget) {
            m_7522_(null);
        }
    }

    // children
    public List<AbstractWidget> m_6702_() {
        return List.copyOf(children);
    }

    // setFocused
    public void m_7522_(AbstractWidget widget) {
        if (focused != null) {
            focused.m_93692_(false);
        }
        if (widget != null) {
            widget.m_93692_(true);
        }
        focused = widget;
    }

    // render: draws the widgets in the order they were added
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : List.copyOf(children)) {
            widget.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    // renderBackground
    public void m_280273_(GuiGraphics graphics) {
        graphics.m_280024_(0, 0, f_96543_, f_96544_, -1072689136, -804253680);
    }

    // mouseClicked: the first widget that takes the click gets the focus; a click on no widget clears it
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (AbstractWidget widget : List.copyOf(children)) {
            if (widget.m_6375_(mouseX, mouseY, button)) {
                if (children.contains(widget)) {
                    m_7522_(widget);
                }
                return true;
            }
        }
        m_7522_(null);
        return false;
    }

    // mouseScrolled: goes to the widget under the pointer
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        for (AbstractWidget widget : List.copyOf(children)) {
            if (widget.m_5953_(mouseX, mouseY)) {
                return widget.m_6050_(mouseX, mouseY, delta);
            }
        }
        return false;
    }

    // keyPressed: Escape closes the screen, other keys go to the focused widget
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    // charTyped: goes to the focused widget
    public boolean m_5534_(char codePoint, int modifiers) {
        return focused != null && focused.m_5534_(codePoint, modifiers);
    }

    // shouldCloseOnEsc
    public boolean m_6913_() {
        return true;
    }

    // onClose
    public void m_7379_() {
        f_96541_.m_91152_(null);
    }
}
