package xyz.telleza.contraptionlights.light.occlusion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LightPathFloodTest {

    /** A wall in the plane x = 2, spanning y and z from -1 to 1. */
    private static final LightPathFlood.Barriers WALL = (x, y, z) -> x == 2 && Math.abs(y) <= 1 && Math.abs(z) <= 1;

    @Test
    void openSpaceHasNoDetour() {
        LightPathFlood flood = LightPathFlood.fill(0, 0, 0, 6, (x, y, z) -> false);
        assertEquals(0.0, flood.detour(4, 1, -2));
        assertEquals(0.0, flood.detourAt(3.5, 0.5, 0.5));
        // Outside the box there is nothing to say.
        assertEquals(0.0, flood.detour(40, 0, 0));
    }

    @Test
    void wallForcesALightAroundIt() {
        LightPathFlood flood = LightPathFlood.fill(0, 0, 0, 8, WALL);
        double behind = flood.detour(3, 0, 0);
        assertTrue(behind > 0 && behind < LightPathFlood.NO_PATH, "detour behind the wall: " + behind);
        // A point inside the wall near its lit face is answered from the open cell in front of it.
        assertEquals(flood.detour(1, 0, 0), flood.detourAt(2.1, 0.5, 0.5));
        // Deep inside the wall there is no face close enough.
        assertEquals(LightPathFlood.NO_PATH, flood.detourAt(2.5, 0.5, 0.5));
    }

    @Test
    void sealedStartReachesNothing() {
        LightPathFlood flood = LightPathFlood.fill(0, 0, 0, 4, (x, y, z) -> Math.max(Math.abs(x), Math.max(Math.abs(y), Math.abs(z))) == 1);
        assertEquals(LightPathFlood.NO_PATH, flood.detour(3, 0, 0));
    }

    @Test
    void vanillaFillDropsOneLevelPerStepAndStopsAtBarriers() {
        int[] levels = LightPathFlood.vanillaFill(0, 0, 0, 5, -4, 0, 0, 9, 1, 1, (x, y, z) -> x == -2);
        // Indexed (y * sizeZ + z) * sizeX + x over the box that starts at x = -4.
        assertEquals(5, levels[4]);
        assertEquals(3, levels[6]);
        assertEquals(1, levels[8]);
        assertEquals(4, levels[3]);
        assertEquals(0, levels[2]);
        assertEquals(0, levels[1]);
        assertEquals(0, LightPathFlood.vanillaFill(0, 0, 0, 0, -4, 0, 0, 9, 1, 1, (x, y, z) -> false)[4]);
    }
}
