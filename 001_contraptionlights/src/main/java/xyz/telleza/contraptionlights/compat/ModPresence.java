package xyz.telleza.contraptionlights.compat;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.LoadingModList;

/** Whether a mod is installed, answerable from the mod constructor on. */
public final class ModPresence {

    private ModPresence() {}

    /** Asks ModList, or LoadingModList while ModList is not up yet; false when neither can answer. */
    public static boolean isLoaded(String modId) {
        try {
            ModList list = ModList.get();
            if (list != null) {
                return list.isLoaded(modId);
            }
            LoadingModList loading = LoadingModList.get();
            return loading != null && loading.getModFileById(modId) != null;
        } catch (Throwable t) {
            return false;
        }
    }
}
