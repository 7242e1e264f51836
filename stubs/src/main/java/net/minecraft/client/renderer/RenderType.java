// Stand-in for Minecraft's RenderType: only its type is used; nothing is drawn.
package net.minecraft.client.renderer;

public class RenderType {
}
