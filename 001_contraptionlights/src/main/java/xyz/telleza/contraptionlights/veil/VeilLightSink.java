package xyz.telleza.contraptionlights.veil;

/**
 * One light's worth of output from the Veil path: a key keeping it across ticks, a position, a
 * radius, a brightness and a colour.
 */
@FunctionalInterface
public interface VeilLightSink {
    /**
     * The key must stay the same for one light across ticks, so its Veil handle is updated rather
     * than recreated.
     */
    void add(long key, double x, double y, double z, float radius, float brightness, float r, float g, float b);
}
