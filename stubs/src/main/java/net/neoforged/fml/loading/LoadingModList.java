// Stand-in for FML's LoadingModList: the static registry of installed mods, filled by the host.
package net.neoforged.fml.loading;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.loading.moddiscovery.ModFile;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.fml.loading.moddiscovery.ModInfo;

public class LoadingModList {
    private static final LoadingModList INSTANCE = new LoadingModList();

    private final Map<String, ModFileInfo> files = new LinkedHashMap<>();

    private LoadingModList() {
    }

    public static LoadingModList get() {
        return INSTANCE;
    }

    public static ModFileInfo add(String modId, String version) {
        return add(modId, version, null);
    }

    public static ModFileInfo add(String modId, String version, Path root) {
        ModFileInfo file = new ModFileInfo(new ModFile(root), List.of(new ModInfo(modId, version)));
        INSTANCE.files.put(modId, file);
        return file;
    }

    public static void remove(String modId) {
        INSTANCE.files.remove(modId);
    }

    public ModFileInfo getModFileById(String modId) {
        return files.get(modId);
    }
}
