// Stand-in for Sodium's ConfigEntryPoint: only the members this project calls.
package net.caffeinemc.mods.sodium.api.config;

import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;

public interface ConfigEntryPoint {
    void registerConfigLate(ConfigBuilder builder);
}
