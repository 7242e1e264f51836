// Stand-in for NeoForge's ModelData: extra model data; only the empty instance is used.
package net.neoforged.neoforge.client.model.data;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }
}
