// Stand-in for Iris' IrisApi: the API instance, whose shader-pack-in-use flag the host sets.
package net.irisshaders.iris.api.v0;

public class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();

    private boolean shaderPackInUse;

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    public boolean isShaderPackInUse() {
        return shaderPackInUse;
    }

    public void setShaderPackInUse(boolean shaderPackInUse) {
        this.shaderPackInUse = shaderPackInUse;
    }
}
