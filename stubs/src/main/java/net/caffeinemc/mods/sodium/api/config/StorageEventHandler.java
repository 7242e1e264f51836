// Stand-in for Sodium's StorageEventHandler: only the members this project calls.
package net.caffeinemc.mods.sodium.api.config;

@FunctionalInterface
public interface StorageEventHandler {
    void afterSave();
}
