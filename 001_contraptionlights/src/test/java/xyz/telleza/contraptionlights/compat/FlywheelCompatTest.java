/*
 * Checks that FlywheelCompat reports world-light support only for a new enough Flywheel, warns
 * once when it is too old, and stays silent when Flywheel is absent. Each case swaps the version
 * in LoadingModList and then clears the two cached static fields by reflection, so the next
 * hasWorldLightSupport call reflects that version. StatusNotices is drained around each case so
 * that only its own notices are counted.
 */
package xyz.telleza.contraptionlights.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import net.neoforged.fml.loading.LoadingModList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xyz.telleza.contraptionlights.StatusNotices;
import xyz.telleza.contraptionlights.TestHost;

class FlywheelCompatTest {

    @BeforeAll
    static void start() {
        TestHost.start();
    }

    /** Forgets the cached answers, as a fresh game would not have them. */
    private static void forget() throws ReflectiveOperationException {
        // Both fields are static, so null is passed as the target object to set.
        for (String name : new String[] {"loaded", "worldLightSupport"}) {
            Field field = FlywheelCompat.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @AfterEach
    void restore() throws ReflectiveOperationException {
        // Puts back 1.0.10, which the test shows is accepted, so later tests start with world
        // light supported.
        LoadingModList.add("flywheel", "1.0.10");
        forget();
        StatusNotices.drain();
    }

    @Test
    void oldFlywheelTurnsWorldLightOffWithOneNotice() throws ReflectiveOperationException {
        // Drained first so that notices left by earlier tests do not count toward the single
        // expected warning.
        StatusNotices.drain();
        LoadingModList.add("flywheel", "1.0.5");
        forget();
        assertFalse(FlywheelCompat.hasWorldLightSupport());
        // The second call must not warn again, since exactly one notice is expected below.
        assertFalse(FlywheelCompat.hasWorldLightSupport());
        List<StatusNotices.Notice> notices = StatusNotices.drain();
        assertEquals(1, notices.size());
        assertEquals(StatusNotices.Level.WARN, notices.get(0).level());
        assertTrue(notices.get(0).text().contains("1.0.6+, but 1.0.5 is installed"), notices.get(0).text());

        // Passing with 1.0.10 shows that versions compare by number per part, because as text
        // "1.0.10" sorts before "1.0.6".
        LoadingModList.add("flywheel", "1.0.10");
        forget();
        assertTrue(FlywheelCompat.hasWorldLightSupport());

        // Without Flywheel there is nothing to warn about.
        LoadingModList.remove("flywheel");
        forget();
        // Drained after the reset so that hasPending sees only what the query without Flywheel
        // adds.
        StatusNotices.drain();
        assertFalse(FlywheelCompat.hasWorldLightSupport());
        assertFalse(StatusNotices.hasPending());
    }
}
