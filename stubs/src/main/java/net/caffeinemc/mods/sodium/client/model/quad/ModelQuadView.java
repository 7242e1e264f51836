// Stand-in for Sodium's ModelQuadView: only the members this project calls.
package net.caffeinemc.mods.sodium.client.model.quad;

public interface ModelQuadView {
}
