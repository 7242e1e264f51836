// Stand-in for Minecraft's StringTag: a string value in a CompoundTag.
package net.minecraft.nbt;

public record StringTag(String value) implements Tag {
    @Override
    public byte getId() {
        return TAG_STRING;
    }
}
