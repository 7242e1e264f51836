// Stand-in for Minecraft's Uniform: a named uniform that stores its values; upload issues no GL call.
package com.mojang.blaze3d.shaders;

public class Uniform {
    private final String name;
    private final float[] values;

    public Uniform(String name, int type, int count, Shader parent) {
        this.name = name;
        this.values = new float[count];
    }

    public static int getTypeFromString(String typeName) {
        if ("int".equals(typeName)) {
            return 0;
        }
        if ("float".equals(typeName)) {
            return 4;
        }
        if (typeName.startsWith("matrix")) {
            if (typeName.endsWith("2x2")) {
                return 8;
            }
            if (typeName.endsWith("3x3")) {
                return 9;
            }
            if (typeName.endsWith("4x4")) {
                return 10;
            }
        }
        return -1;
    }

    public void set(float value) {
        values[0] = value;
    }

    /**
     * Does nothing, where the game's Uniform sends its stored values to GL.
     */
    public void upload() {
    }
}
