// Stand-in for Minecraft's ByteTag: a byte value in a CompoundTag.
package net.minecraft.nbt;

public record ByteTag(byte value) implements Tag {
    @Override
    public byte getId() {
        return TAG_BYTE;
    }
}
