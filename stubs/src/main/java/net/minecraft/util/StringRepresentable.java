// Stand-in for Minecraft's StringRepresentable: only the members this project calls.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
