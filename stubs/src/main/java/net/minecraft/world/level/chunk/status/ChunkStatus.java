// Stand-in for Minecraft's ChunkStatus: only the status this project asks for.
package net.minecraft.world.level.chunk.status;

public class ChunkStatus {
    public static final ChunkStatus FULL = new ChunkStatus("full");

    private final String name;

    private ChunkStatus(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
