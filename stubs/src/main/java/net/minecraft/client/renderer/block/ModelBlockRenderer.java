// Stand-in for Minecraft's ModelBlockRenderer: only the ambient-occlusion light blends.
package net.minecraft.client.renderer.block;

public class ModelBlockRenderer {
    public static class AmbientOcclusionFace {
        public int blend(int lightColor0, int lightColor1, int lightColor2, int lightColor3) {
            if (lightColor0 == 0) {
                lightColor0 = lightColor3;
            }
            if (lightColor1 == 0) {
                lightColor1 = lightColor3;
            }
            if (lightColor2 == 0) {
                lightColor2 = lightColor3;
            }
            return lightColor0 + lightColor1 + lightColor2 + lightColor3 >> 2 & 0xFF00FF;
        }

        public int blend(int brightness0, int brightness1, int brightness2, int brightness3,
                         float weight0, float weight1, float weight2, float weight3) {
            int sky = (int) ((brightness0 >> 16 & 0xFF) * weight0 + (brightness1 >> 16 & 0xFF) * weight1
                    + (brightness2 >> 16 & 0xFF) * weight2 + (brightness3 >> 16 & 0xFF) * weight3) & 0xFF;
            int block = (int) ((brightness0 & 0xFF) * weight0 + (brightness1 & 0xFF) * weight1
                    + (brightness2 & 0xFF) * weight2 + (brightness3 & 0xFF) * weight3) & 0xFF;
            return sky << 16 | block;
        }
    }
}
