// Stand-in for Forge's ModInfo: one loaded mod's id, display name and mods.toml values.
package net.minecraftforge.fml.loading.moddiscovery;

import java.util.Map;
import java.util.Optional;
import net.minecraftforge.forgespi.language.IConfigurable;
import net.minecraftforge.forgespi.language.IModInfo;

public record ModInfo(String getModId, String getDisplayName, Map<String, Object> values) implements IModInfo {
    @Override
    public IConfigurable getConfig() {
        return new IConfigurable() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> Optional<T> getConfigElement(String... key) {
                // Joins the keys with dots into one flat-map lookup, not Forge's nested toml walk.
                return Optional.ofNullable((T) values.get(String.join(".", key)));
            }
        };
    }
}
