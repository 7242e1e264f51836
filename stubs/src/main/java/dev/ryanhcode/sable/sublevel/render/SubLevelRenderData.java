// Stand-in for Sable's SubLevelRenderData: which plot sections are compiled and which are marked for rebuild.
package dev.ryanhcode.sable.sublevel.render;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.SectionPos;

public class SubLevelRenderData {
    private final LongSet compiled = new LongOpenHashSet();
    private final LongSet dirty = new LongOpenHashSet();

    public boolean isSectionCompiled(int x, int y, int z) {
        return compiled.contains(SectionPos.asLong(x, y, z));
    }

    public void compileSection(int x, int y, int z) {
        compiled.add(SectionPos.asLong(x, y, z));
        dirty.remove(SectionPos.asLong(x, y, z));
    }

    public void setDirty(int x, int y, int z, boolean reRenderOnMainThread) {
        dirty.add(SectionPos.asLong(x, y, z));
    }

    public boolean isDirty(int x, int y, int z) {
        return dirty.contains(SectionPos.asLong(x, y, z));
    }
}
