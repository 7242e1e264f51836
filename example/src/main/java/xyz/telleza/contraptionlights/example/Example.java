/*
 * Drives the mod as a host would, against the stub loader and game classes. The client part
 * installs a level on Minecraft, posts its load event, registers an entity carrying a one-lantern
 * contraption through the join event, and samples LambDynLights light along x before and after
 * moving the entity. The server part switches on the contraption light block option, posts a
 * reload for each of the mod's configs, then walks the lantern's movement behaviour through two
 * positions and a stop, printing what each position holds. Each light sample is taken only after
 * tick has posted the level and client tick events and run updateAll.
 */
package xyz.telleza.contraptionlights.example;

import com.simibubi.create.api.behaviour.movement.MovementBehaviour;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;

import dev.lambdaurora.lambdynlights.LambDynLights;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import xyz.telleza.contraptionlights.config.ContraptionLightsConfigs;

/** Does the host's part: starts both mods, moves a contraption carrying a lantern and prints what the mod computed. */
public final class Example {

    private Example() {
    }

    public static void main(String[] args) {
        // Only the client dist is started; the printed key set shows which mods the loader ended
        // up holding.
        ModLoader.start(Dist.CLIENT, "create", "lambdynlights");
        System.out.println("Started: " + ModLoader.MODS.keySet());

        ClientLevel client = new ClientLevel();
        // The level is placed on the Minecraft singleton before the load event, so any handler
        // that reads Minecraft.getInstance().level sees the same level the event carries.
        Minecraft.getInstance().level = client;
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(client));

        BlockState lantern = Blocks.LANTERN.defaultBlockState();
        Contraption contraption = new Contraption();
        // The lantern sits at the contraption's local origin; its null block entity data becomes
        // an empty tag when a MovementContext is built from it.
        contraption.getBlocks().put(BlockPos.ZERO, new StructureBlockInfo(BlockPos.ZERO, lantern, null));
        AbstractContraptionEntity entity = new AbstractContraptionEntity(null, client);
        entity.setContraption(contraption);
        entity.setPos(0, 64, 0);
        // The contraption and position are set before the join event, so the entity is complete
        // when handlers receive it.
        NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, client));

        tick(client);
        printLight("Client, contraption at (0, 64, 0) carrying a lantern");
        // An 8-block move along x, so the samples at 8, 10 and 12 show whether the light followed
        // the entity.
        entity.setPos(8, 64, 0);
        tick(client);
        printLight("Client, after it moved to (8, 64, 0)");

        ServerLevel server = new ServerLevel();
        // The option is set in code rather than through a file, so a Reloading event is posted for
        // each of the mod's configs, as a file reload would post.
        ContraptionLightsConfigs.server().enableContraptionLightBlock.set(true);
        for (ModConfig config : ModLoader.MODS.get("contraptionlights").getConfigs()) {
            ModLoader.MODS.get("contraptionlights").getEventBus().post(new ModConfigEvent.Reloading(config));
        }

        // The registry returns the first non-null behaviour its providers give for the lantern; if
        // none answers it is null and the calls below throw a NullPointerException.
        MovementBehaviour behaviour = MovementBehaviour.REGISTRY.get(Blocks.LANTERN);
        MovementContext context = new MovementContext(server, new StructureBlockInfo(BlockPos.ZERO, lantern, null));
        BlockPos first = new BlockPos(0, 64, 0);
        BlockPos second = new BlockPos(1, 64, 0);
        // Visiting the first position, then the second, then stopping shows in the printouts what
        // the first position holds after the lantern has left it.
        behaviour.visitNewPosition(context, first);
        System.out.println("Server, lantern moves into " + first + ": " + first + " holds " + server.getBlockState(first));
        behaviour.visitNewPosition(context, second);
        System.out.println("Server, lantern moves into " + second + ": " + first + " holds " + server.getBlockState(first)
                + ", " + second + " holds " + server.getBlockState(second));
        behaviour.stopMoving(context);
        System.out.println("Server, contraption stops: " + second + " holds " + server.getBlockState(second));
    }

    private static void tick(ClientLevel client) {
        // Level tick, then client tick, then LambDynLights.updateAll, so the light sampled next
        // reflects the position set just before.
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(client));
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        LambDynLights.get().updateAll();
    }

    private static void printLight(String title) {
        System.out.println(title + ", dynamic light along the x axis at y 64:");
        // Samples 0 to 4 lie around the first position, 8 to 12 around the second, and 16 beyond
        // both.
        for (int x : new int[] {0, 2, 4, 8, 10, 12, 16}) {
            System.out.printf("  x %2d: %5.2f%n", x, LambDynLights.get().lightAtPos(new BlockPos(x, 64, 0)));
        }
    }
}
