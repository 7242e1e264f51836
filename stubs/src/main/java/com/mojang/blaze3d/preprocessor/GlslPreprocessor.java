// Stand-in for Minecraft's GlslPreprocessor: only its type is used.
package com.mojang.blaze3d.preprocessor;

public abstract class GlslPreprocessor {
}
