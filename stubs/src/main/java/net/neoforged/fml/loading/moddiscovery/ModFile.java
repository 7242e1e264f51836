// Stand-in for FML's ModFile: a mod's files under a root directory (none when the root is null).
package net.neoforged.fml.loading.moddiscovery;

import java.nio.file.Path;

public class ModFile {
    private final Path root;

    public ModFile(Path root) {
        this.root = root;
    }

    public Path findResource(String path) {
        if (root == null) {
            throw new IllegalStateException("mod file has no contents");
        }
        return root.resolve(path);
    }
}
