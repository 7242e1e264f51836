// Stand-in for Minecraft's ClientboundBlockEntityDataPacket: the block entity data sent to the client.
package net.minecraft.network.protocol.game;

import net.minecraft.nbt.CompoundTag;

public class ClientboundBlockEntityDataPacket {
    private final CompoundTag tag;

    public ClientboundBlockEntityDataPacket(CompoundTag tag) {
        this.tag = tag;
    }

    public CompoundTag getTag() {
        return tag;
    }
}
