// Stand-in for Minecraft's Minecraft: the client singleton, holding what this project reads.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.function.Function;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final Font font = new Font();
    public final MouseHandler mouseHandler = new MouseHandler();
    private final Window window = new Window(854, 480);
    /**
     * The partial tick is always 1.0 here and the argument is ignored, whereas Minecraft's timer
     * gives the fraction of the current tick that has passed.
     */
    private final DeltaTracker timer = ignored -> 1.0F;
    private final ModelManager modelManager = new ModelManager();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(modelManager.getBlockModelShaper());
    private ResourceManager resourceManager;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        // This stub builds an instance on the first call, whereas Minecraft's getInstance only
        // returns the one made at startup.
        if (instance == null) {
            new Minecraft();
        }
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public DeltaTracker getTimer() {
        return timer;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation location) {
        return modelManager.getAtlas(location)::getSprite;
    }
}
