// Stand-in for Minecraft's Screen: the type of the open screen; nothing is drawn.
package net.minecraft.client.gui.screens;

public abstract class Screen {
}
