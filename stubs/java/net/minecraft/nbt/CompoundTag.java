// Stand-in for Minecraft's CompoundTag: a map with typed getters returning 0/false/""/empty when absent.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void m_128347_(String key, double value) {
        values.put(key, value);
    }

    public void m_128356_(String key, long value) {
        values.put(key, value);
    }

    public void m_128405_(String key, int value) {
        values.put(key, value);
    }

    public void m_128359_(String key, String value) {
        values.put(key, value);
    }

    public void m_128379_(String key, boolean value) {
        values.put(key, (byte) (value ? 1 : 0));
    }

    public Tag m_128365_(String key, Tag value) {
        // Returns the tag just stored, unlike the game's put, which returns the previous tag under
        // the key, or null.
        values.put(key, value);
        return value;
    }

    public boolean m_128441_(String key) {
        return values.containsKey(key);
    }

    public boolean m_128456_() {
        return values.isEmpty();
    }

    public void m_128473_(String key) {
        values.remove(key);
    }

    private Number number(String key) {
        return values.get(key) instanceof Number number ? number : 0;
    }

    public double m_128459_(String key) {
        return number(key).doubleValue();
    }

    public long m_128454_(String key) {
        return number(key).longValue();
    }

    public int m_128451_(String key) {
        return number(key).intValue();
    }

    public boolean m_128471_(String key) {
        return number(key).byteValue() != 0;
    }

    public String m_128461_(String key) {
        return values.get(key) instanceof String string ? string : "";
    }

    /** The compound under the key, or a new empty one (not stored) when absent. */
    public CompoundTag m_128469_(String key) {
        return values.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    @Override
    public String toString() {
        // Prints a plain Java map, not the game's SNBT text.
        return values.toString();
    }
}
