// Stand-in for Minecraft's Font: every character is 6 pixels wide, formatting codes take no space.
package net.minecraft.client.gui;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;

    // width(String)
    public int m_92895_(String text) {
        return text == null ? 0 : plain(text).length() * CHAR_WIDTH;
    }

    // plainSubstrByWidth: the longest start of the text that fits in the width
    public String m_92834_(String text, int maxWidth) {
        StringBuilder result = new StringBuilder();
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char current = text.charAt(i);
            if (current == '\u00A7' && i + 1 < text.length()) {
                result.append(current).append(text.charAt(++i));
                continue;
            }
            if (width + CHAR_WIDTH > maxWidth) {
                break;
            }
            width += CHAR_WIDTH;
            result.append(current);
        }
        return result.toString();
    }

    // The text without its section-sign formatting codes, as it shows on screen.
    static String plain(String text) {
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char current = text.charAt(i);
            if (current == '\u00A7') {
                i++;
                continue;
            }
            result.append(current);
        }
        return result.toString();
    }
}
