/*
 * Covers syncing light-block sources from server to client: LightBlockSourcesPayload carries a
 * full flag, positions with matching block-state ids and removed positions, and sending it to a
 * player lands in the client store LightBlockSources. The tests check full against delta payloads,
 * the codec's round trip and read limits, the grace period before a removal shows, and that
 * ServerLightBlocks sends its snapshot on join, respawn and dimension change only to players
 * holding the channel. LightBlockSources is static shared state, so it is cleared after each test.
 */
package xyz.telleza.contraptionlights.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xyz.telleza.contraptionlights.TestHost;

class ServerLightBlockEventsTest {

    /**
     * The LIGHT state is what sourceAt is asked about; each assertion looks up the source recorded
     * for a light block at a position.
     */
    private static final BlockState LIGHT = Blocks.LIGHT.defaultBlockState();

    @BeforeAll
    static void start() {
        TestHost.start();
    }

    @AfterEach
    void clear() {
        // Clearing the static store keeps one test's sources out of the next test's assertions.
        LightBlockSources.clear();
    }

    private static ServerPlayer player(ServerLevel level, boolean channel) {
        // Whether the payload channel is added decides whether sends to this player are delivered.
        ServerPlayer player = new ServerPlayer(null, level);
        if (channel) player.connection.addChannel(LightBlockSourcesPayload.TYPE);
        return player;
    }

    @Test
    void payloadReachesTheClientStoreThroughItsCodec() {
        // A position near the extremes of the world's x and y range checks that its packed long
        // survives the codec.
        BlockPos far = new BlockPos(-29_999_999, -64, 29_999_998);
        BlockPos near = new BlockPos(1, 2, 3);
        // Sources travel as the numeric state ids from Block.getId, parallel to the positions
        // array.
        int glowstone = Block.getId(Blocks.GLOWSTONE.defaultBlockState());
        int lantern = Block.getId(Blocks.LANTERN.defaultBlockState());
        ServerPlayer player = player(new ServerLevel(), true);

        PacketDistributor.sendToPlayer(player, new LightBlockSourcesPayload(true,
                new long[] {far.asLong(), near.asLong()}, new int[] {glowstone, lantern}, new long[0]));
        assertSame(Blocks.GLOWSTONE.defaultBlockState(), LightBlockSources.sourceAt(LIGHT, far));
        assertSame(Blocks.LANTERN.defaultBlockState(), LightBlockSources.sourceAt(LIGHT, near));

        // A delta keeps what it does not name; a full payload replaces everything.
        PacketDistributor.sendToPlayer(player, new LightBlockSourcesPayload(false,
                new long[] {near.asLong()}, new int[] {glowstone}, new long[0]));
        // The delta names only near, so near is replaced while far keeps what the first payload
        // gave it.
        assertSame(Blocks.GLOWSTONE.defaultBlockState(), LightBlockSources.sourceAt(LIGHT, near));
        assertSame(Blocks.GLOWSTONE.defaultBlockState(), LightBlockSources.sourceAt(LIGHT, far));
        PacketDistributor.sendToPlayer(player, new LightBlockSourcesPayload(true,
                new long[] {near.asLong()}, new int[] {lantern}, new long[0]));
        // The full payload names only near, so far is dropped.
        assertNull(LightBlockSources.sourceAt(LIGHT, far));
        assertSame(Blocks.LANTERN.defaultBlockState(), LightBlockSources.sourceAt(LIGHT, near));
    }

    @Test
    void codecKeepsEveryFieldAndBoundsWhatItReads() {
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        LightBlockSourcesPayload.CODEC.encode(buffer, new LightBlockSourcesPayload(false,
                new long[] {-1L, Long.MIN_VALUE}, new int[] {Integer.MAX_VALUE, 0}, new long[] {42L}));
        LightBlockSourcesPayload read = LightBlockSourcesPayload.CODEC.decode(buffer);
        assertEquals(false, read.full());
        assertArrayEquals(new long[] {-1L, Long.MIN_VALUE}, read.positions());
        assertArrayEquals(new int[] {Integer.MAX_VALUE, 0}, read.sources());
        assertArrayEquals(new long[] {42L}, read.removed());

        // A hostile count runs out of data instead of allocating what it claims.
        FriendlyByteBuf hostile = new FriendlyByteBuf().writeBoolean(true).writeVarInt(Integer.MAX_VALUE);
        // The claimed count of Integer.MAX_VALUE has no data behind it, so decoding fails with
        // IndexOutOfBoundsException rather than allocating space for it.
        assertThrows(IndexOutOfBoundsException.class, () -> LightBlockSourcesPayload.CODEC.decode(hostile));
    }

