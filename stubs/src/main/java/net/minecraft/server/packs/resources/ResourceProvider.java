// Stand-in for Minecraft's ResourceProvider: named by a mixin's constructor target; nothing is looked up through it.
package net.minecraft.server.packs.resources;

public interface ResourceProvider {
}
