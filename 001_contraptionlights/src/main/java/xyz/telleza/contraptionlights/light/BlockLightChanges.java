package xyz.telleza.contraptionlights.light;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A generation counter ticked whenever a block's light answer may have changed, so callers can
 * notice a change by comparing one integer.
 */
public final class BlockLightChanges {

    /**
     * Atomic, so increments from any thread are not lost. It may wrap, so compare only for
     * equality.
     */
    private static final AtomicInteger GENERATION = new AtomicInteger();

    private BlockLightChanges() {}

    /** Called whenever light answers may have moved. */
    public static void changed() {
        GENERATION.incrementAndGet();
    }

    public static int generation() {
        return GENERATION.get();
    }
}
