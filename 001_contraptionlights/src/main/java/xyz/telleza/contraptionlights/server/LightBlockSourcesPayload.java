/*
 * Carries one batch of light-block source updates from server to client: a flag saying whether the
 * batch replaces everything, parallel arrays of packed positions and their source state ids, and a
 * list of packed positions whose sources were removed. The wire form is the flag, a varint count,
 * each position long followed by its source as a varint, then a varint count and each removed
 * long. read mirrors write field for field, but caps both lists at MAX_ENTRIES.
 */
package xyz.telleza.contraptionlights.server;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record LightBlockSourcesPayload(
        boolean full,
        long[] positions,
        int[] sources,
        long[] removed
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<LightBlockSourcesPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("contraptionlights", "light_block_sources")
    );
    public static final StreamCodec<FriendlyByteBuf, LightBlockSourcesPayload> CODEC = StreamCodec.ofMember(
            (payload, buffer) -> payload.write(buffer),
            buffer -> read(buffer)
    );

    /**
     * Upper bound on each list kept on read; a sent count of 40,000 yields 32,768 kept entries and
     * 7,232 read and discarded.
     */
    static final int MAX_ENTRIES = 32_768;

    private void write(FriendlyByteBuf buffer) {
        buffer.writeBoolean(this.full);
        buffer.writeVarInt(this.positions.length);
        for (int i = 0; i < this.positions.length; i++) {
            buffer.writeLong(this.positions[i]);
            buffer.writeVarInt(this.sources[i]);
        }
        buffer.writeVarInt(this.removed.length);
        for (long key : this.removed) {
            buffer.writeLong(key);
        }
    }

    private static LightBlockSourcesPayload read(FriendlyByteBuf buffer) {
        boolean full = buffer.readBoolean();
        // Oversized counts are clamped, not rejected: entries past the cap are read and dropped.
        int sent = buffer.readVarInt();
        int count = Math.min(sent, MAX_ENTRIES);
        long[] positions = new long[count];
        int[] sources = new int[count];
        for (int i = 0; i < count; i++) {
            positions[i] = buffer.readLong();
            sources[i] = buffer.readVarInt();
        }
        // Consuming the surplus entries leaves the buffer at the removed-count varint; without
        // this the next read would land inside a leftover position or source.
        for (int i = count; i < sent; i++) {
            buffer.readLong();
            buffer.readVarInt();
        }
        int sentRemoved = buffer.readVarInt();
        int gone = Math.min(sentRemoved, MAX_ENTRIES);
        long[] removed = new long[gone];
        for (int i = 0; i < gone; i++) {
            removed[i] = buffer.readLong();
        }
        // Same skip for surplus removed positions, so the buffer ends exactly where the writer
        // stopped.
        for (int i = gone; i < sentRemoved; i++) {
            buffer.readLong();
        }
        return new LightBlockSourcesPayload(full, positions, sources, removed);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
