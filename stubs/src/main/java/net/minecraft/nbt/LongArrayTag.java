// Stand-in for Minecraft's LongArrayTag: a long array in a CompoundTag.
package net.minecraft.nbt;

public final class LongArrayTag implements Tag {
    private final long[] data;

    public LongArrayTag(long[] data) {
        this.data = data;
    }

    public long[] getAsLongArray() {
        return data;
    }

    @Override
    public byte getId() {
        return TAG_LONG_ARRAY;
    }
}
