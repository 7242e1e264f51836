// Stand-in for Veil's VertexArrayBuilder: only the members this project calls; GL work is not done here.
package foundry.veil.api.client.render.vertex;

public class VertexArrayBuilder {
    public void defineVertexBuffer(int index, int buffer, int offset, int stride, int divisor) {
    }

    public void setVertexAttribute(int index, int bufferIndex, int size, DataType type, boolean normalized, int offset) {
    }

    public enum DataType {
        FLOAT
    }
}
