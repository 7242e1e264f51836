// Stand-in for NeoForge's IQuadTransformer: the block vertex layout offsets, in ints.
package net.neoforged.neoforge.client.model;

public interface IQuadTransformer {
    int STRIDE = 8;
    int COLOR = 3;
    int UV2 = 6;
}
