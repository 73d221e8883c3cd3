// Stand-in for Forge's IConfigurable: a mod's mods.toml values.
package net.minecraftforge.forgespi.language;

import java.util.Optional;

public interface IConfigurable {
    <T> Optional<T> getConfigElement(String... key);
}
