// Stand-in for Minecraft's FormattedCharSequence: a line of text in display order.
package net.minecraft.util;

public interface FormattedCharSequence {

    // The characters, formatting codes included.
    String text();
}
