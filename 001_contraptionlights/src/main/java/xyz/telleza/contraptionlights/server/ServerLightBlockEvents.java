/*
 * Registers the light-source payload and resends light data to players at points where their view
 * of the world is rebuilt. The payload is declared optional under protocol version "1" for
 * server-to-client play, and its handler queues LightBlockSources.receive onto the main thread
 * through enqueueWork rather than running it on the network thread. Login, dimension change and
 * respawn each call ServerLightBlocks.syncTo, but only when the player is a ServerPlayer.
 */
package xyz.telleza.contraptionlights.server;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@EventBusSubscriber
public final class ServerLightBlockEvents {
    private ServerLightBlockEvents() {
    }

    /** Registered on the mod bus by {@link xyz.telleza.contraptionlights.ContraptionLights}. */
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Optional, so clients without the payload can still connect.
        event.registrar("1").optional().playToClient(
                LightBlockSourcesPayload.TYPE,
                LightBlockSourcesPayload.CODEC,
                (payload, context) -> context.enqueueWork(() -> LightBlockSources.receive(payload))
        );
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ServerLightBlocks.syncTo(player);
        }
    }

    /**
     * Positions are stored per level, so entering another dimension is handled with the same sync
     * as a login.
     */
    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ServerLightBlocks.syncTo(player);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ServerLightBlocks.syncTo(player);
        }
    }
}
