// Stand-in for Veil's DynamicBufferType: only the members this project calls.
package foundry.veil.api.client.render.dynamicbuffer;

public enum DynamicBufferType {
    ALBEDO,
    NORMAL
}
