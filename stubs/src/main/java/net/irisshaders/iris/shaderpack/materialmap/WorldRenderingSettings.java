// Stand-in for Iris' WorldRenderingSettings: the settings object whose separate ambient occlusion flag the host sets.
package net.irisshaders.iris.shaderpack.materialmap;

public class WorldRenderingSettings {
    public static final WorldRenderingSettings INSTANCE = new WorldRenderingSettings();

    private boolean useSeparateAo;

    public boolean shouldUseSeparateAo() {
        return useSeparateAo;
    }

    public void setUseSeparateAo(boolean useSeparateAo) {
        this.useSeparateAo = useSeparateAo;
    }
}
