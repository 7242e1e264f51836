// Stand-in for FML's ModList: the loaded mods, read from the LoadingModList registry, one container each.
package net.neoforged.fml;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> containers = new HashMap<>();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return LoadingModList.get().getModFileById(modId) != null;
    }

    /**
     * Builds containers on request, replacing one whose mod info changed. FML holds the containers
     * made during loading.
     */
    public Optional<ModContainer> getModContainerById(String modId) {
        ModFileInfo file = LoadingModList.get().getModFileById(modId);
        if (file == null) {
            return Optional.empty();
        }
        return Optional.of(containers.compute(modId, (id, known) ->
                known != null && known.getModInfo() == file.getMods().get(0) ? known : new ModContainer(file.getMods().get(0))));
    }
}
