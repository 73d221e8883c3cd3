// Stand-in for Forge's ModList: the mods the host loaded.
package net.minecraftforge.fml;

import java.util.List;
import net.minecraftforge.forgespi.language.IModInfo;

public class ModList {
    private static ModList instance = new ModList(List.of());
    private final List<IModInfo> mods;

    public ModList(List<IModInfo> mods) {
        this.mods = List.copyOf(mods);
    }

    public static ModList get() {
        return instance;
    }

    /** Called by the host once it knows which mods are loaded. */
    public static void set(List<IModInfo> mods) {
        instance = new ModList(mods);
    }

    public List<IModInfo> getMods() {
        return mods;
    }

    public boolean isLoaded(String modId) {
        return mods.stream().anyMatch(mod -> mod.getModId().equals(modId));
    }
}
