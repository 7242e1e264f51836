package xyz.telleza.contraptionlights.light.color;

import xyz.telleza.contraptionlights.compat.LambCompat;
import xyz.telleza.contraptionlights.lamb.ExternalBehaviorLights;
import xyz.telleza.contraptionlights.lamb.LdlEntityLightSources;

/**
 * Adds the hue of dynamic light at a block position: a vote offered for that position in the
 * current round, otherwise the installed moving-source resolver, plus entity light sources and,
 * when Lamb is loaded, external behaviour lights.
 */
public final class DynamicLightColor {

    /** One position's standing vote in the current resolve round. */
    static final class Vote {
        int x, y, z;
        double value;
        int hue;
        long round;
    }

    /** Supplies dynamic-light hue for positions that have no vote. */
    public interface Resolver {
        void accumulate(int x, int y, int z, float[] out);
    }

    /** Current resolve round; votes from earlier rounds are stale. */
    private static volatile long round;

    /** Starts a new round, invalidating every standing vote. */
    public static void beginRound() {
        round++;
    }

    private static volatile Resolver movingResolver;

    private DynamicLightColor() {}

    /** Installs the fallback used for positions without a vote; {@code null} removes it. */
    public static void setMovingResolver(Resolver resolver) {
        movingResolver = resolver;
    }

    /** Records a vote; the strongest hue offered for a position in the current round wins. */
    public static void offer(ColorLightEngine.Scratch scratch, int x, int y, int z, double value, int hue) {
        // Hue 0 marks an empty vote, so zero hues and non-positive values are ignored.
        if (hue == 0 || value <= 0.0) {
            return;
        }
        Vote vote = scratch.vote();
        long current = round; // one volatile read for the whole pass
        // Each scratch holds a single vote. A vote for a different position, from an older round,
        // or already consumed is reset before comparing, so an unconsumed vote is lost when
        // another position is offered.
        if (vote.hue == 0 || vote.round != current || vote.x != x || vote.y != y || vote.z != z) {
            vote.round = current;
            vote.x = x;
            vote.y = y;
            vote.z = z;
            vote.value = 0;
            vote.hue = 0;
        }
        if (value > vote.value) {
            vote.value = value;
            vote.hue = hue;
        }
    }

    /** Adds the dynamic-light hue at a position to {@code out}, consuming any matching vote. */
    public static void accumulate(ColorLightEngine.Scratch scratch, int x, int y, int z, float[] out) {
        Vote vote = scratch.vote();
        // A vote is used at most once. A second accumulate at the same position falls through to
        // the resolver.
        if (vote.hue != 0 && vote.round == round && vote.x == x && vote.y == y && vote.z == z) {
            LightColorMath.addHue(out, vote.hue, vote.value);
            vote.hue = 0;
            vote.value = 0;
        } else {
            // No vote for this position: fall back to the moving-source resolver, if installed.
            Resolver resolver = movingResolver;
            if (resolver != null) {
                resolver.accumulate(x, y, z, out);
            }
        }
        // Entity and external light sources are added whether or not a vote matched.
        LdlEntityLightSources.accumulate(x, y, z, out);
        if (LambCompat.isLoaded()) {
            ExternalBehaviorLights.accumulate(scratch.cursor(), x, y, z, out);
        }
    }
}
