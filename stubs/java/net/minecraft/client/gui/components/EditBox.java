// Stand-in for Minecraft's EditBox: a one-line text field with a filter, a maximum length and a responder.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * A one-line text field with a cursor, filter, length limit and responder but no selection;
 * setValue, setMaxLength and tick act as in Minecraft, while editing is reduced.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int displayPos;
    private int frame;
    private Predicate<String> filter = Objects::nonNull;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    // setValue: a value the filter rejects is ignored; a longer one is cut to the maximum length
    public void m_94144_(String text) {
        if (!filter.test(text)) {
            return;
        }
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        onValueChange();
    }

    // getValue
    public String m_94155_() {
        return value;
    }

    // setResponder
    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    // setFilter
    public void m_94153_(Predicate<String> filter) {
        this.filter = filter;
    }

    // setMaxLength
    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            cursorPos = Math.min(cursorPos, length);
            onValueChange();
        }
    }

    // tick: advances the cursor blink (the cursor itself is not drawn)
    public void m_94120_() {
        frame++;
    }

    // insertText: puts the text at the cursor, cut to the room left, if the filter accepts the result
    public void m_94164_(String text) {
        int room = maxLength - value.length();
        String inserted = text.length() > room ? text.substring(0, Math.max(0, room)) : text;
        String next = new StringBuilder(value).insert(cursorPos, inserted).toString();
        if (filter.test(next)) {
            value = next;
            cursorPos += inserted.length();
            onValueChange();
        }
    }

    // charTyped
    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        // Same test as SharedConstants.isAllowedChatCharacter.
        if (codePoint != '\u00A7' && codePoint >= ' ' && codePoint != 127) {
            m_94164_(Character.toString(codePoint));
            return true;
        }
        return false;
    }

    // keyPressed: Backspace, Delete, Left, Right, Home and End
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Unlike Minecraft, there is no selection, so Shift selection and Ctrl shortcuts such as
        // select-all, copy, paste, cut and word moves are not handled.
        if (!canConsumeInput()) {
            return false;
        }
        switch (keyCode) {
            case 259 -> deleteChars(-1);
            case 261 -> deleteChars(1);
            case 263 -> cursorPos = Math.max(0, cursorPos - 1);
            case 262 -> cursorPos = Math.min(value.length(), cursorPos + 1);
            case 268 -> cursorPos = 0;
            case 269 -> cursorPos = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    // onClick: puts the cursor at the clicked character
    @Override
    public void m_5716_(double mouseX, double mouseY) {
        int offset = (int) Math.floor(mouseX) - m_252754_() - 4;
        String shown = font.m_92834_(value.substring(displayPos), innerWidth());
        cursorPos = Math.min(value.length(), displayPos + font.m_92834_(shown, Math.max(0, offset)).length());
    }

    // renderWidget: a border, the background and the part of the value that fits
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_();
        int y = m_252907_();
        graphics.m_280509_(x - 1, y - 1, x + f_93618_ + 1, y + f_93619_ + 1, m_93696_() ? -1 : -6250336);
        graphics.m_280509_(x, y, x + f_93618_, y + f_93619_, -16777216);
        scrollToCursor();
        // No highlight or suggestion is drawn, and the text colour does not change for a box that
        // cannot be edited, unlike Minecraft.
        String shown = font.m_92834_(value.substring(displayPos), innerWidth());
        if (!shown.isEmpty()) {
            graphics.m_280056_(font, shown, x + 4, y + (f_93619_ - 8) / 2, 14737632, true);
        }
    }

    private void deleteChars(int count) {
        int end = Math.max(0, Math.min(value.length(), cursorPos + count));
        int from = Math.min(cursorPos, end);
        int to = Math.max(cursorPos, end);
        if (from == to) {
            return;
        }
        String next = new StringBuilder(value).delete(from, to).toString();
        if (filter.test(next)) {
            value = next;
            cursorPos = from;
            onValueChange();
        }
    }

    private void scrollToCursor() {
        displayPos = Math.min(displayPos, value.length());
        if (cursorPos < displayPos) {
            displayPos = cursorPos;
        }
        while (font.m_92895_(value.substring(displayPos, cursorPos)) > innerWidth() && displayPos < cursorPos) {
            displayPos++;
        }
    }

    private int innerWidth() {
        return f_93618_ - 8;
    }

    /**
     * Minecraft also requires the box to be editable; this stub has no editable flag.
     */
    private boolean canConsumeInput() {
        return f_93624_ && m_93696_();
    }

    private void onValueChange() {
        if (responder != null) {
            responder.accept(value);
        }
    }
}
