// Stand-in for Sodium's CommandList: only the members this project calls (GL commands are not issued here).
package net.caffeinemc.mods.sodium.client.gl.device;

public interface CommandList {
}
