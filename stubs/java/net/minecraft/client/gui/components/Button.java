// Stand-in for Minecraft's Button: runs its OnPress when clicked.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * A widget whose click or selecting key runs its OnPress handler.
 */
public class Button extends AbstractWidget {
    // DEFAULT_NARRATION
    protected static final CreateNarration f_252438_ = Supplier::get;

    protected final OnPress onPress;
    protected final CreateNarration createNarration;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress,
            CreateNarration createNarration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
        this.createNarration = createNarration;
    }

    // onPress
    public void m_5691_() {
        onPress.m_93750_(this);
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        m_5691_();
    }

    // Enter, keypad Enter and Space press a focused button.
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // No click sound is played here, unlike Minecraft.
        if (f_93623_ && f_93624_ && (keyCode == 257 || keyCode == 335 || keyCode == 32)) {
            m_5691_();
            return true;
        }
        return false;
    }

    // renderWidget: a plain box with the message centred
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_();
        int y = m_252907_();
        // Minecraft draws the button texture; this stub fills a plain box.
        graphics.m_280509_(x, y, x + f_93618_, y + f_93619_, f_93623_ ? -12566464 : -16777216);
        graphics.m_280653_(Minecraft.m_91087_().f_91062_, m_6035_(), x + f_93618_ / 2, y + (f_93619_ - 8) / 2,
                f_93623_ ? 16777215 : 10526880);
    }

    public interface OnPress {
        // onPress
        void m_93750_(Button button);
    }

    public interface CreateNarration {
        MutableComponent createNarrationMessage(Supplier<MutableComponent> defaultNarration);
    }
}
