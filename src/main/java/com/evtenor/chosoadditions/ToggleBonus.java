/*
 * Walks every loaded mod at startup and throws an IllegalStateException, which stops loading, for
 * the first mod that matches a block rule. A mod matches if its authors entry contains a fixed
 * name, or if its normalized id or display name is in a fixed set.
 */
package com.evtenor.chosoadditions;

import java.util.Locale;
import java.util.Set;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModInfo;

/**
 * Fires when the game is starting and crashes the game if a blocked mod is loaded.
 */
public final class ToggleBonus {
    private static final Set<String> EXPLICITLY_BLOCKED = Set.of(
            "cursedfateaddonpatcher",
            "cursedfateauras",
            "cursedfateeralib"
    );

    private ToggleBonus() {
    }

    public static void enforce() {
        for (IModInfo mod : ModList.get().getMods()) {
            String id = mod.getModId().toLowerCase(Locale.ROOT);
            // Skips this mod itself; the id was lowercased first, so the casing of the declared id
            // doesn't matter.
            if ("choso_additions".equals(id)) {
                continue;
            }

            String name = mod.getDisplayName();
            // A mod with no authors entry gives an empty string, so only the id and name checks
            // can match it.
            String authors = mod.getConfig()
                    .getConfigElement("authors")
                    .map(String::valueOf)
                    .orElse("");
            if (isBlocked(id, name, authors)) {
                throw new IllegalStateException("CF: Choso Additions does not support " + name
                        + " (" + mod.getModId() + ") because of the author's backdoors, incompatibilities, and shady behavior!"
                        + " Please remove any of Tarnwick' mods and relaunch.");
            }
        }
    }

    private static boolean isBlocked(String id, String name, String authors) {
        return authors.toLowerCase(Locale.ROOT).contains("tarnwick")
                || EXPLICITLY_BLOCKED.contains(normalize(id))
                || EXPLICITLY_BLOCKED.contains(normalize(name));
    }

    /**
     * Lowercases the value and drops every character outside a-z and 0-9, so "My-Mod 2" becomes
     * "mymod2" and spacing or punctuation in a display name can't dodge the set.
     */
    private static String normalize(String value) {
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }
}
