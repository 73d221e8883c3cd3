// Stand-in for Minecraft's Component: contents plus sibling components.
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    // getContents
    ComponentContents m_214077_();

    // getSiblings
    List<Component> m_7360_();

    @Override
    default String getString() {
        StringBuilder text = new StringBuilder(m_214077_().text());
        for (Component sibling : m_7360_()) {
            text.append(sibling.getString());
        }
        return text.toString();
    }

    // getVisualOrderText
    default FormattedCharSequence m_7532_() {
        // The game builds this sequence through the current language, keeping each part's style;
        // here it only wraps the plain string.
        String text = getString();
        return () -> text;
    }

    // literal
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(new LiteralContents(text));
    }

    // translatable
    static MutableComponent m_237115_(String key) {
        return new MutableComponent(new TranslatableContents(key, null, new Object[0]));
    }
}
