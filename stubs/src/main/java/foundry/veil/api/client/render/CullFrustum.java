// Stand-in for Veil's CullFrustum: only the members this project calls.
package foundry.veil.api.client.render;

import org.joml.Vector3dc;

public interface CullFrustum {
    boolean testSphere(Vector3dc center, float radius);
}
