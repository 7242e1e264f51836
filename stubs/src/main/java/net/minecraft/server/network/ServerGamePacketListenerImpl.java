// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection, knowing the payload channels its client accepts.
package net.minecraft.server.network;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public class ServerGamePacketListenerImpl {
    private final Set<ResourceLocation> channels = new HashSet<>();

    public void addChannel(CustomPacketPayload.Type<?> type) {
        channels.add(type.id());
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return channels.contains(type.id());
    }
}
