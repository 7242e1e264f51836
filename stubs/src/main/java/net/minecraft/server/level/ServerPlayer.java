// Stand-in for Minecraft's ServerPlayer: only the members this project calls.
package net.minecraft.server.level;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    /**
     * This is set at construction here, whereas the game sets it only once a connection is
     * attached.
     */
    public ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl();

    public ServerPlayer() {
    }

    public ServerPlayer(EntityType<?> type, Level level) {
        super(type, level);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }
}
