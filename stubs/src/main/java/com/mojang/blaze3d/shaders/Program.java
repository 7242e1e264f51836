// Stand-in for Minecraft's Program: a named shader program; compiling issues no GL call.
package com.mojang.blaze3d.shaders;

import com.mojang.blaze3d.preprocessor.GlslPreprocessor;

import java.io.IOException;
import java.io.InputStream;

public class Program {
    private final String name;

    public Program(Type type, int id, String name) {
        this.name = name;
    }

    public static Program compileShader(Type type, String name, InputStream shaderData, String sourceName,
                                        GlslPreprocessor preprocessor) throws IOException {
        int id = compileShaderInternal(type, name, shaderData, sourceName, preprocessor);
        return new Program(type, id, name);
    }

    protected static int compileShaderInternal(Type type, String name, InputStream shaderData, String sourceName,
                                               GlslPreprocessor preprocessor) throws IOException {
        // Always 0, with the source unread; the game compiles it through GL and returns the shader
        // id.
        return 0;
    }

    public String getName() {
        return name;
    }

    public enum Type {
        VERTEX,
        FRAGMENT
    }
}
