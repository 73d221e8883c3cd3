/*
 * Reports whether any mod from a fixed set of IDs is loaded, and both public queries return that
 * same answer. The result is computed from ModList on the first call and kept in a static field
 * for the rest of the run.
 */
package com.evtenor.chosoadditions.runtime;

import java.util.Set;

import net.minecraftforge.fml.ModList;

public final class LegacyPoisonousBloodCompat {

    private static final Set<String> LEGACY_MOD_IDS = Set.of(
        "bm_poison_innate",
        "poisonous_blood",
        "cf_poisonous_blood",
        "cursed_fate_poisonous_blood"
    );

    private static Boolean loaded;

    private LegacyPoisonousBloodCompat() {
    }

    public static boolean shouldDisableToxinPassive() {
        return isLoaded();
    }

    public static boolean shouldDisableRctEfficiency() {
        return isLoaded();
    }

    private static boolean isLoaded() {
        if (loaded == null) {
            loaded = LEGACY_MOD_IDS.stream().anyMatch(id -> ModList.get().isLoaded(id));
        }
        return loaded;
    }
}