    @Test
    void codecSkipsEntriesPastTheCapBeforeTheRemovals() {
        // One entry past MAX_ENTRIES, all with the same position and state id 0.
        long[] positions = new long[LightBlockSourcesPayload.MAX_ENTRIES + 1];
        Arrays.fill(positions, new BlockPos(1, 2, 3).asLong());
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        LightBlockSourcesPayload.CODEC.encode(buffer, new LightBlockSourcesPayload(false,
                positions, new int[positions.length], new long[] {42L}));
        LightBlockSourcesPayload read = LightBlockSourcesPayload.CODEC.decode(buffer);
        // The decoder keeps only MAX_ENTRIES positions, yet the removals that follow are still
        // read correctly, so the extra entry is skipped in the stream.
        assertEquals(LightBlockSourcesPayload.MAX_ENTRIES, read.positions().length);
        assertArrayEquals(new long[] {42L}, read.removed());
    }

    @Test
    void aRemovedSourceIsReportedChangedWhenItsGraceEnds() {
        BlockPos pos = new BlockPos(4, 65, 7);
        ServerPlayer player = player(new ServerLevel(), true);
        PacketDistributor.sendToPlayer(player, new LightBlockSourcesPayload(false,
                new long[] {pos.asLong()}, new int[] {Block.getId(Blocks.GLOWSTONE.defaultBlockState())}, new long[0]));
        // Draining here forgets the change from the add, so only the removal can show up in the
        // final drain.
        LightBlockSources.drainChanged();
        PacketDistributor.sendToPlayer(player, new LightBlockSourcesPayload(false,
                new long[0], new int[0], new long[] {pos.asLong()}));
        // Forty ticks are enough for the removal's grace period to end.
        for (int i = 0; i < 40; i++) LightBlockSources.tick();
        assertNull(LightBlockSources.sourceAt(LIGHT, pos));
        // Once the grace ends, the removed position is the only change reported.
        assertArrayEquals(new long[] {pos.asLong()}, LightBlockSources.drainChanged().toLongArray());
    }

    @Test
    void joiningPlayersGetTheFullSnapshot() {
        // A level with a dimension key of its own keeps its ServerLightBlocks state apart from
        // other levels.
        ServerLevel level = new ServerLevel(ResourceKey.create(
                ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("minecraft", "dimension")),
                ResourceLocation.fromNamespaceAndPath("serverlightblockeventstest", "sync")));
        BlockPos pos = new BlockPos(5, 70, 6);
        // Loading chunk (0, 0) first gives the position (5, 70, 6) a chunk to hold the light
        // block.
        level.getChunk(0, 0);
        try {
            ServerLightBlocks.offer(level, pos.asLong(), 12, Block.getId(Blocks.GLOWSTONE.defaultBlockState()));
            // The tick places the light block that was offered and records its source for syncing.
            ServerLightBlocks.tick(level);
            List<Function<Player, Event>> events = List.of(PlayerEvent.PlayerLoggedInEvent::new,
                    PlayerEvent.PlayerRespawnEvent::new, PlayerEvent.PlayerChangedDimensionEvent::new);
            for (Function<Player, Event> event : events) {
                // The store is cleared before each event, so every event must refill it by itself.
                LightBlockSources.clear();
                NeoForge.EVENT_BUS.post(event.apply(player(level, true)));
                // The lookup uses the block actually at the position, which the tick made a light
                // block.
                assertSame(Blocks.GLOWSTONE.defaultBlockState(), LightBlockSources.sourceAt(level.getBlockState(pos), pos));
            }
            // A client without the channel is sent nothing.
            LightBlockSources.clear();
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player(level, false)));
            // The player without the channel receives nothing, so the store stays empty.
            assertNull(LightBlockSources.sourceAt(level.getBlockState(pos), pos));
        } finally {
            // Resetting the level's light-block state keeps it from reaching other tests, even
            // when an assertion fails.
            ServerLightBlocks.reset(level);
        }
    }
}
