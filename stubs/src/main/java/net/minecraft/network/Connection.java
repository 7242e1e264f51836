// Stand-in for Minecraft's Connection: the client's connection a packet arrived on; nothing of it is read here.
package net.minecraft.network;

public class Connection {
}
