// Stand-in for Minecraft's TranslatableContents: a translation key with fallback and arguments.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Objects;

import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args == null ? new Object[0] : args.clone();
    }

    // getKey
    public String m_237508_() {
        return key;
    }

    // No language table is loaded, so the text is the fallback or else the key, as in the game
    // for a missing translation.
    @Override
    public String text() {
        return fallback != null ? fallback : key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TranslatableContents contents
                && key.equals(contents.key)
                && Objects.equals(fallback, contents.fallback)
                && Arrays.equals(args, contents.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, fallback, Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
