// Stand-in for Minecraft's Shader: the parent type of uniforms.
package com.mojang.blaze3d.shaders;

public interface Shader {
}
