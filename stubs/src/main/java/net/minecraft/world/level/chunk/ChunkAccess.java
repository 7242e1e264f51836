// Stand-in for Minecraft's ChunkAccess: a chunk column's position and its sections from the lowest one up.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public abstract class ChunkAccess {
    protected final ChunkPos chunkPos;
    protected final LevelChunkSection[] sections;
    private final int minSection;

    protected ChunkAccess(ChunkPos chunkPos, int minSection, int sectionsCount) {
        this.chunkPos = chunkPos;
        this.minSection = minSection;
        this.sections = new LevelChunkSection[sectionsCount];
        // Puts a new section in every slot; the game fills only the slots missing from the array
        // it is given.
        for (int i = 0; i < sectionsCount; i++) {
            sections[i] = new LevelChunkSection();
        }
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public LevelChunkSection getSection(int index) {
        return sections[index];
    }

    public int getSectionsCount() {
        return sections.length;
    }

    public int getSectionIndex(int y) {
        return (y >> 4) - minSection;
    }

    public int getSectionYFromSectionIndex(int index) {
        return index + minSection;
    }
}
