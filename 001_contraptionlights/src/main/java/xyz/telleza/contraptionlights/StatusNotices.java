/*
 * Synchronized queue of user-facing notices that any code can raise and the status overlay drains
 * in one go. Raising ignores null or empty text and any notice whose level and text match one
 * still pending, so repeats collapse until the next drain.
 */
package xyz.telleza.contraptionlights;

import java.util.ArrayList;
import java.util.List;

public final class StatusNotices {

    public enum Level { INFO, WARN, ERROR }

    public record Notice(Level level, String text) {}

    private static final List<Notice> pending = new ArrayList<>();

    private StatusNotices() {
    }

    public static void warn(String text) {
        raise(Level.WARN, text);
    }

    public static void error(String text) {
        raise(Level.ERROR, text);
    }

    public static synchronized void raise(Level level, String text) {
        if (text == null || text.isEmpty()) return;

        for (Notice queued : pending)
            if (queued.level() == level && queued.text().equals(text)) return;

        pending.add(new Notice(level, text));
    }

    public static synchronized List<Notice> drain() {
        if (pending.isEmpty()) return List.of();

        // Copied before clearing, so the returned list is immutable and unaffected by later
        // raises.
        List<Notice> drained = List.copyOf(pending);
        pending.clear();

        return drained;
    }

    public static synchronized boolean hasPending() {
        return !pending.isEmpty();
    }
}
