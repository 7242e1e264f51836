// Stand-in for FML's ModFileInfo: a mod file and the mods it holds.
package net.neoforged.fml.loading.moddiscovery;

import java.util.List;

import net.neoforged.neoforgespi.language.IModInfo;

public class ModFileInfo {
    private final ModFile file;
    private final List<IModInfo> mods;

    public ModFileInfo(ModFile file, List<IModInfo> mods) {
        this.file = file;
        this.mods = List.copyOf(mods);
    }

    public ModFile getFile() {
        return file;
    }

    public List<IModInfo> getMods() {
        return mods;
    }
}
