package xyz.telleza.contraptionlights.light.color;

/**
 * Implemented on particles by the particle light mixin, so other renderers can tint a particle's light the
 * same way.
 */
public interface ParticleLightAccess {
    /** The light with the colour at the particle's block; untouched when 0 or already carrying colour. */
    int contraptionlights$tint(int light);
}
